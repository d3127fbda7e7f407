/*
 * Fetches a game's product list from the SKU server, saves it in CacheManager under the store type
 * and hands the result to the listener on the main thread. querySkuList parses the request, checks
 * that the server environment loaded, posts gameCode, storeType and kindType through a
 * NetworkThread, and decides the outcome in the callback. A good server answer replaces the cached
 * list. A failed answer still counts as success when a list for that store type is already cached.
 * In both success cases the listener gets the list read back from the cache.
 */
package net.zalvovan.m.billing.raven.sku;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.m.billing.raven.internal.CacheManager;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.network.Network;
import net.zalvovan.m.billing.raven.network.NetworkCallback;
import net.zalvovan.m.billing.raven.network.NetworkEnvironment;
import net.zalvovan.m.billing.raven.network.NetworkThread;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;
import net.zalvovan.m.billing.raven.refer.SkuData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the SKU server (SkuEnvironment) for the products of a game and kind, caches the list per
 * store type (CacheManager) and answers on the main thread. When the server fails, the cached
 * list answers if there is one.
 */
public class SkuManager {
	private static final String TAG = "SkuManager";

	private final Context context;

	SkuManager(Context context) {
		// Keeps the application context, which lives as long as the process and is also used from
		// the network callback.
		this.context = context.getApplicationContext();
	}

	/**
	 * A malformed request throws JSONException before any network work starts. An environment
	 * error is reported to the listener at once on the caller's thread, without going through the
	 * handler.
	 */
	public void querySkuList(String json, final OnSkuListener listener) throws JSONException {
		final SkuData data = SkuData.getObject(json);
		SkuEnvironment environment = new SkuEnvironment(context);
		if (environment.isError()) {
			listener.onSkuList(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL), null);
			return;
		}
		Map<String, String> content = new HashMap<String, String>();
		content.put("gameCode", data.getGameCode());
		content.put("storeType", data.getStoreType());
		// kindType may be an empty string, since SkuData.getObject reads it with optString.
		content.put("kindType", data.getKindType());

		// Bound to the main looper, so the listener runs on the main thread whichever thread
		// delivers the network answer.
		final Handler handler = new Handler(Looper.getMainLooper());
		NetworkCallback callback = new NetworkCallback() {
			@Override
			public void onReceive(int nResponseCode, String strResponse) {
				// This is the result unless one of the two branches below upgrades it to success.
				IAPResult result = new IAPResult(IAPResult.IAPResponse.BILL_SERVER_ERROR);
				try {
					JSONObject answer = (nResponseCode == 0) ? new JSONObject(strResponse) : null;
					// resCode defaults to -1, so an answer without resCode counts as a failure. A
					// non-zero network code skips parsing and leaves answer null.
					if (answer != null && answer.optInt("resCode", -1) == 0) {
						// getJSONArray throws when "list" is absent. The throw is caught below,
						// and the result stays a server error without the cache fallback being
						// tried.
						CacheManager.saveSkuList(context, data.getStoreType(), answer.getJSONArray("list").toString());
						result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
					} else if (CacheManager.isSkuList(context, data.getStoreType())) {
						IAP.logIAP(TAG, "sku server failed, cached list used : " + nResponseCode);
						result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
					}
				} catch (Exception e) {
					// A parse failure in the try block leaves result at BILL_SERVER_ERROR, and the
					// cache fallback above is not reached.
					e.printStackTrace();
				}
				final IAPResult answerResult = result;
				// The list is loaded from the cache on the callback's thread, even after a fresh
				// answer, so the listener always sees the stored form. Failures pass a null list.
				final List<IAPSku> skuList = result.isSuccess() ? CacheManager.loadSkuList(context, data.getStoreType()) : null;
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onSkuList(answerResult, skuList);
					}
				});
			}
		};
		// The request is sent as a POST through the shared executor from Network.getExecutor.
		new NetworkThread(new NetworkEnvironment(environment.getSkuListUrl(), "POST"), Network.getExecutor(), callback).start(content);
	}
}
