/*
 * Fetches a store's SKU list for a deep link and caches each product code with its display amount
 * in preferences under a caller-chosen storedKey. getTransactionData only checks that storeType,
 * gameCode and storedKey are present and non-empty; execute reads storedKey and kindType again
 * from the URI. SkuManagerFactory entries keyed by storedKey act as the in-progress guard, so each
 * path past the duplicate check releases its key before calling back. A completed query returns
 * storedKey so the caller can read the cached list.
 */
package net.zalvovan.m.billing.raven.pay.deeplink.segment;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.m.billing.raven.helper.PreferencesManager;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.pay.PayEnvironment;
import net.zalvovan.m.billing.raven.pay.callback.OnSegmentCallback;
import net.zalvovan.m.billing.raven.pay.deeplink.BaseSegment;
import net.zalvovan.m.billing.raven.pay.deeplink.ISegment;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;
import net.zalvovan.m.billing.raven.refer.SkuData;
import net.zalvovan.m.billing.raven.refer.TransactionData;
import net.zalvovan.m.billing.raven.sku.SkuManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class SkuListSegment extends BaseSegment implements ISegment {
    private static final String TAG = SkuListSegment.class.getSimpleName();

    @Override
    public TransactionData getTransactionData(Map<String, String> parameters) {
        if (parameters.containsKey("storeType") && parameters.containsKey("gameCode") && parameters.containsKey("storedKey")) {
            final String storeType = parameters.get("storeType");
            final String gameCode = parameters.get("gameCode");
            // playerId is optional and, when given, becomes the platform id; storedKey is checked
            // but not kept in the transaction data.
            final String playerId = parameters.get("playerId");
            final String storedKey = parameters.get("storedKey");

            if (!Utility.isEmpty(storeType) && !Utility.isEmpty(gameCode) && !Utility.isEmpty(storedKey)) {
                TransactionData transData = new TransactionData(storeType, gameCode);
                if (!Utility.isEmpty(playerId)) {
                    transData.setPlatformId(playerId);
                }
                return transData;
            }
        }

        return null;
    }

    @Override
    public Map<String, String> getQueryParameters(Uri uri) {
        return super.getQueryParameters(uri);
    }

    @Override
    public void execute(final Activity activity, final TransactionData transactionData, final Uri uri, final OnSegmentCallback callback) {
        final String storedKey = getQueryPatameterValue(uri, "storedKey");
        final String kindType = getQueryPatameterValue(uri, "kindType");
        // An already registered storedKey is treated as a query in progress, so this request fails
        // with INITIALIZE_FAIL and leaves that entry alone.
        if (SkuManagerFactory.containKey(storedKey)) {
            IAP.logIAP(TAG, "skulist already processing : " + storedKey);
            callback.onSegment(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL), null);
            return;
        }

        try {
            SkuData skuData = new SkuData(transactionData.getStoreType(), transactionData.getGameCode(), transactionData.getPlatformId());
            // Without a kindType in the URI the query uses kind "C".
            if (!Utility.isEmpty(kindType)) {
                skuData.setKindType(kindType);
            } else {
                skuData.setKindType("C");
            }
            SkuManagerFactory.getInstance(activity, storedKey).querySkuList(skuData.toJSONString(), new OnSkuListener() {
                @Override
                public void onSkuList(IAPResult result, List<IAPSku> skuList) {
                    // Preferences are written only for a successful, non-empty list; otherwise any
                    // value already stored under storedKey is left as it was.
                    if (result.isSuccess() && skuList.size() > 0) {
                        try {
                            JSONArray jsonArray = new JSONArray();
                            for (IAPSku sku : skuList) {
                                JSONObject elem = new JSONObject();
                                elem.put("productCode", sku.getItemId());
                                elem.put("dispAmount", sku.getDispAmount());
                                jsonArray.put(elem);
                                IAP.logIAP(TAG, sku.getItemId() + " : " + sku.getDispAmount());
                            }

                            if (jsonArray.length() > 0) {
                                // Stored as a JSON array such as
                                // [{"productCode":"p1","dispAmount":...}], one object per SKU in
                                // list order; the read-back only feeds the log.
                                PreferencesManager.update(activity, null, storedKey, jsonArray.toString());
                                IAP.logIAP(TAG, "skulist stored > " + storedKey + " : " + PreferencesManager.read(activity, null, storedKey));
                            }
                        } catch (Exception e) {
                            // A JSON or storage failure is swallowed so the key is still released
                            // and the caller still receives the query result.
                            e.printStackTrace();
                        }
                    }

                    Map<String, String> cbMap = new HashMap<String, String>();
                    cbMap.put("storedKey", storedKey);
                    // Released before the callback so a caller reacting to it can start a new
                    // query with the same storedKey.
                    SkuManagerFactory.release(storedKey);
                    callback.onSegment(result, cbMap);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Releasing here keeps a failed start from blocking later requests for this storedKey;
            // the callback gets no parameters on this path.
            SkuManagerFactory.release(storedKey);
            callback.onSegment(new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE), null);
        }
    }

    @Override
    public PayEnvironment getEnvironmentConfig(Context context) {
        // This segment needs no pay environment; execute does not call this.
        return null;
    }
}
