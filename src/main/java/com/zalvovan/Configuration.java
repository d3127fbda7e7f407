/*
 * Reads the SDK's settings from manifest meta-data through the application context of
 * ActivityManager's current activity, so the meta-data getters answer null (or false for the two
 * flags) until an activity is set; only getSDKVersion works without one.
 */
package com.zalvovan;

import android.content.Context;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.util.Utils;

/** The SDK's settings, read from the app's manifest meta-data. */
public class Configuration {
	private static final String SDK_VERSION = "1.0.0";

	public static String getSDKVersion() {
		return SDK_VERSION;
	}

	public static String getGameCode() {
		return setting("com.zalvovan.gameCode");
	}

	public static boolean getUsePush() {
		return Boolean.parseBoolean(setting("com.zalvovan.usePush"));
	}

	public static boolean getUseLog() {
		return Boolean.parseBoolean(setting("com.zalvovan.useLog"));
	}

	private static String setting(String name) {
		Context context = ActivityManager.getInstance().getApplicationContext();
		return context == null ? null : Utils.getMetaDataString(context, name);
	}
}
