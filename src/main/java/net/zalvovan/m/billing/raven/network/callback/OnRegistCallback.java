package net.zalvovan.m.billing.raven.network.callback;

/**
 * The billing gateway's regist answer: its resCode (or the transport error) and the body.
 */
public interface OnRegistCallback {
	void onRegist(int nResult, String paramString);
}
