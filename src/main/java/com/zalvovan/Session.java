package com.zalvovan;

import android.content.Intent;

import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IRequest;

/** The SDK session as the game sees it; activity results go on to the session's plugins. */
public class Session {
	private static final Session instance = new Session();

	private Session() {
	}

	public static Session getInstance() {
		return instance;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (IRequest plugin : SessionImpl.getInstance().getPlugins()) {
			plugin.onActivityResult(requestCode, resultCode, data);
		}
	}
}
