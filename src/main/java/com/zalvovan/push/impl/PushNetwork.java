/*
 * Turns each push-server request into a JSON body and hands it to HttpAsyncTask through send.
 * Device registration reads country, joined country and region from SessionImpl at call time,
 * along with the device's locale and time zone, so those fields are left out if sign-in has not
 * finished. Answers are not parsed here: each listener gets the raw Result and text.
 */
package com.zalvovan.push.impl;

import android.net.Uri;

import com.zalvovan.Configuration;
import com.zalvovan.Push.AllowPushNotification;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.network.HttpAsyncTask.HttpAsyncTaskListener;
import com.zalvovan.util.Utils;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The push server's requests, one HttpAsyncTask each. Answers: devices and messages
 * {"errorCode":0,...}; allow settings {"success":true,"resultData":...} or {"success":false,"errorCode":..}.
 */
class PushNetwork {
	private static void send(String method, String url, String gameToken, JSONObject body, HttpAsyncTaskListener listener) {
		// A null token means the request has no custom headers.
		Map<String, String> headers = gameToken == null ? null : Collections.singletonMap("gameToken", gameToken);
		new HttpAsyncTask(method, url, headers, body == null ? null : body.toString(), listener).execute();
	}

	/** A JSON body; a JSONException can't happen for these values, only for NaN numbers. */
	private static JSONObject json(Object... keysAndValues) {
		// Keys sit at even indexes with their values just after; a null value leaves the key out,
		// because JSONObject.put removes it, and an odd count throws
		// ArrayIndexOutOfBoundsException.
		JSONObject object = new JSONObject();
		try {
			for (int i = 0; i < keysAndValues.length; i += 2) {
				object.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return object;
	}

	/** ON and OFF as true and false; NONE leaves the setting out, so the server keeps it. */
	private static Object allow(AllowPushNotification value) {
		return value == AllowPushNotification.NONE ? null : (value == AllowPushNotification.ON);
	}

	/**
	 * For example, a null worldID or an unset session region is left out of the body, while
	 * allowFlag is always sent as a number.
	 */
	static void postDevicesV3(String pushUrl, String registrationId, String deviceKey, int allowFlag, String userKey, String gameToken, String appVersion, String operateType, String worldID, HttpAsyncTaskListener listener) {
		SessionImpl session = SessionImpl.getInstance();
		// The URL is pushUrl plus /v3/devices; only this call and the allow and message posts send
		// the gameToken header.
		send("POST", pushUrl + "/v3/devices", gameToken, json("registrationId", registrationId, "deviceKey", deviceKey,
				"allowPush", allowFlag, "userKey", userKey, "appVersion", appVersion, "operateType", operateType,
				"worldID", worldID, "sdkVersion", Configuration.getSDKVersion(), "locale", Locale.getDefault().toString(),
				"countryCode", session.getCountryCode(), "joinedCountryCode", session.getJoinedCountryCode(),
				"region", session.getRegion(), "timeZone", Utils.getTimeZoneOnLog()), listener);
	}

	static void getDevicesV3(String pushUrl, String deviceKey, HttpAsyncTaskListener listener) {
		// The device key is URL-encoded into the path, so a key containing a slash stays one path
		// segment.
		send("GET", pushUrl + "/v3/devices/" + Uri.encode(deviceKey), null, null, listener);
	}

	static void postAllowPush(String pushUrl, String registrationId, AllowPushNotification notice, AllowPushNotification game, AllowPushNotification nightNotice, String userKey, String gameToken, String appVersion, HttpAsyncTaskListener listener) {
		// When notice, game and night notice are all NONE, the body carries only the ids and the
		// app version.
		send("POST", pushUrl + "/allow", gameToken, json("registrationId", registrationId, "userKey", userKey,
				"appVersion", appVersion, "allowNoticePush", allow(notice), "allowGamePush", allow(game),
				"allowNightNoticePush", allow(nightNotice)), listener);
	}

	static void getAllowPush(String pushUrl, String registrationId, String userKey, HttpAsyncTaskListener listener) {
		// Uri.encode escapes both ids, so an ampersand or equals sign in them cannot add query
		// parameters.
		send("GET", pushUrl + "/allow?registrationId=" + Uri.encode(registrationId) + "&userKey=" + Uri.encode(userKey), null, null, listener);
	}

	static void getWorldAllowPush(String columbusPushUrl, String registrationId, HttpAsyncTaskListener listener) {
		// The world URL is used as given, with only the query added, unlike the requests built
		// from pushUrl.
		send("GET", columbusPushUrl + "?registrationId=" + Uri.encode(registrationId), null, null, listener);
	}

	static void postWorldsAllowPush(String columbusPushUrl, String registrationId, Map<String, Object> allowMap, HttpAsyncTaskListener listener) {
		// allowMap becomes a nested JSON object under allowPush, keyed as the map is.
		send("POST", columbusPushUrl, null, json("registrationId", registrationId, "allowPush", new JSONObject(allowMap)), listener);
	}

	static void postMessagesInGame(String pushUrl, String gameCode, Map<String, Object> params, String gameToken, HttpAsyncTaskListener listener) {
		// The params map becomes the whole body, and the game code is encoded into the path.
		send("POST", pushUrl + "/games/" + Uri.encode(gameCode) + "/messages", gameToken, new JSONObject(params), listener);
	}
}
