package net.zalvovan.m.billing.raven.helper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import net.zalvovan.m.billing.raven.refer.IAP;

public class Utility {
	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * The manifest meta-data value under key, or null when the manifest has none.
	 */
	public static String getMetaData(Context context, String key) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			Object value = (metaData == null) ? null : metaData.get(key);
			return (value == null) ? null : value.toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static boolean isDevZone() {
		return "dev".equalsIgnoreCase(IAP.getZone());
	}

	/**
	 * The advertising id. No advertising-id library is bundled with the app, so there is none.
	 */
	public static String getADID() {
		return "";
	}

	public static void setActivityBackgroundColor(Activity activity, int color) {
		activity.getWindow().getDecorView().setBackgroundColor(color);
	}
}
