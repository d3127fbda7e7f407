/*
 * Wraps one product's JSON object and reads its item id and display amount from it.
 */
package net.zalvovan.m.billing.raven.refer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product of the SKU list, as the SKU server describes it.
 */
public class IAPSku {
	private final JSONObject json;

	public IAPSku(JSONObject json) throws JSONException {
		// Copies the object by serialising and re-parsing it, so later edits to the caller's
		// object don't reach this product.
		this.json = new JSONObject(json.toString());
	}

	public static JSONObject getJSONObject(IAPSku sku) throws JSONException {
		return sku.getJSONObject();
	}

	public JSONObject getJSONObject() throws JSONException {
		// Hands out a fresh copy each time, for the same reason.
		return new JSONObject(json.toString());
	}

	public String getDispAmount() {
		// optString yields an empty string, not null, when the key is absent.
		return json.optString("dispAmount");
	}

	public String getItemId() {
		return json.optString("itemId");
	}
}
