/*
 * Runs a store purchase requested through a deep link: getTransactionData turns query parameters
 * into a TransactionData, and execute starts the pay flow and passes one result to the segment
 * callback. A verify error starts a follow-up remain flow whose outcome may replace the original
 * result. A static busy flag and loading dialog are shared by every instance, so only one purchase
 * runs at a time; the pay callbacks and the exception path clear the flag through flagEndProgress.
 */
package net.zalvovan.m.billing.raven.pay.deeplink.segment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.pay.PayEnvironment;
import net.zalvovan.m.billing.raven.pay.PayTransaction;
import net.zalvovan.m.billing.raven.pay.callback.OnPayCallback;
import net.zalvovan.m.billing.raven.pay.callback.OnSegmentCallback;
import net.zalvovan.m.billing.raven.pay.deeplink.BaseSegment;
import net.zalvovan.m.billing.raven.pay.deeplink.ISegment;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.TransactionData;

public class PurchaseSegment extends BaseSegment implements ISegment {
	private static final String TAG = PurchaseSegment.class.getSimpleName();
	private Activity mActivity;
	/**
	 * Static so the dialog opened by one call can be dismissed by whichever callback finishes the
	 * purchase.
	 */
	private static ProgressDialog mLoading;
	private static boolean mInProgress = false;

	private synchronized static void flagEndProgress() {
		mInProgress = false;
		if (null != mLoading && mLoading.isShowing()) {
			mLoading.dismiss();
		}
	}

	/**
	 * Returns false without touching the UI when a purchase is already running. Otherwise the flag
	 * is set before the dialog is built and stays set even if showing the dialog throws, so the
	 * caller must still end progress later.
	 */
	private synchronized static boolean flagStartProgress(Activity activity) {
		if (mInProgress) {
			return false;
		}

		mInProgress = true;
		try {
			Utility.setActivityBackgroundColor(activity, Color.LTGRAY);
			mLoading = new ProgressDialog(activity);
			mLoading.setTitle(null);
			mLoading.setMessage("Loading...");
			mLoading.setIndeterminate(true);
			mLoading.setCancelable(false);
			mLoading.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public TransactionData getTransactionData(Map<String, String> parameters) {
		// Works on a copy so the removals below leave the caller's map unchanged; whatever is left
		// after the known keys are removed becomes the reserved parameters.
		Map<String, String> paramMap = new HashMap<>(parameters);
		if (paramMap.containsKey("storeType") 
				&& paramMap.containsKey("gameCode")
				&& paramMap.containsKey("productCode")
		        && paramMap.containsKey("playerId")
		        && paramMap.containsKey("callbackUri")) {
			String storeType = paramMap.remove("storeType");
			String gameCode = paramMap.remove("gameCode");
			String productCode = paramMap.remove("productCode");
			String playerId = paramMap.remove("playerId");
			String callbackUri = paramMap.remove("callbackUri");
			String worldId = paramMap.remove("worldId");

			// A key that is present but empty also yields null, as if it were absent; worldId is
			// the only optional value.
			if (!Utility.isEmpty(storeType) 
				&& !Utility.isEmpty(gameCode)
				&& !Utility.isEmpty(productCode)
		        && !Utility.isEmpty(playerId)
		        && !Utility.isEmpty(callbackUri)) {
				TransactionData transData = new TransactionData(storeType, gameCode, playerId);
				transData.setItemId(productCode);

				if (!Utility.isEmpty(worldId)) {
					transData.setWorldId(worldId);
				}
				
				
				// 그외에 더 필요한 parameter가 있다면 reserved json으로 insert
				if (paramMap.size() > 0) {
					transData.addParam("reserved", getJsonParameters(paramMap));
				}
				return transData;
			}
		}
		return null;
	}

	@Override
	public PayEnvironment getEnvironmentConfig(Context context) {
		return new PayEnvironment.Builder().build(context);
	}

	@Override
	public Map<String, String> getQueryParameters(Uri uri) {
		return super.getQueryParameters(uri);
	}

	@Override
	public void execute(final Activity activity, final TransactionData transactionData, final Uri uri, final OnSegmentCallback callback) {
		// A rejected start neither set the flag nor opened the dialog, so it reports without
		// calling flagEndProgress.
		if (!flagStartProgress(activity)) {
			callback.onSegment(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse(), "still in progress some request."), null);
			return;
		}
		
		try {
			mActivity = activity;
			PayTransaction.newInstance(getEnvironmentConfig(activity)).startPayFlow(activity, transactionData, new OnPayCallback() {
				@Override
				public void onPay(final IAPResult result, String resultData) {
					if (result.getResponse() == IAPResult.IAPResponse.BILL_VERIFY_ERROR.getResponse()) {
						// Progress is not ended here; the loading dialog stays up until the remain
						// flow reports.
						PayTransaction.newInstance(PurchaseSegment.this.getEnvironmentConfig(activity)).startRemainFlow(activity, transactionData, '6', false, new OnPayCallback() {
							@Override
							public void onPay(IAPResult remainResult, String resultData) {
								flagEndProgress();
								try {
									// A successful remain flow reporting a count such as "2"
									// returns its own result; a count of "0", a failure or an
									// unparsable value falls through to the original verify error.
									if (remainResult.isSuccess() && !Utility.isEmpty(resultData)) {
										int remainBillCount = Integer.parseInt(resultData);
										if (remainBillCount > 0) {
											callback.onSegment(remainResult, null);
											return;
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								callback.onSegment(result, null);
							}
						});
					} else {
					flagEndProgress();
					callback.onSegment(result, null);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			// Covers exceptions thrown while starting the flow, so the busy flag is not left set.
			flagEndProgress();
			callback.onSegment(new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE), null);
		}
	}
}
