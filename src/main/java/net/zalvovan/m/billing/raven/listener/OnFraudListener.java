/*
 * Receives the result of the anti-fraud view that IAP.antiFraud opens.
 */
package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.refer.IAPResult;

public interface OnFraudListener {
	void onFraud(IAPResult result);
}
