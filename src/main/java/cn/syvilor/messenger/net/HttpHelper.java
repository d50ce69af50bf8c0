/*
 * Static helper that makes a single HttpURLConnection request, using the system's configured proxy
 * when one is set. It returns the response text and the status code as a pair of strings. An
 * IOException is never thrown to the caller; it comes back as the exception message with status
 * "-1". The call blocks while connecting and reading, so it belongs off the UI thread.
 */
package cn.syvilor.messenger.net;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * Plain HTTP requests for the Weibo client.
 */
public final class HttpHelper {

	/**
	 * Sends one request and reads the whole answer.
	 * 
	 * @return the body and the status code as text; on a failure the error text and "-1"
	 */
	public static String[] request(Context context, String url, ParamMap headers, byte[] body,
			String method, boolean multipart) {
		HttpURLConnection connection = null;
		try {
			// A null host means no proxy is configured, and the direct branch is taken.
			String proxyHost = android.net.Proxy.getHost(context);
			if (proxyHost != null) {
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost,
						android.net.Proxy.getPort(context)));
				connection = (HttpURLConnection) new URL(url).openConnection(proxy);
			} else {
				connection = (HttpURLConnection) new URL(url).openConnection();
			}
			// Up to 30 seconds each for connecting and for reading; a timeout becomes an
			// IOException and thus the "-1" result.
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod(method);
			if (headers != null) {
				// Headers are applied in index order, and setRequestProperty overwrites, so a
				// later duplicate key wins.
				for (int i = 0; i < headers.size(); i++) {
					connection.setRequestProperty(headers.keyAt(i), headers.valueAt(i));
				}
			}
			// A body is sent only with POST; for any other method it is ignored.
			if (body != null && "POST".equalsIgnoreCase(method)) {
				// The boundary is fixed, so a multipart body must be built with this same boundary
				// string.
				connection.setRequestProperty("Content-Type", multipart
						? "multipart/form-data; boundary=7cd4a6d158c"
						: "application/x-www-form-urlencoded");
				connection.setDoOutput(true);
				// Sends Content-Length as body.length and streams the body without buffering it.
				connection.setFixedLengthStreamingMode(body.length);
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}
			int status = connection.getResponseCode();
			// Status 400 and above reads the error stream, so an error page comes back as text
			// with its code instead of as an exception.
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			// Stays empty when no stream exists, for example an error with no body.
			String text = "";
			if (in != null) {
				if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
					in = new GZIPInputStream(in);
				}
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, n);
				}
				in.close();
				// Always decoded as UTF-8, whatever charset the response declares.
				text = new String(bytes.toByteArray(), "UTF-8");
			}
			return new String[] { text, String.valueOf(status) };
		} catch (IOException e) {
			// String.valueOf turns a null message into the text "null" instead of failing.
			return new String[] { String.valueOf(e.getMessage()), "-1" };
		} finally {
			if (connection != null) {
				// Runs on every exit path, including both returns.
				connection.disconnect();
			}
		}
	}
}
