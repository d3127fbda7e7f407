package com.zalvovan;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.zalvovan.core.ActivityManager;

/** The shared Play Games client, built on the current activity and connected on first use. */
public class GooglePlus {
	private static GoogleApiClient googleApiClient;
	private static Activity clientActivity;

	public static synchronized GoogleApiClient getGoogleAPIClient() {
		Activity activity = ActivityManager.getInstance().getActivity();
		if (activity == null) {
			return null;
		}
		if (googleApiClient == null || clientActivity != activity) {
			googleApiClient = new GoogleApiClient.Builder(activity).addApi(Games.API).build();
			clientActivity = activity;
			googleApiClient.connect();
		}
		return googleApiClient;
	}
}
