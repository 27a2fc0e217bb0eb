/*
 * Sends one blocking HTTP request per call. post form-encodes its pairs as UTF-8, and both get and
 * post go through send. send logs the method, URL and status to UtilLogger, turns 503 and other
 * non-200 statuses into exceptions, and otherwise returns the whole body as UTF-8.
 */
package net.cyvenor.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * <pre>
 * HttpURLConnection で GET / POST(フォーム) を送信し、レスポンス本文を返すクラスです。
 * 200 以外のステータスは例外になります(503 はメンテナンス)。
 * </pre>
 */
public final class HttpClientUtil {

	private HttpClientUtil() {
	}

	public static String get(String url, int connectionTimeoutMillis, int socketTimeoutMillis)
			throws ServerMaintenanceException, ServerConnectionException, IOException {
		return send("GET", url, null, connectionTimeoutMillis, socketTimeoutMillis);
	}

	public static String post(String url, List<NameValuePair> params, int connectionTimeoutMillis,
			int socketTimeoutMillis) throws ServerMaintenanceException, ServerConnectionException, IOException {
		// Builds name=value pairs joined by &, with both sides URL-encoded; a null value becomes
		// the text null through String.valueOf, as in google_aid=null.
		StringBuffer body = new StringBuffer();
		if (params != null) {
			for (NameValuePair pair : params) {
				if (body.length() > 0) {
					body.append("&");
				}
				body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append("=")
						.append(URLEncoder.encode(String.valueOf(pair.getValue()), "UTF-8"));
			}
		}
		// A null or empty list still sends a POST, with an empty body, because the body passed
		// here is never null.
		return send("POST", url, body.toString().getBytes("UTF-8"), connectionTimeoutMillis, socketTimeoutMillis);
	}

	private static String send(String method, String url, byte[] body, int connectionTimeoutMillis,
			int socketTimeoutMillis) throws ServerMaintenanceException, ServerConnectionException, IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod(method);
			connection.setConnectTimeout(connectionTimeoutMillis);
			connection.setReadTimeout(socketTimeoutMillis);
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}
			int status = connection.getResponseCode();
			UtilLogger.log(method + " " + url + " " + status);
			// 503 is tested before the general non-200 check so maintenance gets its own type; for
			// example, a 404 throws ServerConnectionException with "HTTP 404: " and the URL.
			if (status == HttpURLConnection.HTTP_UNAVAILABLE) {
				throw new ServerMaintenanceException("Server is under maintenance: " + url);
			}
			if (status != HttpURLConnection.HTTP_OK) {
				throw new ServerConnectionException("HTTP " + status + ": " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Collects every chunk before decoding, so UTF-8 characters split across 4096-byte
			// reads stay intact.
			for (int n; (n = in.read(buffer)) != -1;) {
				result.write(buffer, 0, n);
			}
			in.close();
			return result.toString("UTF-8");
		} finally {
			// Runs on every path, including the status exceptions.
			connection.disconnect();
		}
	}
}
