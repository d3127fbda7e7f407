/*
 * Sends usage logs for SKU lookup, purchase, consume, remaining-transaction and anti-fraud events
 * to a log host, each from a background AsyncTask. Every send method returns immediately unless
 * setUsed(true) was called. Each payload is a base object from setBaseInData with log id 500 and a
 * detail id per event kind, plus an "I_LogDes" array. Each entry in that array starts from the
 * device info JSON and adds the event's fields, with purchase fields filled by setPurchaseData.
 * The host comes from setUrl, or is chosen lazily in getUrl. Every failure is caught and printed
 * inside the task, so callers never see it.
 */
package net.zalvovan.m.billing.raven.internal;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Iterator;
import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.helper.DeviceInfo;
import net.zalvovan.m.billing.raven.helper.DeviceManager;
import net.zalvovan.m.billing.raven.helper.NmsUtility;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;
import net.zalvovan.m.billing.raven.network.Network;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;
import net.zalvovan.m.billing.raven.refer.TransactionData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogManager {
    private static final String TAG = "LogManager";

    /**
     * Null until setUrl or the first getUrl call; once set, getUrl does not re-check the dev zone.
     */
    private static String NMSLOG_HOST;

    /**
     * Every event uses log id 500; the detail ids below tell the event kinds apart.
     */
    private static final int NMS_LOG_ID = 500;
    private static final int NMS_DETAIL_ID__SKULIST = 20;
    private static final int NMS_DETAIL_ID__CONSUME = 21;
    private static final int NMS_DETAIL_ID__REMAIN = 22;
    private static final int NMS_DETAIL_ID__PURCHASE = 23;
    private static final int NMS_DETAIL_ID__FRAUD = 24;

    /**
     * Off by default, so every send method returns at once until setUsed(true) is called.
     */
    private static boolean isUsed = false;

    private static String getUrl() {
        if (NMSLOG_HOST == null) {
            // Chosen once from Utility.isDevZone: the dev host when it is true, the production
            // host otherwise.
            NMSLOG_HOST = (Utility.isDevZone()) ? "http://dev-log.example" : "http://log.example";
        }
        IAP.logIAP(TAG, "NMSLOG_HOST : " + NMSLOG_HOST);
        return NMSLOG_HOST;
    }

    public static void sendSkuLog(final Context context, final String reqSource, final IAPResult result, final List<IAPSku> skuList) {
        if (!isUsed) return;

        // The device info lookup and the network send run in doInBackground off the calling
        // thread; the final parameters are captured and read there later.
        new AsyncTask<Void, Void, String>(){
            @Override
            protected String doInBackground(Void ... params) {
                try {
                    JSONObject jsonBase = setBaseInData(NMS_LOG_ID, NMS_DETAIL_ID__SKULIST);

                    DeviceInfo deviceInfo = DeviceManager.getDeviceInfo(context);
                    JSONObject jsonSkuLog = deviceInfo.getJSONObject();
                    jsonSkuLog.put("resultCode", result.getResponse());
                    jsonSkuLog.put("resultMessage", result.getMessage());

                    jsonSkuLog.put("reqSource", reqSource);
                    jsonSkuLog.put("adid", Utility.getADID());
                    jsonSkuLog.put("sdkVer", IAP.getVersion());

                    // count and list are filled only for a successful result with at least one
                    // SKU, and list holds the array as JSON text rather than a nested array; for
                    // example, 3 SKUs give count 3 and list "[{...},{...},{...}]".
                    if (result.isSuccess() && skuList != null && skuList.size() > 0) {
                        JSONArray skuArray = new JSONArray();
                        for (IAPSku sku : skuList) {
                            skuArray.put(sku.getJSONObject());
                        }
                        jsonSkuLog.put("count", skuList.size());
                        jsonSkuLog.put("list", skuArray.toString());
                    } else {
                        jsonSkuLog.put("count", 0);
                        jsonSkuLog.put("list", "");
                    }

                    JSONArray jsonDesc = new JSONArray();
                    jsonDesc.put(jsonSkuLog);

                    jsonBase.put("I_LogDes", jsonDesc);

                    new Network().sendNmsLog(getUrl(), jsonBase.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }
        }.execute();
    }

    public static void sendPurchaseLog(final Context context, final IAPResult result, final Purchase purchase) {
        if (!isUsed) return;

        new AsyncTask<Void, Void, String>(){
            @Override
            protected String doInBackground(Void ... params) {
                try {
                    JSONObject jsonBase = setBaseInData(NMS_LOG_ID, NMS_DETAIL_ID__PURCHASE);

                    DeviceInfo deviceInfo = DeviceManager.getDeviceInfo(context);
                    JSONObject jsonPurchaseLog = deviceInfo.getJSONObject();
                    jsonPurchaseLog.put("resultCode", result.getResponse());
                    jsonPurchaseLog.put("resultMessage", result.getMessage());

                    // A null purchase is replaced by a placeholder inside setPurchaseData, so a
                    // failed purchase still logs its result code.
                    jsonPurchaseLog = setPurchaseData(context, jsonPurchaseLog, purchase);

                    JSONArray jsonDesc = new JSONArray();
                    jsonDesc.put(jsonPurchaseLog);

                    jsonBase.put("I_LogDes", jsonDesc);

                    new Network().sendNmsLog(getUrl(), jsonBase.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }
        }.execute();
    }

    public static void sendConsumeLog(final Context context, final IAPResult result, final List<Purchase> purchases) {
        if (!isUsed) return;

        new AsyncTask<Void, Void, String>(){
            @Override
            protected String doInBackground(Void ... params) {
                try {
                    JSONObject jsonBase = setBaseInData(NMS_LOG_ID, NMS_DETAIL_ID__CONSUME);

                    DeviceInfo deviceInfo = DeviceManager.getDeviceInfo(context);

                    JSONArray jsonDesc = new JSONArray();

                    // On success there is one I_LogDes entry per purchase, so two consumed
                    // purchases give two entries sharing resultCode and resultMessage; otherwise a
                    // single placeholder entry records the failure or the empty list.
                    if (result.isSuccess() && purchases != null && purchases.size() > 0) {
                        Iterator<Purchase> iter = purchases.iterator();
                        while (iter.hasNext()) {
                            // getJSONObject() is called once for each entry rather than once for
                            // the whole log.
                            JSONObject jsonPurchaseLog = deviceInfo.getJSONObject();
                            jsonPurchaseLog.put("resultCode", result.getResponse());
                            jsonPurchaseLog.put("resultMessage", result.getMessage());

                            jsonPurchaseLog = setPurchaseData(context, jsonPurchaseLog, iter.next());

                            jsonDesc.put(jsonPurchaseLog);
                        }
                    } else {
                        JSONObject jsonPurchaseLog = deviceInfo.getJSONObject();
                        jsonPurchaseLog.put("resultCode", result.getResponse());
                        jsonPurchaseLog.put("resultMessage", result.getMessage());
                        jsonPurchaseLog = setPurchaseData(context, jsonPurchaseLog, null);
                        jsonDesc.put(jsonPurchaseLog);
                    }

                    jsonBase.put("I_LogDes", jsonDesc);

                    new Network().sendNmsLog(getUrl(), jsonBase.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }
        }.execute();
    }

    public static void sendGetRemainLog(final Context context, final IAPResult result, final List<Purchase> purchases) {
        if (!isUsed) return;

        new AsyncTask<Void, Void, String>(){
            @Override
            protected String doInBackground(Void ... params) {
                try {
                    JSONObject jsonBase = setBaseInData(NMS_LOG_ID, NMS_DETAIL_ID__REMAIN);

                    DeviceInfo deviceInfo = DeviceManager.getDeviceInfo(context);

                    JSONArray jsonDesc = new JSONArray();

                    // Same entry layout as sendConsumeLog, under detail id 22.
                    if (result.isSuccess() && purchases != null && purchases.size() > 0) {
                        Iterator<Purchase> iter = purchases.iterator();
                        while (iter.hasNext()) {
                            JSONObject jsonPurchaseLog = deviceInfo.getJSONObject();

                            jsonPurchaseLog.put("resultCode", result.getResponse());
                            jsonPurchaseLog.put("resultMessage", result.getMessage());

                            jsonPurchaseLog = setPurchaseData(context, jsonPurchaseLog, iter.next());

                            jsonDesc.put(jsonPurchaseLog);
                        }
                    } else {
                        JSONObject jsonPurchaseLog = deviceInfo.getJSONObject();

                        jsonPurchaseLog.put("resultCode", result.getResponse());
                        jsonPurchaseLog.put("resultMessage", result.getMessage());

                        jsonPurchaseLog = setPurchaseData(context, jsonPurchaseLog, null);

                        jsonDesc.put(jsonPurchaseLog);
                    }

                    jsonBase.put("I_LogDes", jsonDesc);

                    new Network().sendNmsLog(getUrl(), jsonBase.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }
        }.execute();
    }

    public static void sendAntiFraudLog(final Context context, final TransactionData transactionData) {
        if (!isUsed) return;

        new AsyncTask<Void, Void, String>(){
            @Override
            protected String doInBackground(Void ... params) {
                try {
                    JSONObject jsonBase = setBaseInData(NMS_LOG_ID, NMS_DETAIL_ID__FRAUD);

                    DeviceInfo deviceInfo = DeviceManager.getDeviceInfo(context);
                    // No result code is added here; only the five transaction fields are added to
                    // the device info.
                    JSONObject jsonAntiFraudLog = deviceInfo.getJSONObject();

                    jsonAntiFraudLog.put("gameCode", transactionData.getGameCode());
                    jsonAntiFraudLog.put("storeType", transactionData.getStoreType());
                    jsonAntiFraudLog.put("platformId", transactionData.getPlatformId());
                    jsonAntiFraudLog.put("platformCode", transactionData.getPlatformCode());
                    jsonAntiFraudLog.put("modeFlag", transactionData.getModeFlag());

                    JSONArray jsonDesc = new JSONArray();
                    jsonDesc.put(jsonAntiFraudLog);

                    jsonBase.put("I_LogDes", jsonDesc);

                    new Network().sendNmsLog(getUrl(), jsonBase.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }
        }.execute();
    }

    /**
     * A JSONException here propagates to the sender's catch, so that log is not sent.
     */
    private static JSONObject setBaseInData(int logId, int detailId) throws JSONException {
        JSONObject  jsonLogBase = new JSONObject();

        jsonLogBase.put("I_LogId", logId);
        jsonLogBase.put("I_LogDetailId", detailId);
        jsonLogBase.put("I_GameCode", "netmarbles");
        jsonLogBase.put("I_PID", NmsUtility.getPlayerID());
        jsonLogBase.put("I_ConnectIP", DeviceManager.getLocalIpAddress());

        return jsonLogBase;
    }

    private static JSONObject setPurchaseData(Context context, JSONObject purchaseLog, Purchase purchase) throws JSONException {
        // The placeholder used for a missing purchase carries the current store type, empty
        // strings and transaction id 0.
        if (purchase == null)
            purchase = new PurchaseImpl(IAP.getStoreType(), "", 0, "", "");

        purchaseLog.put("transactionId", purchase.getTransactionId());
        purchaseLog.put("transactionIdOnMarket", purchase.getTransactionIdOnMarket());
        purchaseLog.put("productId", purchase.getProductId());
        purchaseLog.put("storeType", purchase.getStoreType());
        purchaseLog.put("amount", purchase.getAmountMicrosOnMarket());
        purchaseLog.put("currencyCode", purchase.getCurrencyCodeOnMarket());
        purchaseLog.put("applicationId", purchase.getApplicationId());
        purchaseLog.put("adid", purchase.getAdid());
        // packageName comes from the context, not from the purchase.
        purchaseLog.put("packageName", context.getPackageName());
        purchaseLog.put("platformId", purchase.getPlatformId());
        purchaseLog.put("sdkVer", purchase.getSdkVersion());

        return purchaseLog;
    }

    /**
     * Overrides the host; passing null makes the next getUrl choose again from the dev-zone check.
     */
    public static void setUrl(String url) {
        NMSLOG_HOST = url;
    }

    public static void setUsed(boolean isUsed) {
        LogManager.isUsed = isUsed;
    }
}
