/*
 * Connects the Unity activity's lifecycle to the SDK. onCreate registers the activity before it
 * starts the session, because the session's meta-data reads need it. Every other callback runs the
 * superclass first and then each plugin, in the order they were registered.
 */
package com.zalvovan.unity;

import android.content.res.Configuration;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IRequest;

/**
 * The SDK's Unity activity: it hands itself to ActivityManager, starts the SDK session and passes
 * the lifecycle on to the session's plugins.
 */
public class NMGUnityPlayerActivity extends UnityPlayerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before start: Configuration reads meta-data through ActivityManager's context,
		// so without it getGameCode would return null.
		ActivityManager.getInstance().setActivity(this);
		// Runs on every creation, so a recreated activity fetches the config and signs in again.
		SessionImpl.getInstance().start(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list is read each time, so plugins added by start are included as soon as it
		// returns.
		for (IRequest plugin : SessionImpl.getInstance().getPlugins()) {
			plugin.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		for (IRequest plugin : SessionImpl.getInstance().getPlugins()) {
			plugin.onPause();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		for (IRequest plugin : SessionImpl.getInstance().getPlugins()) {
			plugin.onStop();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		for (IRequest plugin : SessionImpl.getInstance().getPlugins()) {
			plugin.onDestroy();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		for (IRequest plugin : SessionImpl.getInstance().getPlugins()) {
			plugin.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		for (IRequest plugin : SessionImpl.getInstance().getPlugins()) {
			plugin.onConfigurationChanged(newConfig);
		}
	}
}
