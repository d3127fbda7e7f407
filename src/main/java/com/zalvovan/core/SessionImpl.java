/*
 * Runs the sign-in sequence. start loads the stored player id and device key. A GET of /config
 * then fills the URL map, all plugins hear onCreatedSession and then onInitializedSession, and a
 * POST to /signin sets the player's identity, after which plugins hear onSignedSession.
 * HttpAsyncTask delivers both answers on the main thread. The fields are shared state for push
 * code, which reads them through the getters; each stays null until its answer arrives.
 */
package com.zalvovan.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.network.HttpAsyncTask.HttpAsyncTaskListener;
import com.zalvovan.plugin.IRequest;
import com.zalvovan.push.impl.PushImpl;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK session: it keeps the plugins that hear its events and the activity's lifecycle. Started
 * by NMGUnityPlayerActivity, it fetches the game's config (a URL map) from the session service
 * named by the manifest meta-data com.zalvovan.sessionUrl, then signs the device in.
 */
public class SessionImpl {
	private static final String TAG = "ZalvovanS.Session";
	/**
	 * Private preferences file that keeps the player id and device key from one launch to the
	 * next.
	 */
	private static final String AUTH_PREFS = "ZalvovanS.Auth";
	private static final String PLAYER_ID = "ZalvovanS.PlayerID";
	private static final String DEVICE_KEY = "ZalvovanS.DeviceKey";

	/**
	 * Every session event and every lifecycle callback walks this list; start adds PushImpl only
	 * when it is absent, so a second start does not register it twice.
	 */
	private final List<IRequest> plugins = new ArrayList<IRequest>();
	/**
	 * Empty until the first config answer, so getUrl returns null before then; each answer
	 * replaces the whole map.
	 */
	private final Map<String, String> urls = new HashMap<String, String>();
	private String deviceKey;
	private String playerID;
	/**
	 * Set only by a successful sign-in.
	 */
	private String gameToken;
	private String countryCode;
	private String joinedCountryCode;
	private String region;
	private String world;

	private SessionImpl() {
	}

	public static SessionImpl getInstance() {
		return SessionImplHolder.instance;
	}

	private static class SessionImplHolder {
		static final SessionImpl instance = new SessionImpl();
	}

	public List<IRequest> getPlugins() {
		return plugins;
	}

	/** Registers the plugins, then fetches the config and signs in; a failure is logged and ends the start. */
	public void start(Context context) {
		if (!plugins.contains(PushImpl.getInstance())) {
			plugins.add(PushImpl.getInstance());
		}
		final SharedPreferences auth = context.getSharedPreferences(AUTH_PREFS, Context.MODE_PRIVATE);
		playerID = auth.getString(PLAYER_ID, null);
		// A token from an earlier start is cleared, so getGameToken is null while sign-in is
		// pending.
		gameToken = null;
		deviceKey = auth.getString(DEVICE_KEY, null);
		// On the first launch the key is generated and committed before any request, so every
		// later launch sends the same key.
		if (deviceKey == null) {
			deviceKey = UUID.randomUUID().toString();
			auth.edit().putString(DEVICE_KEY, deviceKey).commit();
		}
		final String sessionUrl = Utils.getMetaDataString(context, "com.zalvovan.sessionUrl");
		// With no session URL nothing is fetched, so the plugins never hear a session event.
		if (TextUtils.isEmpty(sessionUrl)) {
			Log.e(TAG, "session url is not set (meta-data com.zalvovan.sessionUrl)");
			return;
		}
		// For example, session URL S and game code g1 give S/config?gameCode=g1.
		String configUrl = sessionUrl + "/config?gameCode=" + Uri.encode(Configuration.getGameCode());
		new HttpAsyncTask("GET", configUrl, null, null, new HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String response) {
				JSONObject config = answer("config", result, response);
				if (config == null) {
					return;
				}
				JSONObject map = config.optJSONObject("urls");
				// A config with no urls object stops here: no plugin event fires and no sign-in is
				// sent.
				if (map == null) {
					Log.e(TAG, "session config has no urls");
					return;
				}
				// Clearing first makes sure that keys dropped by a newer config do not remain.
				urls.clear();
				for (Iterator<String> keys = map.keys(); keys.hasNext(); ) {
					String key = keys.next();
					urls.put(key, map.optString(key, null));
				}
				// Every plugin hears onCreatedSession before any plugin hears
				// onInitializedSession, and both happen before sign-in starts.
				for (IRequest plugin : plugins) {
					plugin.onCreatedSession();
				}
				for (IRequest plugin : plugins) {
					plugin.onInitializedSession();
				}
				signIn(sessionUrl, auth);
			}
		}).execute();
	}

	private void signIn(String sessionUrl, final SharedPreferences auth) {
		JSONObject body = new JSONObject();
		try {
			// JSONObject.put removes the key when the value is null, so a first-launch request has
			// no playerID field.
			body.put("gameCode", Configuration.getGameCode()).put("deviceKey", deviceKey)
					.put("playerID", playerID).put("countryCode", Locale.getDefault().getCountry());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		new HttpAsyncTask("POST", sessionUrl + "/signin", null, body.toString(), new HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String response) {
				JSONObject signed = answer("sign-in", result, response);
				if (signed == null) {
					return;
				}
				// A successful answer replaces these fields all at once; a field missing from it
				// becomes null.
				playerID = signed.optString("playerID", null);
				gameToken = signed.optString("gameToken", null);
				countryCode = signed.optString("countryCode", null);
				joinedCountryCode = signed.optString("joinedCountryCode", null);
				region = signed.optString("region", null);
				// optString turns a JSON null into the text "null", so world is checked with
				// isNull first to keep a real null.
				world = signed.isNull("world") ? null : signed.optString("world");
				// Only the player id is written to disk; the token, country, region and world are
				// held in memory and fetched again on the next start.
				auth.edit().putString(PLAYER_ID, playerID).commit();
				for (IRequest plugin : plugins) {
					plugin.onSignedSession();
				}
			}
		}).execute();
	}

	/** The service's JSON answer, or null (logged) when the request failed. */
	private static JSONObject answer(String what, Result result, String response) {
		try {
			// A successful Result with a body that is not a JSON object takes the catch branch; a
			// failed Result skips parsing and is logged with its code and detail.
			if (result.isSuccess()) {
				return new JSONObject(response);
			}
		} catch (JSONException e) {
			Log.e(TAG, "session " + what + " answer is not JSON: " + e.getMessage());
			return null;
		}
		Log.e(TAG, "session " + what + " failed: " + result);
		return null;
	}

	public String getUrl(String key) {
		return urls.get(key);
	}

	public String getDeviceKey() {
		return deviceKey;
	}

	public String getPlayerID() {
		return playerID;
	}

	public String getGameToken() {
		return gameToken;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getJoinedCountryCode() {
		return joinedCountryCode;
	}

	public String getRegion() {
		return region;
	}

	public String getWorld() {
		return world;
	}
}
