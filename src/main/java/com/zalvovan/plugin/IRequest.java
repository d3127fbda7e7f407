package com.zalvovan.plugin;

import android.content.Intent;
import android.content.res.Configuration;

/** A plugin of the SDK session: it hears the session's events and the activity's lifecycle. */
public interface IRequest {
	void onCreatedSession();

	void onInitializedSession();

	void onSignedSession();

	void onUpdatedSession(int type);

	void onResume();

	void onPause();

	void onStop();

	void onDestroy();

	void onActivityResult(int requestCode, int resultCode, Intent data);

	void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

	void onConfigurationChanged(Configuration newConfig);
}
