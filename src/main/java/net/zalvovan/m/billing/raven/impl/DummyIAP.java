/*
 * Simulates a store purchase flow without contacting a real store, and reports results through the
 * static IAP callbacks. Either purchase overload checks its arguments, then starts a new instance
 * of this same Activity with the extras appid, transactionId and pid. onCreate reads those extras
 * back and checks them. When they are valid, purchase() builds a PurchaseImpl, appends it to
 * DataManager's stored transaction list, reports RESPONSE_OK and finishes; otherwise onCreate
 * reports PARAMETER_INVALIDATE with a null purchase. consumeItems and getRemainTransactions work
 * directly on that stored list.
 */
package net.zalvovan.m.billing.raven.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import net.zalvovan.m.billing.raven.IIAP;
import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.internal.DataManager;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.model.ItemInfomation;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;

import org.json.JSONException;

public class DummyIAP extends Activity implements IIAP {
    public static final String TAG = "dummy";

    /**
     * Filled from the intent extras in onCreate; applicationId is also set by the item-info
     * purchase overload, and both overloads copy it into the extras.
     */
    private String itemId;
    private String applicationId;
    private long transactionId;

    public DummyIAP() {
        super();
    }

    /**
     * 인텐트에서 추출한 데이터가 처리 가능한 데이터인지 확인한다.
     */
    private boolean checkingIntentData(Bundle intentData) {
        boolean bResult = false;
        String message = null;

        // Bundle.getString gives null and getLong gives 0 for a missing key, which is why the
        // checks below test for null or empty and for 0.
        applicationId = intentData.getString("appid");
        transactionId = intentData.getLong("transactionId");
        itemId = intentData.getString("pid");

        // The checks run in order and only the first failing one is logged; for example, an empty
        // appid together with a zero transactionId logs only the application id message.
        if (applicationId == null || applicationId.length() == 0)
            message = "Application Id is empty. Close this Activity.";
        else if (0 == transactionId)
            message = "TransactionId Id is empty. Close this Activity.";
        else if (itemId == null || itemId.length() == 0)
            message = "Product Id is empty. Close this Activity.";
        else
            bResult = true;

        if (message != null)
            IAP.logIAP(TAG, message);

        return bResult;
    }

    /**
     * 초기값으로 구매 요청을 가상으로 처리 한다.
     */
    private void purchase() {
        // The market transaction id is the decimal text of the internal id, so 42 becomes "42";
        // orderId is empty and the purchase data is a fixed string.
        long transactionId = this.transactionId;
        String transactionIdOnMarket = String.valueOf(transactionId);
        IAPResult result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
        String orderId = "";
        String purchaseData = "eyJzaWduYXR1cmUiID0gIkFnaU51T0w3aGxCRHBDRGxTSEZJMzFWZTBwbmtpZEJaMkJOUVVRS1ZNTVBWcEEvWHJPZWdydkRnU0c0Ri9KWmNZcXhtczR6TjZOQkVla0c2dUpia2h4ODA1aWpnQkxiKy9aby85aUFrMHdzSlVJcHBjemZSZ3hvOUFvTDN2NjVRVFRjK3B3YzJERVN4RUNDeTVWejlDVEJJd0FEcm5sVUtjNW03Y0tkWGNGdDFBQUFEVnpDQ0ExTXdnZ0k3b0FNQ0FRSUNDR1VVa1UzWldBUzFNQTBHQ1NxR1NJYjNEUUVCQlFVQU1IOHhDekFKQmdOVkJBWVRBbFZUTVJNd0VRWURWUVFLREFwQmNIQnNaU0JKYm1NdU1TWXdKQVlEVlFRTERCMUJjSEJzWlNCRFpYSjBhV1pwWTJGMGFXOXVJRUYxZEdodmNtbDBlVEV6TURFR0ExVUVBd3dxUVhCd2JHVWdhVlIxYm1WeklGTjBiM0psSUVObGNuUnBabWxqWVhScGIyNGdRWFYwYUc5eWFYUjVNQjRYRFRBNU1EWXhOVEl5TURVMU5sb1hEVEUwTURZeE5ESXlNRFUxTmxvd1pERWpNQ0VHQTFVRUF3d2FVSFZ5WTJoaGMyVlNaV05sYVhC";

        PurchaseImpl purchase = new PurchaseImpl(getStoreType(), applicationId, transactionId, itemId,
                transactionIdOnMarket, orderId, purchaseData);
        // Saving comes before the callback, so the stored list already holds this purchase when
        // IAP.onPurchase runs.
        saveTransaction(purchase);
        IAP.onPurchase(result, purchase);

        // Only the success path closes here; failures close through onBackPressed in onCreate.
        finish();
    }

