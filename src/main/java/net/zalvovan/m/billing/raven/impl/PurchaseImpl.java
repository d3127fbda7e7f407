/*
 * Holds one purchase's fields and converts them to and from JSON. A purchase is built from store
 * data, where the constructor stamps the advertising id and SDK version, or from JSON such as
 * toJSONString writes, or empty with only a transaction id set. Serializing and reading back with
 * the JSON constructor gives the same field values, because both use the same twelve keys.
 */
package net.zalvovan.m.billing.raven.impl;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.refer.IAP;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseImpl implements Purchase {
	/**
	 * Strings start as "" so an object built with the no-argument constructor, as ConsumeData
	 * builds one from a transaction id alone, still writes every key.
	 */
	private String storeType = "";
	private String applicationId = "";
	private long transactionId;
	private String productId = "";
	private String transactionIdOnMarket = "";
	private String orderId = "";
	private String purchaseData = "";
	/**
	 * No store constructor sets the amount or the currency; they stay 0 and "" unless read from
	 * JSON.
	 */
	private long amountMicrosOnMarket;
	private String currencyCodeOnMarket = "";
	private String adid = "";
	private String platformId = "";
	private String sdkVersion = "";

	public PurchaseImpl() {
	}

	public PurchaseImpl(String storeType, String applicationId, long transactionId, String productId,
			String transactionIdOnMarket) {
		// Delegates with orderId and purchaseData set to "".
		this(storeType, applicationId, transactionId, productId, transactionIdOnMarket, "", "");
	}

	public PurchaseImpl(String storeType, String applicationId, long transactionId, String productId,
			String transactionIdOnMarket, String orderId, String purchaseData) {
		this.storeType = storeType;
		this.applicationId = applicationId;
		this.transactionId = transactionId;
		this.productId = productId;
		this.transactionIdOnMarket = transactionIdOnMarket;
		this.orderId = orderId;
		this.purchaseData = purchaseData;
		// The advertising id and the SDK version are read once, at construction; platformId stays
		// "" until setPlatformId runs.
		this.adid = Utility.getADID();
		this.sdkVersion = IAP.getVersion();
	}

	/**
	 * Missing keys fall back to "" for strings and 0 for numbers, so {"transactionId":5} gives
	 * transactionId 5 with every string empty.
	 */
	public PurchaseImpl(JSONObject json) {
		storeType = json.optString("storeType");
		applicationId = json.optString("applicationId");
		transactionId = json.optLong("transactionId");
		productId = json.optString("productId");
		transactionIdOnMarket = json.optString("transactionIdOnMarket");
		orderId = json.optString("orderId");
		purchaseData = json.optString("purchaseData");
		amountMicrosOnMarket = json.optLong("amountMicrosOnMarket");
		currencyCodeOnMarket = json.optString("currencyCodeOnMarket");
		adid = json.optString("adid");
		platformId = json.optString("platformId");
		sdkVersion = json.optString("sdkVersion");
	}

	/**
	 * Works for any Purchase, since it only parses that purchase's toJSONString.
	 */
	public static JSONObject getJSONObject(Purchase purchase) throws JSONException {
		return new JSONObject(purchase.toJSONString());
	}

	@Override
	public String toJSONString() {
		JSONObject json = new JSONObject();
		// If a put fails, the keys written before it are still returned.
		try {
			json.put("storeType", storeType);
			json.put("applicationId", applicationId);
			json.put("transactionId", transactionId);
			json.put("productId", productId);
			json.put("transactionIdOnMarket", transactionIdOnMarket);
			json.put("orderId", orderId);
			json.put("purchaseData", purchaseData);
			json.put("amountMicrosOnMarket", amountMicrosOnMarket);
			json.put("currencyCodeOnMarket", currencyCodeOnMarket);
			json.put("adid", adid);
			json.put("platformId", platformId);
			json.put("sdkVersion", sdkVersion);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	public void setTransactionId(long transactionId) {
		this.transactionId = transactionId;
	}

	/**
	 * IAP.onPurchase sets this to the player of the purchase request.
	 */
	public void setPlatformId(String platformId) {
		this.platformId = platformId;
	}

	@Override
	public String getAdid() {
		return adid;
	}

	@Override
	public long getAmountMicrosOnMarket() {
		return amountMicrosOnMarket;
	}

	@Override
	public String getApplicationId() {
		return applicationId;
	}

	@Override
	public String getCurrencyCodeOnMarket() {
		return currencyCodeOnMarket;
	}

	@Override
	public String getPlatformId() {
		return platformId;
	}

	@Override
	public String getProductId() {
		return productId;
	}

	@Override
	public String getSdkVersion() {
		return sdkVersion;
	}

	@Override
	public String getStoreType() {
		return storeType;
	}

	@Override
	public long getTransactionId() {
		return transactionId;
	}

	@Override
	public String getTransactionIdOnMarket() {
		return transactionIdOnMarket;
	}
}
