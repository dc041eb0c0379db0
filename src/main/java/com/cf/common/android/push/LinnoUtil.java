/*
 * Two independent helpers: generateOauthHeader signs a request with HMAC-SHA1 and formats the
 * Authorization header, and openUrl sends the request and returns its status and body. Both use
 * encode, so the parameters that are signed and the parameters that are sent share one
 * percent-encoding.
 */
package com.cf.common.android.push;

import android.os.Bundle;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HTTP and OAuth 1.0 (HMAC-SHA1) helpers of the push platform client.
 */
public class LinnoUtil {

	/**
	 * The OAuth 1.0 Authorization header for a request. Empty token, callback, verifier and realm
	 * are left out; an empty timestamp or nonce is generated.
	 */
	public static String generateOauthHeader(String targetUrl, String httpMethod,
			String token, String tokenSecret, String consumerKey, String consumerSecret,
			String callback, String verifier, String timestamp, String nonce,
			Bundle params, String realm) throws Exception {
		// token, callback, verifier, timestamp, nonce and realm must be non-null, since their
		// length is read; "" is how each is left out.
		HashMap<String, String> oauth = new HashMap<String, String>();
		oauth.put("oauth_consumer_key", consumerKey);
		oauth.put("oauth_signature_method", "HMAC-SHA1");
		oauth.put("oauth_timestamp", timestamp.length() > 0 ? timestamp
				: String.valueOf(System.currentTimeMillis() / 1000L));
		oauth.put("oauth_nonce", nonce.length() > 0 ? nonce
				: Long.toHexString(new SecureRandom().nextLong()));
		oauth.put("oauth_version", "1.0");
		if (token.length() > 0) {
			oauth.put("oauth_token", token);
		}
		if (callback.length() > 0) {
			oauth.put("oauth_callback", callback);
		}
		if (verifier.length() > 0) {
			oauth.put("oauth_verifier", verifier);
		}

		// Every oauth_ pair and every request parameter is encoded as key and value, then the
		// whole "key=value" strings are sorted. The signature is added only afterwards, so it
		// never becomes part of its own input.
		List<String> pairs = new ArrayList<String>();
		for (String key : oauth.keySet()) {
			pairs.add(encode(key) + "=" + encode(oauth.get(key)));
		}
		if (params != null) {
			for (String key : params.keySet()) {
				// Values become text with String.valueOf, the same form encodeParams sends, so a
				// non-string Bundle value is signed as it is transmitted.
				pairs.add(encode(key) + "=" + encode(String.valueOf(params.get(key))));
			}
		}
		Collections.sort(pairs);
		StringBuilder normalized = new StringBuilder();
		for (String pair : pairs) {
			normalized.append(normalized.length() > 0 ? "&" : "").append(pair);
		}
		// GET on URL u with pairs a=1 and b=2 becomes "GET&" + encode(u) + "&a%3D1%26b%3D2".
		String baseString = httpMethod.toUpperCase() + "&" + encode(targetUrl) + "&"
				+ encode(normalized.toString());
		Mac mac = Mac.getInstance("HmacSHA1");
		// The key is the encoded consumer secret, "&", then the encoded token secret; with an
		// empty token secret the key ends in "&".
		mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret))
				.getBytes("UTF-8"), "HmacSHA1"));
		oauth.put("oauth_signature",
				Base64.encodeToString(mac.doFinal(baseString.getBytes("UTF-8")), Base64.NO_WRAP));

		StringBuilder header = new StringBuilder("OAuth ");
		// realm comes first and is not signed. The other fields follow in the HashMap's iteration
		// order, with the signature among them.
		if (realm.length() > 0) {
			header.append("realm=\"").append(encode(realm)).append("\", ");
		}
		boolean first = true;
		for (String key : oauth.keySet()) {
			header.append(first ? "" : ", ").append(key).append("=\"")
					.append(encode(oauth.get(key))).append('"');
			first = false;
		}
		return header.toString();
	}

	/**
	 * Sends the request and returns the answer as a map: "status" (Integer, the HTTP status) and
	 * "data" (the body, a String or with isGetBinary a byte[]). Parameters go in the query of a
	 * GET and in the form body of other methods; with an upload file they go in the query and the
	 * file is the body. An HTTP error status throws (FileNotFoundException for 404).
	 */
	public static HashMap<String, Object> openUrl(String targetUrl, String httpMethod,
			Bundle params, String uploadFilePath, boolean isGetBinary, String oauthHeader)
			throws IOException {
		String query = encodeParams(params);
		// POST without an upload sends the parameters in the body. GET, or any method with an
		// upload file, appends them to the query with "?", or with "&" when the URL already has a
		// "?".
		boolean paramsInBody = !"GET".equalsIgnoreCase(httpMethod) && uploadFilePath == null;
		if (!paramsInBody && query.length() > 0) {
			targetUrl += (targetUrl.indexOf('?') < 0 ? "?" : "&") + query;
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(targetUrl).openConnection();
		try {
			connection.setRequestMethod(httpMethod.toUpperCase());
			if (oauthHeader != null && oauthHeader.length() > 0) {
				connection.setRequestProperty("Authorization", oauthHeader);
			}
			if (paramsInBody || uploadFilePath != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", paramsInBody
						? "application/x-www-form-urlencoded" : "application/octet-stream");
				// The body is written before getInputStream below, which then reads the answer.
				OutputStream out = connection.getOutputStream();
				if (paramsInBody) {
					out.write(query.getBytes("UTF-8"));
				} else {
					InputStream file = new FileInputStream(new File(uploadFilePath));
					copy(file, out);
					file.close();
				}
				out.close();
			}
			// The whole body is buffered before the status is read, and the finally block
			// disconnects on success and on exception alike.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			copy(in, body);
			in.close();

			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("status", connection.getResponseCode());
			map.put("data", isGetBinary ? body.toByteArray() : body.toString("UTF-8"));
			return map;
		} finally {
			connection.disconnect();
		}
	}

	private static String encodeParams(Bundle params) throws UnsupportedEncodingException {
		StringBuilder query = new StringBuilder();
		if (params != null) {
			for (String key : params.keySet()) {
				query.append(query.length() > 0 ? "&" : "").append(encode(key)).append('=')
						.append(encode(String.valueOf(params.get(key))));
			}
		}
		return query.toString();
	}

	/** RFC 3986 percent-encoding, as OAuth needs it. */
	private static String encode(String value) throws UnsupportedEncodingException {
		// URLEncoder does form encoding, and the replacements turn it into RFC 3986 form. "a b*~"
		// comes out of URLEncoder as "a+b*%7E" and leaves here as "a%20b%2A~".
		return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A")
				.replace("%7E", "~");
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}
}
