package com.zalvovan.log;

import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;

/** The SDK's event log: one line per push event, with the player it concerns. */
public class ZalvovanLog {
	private static final String TAG = "ZalvovanS.Log";

	public static void updatePush() {
		Log.i(TAG, "updatePush playerID=" + SessionImpl.getInstance().getPlayerID());
	}

	public static void sendPush(String toPlayerID) {
		Log.i(TAG, "sendPush from=" + SessionImpl.getInstance().getPlayerID() + " to=" + toPlayerID);
	}
}