    /**
     * 구매정보를 transaction 리스트에 저장한다.
     */
    private void saveTransaction(Purchase purchase) {
        Context context = getApplicationContext();
        DataManager.saveTransaction(context, purchase);
    }

    /*
     * @see net.zalvovan.m.billing.raven.IIAP#consumeItems(android.content.Context, java.util.List, net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener)
     */
    @Override
    public void consumeItems(Context context, List<Purchase> purchases, OnConsumeItemsListener listener) {
        // removeTransactions returns a copy of the last stored purchase it matched, or null when
        // nothing is stored or nothing matched; the result is RESPONSE_OK in every case.
        Purchase purchase = DataManager.removeTransactions(context, purchases);
        IAPResult result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
        IAP.onConsumeItems(result, purchase);
    }

    /*
     * @see net.zalvovan.m.billing.raven.IIAP#getIapSdkVersion()
     */
    @Override
    public String getIapSdkVersion() {
        return "ver1.0.0";
    }

    /*
     * @see net.zalvovan.m.billing.raven.IIAP#getRemainTransactions(android.content.Context, net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener)
     */
    @Override
    public void getRemainTransactions(Context context, OnGetRemainTransactionsListener listener) {
        IAPResult result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
        // loadTransactions gives null when nothing was ever saved or when the stored text fails to
        // parse, and that null is passed on with RESPONSE_OK.
        List<Purchase> purchases = DataManager.loadTransactions(context);
        IAP.onGetRemainTransactions(result, purchases);
    }


    /*
     * @see net.zalvovan.m.billing.raven.IIAP#getStoreType()
     */
    @Override
    public String getStoreType() {
        // The store type equals TAG, so it also goes into each PurchaseImpl that purchase() saves.
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        IAP.logIAP(TAG, "DummyIAP onCreate");
        super.onCreate(savedInstanceState);
        // Extras are null when the launching intent carries none; that case is handled like
        // invalid data.
        Bundle extras = getIntent().getExtras();

        Boolean bIntentCheck = false;
        IAPResult result = null;

        if( extras != null ) {
            if (true == (bIntentCheck = checkingIntentData(extras)))
                purchase();
            else
                result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
        } else
            result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);

        // result is set only on failure, because the success path has already finished the
        // Activity inside purchase().
        if(result != null) {
            IAP.onPurchase(result, null);
            onBackPressed();
        }
    }

    @Override
    public void purchase(Activity activity, long iapId, String pid, OnPurchaseListener listener) {
        IAPResult invaliResult = null;

        // Every invalid case sets the same PARAMETER_INVALIDATE result, so a valid pid does not
        // undo a zero iapId.
        if( 0 == iapId )
            invaliResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);

        if (pid == null)
            invaliResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
        else if(pid.length() == 0)
            invaliResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);

        if(invaliResult != null)
            IAP.onPurchase(invaliResult, null);
        else {

            // The started instance sees none of this object's fields, only these three extras.
            // applicationId must therefore already be set here, or that instance's check in
            // onCreate fails.
            Intent intent = new Intent(activity, DummyIAP.class);
            intent.putExtra("appid", applicationId);
            intent.putExtra("transactionId", iapId);
            intent.putExtra("pid", pid);

            activity.startActivity(intent);
        }
    }

    @Override
    public void purchase(Activity activity, String itemInfo, long iapId, OnPurchaseListener listener) {
        ItemInfomation itemInformation = null;

        try {
            // A parse failure reports PARAMETER_INVALIDATE and returns before any field changes.
            itemInformation = new ItemInfomation(itemInfo);
        } catch (JSONException e) {
            e.printStackTrace();
            IAP.onPurchase(new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE), null);
            return;
        }

        // A non-empty applicationId already held is kept; only a null or empty one is replaced
        // from the item info.
        this.applicationId = ( applicationId == null || applicationId.length() <= 0 ) ? itemInformation.getApplicationId() : applicationId;

        String pid = itemInformation.getProductId();

        IAPResult invaliResult = null;
        // Unlike the other overload, this uses else-if, so only the first failing condition is
        // chosen, although both give the same result code.
        if (0 == iapId )
            invaliResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
        else if (pid == null || pid.length() == 0 )
            invaliResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);

        if(invaliResult != null)
            IAP.onPurchase(invaliResult, null);
        else {
            Intent intent = new Intent(activity, DummyIAP.class);
            intent.putExtra("appid", applicationId);
            intent.putExtra("transactionId", iapId);
            intent.putExtra("pid", pid);

            activity.startActivity(intent);
        }
    }
}
