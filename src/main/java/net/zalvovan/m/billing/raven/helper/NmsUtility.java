/*
 * Reads the device key and the player ID from classes looked up by name at runtime through
 * reflection. Each method returns an empty string, never null, when the class, method or instance
 * is missing, when the call returns null, or when any step throws.
 */
package net.zalvovan.m.billing.raven.helper;

import java.lang.reflect.Method;

public class NmsUtility {
	/**
	 * Invokes a static no-argument method and casts its result to String.
	 */
	public static String getDeviceKey() {
		String deviceKey = "";
		try {
			Class<?> classUtil = Class.forName("net.zalvovan.Util");
			if (classUtil != null) {
				Method methodUtil = classUtil.getDeclaredMethod("getNMDeviceKey", null);
				if (methodUtil != null) {
					deviceKey = (String)methodUtil.invoke(null, null);
				}
			}
		} catch (Exception e) {
			e.getMessage();
		}
		if (deviceKey == null)
			deviceKey = "";
		return deviceKey;
	}
	
	public static String getPlayerID() {
		String playerID = "";
		try {
			Class<?> classSession = Class.forName("com.zalvovan.core.SessionImpl");
			if (classSession != null) {
				// getInstance is invoked statically to obtain the instance; getPlayerID is then
				// invoked on that instance, and only when it is non-null.
				Method methodSessionGetInstance = classSession.getDeclaredMethod("getInstance", null);
				Method methodSessionGetPlayerID = classSession.getDeclaredMethod("getPlayerID", null);
				if (methodSessionGetInstance != null && methodSessionGetPlayerID != null) {
					Object session = methodSessionGetInstance.invoke(null, null);
					if (session != null) {
						playerID = (String)methodSessionGetPlayerID.invoke(session, null);
					}
				}
			}
		} catch (Exception e) {
			e.getMessage();
		}
		if (playerID == null)
			playerID = "";
		return playerID;
	}
}
