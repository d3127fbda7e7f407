package net.zalvovan.m.billing.raven.network;

/**
 * The answer of one request: code 0 with the body on HTTP 200, else the HTTP status (or -1 when
 * the server could not be reached) and the body if any.
 */
public interface NetworkCallback {
	void onReceive(int nResponseCode, String strResponse);
}
