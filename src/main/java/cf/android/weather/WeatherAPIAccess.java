/*
 * Downloads encrypted weather data for a location code over HTTPS and stores it in the app's files
 * directory. getWeatherFile checks connectivity, then on a new thread requests the URL from
 * getHttpUrl and hands the response stream to setWeatherFile. That method writes the data to a
 * temp file and accepts it only if AESCoder.decrypt succeeds on the file's bytes. It then copies
 * the temp file to the file named "weather". The outcome reaches the APIReceiver as onSuccess or
 * as onError with a WeatherException code.
 */
package cf.android.weather;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.Log;

import com.cf.common.android.HttpConn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 天気情報API(cgiアクセス)ファイルを管理するクラスです
 *
 */
public class WeatherAPIAccess {
	/**
	 * These two fields make up the request URL in getHttpUrl. They are public and non-final, so a
	 * change applies to every later request.
	 */
	public static String host = "weather-api.example";
	public static String pathPrefix = "weather/android/";

	/**
	 * cgiにアクセスし、レスポンスが得られたら天気情報ファイルを書き換えます
	 * 結果はcallbackに通知します
	 */
	public static void getWeatherFile(final Context context, final String locationCode, final APIReceiver callback) {
		// ネットワークの有効性チェック
		if (!isNetworkConnected(context)) {
			// With no network, onError is called at once on the caller's thread and no thread is
			// started.
			callback.onError(new WeatherException(1, "no_network_error"));
			return;
		}
		// APIアクセス
		(new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d("WeatherAPIAccess", "getHttpUrl(locationCode):"+ getHttpUrl(locationCode)) ;
				HttpConn.HttpConnResponse response = HttpConn.getInstance().requestSync("GET", getHttpUrl(locationCode), false);
				// requestSync blocks on the worker thread. Only status 200 counts as a response;
				// any other status reports connect_error (2).
				if (response.getCode() == 200) {
					InputStream inputStream = response.getInputStream();
					if (inputStream != null) {
						// 指定レスポンスが得られれば、ファイル更新処理
						if (setWeatherFile(context, inputStream, "weather")) {
							// 成功したタイミングで最終更新日時を更新
							WeatherDataManager.setLastActivateDate(context);
							// 更新完了通知
							callback.onSuccess();
						} else {
							callback.onError(new WeatherException(5, "io_error"));
						}
					} else {
						callback.onError(new WeatherException(5, "io_error"));
					}
				} else {
					callback.onError(new WeatherException(2, "connect_error"));
				}
			}
		})).start();
	}
	/**
	 * InputStreamを読み込み、ファイルを保存します
	 * @param context
	 * @param input
	 * @param fileName
	 * @return 保存に成功したらtrue
	 */
	private static boolean setWeatherFile(final Context context, InputStream input, final String fileName) {
		boolean isSuccess = false;
		String directoryPath = context.getFilesDir().getPath();
		String tempFileName = "temp";
		// いったんtempファイルで保存し、復号化できるかを確認
		if (saveFile(context, input, directoryPath, tempFileName) && isFileValid(directoryPath, tempFileName)) {
			try {
				// tempファイルを指定のファイル名で保存
				InputStream inputStream = new FileInputStream(directoryPath + "/" + tempFileName);
				if (saveFile(context, inputStream, directoryPath, fileName)) {
					isSuccess = true;
				}
			} catch (FileNotFoundException e) {
			}
		}
		return isSuccess;
	}

	/**
	 * InputStreamのデータをファイル保存します
	 * @param context
	 * @param input
	 * @param directoryPath
	 * @param fileName
	 * @return 保存に成功したらtrue
	 */
	private static boolean saveFile(final Context context, InputStream input, String directoryPath, String fileName) {
		boolean isSuccess = false;
		byte[] buffer = new byte[4096];
		int readBytes = 0;
		// ファイル名
		final String fileNameStr = directoryPath + "/" + fileName;

		// リソース
		OutputStream outputStream = null;
		try {
			// いったんファイル削除
			File file1 = new File(fileNameStr);
			file1.delete();

			File file = new File(fileNameStr);
			file.getParentFile().mkdirs();
			// 出力ストリームを書き込み
			outputStream = new FileOutputStream(file);
			// Copies in 4096-byte chunks until read returns -1. isSuccess is set only after the
			// whole input has been written.
			while (-1 != (readBytes = input.read(buffer))) {
				outputStream.write(buffer, 0, readBytes);
			}
			isSuccess = true;
		} catch (FileNotFoundException fnfe) {
		} catch (IOException ioe) {
		} finally {
			try {
				// Both streams are closed here, including the caller's input, so callers cannot
				// read that stream again afterwards.
				if (input != null) {
					input.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException ioe) {
				// クローズ時のエラーは無視
			}
		}
		return isSuccess;
	}

	/**
	 * ファイルの書き込みが正常に終わっているかを、ファイルを復号化できるかで判定します
	 * @param directoryPath
	 * @param fileName
	 * @return 書き込みができているかどうか（trueが復号化できたとき、つまり書き込み正常）
	 */
	private static boolean isFileValid(String directoryPath, String fileName) {
		byte[] b = getFileByte(directoryPath, fileName);
		// The file counts as valid only when it could be read and decrypt returned non-null. That
		// means it decodes as Base64, carries a vector, and decrypts with correct padding.
		return (b != null && AESCoder.decrypt(b) != null);
	}

	/**
	 * ファイルの内容をバイナリデータとして読み込みます
	 * @param directoryPath
	 * @param fileName
	 * @return ファイルの内容。読み込みに失敗した場合null
	 */
	public static byte[] getFileByte(String directoryPath, String fileName) {
		byte[] buffer = null;
		byte[] result = null;
		FileInputStream streamInput = null;
		ByteArrayOutputStream outputStream = null;
		try {
			// Returns null if the file is missing or reading fails. An empty file yields an empty
			// array rather than null.
			streamInput = new FileInputStream(directoryPath + "/" + fileName);
			outputStream = new ByteArrayOutputStream();

			buffer = new byte[4096]; //バッファ領域設定
			int length;
			while (true) {
				length = streamInput.read(buffer); //ファイルから読み取り
				if (-1 == length) {
					break;
				}
				outputStream.write(buffer, 0, length); //読み取ったデータを出力
			}
			result = outputStream.toByteArray();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (streamInput != null) {
					streamInput.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * URLを呼び出すためのURLstringを生成します
	 * @param locationCode
	 * @return URLstring
	 */
	private static String getHttpUrl(String locationCode) {
		Uri.Builder builder = new Uri.Builder();
		builder.scheme("https");
		builder.encodedAuthority(host);
		// Builds the scheme, host and path, with the path set to pathPrefix followed by the code;
		// for code "13" the path is weather/android/13. encodedAuthority takes host as already
		// encoded.
		builder.path(pathPrefix + locationCode);
		return builder.build().toString();
	}

    /**
     * ネットワーク接続状態を確認する。
     * @return ネットワークへ接続されている場合true
     */
    private static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the result is false; otherwise it follows isConnected.
        return (manager.getActiveNetworkInfo() != null ?
                manager.getActiveNetworkInfo().isConnected() : false);
    }

    /**
     * コールバックインターフェース
     *
     */
	public interface APIReceiver {
		/**
		 * Every callback except the no-network error runs on the download thread, so UI updates
		 * have to be posted to the main thread.
		 */
		public void onSuccess();
		public void onError(WeatherException error);
	}
}
