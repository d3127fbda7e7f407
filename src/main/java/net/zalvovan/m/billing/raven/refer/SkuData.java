/*
 * Holds a SKU list request: store type, game code, player id and kind type. It can be parsed from
 * a JSON string and turned back into one. getObject demands the store type and game code, while
 * the player id and kind type are optional.
 */
package net.zalvovan.m.billing.raven.refer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A SKU list request: the store, the game, the player and the kind of products.
 */
public class SkuData {
	private String storeType;
	private String gameCode;
	private String platformId;
	private String kindType;

	public SkuData(String storeType, String gameCode, String platformId) {
		this.storeType = storeType;
		this.gameCode = gameCode;
		this.platformId = platformId;
	}

	public static SkuData getObject(String json) throws JSONException {
		JSONObject object = new JSONObject(json);
		// getString throws JSONException when storeType or gameCode is missing, while optString
		// turns an absent platformId into an empty string.
		SkuData data = new SkuData(object.getString("storeType"), object.getString("gameCode"),
				object.optString("platformId"));
		data.setKindType(object.optString("kindType"));
		return data;
	}

	/**
	 * Writes the four fields back under the same keys that getObject reads, so a parsed request
	 * can be serialised again.
	 */
	public String toJSONString() {
		JSONObject object = new JSONObject();
		try {
			object.put("storeType", storeType);
			object.put("gameCode", gameCode);
			object.put("platformId", platformId);
			object.put("kindType", kindType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}

	public String getGameCode() {
		return gameCode;
	}

	public String getKindType() {
		return kindType;
	}

	public String getStoreType() {
		return storeType;
	}

	/**
	 * The constructor leaves kindType null, so an object built directly has no kind until this is
	 * called.
	 */
	public void setKindType(String kindType) {
		this.kindType = kindType;
	}
}
