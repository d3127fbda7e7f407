package net.zalvovan.m.billing.raven;

/**
 * One purchase made in a store, kept until it is consumed.
 */
public interface Purchase {
	String getAdid();

	long getAmountMicrosOnMarket();

	String getApplicationId();

	String getCurrencyCodeOnMarket();

	String getPlatformId();

	String getProductId();

	String getSdkVersion();

	String getStoreType();

	long getTransactionId();

	String getTransactionIdOnMarket();

	String toJSONString();
}
