package net.zalvovan.m.billing.raven.pay.callback;

import java.util.Map;

import net.zalvovan.m.billing.raven.refer.IAPResult;

/**
 * The end of a deep-link segment: its result and the parameters to add to the answering link.
 */
public interface OnSegmentCallback {
	void onSegment(IAPResult result, Map<String, String> callbackParams);
}
