/*
 * Builds a form body from a map, writes it with the environment's URL and method, reads the reply
 * and reports it. All of this, the callback included, runs on one executor thread and never on the
 * caller's thread. The callback is invoked even when the request fails, with -1 and a null body.
 */
package net.zalvovan.m.billing.raven.network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import net.zalvovan.m.billing.raven.refer.IAP;

/**
 * Sends one form-encoded request on the executor and hands the answer to the callback there.
 */
public class NetworkThread {
	private static final String TAG = "NetworkThread";

	private final NetworkEnvironment environment;
	private final ThreadPoolExecutor executor;
	private final NetworkCallback callback;

	public NetworkThread(NetworkEnvironment environment, ThreadPoolExecutor executor, NetworkCallback callback) {
		this.environment = environment;
		this.executor = executor;
		this.callback = callback;
	}

	public void start(final Map<String, String> content) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// These stay -1 and null when any step throws, such as a malformed URL, a timeout
				// or an I/O error.
				int code = -1;
				String response = null;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(environment.getUrl()).openConnection();
					connection.setRequestMethod(environment.getMethod());
					// Each limit is ten seconds: one for connecting, one for each read.
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(10000);
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
					try (OutputStream out = connection.getOutputStream()) {
						out.write(encode(content).getBytes("UTF-8"));
					}
					int status = connection.getResponseCode();
					// Statuses below 400 are read from the input stream and the rest from the
					// error stream, which can be null, giving a null response.
					InputStream in = (status < 400) ? connection.getInputStream() : connection.getErrorStream();
					response = (in == null) ? null : read(in);
					// For example 200 gives code 0, while 201 and 404 are passed on as 201 and 404
					// with their bodies.
					code = (status == HttpURLConnection.HTTP_OK) ? 0 : status;
				} catch (Exception e) {
					IAP.logIAP(TAG, environment.getUrl() + " : " + e);
				}
				callback.onReceive(code, response);
			}
		});
	}

	private static String encode(Map<String, String> content) throws Exception {
		StringBuilder form = new StringBuilder();
		if (content != null) {
			for (Map.Entry<String, String> entry : content.entrySet()) {
				if (form.length() > 0) {
					form.append('&');
				}
				// A null value is sent as empty, so {a:"x y", b:null} encodes to "a=x+y&b=", in
				// the map's iteration order.
				String value = (entry.getValue() == null) ? "" : entry.getValue();
				form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
			}
		}
		return form.toString();
	}

	private static String read(InputStream in) throws Exception {
		try (InputStream input = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = input.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			// The body is decoded as UTF-8 whatever charset the server declares.
			return out.toString("UTF-8");
		}
	}
}
