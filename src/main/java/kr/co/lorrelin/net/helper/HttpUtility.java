package kr.co.lorrelin.net.helper;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Requests run on a background thread each. The answer always reaches the handler: a Message
 * whose data Bundle holds a SimpleHttpResponse under ASYNC_RESULT_KEY. When no answer came
 * (no connection, timeout) its body is empty.
 */
public class HttpUtility {

	public static final String ASYNC_RESULT_KEY = "httputil.async.result";

	private static HttpUtility _instance = null;

	/** In milliseconds; 0 leaves HttpURLConnection's own default (no timeout). */
	private static int connectionTimeout = 0;
	private static int readTimeout = 0;

	public static synchronized HttpUtility getInstance() {
		if (_instance == null) {
			_instance = new HttpUtility();
		}
		return _instance;
	}

	private HttpUtility() {
	}

	public static void setConnectionTimeout(int timeout) {
		connectionTimeout = timeout;
	}

	public static void setReadTimeout(int timeout) {
		readTimeout = timeout;
	}

	/**
	 * GET of url with params appended as a URL-encoded query string. Headers and params with a
	 * null value are left out; either map may be null.
	 */
	public void getAsync(final Handler handler, final String url, final Map<String, String> headers, final Map<String, String> params) {
		new Thread(new Runnable() {
			public void run() {
				SimpleHttpResponse response;
				try {
					response = request("GET", url + buildQuery(url, params), headers, null, null);
				} catch (Exception e) {
					Logger.e(e.toString());
					response = new SimpleHttpResponse(null);
				}
				sendResult(handler, response);
			}
		}, "HttpUtility.getAsync").start();
	}

	/**
	 * POST of body to url with the given Content-Type. Headers with a null value are left out;
	 * headers may be null.
	 */
	public void postAsync(final Handler handler, final String url, final Map<String, String> headers, final byte[] body, final String contentType) {
		new Thread(new Runnable() {
			public void run() {
				SimpleHttpResponse response;
				try {
					response = request("POST", url, headers, body, contentType);
				} catch (Exception e) {
					Logger.e(e.toString());
					response = new SimpleHttpResponse(null);
				}
				sendResult(handler, response);
			}
		}, "HttpUtility.postAsync").start();
	}

	/**
	 * Asks url without following a redirect and returns the absolute URL of the Location the
	 * answer redirects to. Returns null when the answer is no redirect or the request fails.
	 * It blocks, so it must not be called on the UI thread.
	 */
	public static String getRedirectUrl(String url) {
		HttpURLConnection connection = null;
		try {
			URL u = new URL(url);
			connection = (HttpURLConnection) u.openConnection();
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(connectionTimeout);
			connection.setReadTimeout(readTimeout);

			int status = connection.getResponseCode();
			String location = connection.getHeaderField("Location");
			if (status >= 300 && status < 400 && location != null) {
				return new URL(u, location).toString();
			}
			return null;
		} catch (Exception e) {
			Logger.e(e.toString());
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String buildQuery(String url, Map<String, String> params) throws UnsupportedEncodingException {
		if (params == null) {
			return "";
		}

		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (entry.getValue() == null) {
				continue;
			}
			query.append(query.length() == 0 ? (url.indexOf('?') < 0 ? "?" : "&") : "&");
			query.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			query.append('=');
			query.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		return query.toString();
	}

	private static SimpleHttpResponse request(String method, String url, Map<String, String> headers, byte[] body, String contentType) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod(method);
			connection.setConnectTimeout(connectionTimeout);
			connection.setReadTimeout(readTimeout);
			if (headers != null) {
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					if (entry.getValue() != null) {
						connection.setRequestProperty(entry.getKey(), entry.getValue());
					}
				}
			}

			if (body != null) {
				connection.setDoOutput(true);
				if (contentType != null) {
					connection.setRequestProperty("Content-Type", contentType);
				}
				connection.setFixedLengthStreamingMode(body.length);
				OutputStream out = connection.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			}

			InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
			return new SimpleHttpResponse(readAll(in));
		} finally {
			connection.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static void sendResult(Handler handler, SimpleHttpResponse response) {
		Bundle data = new Bundle();
		data.putParcelable(ASYNC_RESULT_KEY, response);
		Message msg = handler.obtainMessage();
		msg.setData(data);
		handler.sendMessage(msg);
	}
}
