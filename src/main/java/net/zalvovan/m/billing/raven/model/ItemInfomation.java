package net.zalvovan.m.billing.raven.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The item of a purchase, as the billing gateway describes it.
 */
public class ItemInfomation {
	private final String applicationId;
	private final String productId;

	public ItemInfomation(String json) throws JSONException {
		JSONObject object = new JSONObject(json);
		applicationId = object.optString("applicationId");
		productId = object.optString("productId");
	}

	public String getApplicationId() {
		return applicationId;
	}

	public String getProductId() {
		return productId;
	}
}
