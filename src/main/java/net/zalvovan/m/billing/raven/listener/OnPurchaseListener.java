/*
 * Receives a purchase's result and Purchase; IAP passes null when no store exists.
 */
package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.refer.IAPResult;

public interface OnPurchaseListener {
	void onPurchase(IAPResult result, Purchase purchase);
}
