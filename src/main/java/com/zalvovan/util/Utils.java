/*
 * Static helpers with no shared state, each reading one thing from the package manager, resources,
 * system settings or JSON. Lookups that can fail answer null, false or 0 instead of throwing,
 * except toMap, which passes the JSONException on to its caller.
 */
package com.zalvovan.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/** Small lookups on the app, the device and JSON that the SDK shares. */
public class Utils {
	/** Whether the manifest asks for the permission. */
	public static boolean checkPermission(Context context, String permission) {
		// PackageManager.checkPermission looks the package up by name, so no activity is needed;
		// for runtime permissions the answer is the current grant state.
		return context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean containsClass(String className) {
		try {
			// Loading the class also initializes it; false means no class of that name can be
			// loaded.
			Class.forName(className);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	public static String getAndroidID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** A manifest meta-data value as text, or null when it is not set. */
	public static String getMetaDataString(Context context, String name) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Object value = info.metaData == null ? null : info.metaData.get(name);
			// Meta-data values can be numbers or booleans, so String.valueOf turns a boolean into
			// "true" or "false", which Configuration then parses.
			return value == null ? null : String.valueOf(value);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static int getResourceId(Context context, String type, String name) {
		// Returns 0 when no resource of that type and name exists.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static String getTimeZoneOnLog() {
		return TimeZone.getDefault().getID();
	}

	public static Map<String, Object> toMap(JSONObject object) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
			String key = keys.next();
			Object value = object.get(key);
			// JSON null becomes Java null; nested objects and arrays keep their org.json types and
			// are not converted to maps.
			map.put(key, value == JSONObject.NULL ? null : value);
		}
		return map;
	}
}
