/*
 * Reads and writes every value in one private SharedPreferences file, and each save commits
 * synchronously before it returns. Allow flags use keys built by allowKey, one per player and
 * optionally one per player and world. The local notification switches are stored as one JSON
 * array string, rewritten in full on each change.
 */
package com.zalvovan.push.impl;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push data kept on the device: registration id, the last sent push info, the migration mark, the
 * allow flags per player (and world), the local notification id counter and the local notification
 * switches.
 */
class PushDataManager {
	private static final String PREFS = "NM_PUSH";
	// no stored flag means every push is allowed, as generateAllowCode assumes
	private static final int ALLOW_ALL = 1000111;

	private final SharedPreferences prefs;

	PushDataManager(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	String loadRegistrationId() {
		return prefs.getString("registrationId", null);
	}

	void saveRegistrationId(String registrationId) {
		prefs.edit().putString("registrationId", registrationId).commit();
	}

	String loadPushInfo() {
		return prefs.getString("pushInfo", null);
	}

	void savePushInfo(String pushInfo) {
		prefs.edit().putString("pushInfo", pushInfo).commit();
	}

	boolean loadMigrate() {
		return prefs.getBoolean("migrate", false);
	}

	void saveMigrate(boolean migrate) {
		prefs.edit().putBoolean("migrate", migrate).commit();
	}

	/**
	 * For example, userKey p7 gives allowPush.p7, and with world w2 it gives
	 * allowPush.p7.world.w2.
	 */
	private static String allowKey(String userKey, String worldID) {
		return worldID == null ? "allowPush." + userKey : "allowPush." + userKey + ".world." + worldID;
	}

	boolean isContainPushAllowFlag(String userKey) {
		return prefs.contains(allowKey(userKey, null));
	}

	boolean isContainPushAllowFlag(String userKey, String worldID) {
		return prefs.contains(allowKey(userKey, worldID));
	}

	int loadPushAllowFlag(String userKey) {
		return prefs.getInt(allowKey(userKey, null), ALLOW_ALL);
	}

	int loadPushAllowFlag(String userKey, String worldID) {
		return prefs.getInt(allowKey(userKey, worldID), ALLOW_ALL);
	}

	void savePushAllowFlag(String userKey, int allowFlag) {
		prefs.edit().putInt(allowKey(userKey, null), allowFlag).commit();
	}

	void savePushAllowFlag(String userKey, String worldID, int allowFlag) {
		prefs.edit().putInt(allowKey(userKey, worldID), allowFlag).commit();
	}

	/**
	 * All worlds are written in one commit; a value that is not an Integer throws at the cast,
	 * before commit, so nothing is saved.
	 */
	void savePushAllowFlag(String userKey, Map<String, Object> worldAllowFlags) {
		SharedPreferences.Editor editor = prefs.edit();
		for (Map.Entry<String, Object> world : worldAllowFlags.entrySet()) {
			editor.putInt(allowKey(userKey, world.getKey()), (Integer) world.getValue());
		}
		editor.commit();
	}

	/**
	 * Zero until the first save.
	 */
	int loadCurrentLocalNotificationID() {
		return prefs.getInt("localNotificationID", 0);
	}

	void saveCurrentLocalNotificationID(int localNotificationID) {
		prefs.edit().putInt("localNotificationID", localNotificationID).commit();
	}

	/** The switches as a JSON array of {"notificationID", "isUse"}. */
	String loadUseLocalNotifications() {
		return prefs.getString("useLocalNotifications", null);
	}

	/** Sets the switch of one notification id, replacing its earlier one. */
	void saveUseLocalNotifications(boolean isUse, int notificationID) {
		JSONArray kept = new JSONArray();
		try {
			// With no stored switches, this parses as an empty array.
			JSONArray saved = new JSONArray(prefs.getString("useLocalNotifications", "[]"));
			for (int i = 0; i < saved.length(); i++) {
				// The old entry for this id is dropped first, so each id has at most one entry and
				// the newest is last; for example, [{1,true},{2,false}] saved with (false, 1)
				// becomes [{2,false},{1,false}].
				if (saved.getJSONObject(i).getInt("notificationID") != notificationID) {
					kept.put(saved.getJSONObject(i));
				}
			}
			kept.put(new JSONObject().put("notificationID", notificationID).put("isUse", isUse));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		prefs.edit().putString("useLocalNotifications", kept.toString()).commit();
	}
}
