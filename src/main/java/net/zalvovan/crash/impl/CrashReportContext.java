/*
 * Holds the crash reporter's process-wide state in one lazily created instance: the Android
 * Context, identity values, report endpoint URLs, a start time, an enabled flag and a counter.
 * Identity and URL getters work out a value on first use and cache it in a field; usernames fall
 * back through CrashConfigHolder, SharedPreferences and the device ID, and URLs are built from
 * CrashReporterImpl config values. setContext must run before any getter that reads the Context,
 * such as getDeviceId, getUsername, getAppVersion or getDataMap.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

class CrashReportContext {

	private Context context;
	private String deviceId;
	private String userKey;
	/**
	 * An empty string means "not yet resolved"; each URL getter fills its field on first success
	 * and returns it directly afterwards.
	 */
	private String reportUrl = "";
	private String appLoadUrl = "";
	private String latencyUrl = "";
	private long startTime;
	/**
	 * Atomics let these two values be read and written from several threads without extra locking;
	 * reporting starts enabled with a count of zero.
	 */
	private AtomicBoolean enabled = new AtomicBoolean(true);
	private AtomicLong counter = new AtomicLong(0);
	private String username = "";
	private Map dataMap = null;

	private static final String authPrefsName = "ZalvovanS.Auth";
	public static final String playerIdKey = "ZalvovanS.PlayerID";
	private SharedPreferences authPrefs;

	// singleton getter
	public static CrashReportContext getInstance() {
		return AcSingletonHolder.INSTANCE;
	}

	/**
	 * The JVM creates INSTANCE only when this holder class is first loaded, which happens on the
	 * first getInstance call.
	 */
	private static class AcSingletonHolder {
		static final CrashReportContext INSTANCE = new CrashReportContext();
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public String getDeviceId() {
		if (!TextUtils.isEmpty(deviceId)) {
			return deviceId;
		}
		String android_id = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		if (TextUtils.isEmpty(android_id)) return null;

		// The suffixed ID is MD5-hashed into 32 uppercase hex characters and cached in deviceId;
		// an empty ANDROID_ID returns null and caches nothing.
		android_id += "_CrashReport";

		deviceId = hashMd5(android_id);
		return hashMd5(android_id);
	}

	public String getUsername() {
		if (!TextUtils.isEmpty(username)) {
			return username;
		}

		// Lookup order is the cached username, then the configured username (cached when found),
		// then the player ID saved in SharedPreferences, then the hashed device ID; the last two
		// are not stored in username, so they are looked up again on each call.
		String cfgvalue = CrashConfigHolder.getInstance().getUsername();
		if (!TextUtils.isEmpty(cfgvalue)) {
			username = cfgvalue;
			return cfgvalue;
		}
		if (authPrefs == null) {
			authPrefs = context.getSharedPreferences(authPrefsName, Context.MODE_PRIVATE);
		}
		cfgvalue = authPrefs.getString(playerIdKey, "");
		if (!TextUtils.isEmpty(cfgvalue)) {
			return cfgvalue;
		}
		return getDeviceId();
	}

	public String getModel() {
		String model = android.os.Build.MODEL;
		if (TextUtils.isEmpty(model)) model = "INVALID";
		return model;
	}

	public void setUserKey(String key) {
		this.userKey = key;
	}

	public String getUserKey() {
		return this.userKey;
	}

	public String getReportUrl() {
		if (!TextUtils.isEmpty(reportUrl)) {
			return reportUrl;
		}
		String prefix = CrashReporterImpl.getInstance().getConfigValue("report_url", "");
		String domain = CrashReporterImpl.getInstance().getConfigValue("domain", "");

		// Both config values must be non-empty, or null is returned and nothing is cached, so a
		// later call reads the config again. For domain "D" and report_url "/r" the cached result
		// is "D/r".
		if (TextUtils.isEmpty(prefix) || TextUtils.isEmpty(domain)) return null;

		reportUrl = domain + prefix;

		return reportUrl;
	}

	public String getLatencyUrl() {
		if (!TextUtils.isEmpty(latencyUrl)) {
			return latencyUrl;
		}
		String prefix = CrashReporterImpl.getInstance().getConfigValue("latency_url", "");
		String domain = CrashReporterImpl.getInstance().getConfigValue("domain", "");

		if (TextUtils.isEmpty(prefix) || TextUtils.isEmpty(domain)) return null;

		latencyUrl = domain + prefix;

		return latencyUrl;
	}

	public String getAppLoadUrl() {
		if (!TextUtils.isEmpty(appLoadUrl)) {
			return appLoadUrl;
		}
		String prefix = CrashReporterImpl.getInstance().getConfigValue("appload_url", "");
		String domain = CrashReporterImpl.getInstance().getConfigValue("domain", "");

		if (TextUtils.isEmpty(prefix) || TextUtils.isEmpty(domain)) return null;

		appLoadUrl = domain + prefix;

		return appLoadUrl;
	}

	public String getAppVersion() {
		PackageInfo pi = PackageUtils.getPackageInfo(this.context);
		return pi.versionName;
	}	

	public String getOsVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	public String getCountry() {
		String country = DeviceInfoUtil.getCountry(this.context);
		if (TextUtils.isEmpty(country)) {
			country = Locale.getDefault().getCountry();
		}
		return country;
	}

	public String getCarrierName() {
		String carrierName = DeviceInfoUtil.getCarrierName(this.context);
		if (TextUtils.isEmpty(carrierName)) {
			carrierName = "";
		}
		return carrierName;
	}

	public String getDeviceInfoExtra() {
		return DeviceInfoUtil.getDeviceInfoExtra(this.context);
	}

	public String getSessionId() {
		return SessionInfo.getInstance().getSessionId();
	}	

	public String getMccMnc() {
		AppVersion carrier = NetworkInfoProvider.getInstance().getCarrier();
		if (carrier == null) return "000/00";

		return carrier.toString();			
	}

	public long getCurrentTimeSeconds() {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// Epoch milliseconds don't depend on the GMT zone, and integer division truncates, so
		// 5,999 ms gives 5.
		return calendar.getTimeInMillis()/1000;
	}

	public void setStartTime(long time) {
		this.startTime = time;
	}

	public long getStartTime() {
		return this.startTime;
	}

	private String hashMd5(String str) {
		MessageDigest md;
		if (TextUtils.isEmpty(str)) return null;
		try {
			md = MessageDigest.getInstance("MD5");

			// MD5 yields 16 bytes, each written as two hex digits: byte -1 masks to 255 and gives
			// "ff", byte 10 gives "a" and is padded to "0a". The whole string is then uppercased.
			// Empty input, or a missing MD5 or UTF-8 support, returns null.
			byte[] bytes = md.digest(str.getBytes("UTF-8"));

			StringBuilder sb = new StringBuilder();
			String temp;

			for (int i = 0; i < bytes.length; i++) {
				temp = Integer.toString(bytes[i] & 0xff, 16);
				if (1 == temp.length()) sb.append('0');
				sb.append(temp);
			}

			return sb.toString().toUpperCase(Locale.ENGLISH);

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	public boolean isEnabled() {
		return enabled.get();
	}

	public void setEnabled(boolean opt) {
		enabled.set(opt);
	}

	public long getCounter() {
		return counter.get();
	}

	public void setCounter(long cnt) {
		counter.set(cnt);
	}

	public Map getDataMap() {
		if (dataMap == null) {
			// Loaded from the app's data directory on the first call and kept; if loadMap returns
			// null the field stays null and the load repeats on the next call.
			dataMap = PackageUtils.loadMap(new File(this.context.getApplicationInfo().dataDir));
		}

		return dataMap;
	}
}
