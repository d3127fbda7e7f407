/*
 * Keeps one process-wide reference to the current activity; the holder class creates the instance
 * on the first getInstance. Configuration and GooglePlus read from it, and both getters return
 * null until setActivity runs.
 */
package com.zalvovan.core;

import android.app.Activity;
import android.content.Context;

/** Holds the SDK's current activity, which NMGUnityPlayerActivity hands in when it is created. */
public class ActivityManager {
	private Activity activity;

	private ActivityManager() {
	}

	public static ActivityManager getInstance() {
		return ActivityManagerHolder.instance;
	}

	private static class ActivityManagerHolder {
		static final ActivityManager instance = new ActivityManager();
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public Activity getActivity() {
		return activity;
	}

	public Context getApplicationContext() {
		return activity == null ? null : activity.getApplicationContext();
	}
}
