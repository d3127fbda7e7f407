/*
 * Receives the SKU server's result and SKU list, as forwarded by IAP.skuList.
 */
package net.zalvovan.m.billing.raven.listener;

import java.util.List;

import net.zalvovan.m.billing.raven.refer.IAPSku;
import net.zalvovan.m.billing.raven.refer.IAPResult;

public interface OnSkuListener {
	void onSkuList(IAPResult result, List<IAPSku> skuList);
}
