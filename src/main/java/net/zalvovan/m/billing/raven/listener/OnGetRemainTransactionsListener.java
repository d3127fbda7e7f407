/*
 * Receives the unconsumed purchases; IAP passes a null list when no store exists.
 */
package net.zalvovan.m.billing.raven.listener;

import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.refer.IAPResult;

public interface OnGetRemainTransactionsListener {
	void onGetRemainTransactions(IAPResult result, List<Purchase> remainPurchases);
}
