package net.zalvovan.m.billing.raven.pay.callback;

import net.zalvovan.m.billing.raven.refer.IAPResult;

/**
 * The end of a pay or remain flow: its result and, for the remain flow, extra data.
 */
public interface OnPayCallback {
	void onPay(IAPResult result, String resultData);
}
