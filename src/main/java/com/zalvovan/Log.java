package com.zalvovan;

/** The SDK's log: errors and warnings always go to Android's log, the rest only while use-log is on. */
public class Log {
	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (Configuration.getUseLog()) {
			android.util.Log.i(tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (Configuration.getUseLog()) {
			android.util.Log.d(tag, msg);
		}
	}

	public static void v(String tag, String msg) {
		if (Configuration.getUseLog()) {
			android.util.Log.v(tag, msg);
		}
	}
}
