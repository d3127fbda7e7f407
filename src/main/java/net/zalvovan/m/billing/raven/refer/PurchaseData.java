package net.zalvovan.m.billing.raven.refer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a store purchase needs: the transaction id that the billing gateway handed out and the item
 * info (application id and product id). Read from the gateway's regist answer or from Unity's
 * request, which has the same fields.
 */
public class PurchaseData {
	private final String platformId;
	private final String platformCode;
	private final int result;
	private final long transactionId;
	private final String itemInfo;

	public PurchaseData(String platformId, String platformCode, String response) throws JSONException {
		JSONObject json = new JSONObject(response);
		this.platformId = platformId;
		this.platformCode = platformCode;
		this.result = json.optInt("resCode");
		this.transactionId = json.optLong("transactionId");
		this.itemInfo = json.optString("itemInfo");
	}

	public static PurchaseData getObject(String json) throws JSONException {
		JSONObject object = new JSONObject(json);
		return new PurchaseData(object.optString("platformId"), object.optString("platformCode"), json);
	}

	public String getPlatformId() {
		return platformId;
	}

	public String getItemInfo() {
		return itemInfo;
	}

	public int getResult() {
		return result;
	}

	public long getTransactionId() {
		return transactionId;
	}
}
