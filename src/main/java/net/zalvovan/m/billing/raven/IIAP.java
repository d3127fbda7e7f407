/*
 * Declares the operations a store backend offers: buying an item (by product id or by item info),
 * consuming purchases, listing the purchases not yet consumed, and naming its store type and SDK
 * version.
 */
package net.zalvovan.m.billing.raven;

import android.app.Activity;
import android.content.Context;

import java.util.List;

import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;

/**
 * A store. Results go back through IAP's static callbacks (onPurchase, onConsumeItems,
 * onGetRemainTransactions), which answer the pending listener.
 */
public interface IIAP {
	void consumeItems(Context context, List<Purchase> purchases, OnConsumeItemsListener listener);

	String getIapSdkVersion();

	void getRemainTransactions(Context context, OnGetRemainTransactionsListener listener);

	String getStoreType();

	void purchase(Activity activity, long iapId, String pid, OnPurchaseListener listener);

	/**
	 * IAP.purchase calls this overload, passing the item info and the transaction id from its
	 * PurchaseData.
	 */
	void purchase(Activity activity, String itemInfo, long iapId, OnPurchaseListener listener);
}
