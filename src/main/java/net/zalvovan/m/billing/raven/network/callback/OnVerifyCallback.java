package net.zalvovan.m.billing.raven.network.callback;

/**
 * The billing gateway's verify answer: its resCode (or the transport error) and the body.
 */
public interface OnVerifyCallback {
	void onVerify(int nResponse, String paramString);
}
