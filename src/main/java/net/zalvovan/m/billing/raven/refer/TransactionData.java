/*
 * Describes one pay request: the store, the game, the player, the item, the world, a mode flag and
 * a map of extra key/value parameters. It is built from JSON by getObject or field by field
 * through the constructors and setters. Callers add gateway parameters one at a time with addParam
 * and read the live map back with getParams.
 */
package net.zalvovan.m.billing.raven.refer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A pay request: store, game, player (platform id and code), item, world, the mode it came from
 * and extra parameters for the billing gateway.
 */
public class TransactionData {
	private String storeType;
	private String gameCode;
	private String platformId;
	private String platformCode;
	private String itemId;
	private String worldId;
	private String modeFlag;
	/**
	 * Starts empty and is never replaced. Entries come only from addParam.
	 */
	private final Map<String, String> params = new HashMap<String, String>();

	public TransactionData(String storeType, String gameCode) {
		this.storeType = storeType;
		this.gameCode = gameCode;
	}

	/**
	 * Chains to the two-argument constructor and then sets the player id. platformCode, itemId,
	 * worldId and modeFlag stay null until set.
	 */
	public TransactionData(String storeType, String gameCode, String platformId) {
		this(storeType, gameCode);
		this.platformId = platformId;
	}

	/**
	 * Every field is optional here: a missing key becomes an empty string, not null. modeFlag is
	 * not read from the JSON, so it stays null until setModeFlag is called, and params starts
	 * empty.
	 */
	public static TransactionData getObject(String json) throws JSONException {
		JSONObject object = new JSONObject(json);
		TransactionData data = new TransactionData(object.optString("storeType"), object.optString("gameCode"),
				object.optString("platformId"));
		data.platformCode = object.optString("platformCode");
		data.itemId = object.optString("itemId");
		data.worldId = object.optString("worldId");
		return data;
	}

	/**
	 * A repeated key replaces the earlier value, because the map holds one value per key.
	 */
	public void addParam(String key, String value) {
		params.put(key, value);
	}

	public String getGameCode() {
		return gameCode;
	}

	public String getItemId() {
		return itemId;
	}

	public String getModeFlag() {
		return modeFlag;
	}

	/**
	 * Returns the map itself, not a copy, so changes the caller makes show up in this request.
	 */
	public Map<String, String> getParams() {
		return params;
	}

	public String getPlatformCode() {
		return platformCode;
	}

	public String getPlatformId() {
		return platformId;
	}

	public String getStoreType() {
		return storeType;
	}

	public String getWorldId() {
		return worldId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public void setModeFlag(String modeFlag) {
		this.modeFlag = modeFlag;
	}

	public void setPlatformId(String platformId) {
		this.platformId = platformId;
	}

	public void setWorldId(String worldId) {
		this.worldId = worldId;
	}
}
