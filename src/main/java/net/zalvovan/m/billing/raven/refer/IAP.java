/*
 * Each request (purchase, consume, remain) saves the application context and its listener, then
 * hands the work to the store. The matching on… method then logs through LogManager, clears the
 * listener and answers it. Only one request of each kind can be pending: a second call before the
 * answer replaces the saved listener, so IAP answers only the later one. createIAP must succeed
 * before any request, or the listener is answered at once with INITIALIZE_FAIL. skuList does not
 * use the store: it gets a SKU manager for the store type and releases it when the answer comes.
 */
package net.zalvovan.m.billing.raven.refer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import java.util.List;

import net.zalvovan.m.billing.raven.IIAP;
import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.DummyIAP;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;
import net.zalvovan.m.billing.raven.internal.LogManager;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnFraudListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.pay.proxy.FraudProxy;
import net.zalvovan.m.billing.raven.sku.SkuManagerFactory;

import org.json.JSONException;

/**
 * The billing API. It keeps the current store, the zone and the pending listeners, which the
 * store's results (onPurchase, onConsumeItems, onGetRemainTransactions) answer, and it sends the
 * NMS logs of each result.
 */
public class IAP {
	private static final String TAG = "IAP";
	private static final String VERSION = "1.0.0";

	private static IIAP store;
	/**
	 * Utility.isDevZone compares this with "dev", ignoring case.
	 */
	private static String zone = "real";
	private static boolean useSkuAlert = false;
	/**
	 * Set by each request and read by the logging in the callbacks; a callback that comes before
	 * any request logs with a null context.
	 */
	private static Context context;

	private static OnPurchaseListener purchaseListener;
	/**
	 * Saved here until onPurchase copies it onto the store's Purchase.
	 */
	private static String purchasePlatformId;
	private static OnConsumeItemsListener consumeListener;
	private static List<Purchase> consumePurchases;
	private static OnGetRemainTransactionsListener remainListener;

	/**
	 * Makes the store of that type the current one. Only the test store "dummy" is bundled; any
	 * other type answers false and leaves the current store as it was.
	 */
	public static boolean createIAP(String storeType, boolean sandbox) {
		// The match ignores case, so "Dummy" and "DUMMY" are accepted too.
		if (!DummyIAP.TAG.equalsIgnoreCase(storeType)) {
			logIAP(TAG, "unknown store type : " + storeType);
			return false;
		}
		store = new DummyIAP();
		return true;
	}

	public static void antiFraud(Activity activity, TransactionData data, OnFraudListener listener) {
		FraudProxy.newInstance().launchFraudView(activity, data, listener);
	}

	public static void purchase(Activity activity, PurchaseData data, OnPurchaseListener listener) {
		// This early answer sends no NMS log and leaves the saved listener and context as they
		// were.
		if (store == null) {
			listener.onPurchase(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL), null);
			return;
		}
		context = activity.getApplicationContext();
		purchaseListener = listener;
		purchasePlatformId = data.getPlatformId();
		// The store gets the listener as well as the saved copy, together with the item info and
		// transaction id.
		store.purchase(activity, data.getItemInfo(), data.getTransactionId(), listener);
	}

	/** The store's purchase carries the player of its PurchaseData from here on, logs included. */
	public static void onPurchase(IAPResult result, Purchase purchase) {
		if (purchase instanceof PurchaseImpl) {
			((PurchaseImpl) purchase).setPlatformId(purchasePlatformId);
		}
		LogManager.sendPurchaseLog(context, result, purchase);
		// The listener is read and cleared before it is called, so one that starts a new purchase
		// from inside the callback keeps that new listener registered.
		OnPurchaseListener listener = purchaseListener;
		purchaseListener = null;
		if (listener != null) {
			listener.onPurchase(result, purchase);
		}
	}

	public static void consumeItems(Activity activity, ConsumeData data, OnConsumeItemsListener listener) {
		if (store == null) {
			listener.onConsumeItems(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL));
			return;
		}
		context = activity.getApplicationContext();
		consumeListener = listener;
		consumePurchases = data.getConsumeData();
		store.consumeItems(context, consumePurchases, listener);
	}

	public static void onConsumeItems(IAPResult result, Purchase purchase) {
		// The log covers the list saved by consumeItems, not the purchase passed to this method.
		LogManager.sendConsumeLog(context, result, consumePurchases);
		OnConsumeItemsListener listener = consumeListener;
		consumeListener = null;
		if (listener != null) {
			listener.onConsumeItems(result);
		}
	}

	public static void getRemainTransactions(Activity activity, OnGetRemainTransactionsListener listener) {
		if (store == null) {
			listener.onGetRemainTransactions(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL), null);
			return;
		}
		context = activity.getApplicationContext();
		remainListener = listener;
		store.getRemainTransactions(context, listener);
	}

	public static void onGetRemainTransactions(IAPResult result, List<Purchase> purchases) {
		LogManager.sendGetRemainLog(context, result, purchases);
		OnGetRemainTransactionsListener listener = remainListener;
		remainListener = null;
		if (listener != null) {
			listener.onGetRemainTransactions(result, purchases);
		}
	}

	/**
	 * Asks the SKU server for the list; with the SKU alert on, a failure is also shown in a dialog.
	 */
	public static void skuList(final Activity activity, SkuData data, final OnSkuListener listener) throws JSONException {
		// The store type serves both as the lookup key and as the key to release, so the manager
		// for that type is released once its answer has come.
		final String key = data.getStoreType();
		SkuManagerFactory.getInstance(activity, key).querySkuList(data.toJSONString(), new OnSkuListener() {
			@Override
			public void onSkuList(IAPResult result, List<IAPSku> skuList) {
				// The manager is released before logging, before any dialog and before the
				// caller's listener runs.
				SkuManagerFactory.release(key);
				LogManager.sendSkuLog(activity, TAG, result, skuList);
				// The dialog is built on the calling activity and shown before the listener is
				// called.
				if (useSkuAlert && !result.isSuccess()) {
					new AlertDialog.Builder(activity).setMessage(result.getMessage())
							.setPositiveButton(android.R.string.ok, null).show();
				}
				listener.onSkuList(result, skuList);
			}
		});
	}

	public static String getStoreType() {
		// Gives "" until createIAP has succeeded.
		return (store == null) ? "" : store.getStoreType();
	}

	public static String getVersion() {
		return VERSION;
	}

	public static String getZone() {
		return zone;
	}

	public static void logIAP(String tag, String message) {
		Log.d(tag, message);
	}

	/**
	 * Only sets the flag in LogManager; it has no effect on the store or the listeners.
	 */
	public static void setUseNmsLog(boolean use) {
		LogManager.setUsed(use);
	}

	public static void setUseSkuAlert(boolean use) {
		useSkuAlert = use;
	}

	public static void setZone(String zone) {
		IAP.zone = zone;
	}
}
