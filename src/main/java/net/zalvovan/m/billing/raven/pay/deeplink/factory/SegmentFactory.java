package net.zalvovan.m.billing.raven.pay.deeplink.factory;

import net.zalvovan.m.billing.raven.pay.deeplink.ISegment;
import net.zalvovan.m.billing.raven.pay.deeplink.segment.PurchaseSegment;
import net.zalvovan.m.billing.raven.pay.deeplink.segment.SkuListSegment;

/**
 * The segment for a deep link's host, or null for an unknown host.
 */
public class SegmentFactory {
	public static ISegment newInstance(String host) {
		if ("purchase".equalsIgnoreCase(host)) {
			return new PurchaseSegment();
		}
		if ("skulist".equalsIgnoreCase(host)) {
			return new SkuListSegment();
		}
		return null;
	}
}
