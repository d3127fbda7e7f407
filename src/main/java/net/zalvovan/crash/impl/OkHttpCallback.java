/*
 * Adapts OkHttp's asynchronous Callback to a ResponseCallback listener. onResponse reads the whole
 * body, inflating it when Content-Encoding is "deflate". It then reports code 0 for a successful
 * status and 1 otherwise, along with the header map and body text. onFailure reports 65540 for a
 * socket timeout and 65539 for any other IOException. A listener that is not a ResponseCallback is
 * logged and never called.
 */
package net.zalvovan.crash.impl;

import android.text.TextUtils;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;

class OkHttpCallback implements Callback {

	final HttpRequest request;
	private final Object listener;

	OkHttpCallback(HttpRequest request, Object listener) {
		this.request = request;
		this.listener = listener;
	}

	@Override
	public void onResponse(Response response) throws IOException {
		if (this.listener instanceof ResponseCallback) {
			String info = "";

			String contentEncoding = response.header("Content-Encoding");

			// Only an exact, case-sensitive "deflate" is inflated here; any other encoding is read
			// as text by body().string().
			if( !TextUtils.isEmpty(contentEncoding) &&  contentEncoding.equals( "deflate" ) ) {

				BufferedInputStream bufferedInputStream = new BufferedInputStream(response.body().byteStream());

				ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();

				byte[] buffBytes = new byte[1024];
				int numReadBytes = 0;
				try {
					while ((numReadBytes = bufferedInputStream.read(buffBytes)) != -1) {
						byteOutputStream.write(buffBytes, 0, numReadBytes);
					}
				} finally {
					// Releases the response's connection, also when a read fails.
					bufferedInputStream.close();
				}

				byteOutputStream.flush();

				// nowrap true expects raw deflate data with no zlib header or checksum.
				Inflater decompresser = new Inflater(true);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				InflaterOutputStream inflates = new InflaterOutputStream(out ,decompresser );

				try {
					inflates.write(byteOutputStream.toByteArray());
					inflates.close();

					// Decoded with the platform default charset.
					info = new String( out.toByteArray() );
				} catch (IOException e) {
					// A body that does not inflate is a failed request, not an empty success.
					onFailure(response.request(), e);
					return;
				}
			}
			else {
				info = response.body().string();
			}

			RequestResult requestResult = null;
			// isSuccessful means a status from 200 to 299; the body text is passed either way.
			if (response.isSuccessful()) {
				requestResult = new RequestResult(0, "Success" );
			} else {
				requestResult = new RequestResult(1, "Fail");
			}

			((ResponseCallback)listener).onResult(requestResult, response.headers().toMultimap(), info);
		} else {
			CrashLog.e("wrong listner " + listener);
		}
	}

	@Override
	public void onFailure(Request request, IOException e) {
		if (listener == null) {
			return;
		}

		RequestResult requestResult = null;
		// Compares the exact class, so a subclass of SocketTimeoutException gets 65539.
		if (e.getClass() == SocketTimeoutException.class) {
			requestResult =
					new RequestResult(65540, e.getMessage());
		} else {
			requestResult =
					new RequestResult(65539, e.getMessage());
		}

		if (listener instanceof ResponseCallback) {
			((ResponseCallback) listener).onResult(requestResult, null, null);
		} else {
			CrashLog.e("wrong listner " + listener);
		}
	}

}
