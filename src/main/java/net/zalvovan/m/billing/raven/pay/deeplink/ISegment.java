package net.zalvovan.m.billing.raven.pay.deeplink;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import java.util.Map;

import net.zalvovan.m.billing.raven.pay.PayEnvironment;
import net.zalvovan.m.billing.raven.pay.callback.OnSegmentCallback;
import net.zalvovan.m.billing.raven.refer.TransactionData;

/**
 * One kind of nmiap deep link (its host), run by DeepLinkProxy.
 */
public interface ISegment {
	void execute(Activity activity, TransactionData transactionData, Uri uri, OnSegmentCallback callback);

	PayEnvironment getEnvironmentConfig(Context context);

	Map<String, String> getQueryParameters(Uri uri);

	/**
	 * The request of the link, or null when a required parameter is missing.
	 */
	TransactionData getTransactionData(Map<String, String> parameters);
}
