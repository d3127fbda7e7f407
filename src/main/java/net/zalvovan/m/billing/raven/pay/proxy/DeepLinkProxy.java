/*
 * Activity that serves incoming deep links and answers the calling app with another deep link.
 * onCreate validates the intent; segmentProcess picks a segment by URI host, builds transaction
 * data marked "DL" and runs it; sendDeepLink turns the result into a VIEW intent whose scheme is
 * "nm" plus the gameCode, with callbackUri as authority and path. Every path through sendDeepLink
 * finishes the activity, and the back key cannot close it while a segment runs.
 */
package net.zalvovan.m.billing.raven.pay.proxy;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Map;

import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.pay.callback.OnSegmentCallback;
import net.zalvovan.m.billing.raven.pay.deeplink.BaseSegment;
import net.zalvovan.m.billing.raven.pay.deeplink.ISegment;
import net.zalvovan.m.billing.raven.pay.deeplink.factory.SegmentFactory;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.TransactionData;

public class DeepLinkProxy extends Activity {
	private final static String TAG = "DeepLinkProxy";

	@Override
	public void onBackPressed() {
		// back key is ignored while the deep link is processed
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		IAP.logIAP(TAG, TAG + " onCreate");

		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (checkIntentData(intent)) {
			segmentProcess(intent.getData());
		} else {
			sendDeepLink(intent.getData(), new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE));
			return;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		IAP.logIAP(TAG, TAG + " onDestroy");
	}

	/**
	 * Accepts only a scheme containing "nmiap" in any case and a URI with a non-empty host, since
	 * the host selects the segment.
	 */
	private boolean checkIntentData(Intent intent) {
		IAP.logIAP(TAG, "receive uri : " + (null != intent ? intent.getData() : null));
		if (null != intent) {
			if (Utility.isEmpty(intent.getScheme())) {
				return false;
			}
			if (!intent.getScheme().toLowerCase().contains("nmiap")) {
				return false;
			}

			if (null != intent.getData() && !Utility.isEmpty(intent.getData().getHost())) {
				return true;
			}
		}
		return false;
	}

	private void segmentProcess(final Uri uri) {
		final ISegment segment = SegmentFactory.newInstance(uri.getHost());
		if (null != segment) {
			final Map<String, String> params = segment.getQueryParameters(uri);
			if (null != params) {
				final TransactionData transactionData = segment.getTransactionData(params);
				if (null != transactionData) {
					transactionData.setModeFlag("DL");

					segment.execute(this, transactionData, uri, new OnSegmentCallback() {
						@Override
						public void onSegment(IAPResult result, final Map<String, String> callbackParams) {
							// Replies using the original request parameters, so gameCode and
							// callbackUri come from the incoming link, while callbackParams adds
							// segment output such as storedKey.
							sendDeepLink(params, result, callbackParams);
						}
					});
					return;
				}
			}
		}
		// Reached when no segment matches the host or the parameters or transaction data are
		// missing.
		sendDeepLink(uri , new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE));
	}

	private void sendDeepLink(Uri uri, IAPResult result) {
		// A plain BaseSegment parses the query so gameCode and callbackUri can still be recovered
		// when no segment accepted the link.
		BaseSegment base = new BaseSegment();
		Map<String, String> params = base.getQueryParameters(uri);
		sendDeepLink(params, result, null);
	}

	private void sendDeepLink(Map<String, String> callParams, IAPResult result, Map<String, String> cbParams) {
		try {
			String gameCode = callParams.get("gameCode");
			String callbackUri = callParams.get("callbackUri");

			// Without gameCode or callbackUri there is nowhere to reply; the activity still
			// finishes in the finally block.
			if (!Utility.isEmpty(gameCode) && !Utility.isEmpty(callbackUri)) {
				Uri.Builder builder = new Uri.Builder();
				builder.scheme("nm" + gameCode);
				builder = setCallbackUri(builder, callbackUri);

				// For example, gameCode g1 and callbackUri shop/done give scheme nmg1, authority
				// shop and path done, followed by resultCode, resultMsg and any callback
				// parameters.
				builder.appendQueryParameter("resultCode", Integer.toString(result.getResponse()));
				builder.appendQueryParameter("resultMsg", result.getMessage());
				if (null != cbParams && cbParams.size() > 0) {
					for (String key : cbParams.keySet()) {
						builder.appendQueryParameter(key, cbParams.get(key));
					}
				}

				Uri uri = builder.build();
				IAP.logIAP(TAG, "sendDeepLink : " + uri.toString());
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(uri);
				this.startActivity(intent);
			} else {
				IAP.logIAP(TAG, "sendDeepLink fail : invalid params");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.finish();
		}
	}

	private Uri.Builder setCallbackUri(Uri.Builder builder, final String url) {
		// callbackUri에 authority만 있을 수 도 있고 authority/path만 있을 수도 있음.

		if (url.contains("/")) {
			// Splits at the first slash: "shop" sets only the authority, "/done" only the path
			// because its authority part is empty, and "shop/a/b" gives authority shop and path
			// a/b.
			String authority = url.substring(0, url.indexOf('/'));
			String path = url.substring(url.indexOf('/') + 1, url.length());
			if (!Utility.isEmpty(authority)) {
				builder.authority(authority);
			}
			if (!Utility.isEmpty(path)) {
				builder.path(path);
			}
		} else {
			builder.authority(url);
		}
		return builder;
	}
}
