/*
 * Apache HTTP client with a fixed mobile browser User-Agent, an optional shared connect and read
 * timeout, and switchable redirect handling. Its connection manager honours a configured factory
 * and otherwise falls back to a thread-safe pooled one. The timeout and redirect fields are read
 * only when the parameters are built. So setTimeout and enableRedirect must be called before the
 * client builds its parameters. isNetworkAvailable is a standalone connectivity check.
 */
package jp.co.weltalin.android.common.apn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ClientConnectionManagerFactory;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class YSimpleHttpClient extends DefaultHttpClient {

	private boolean redirectEnabled=true;
	private int timeout=0;

	@Override
	protected HttpParams createHttpParams(){
		HttpParams params=super.createHttpParams();
		HttpProtocolParams.setUserAgent(params, "Mozilla/5.0 (Linux; Android 4.4.4; SOL26 Build/23.0.C.0.296) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/33.0.0.0 Mobile Safari/537.36");
		// Zero keeps the library's default timeouts; a value such as 5000 sets both the connect
		// and socket timeouts to 5000 ms.
		if(timeout!=0){
			HttpConnectionParams.setConnectionTimeout(params,timeout);
			HttpConnectionParams.setSoTimeout(params,timeout);
		}
		params.setParameter(ClientPNames.HANDLE_REDIRECTS,	redirectEnabled);
		return params;
	}

	@Override
	protected ClientConnectionManager createClientConnectionManager(){
		SchemeRegistry schemeRegistry = new SchemeRegistry();
	    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	    schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		HttpParams params = getParams();
		ClientConnectionManagerFactory factory = null;

		// A factory object in the parameters wins over a factory class name; with neither, the
		// pooled manager below is used.
		Object factoryObject = params.getParameter("http.connection-manager.factory-object");
		if (factoryObject != null) {
			factory = (ClientConnectionManagerFactory) factoryObject;
		} else {
			String className = (String) params.getParameter(ClientPNames.CONNECTION_MANAGER_FACTORY_CLASS_NAME);
			if (className != null) {
				try {
					Class<?> factoryClass = Class.forName(className);
					// Reflection failures are rethrown as unchecked exceptions or errors. So a bad
					// class name stops client setup instead of quietly using the fallback.
					factory =(ClientConnectionManagerFactory)factoryClass.newInstance();
				} catch (ClassNotFoundException ex) {
					throw new IllegalStateException("Invalid class name: " + className);
				} catch (IllegalAccessException ex) {
					throw new IllegalAccessError(ex.getMessage());
				} catch (InstantiationException ex) {
					throw new InstantiationError(ex.getMessage());
				}
			}
		}
		if (factory != null) {
			return factory.newInstance(params, schemeRegistry );
		} else {
			return new ThreadSafeClientConnManager(getParams(), schemeRegistry);
		}
	}

	public void enableRedirect(boolean enable){
		this.redirectEnabled=enable;
	}

	public void setTimeout(int timeout){
		this.timeout=timeout;
	}

	public static boolean isNetworkAvailable(Context context){
		boolean rslt = false;
		try {
			ConnectivityManager con_manag = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = con_manag.getActiveNetworkInfo();
			if (info != null) {
				rslt = info.isConnected();
			}
		}
		catch (SecurityException e) {
			// ACCESS_NETWORK_STATEの権限がない場合の処理
			YAINUtils.debug("DEBUG: ACCESS_NETWORK_STATEの権限がありません");
			// Without the permission the network state cannot be read, so the check reports a
			// connection and lets callers attempt the request.
			rslt = true;
		}
		return rslt;
	}

}
