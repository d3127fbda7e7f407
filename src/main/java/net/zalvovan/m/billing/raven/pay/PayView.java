package net.zalvovan.m.billing.raven.pay;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.zalvovan.m.billing.raven.pay.callback.OnPayCallback;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.TransactionData;

/**
 * The web pay screen: a WebView on the environment's front URL with the transaction's fields. The
 * page returns by going to returnUrl, or back is pressed on a closable environment; then the screen
 * closes and the remain flow runs with the given prefix, answering the callback. Back is ignored
 * otherwise.
 */
public class PayView extends Activity {
	private static final String TAG = "PayView";
	private static final String RETURN_URL = "payview://return";

	private static Activity payActivity;
	private static PayEnvironment payEnvironment;
	private static TransactionData payData;
	private static char payPrefix;
	private static OnPayCallback payCallback;

	public static void startSelfPay(Activity activity, PayEnvironment environment, TransactionData data,
			char remainPrefix, OnPayCallback callback) {
		payActivity = activity;
		payEnvironment = environment;
		payData = data;
		payPrefix = remainPrefix;
		payCallback = callback;
		activity.startActivity(new Intent(activity, PayView.class));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(RETURN_URL)) {
					return false;
				}
				IAP.logIAP(TAG, "pay page returned : " + url);
				close();
				return true;
			}
		});
		setContentView(webView);

		String url = Uri.parse(payEnvironment.getFrontUrl()).buildUpon()
				.appendQueryParameter("gameCode", payData.getGameCode())
				.appendQueryParameter("storeType", payData.getStoreType())
				.appendQueryParameter("userKey", payData.getPlatformId())
				.appendQueryParameter("userType", payData.getPlatformCode())
				.appendQueryParameter("worldId", payData.getWorldId())
				.appendQueryParameter("modeFlag", payData.getModeFlag())
				.appendQueryParameter("returnUrl", RETURN_URL)
				.build().toString();
		IAP.logIAP(TAG, "pay page : " + url);
		webView.loadUrl(url);
	}

	@Override
	public void onBackPressed() {
		if (payEnvironment.isClosable()) {
			close();
		}
	}

	private void close() {
		finish();
		PayTransaction.newInstance(payEnvironment).startRemainFlow(payActivity, payData, payPrefix, payCallback);
	}
}
