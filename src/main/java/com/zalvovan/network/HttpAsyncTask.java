/*
 * Sends one HTTP exchange with HttpURLConnection on AsyncTask's background thread and stores the
 * outcome in result and response; onPostExecute then hands both to the listener. A status outside
 * 2xx, or an I/O error, gives code 65538, with the HTTP status as detail when there was one.
 */
package com.zalvovan.network;

import android.os.AsyncTask;

import com.zalvovan.Log;
import com.zalvovan.Result;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * One HTTP request to an SDK server, sent in the background; the listener hears the result and the
 * answer's text on the main thread.
 */
public class HttpAsyncTask extends AsyncTask<Void, Void, Void> {
	private static final String TAG = "ZalvovanS.Http";

	private final String method;
	private final String url;
	private final Map<String, String> headers;
	private final String body;
	private final HttpAsyncTaskListener listener;
	/**
	 * doInBackground writes these and onPostExecute reads them; AsyncTask runs the two in that
	 * order.
	 */
	private Result result;
	private String response;

	public interface HttpAsyncTaskListener {
		void onReceive(Result result, String response);
	}

	public HttpAsyncTask(String method, String url, Map<String, String> headers, String body, HttpAsyncTaskListener listener) {
		this.method = method;
		this.url = url;
		this.headers = headers;
		this.body = body;
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			// Connecting and reading each give up after 10 seconds, and the timeout ends in the
			// IOException branch.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			// A request writes a body only when it has one; the body is always labelled as UTF-8
			// JSON, which replaces any Content-Type given in headers.
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			int status = connection.getResponseCode();
			// A status of 400 or more reads the error stream, so the server's error text still
			// reaches the listener; a null stream gives an empty answer.
			InputStream in = status < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
			response = in == null ? "" : read(in);
			// For example, 201 counts as success, while 404 gives code 65538 with detail 404.
			result = status / 100 == 2 ? new Result(0, "Success") : new Result(65538, status, "HTTP " + status + " " + url);
			connection.disconnect();
		} catch (IOException e) {
			Log.e(TAG, method + " " + url + " failed: " + e);
			// After an I/O error, response stays null and detail is 0.
			result = new Result(65538, String.valueOf(e));
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void unused) {
		listener.onReceive(result, response);
	}

	/**
	 * Collects the whole stream in 4 KB chunks and decodes it only at the end, so a multi-byte
	 * UTF-8 character split across two chunks still decodes correctly.
	 */
	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString(StandardCharsets.UTF_8.name());
	}
}
