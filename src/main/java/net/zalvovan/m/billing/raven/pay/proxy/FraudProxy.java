/*
 * Opens the refund screen for a suspected fraudulent purchase and relays its result to an optional
 * listener. launchFraudView rejects transaction data lacking gameCode, platformId, platformCode or
 * storeType with PARAMETER_INVALIDATE; otherwise it marks the data "FR" and starts PayView
 * self-pay against the dev-zone or production refund front URL.
 */
package net.zalvovan.m.billing.raven.pay.proxy;

import android.app.Activity;
import android.content.Context;

import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.internal.LogManager;
import net.zalvovan.m.billing.raven.listener.OnFraudListener;
import net.zalvovan.m.billing.raven.pay.PayEnvironment;
import net.zalvovan.m.billing.raven.pay.PayView;
import net.zalvovan.m.billing.raven.pay.callback.OnPayCallback;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.TransactionData;

public class FraudProxy {
    private final static String TAG = FraudProxy.class.getSimpleName();

    public static FraudProxy newInstance() {
        return new FraudProxy();
    }

    private PayEnvironment getEnvironmentConfig(Context context) {
        String frontUrl = Utility.isDevZone() ? "https://dev-refund.example/refund/main"
                : "https://refund.example/refund/main";
        return new PayEnvironment.Builder().setFrontUrl(frontUrl).build(context);
    }

    private boolean checkTransactionData(TransactionData transactionData) {
        // Null transaction data also fails here, so callers may pass null.
        if (null != transactionData && !Utility.isEmpty(transactionData.getGameCode()) && !Utility.isEmpty(transactionData.getPlatformId()) && !Utility.isEmpty(transactionData.getPlatformCode()) && !Utility.isEmpty(transactionData.getStoreType())) {
            return true;
        }
        return false;
    }

    public void launchFraudView(Activity activity, TransactionData transactionData, final OnFraudListener listener) {
        if (!checkTransactionData(transactionData)) {
            // A null listener is allowed; invalid data then just returns without opening a view or
            // sending a log.
            if (null != listener) {
                listener.onFraud(new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE));
            }
            return;
        }
        transactionData.setModeFlag("FR");
        // The anti-fraud log below is sent as soon as this call returns, not when the listener is
        // notified.
        PayView.startSelfPay(activity, getEnvironmentConfig(activity), transactionData, '5', new OnPayCallback() {
            @Override
            public void onPay(IAPResult result, String resultData) {
                if (null != listener) {
                    listener.onFraud(result);
                }
            }
        });

        LogManager.sendAntiFraudLog(activity, transactionData);
    }
}
