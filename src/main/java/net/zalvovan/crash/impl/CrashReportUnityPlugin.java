/*
 * Exposes static entry points for a Unity host that forward settings, metadata, breadcrumbs,
 * transactions and exceptions to CrashReporter and CrashReporterImpl, logging the arguments
 * through CrashLog before delegating. Unity exceptions arrive either as a Throwable or as a name,
 * a message and four parallel stack arrays, and the array form is wrapped in ThrowableUnity. A
 * report goes to CrashReporterImpl.handleException when isNmCrashEnabled, and separately to
 * CrittercismBridge.invokeCrittercism when isCrittercismActive, so one report can reach both
 * backends.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.location.Location;

import java.lang.reflect.Array;

import net.zalvovan.crash.CrashReportConfiguration;
import net.zalvovan.crash.CrashReporter;

import org.json.JSONObject;

public class CrashReportUnityPlugin {

	/**
	 * Synchronized on the class, so concurrent initialize calls run one at a time. NDK support is
	 * set to false before CrashReporter.initialize; with it false, installAndLoadCrashReportNDK
	 * skips the native library and returns true.
	 */
	public static synchronized void initialize(Context ctx, String gameCode, String appKey) {
		CrashLog.configure("CrashReporter");
		CrashLog.configure(CrashConstants.LOG_SETTING);

		CrashLog.info("CrashReportUnityPlugin.initialize(context, gameCode, crittercismAppId) called:  " + gameCode + " " + appKey);

		CrashReportConfiguration config = CrashReporter.getConfiguration(ctx);
        config.setNDKSupport(false);

		CrashReporter.initialize(ctx, gameCode, appKey);
	}

	public static void setUnityVersion(Context ctx, String version) {
		CrashReportConfiguration config = CrashReporter.getConfiguration(ctx);
		config.setUnityVersion(version);
	}

	public static void setLogging(Context ctx, boolean use) {
		CrashReportConfiguration config = CrashReporter.getConfiguration(ctx);
		config.setLogging(use);
	}

	public static void setPopup(Context ctx, boolean use) {
		CrashReportConfiguration config = CrashReporter.getConfiguration(ctx);
		config.setLastCrashReportPopup(use);
	}

	public static boolean getOptOutStatus() {
		CrashLog.info("CrashReportUnityPlugin.getOptOutStatus called: ");
		return CrashReporter.getOptOutStatus();
	}

	public static void setOptOutStatus(boolean optOut) {
		CrashLog.info("CrashReportUnityPlugin.setOptOutStatus called: " + optOut);
		CrashReporter.setOptOutStatus(optOut);
	}

	public static void setMetadata(JSONObject metadata)
	{
		CrashLog.info("CrashReportUnityPlugin.setMetadata called: " + metadata.toString());
		CrashReporter.setMetadata(metadata);
	}
	
	public static void setUserKey(String value) {
		CrashLog.info("CrashReportUnityPlugin.setUserKey called: " + value);
		CrashReporter.setUserKey(value);
	}
	
	public static void leaveBreadcrumb(String breadcrumb) {
		CrashLog.info("CrashReportUnityPlugin.leaveBreadcrumb called: " + breadcrumb);
		CrashReporter.leaveBreadcrumb(breadcrumb);
	}
	
	public static void logHandledException(Throwable throwable) {
		CrashLog.info("CrashReportUnityPlugin.logHandledException(throwable) called: ");
		CrashReporter.logHandledException(throwable);
	}
	
	public static void beginTransaction(String name) {
		CrashLog.info("CrashReportUnityPlugin.beginTransaction called: " + name);
		CrashReporter.beginTransaction(name);
	}
	
	public static void endTransaction(String name) {
		CrashLog.info("CrashReportUnityPlugin.endTransaction called: " + name);
		CrashReporter.endTransaction(name);
	}
	
	public static void failTransaction(String name) {
		CrashLog.info("CrashReportUnityPlugin.failTransaction called: " + name);
		CrashReporter.failTransaction(name);
	}
	
	public static int getTransactionValue(String name) {
		CrashLog.info("CrashReportUnityPlugin.getTransactionValue called: " + name);
		return CrashReporter.getTransactionValue(name);
	}
	
	public static void setTransactionValue(String name, int value) {
		CrashLog.info("CrashReportUnityPlugin.getTransactionValue called: " + name + " " + value);
		CrashReporter.setTransactionValue(name, value);
	}

	public static void updateLocation(Location location) {
		CrashLog.info("CrashReportUnityPlugin.updateLocation called: " + location);
		CrashReporter.updateLocation(location);
	}

	public static int checkAPI() {
		CrashLog.info("CrashReportUnityPlugin.checkAPI called: ");
		// The value is whatever getApiMode reports; nothing here maps or checks it.
		return CrashReporterImpl.getInstance().getApiMode();
	}

	/**
	 * Crash Report from Unity.
	 * @param throwable
	 */
	public static void _logCrashException(Throwable throwable) {
		// Reporting errors are swallowed, so a failed report never surfaces in the Unity caller;
		// ThreadDeath is rethrown so the thread can still be stopped.
		try {
			CrashLog.info("CrashReportUnityPlugin._logCrashException(throwable) called with throwable: " + throwable.getMessage());
			if (CrashReporterImpl.getInstance().isNmCrashEnabled()) {
				CrashReporterImpl.getInstance().handleException(Thread.currentThread(), throwable, CrashType.UNITY_UNCHECKED, true);
			}
			if (CrashReporterImpl.getInstance().isCrittercismActive()) {
				// Each exception path passes its own integer code: 2 here for a Throwable, 0 for
				// an unhandled Unity crash and 1 for a handled one, with the backend type chosen
				// per call.
				CrittercismBridge.invokeCrittercism(2, new Object[]{throwable}, ReportBackend.CRITTERCISM);
			}
		} catch (ThreadDeath t) {
			throw t;
		} catch (Throwable t) {
			
		}
	}

	/**
	 * Crash Report from Unity.
	 * @param name name of exception
	 * @param msg root message of exception
	 * @param stack_classes classes of exception stack trace
	 * @param stack_functions functions of exception stack trace
	 * @param stack_files classes for files of exception stack trace
	 * @param stack_lines lines of exception stack trace
	 */
	public static void _logCrashException(String name, String msg,
										  String[] stack_classes,
										  String[] stack_functions,
										  String[] stack_files,
										  int[] stack_lines) {
		try {
			CrashLog.info("CrashReportUnityPlugin._logCrashException(String, String, String[], String[], String[], int[])" +
					" called: " + name + " " + msg);
			// All six arguments must be non-null and the four stack arrays must share one length;
			// either failure logs and returns without reporting.
			if (name == null || msg == null || stack_classes == null ||
					stack_functions == null || stack_files == null || stack_lines == null) {

				CrashLog.info("Unable to handle application crash. Missing parameters");
				return;
			}

			if (arraysSameLength(stack_classes,
					stack_functions,
					stack_files,
					stack_lines) == false) {

				CrashLog.info("Unable to handle application crash. Missing stack elements");
				return;
			}
			// The two backend checks are independent; when neither is enabled, the call only logs.
			if (CrashReporterImpl.getInstance().isNmCrashEnabled()) {
				CrashReporterImpl.getInstance().handleException(Thread.currentThread(),
						new ThrowableUnity(name, msg, stack_classes, stack_functions, stack_files, stack_lines),
						CrashType.UNITY_UNCHECKED, true);
			}

			if (CrashReporterImpl.getInstance().isCrittercismActive()) {
				CrittercismBridge.invokeCrittercism(0,
						new Object[]{name, msg, stack_classes, stack_functions, stack_files, stack_lines}
						, ReportBackend.CRITTERCISM_UNITY);
			}
		} catch (Throwable t) {
			
		}
	}

	/**
	 * Handled exception Report from Unity.
	 * @param name name of exception
	 * @param msg root message of exception
	 * @param stack_classes classes of exception stack trace
	 * @param stack_functions functions of exception stack trace
	 * @param stack_files classes for files of exception stack trace
	 * @param stack_lines lines of exception stack trace
	 */
	public static void _logHandledException(String name, String msg,
											String[] stack_classes,
											String[] stack_functions,
											String[] stack_files,
											int[] stack_lines) {
		try {
			CrashLog.info("CrashReportUnityPlugin._logHandledException(name, msg, classes, methods, files, lines)" +
					" called: " + name);

			// Only name, msg and stack_classes are checked here, and array lengths are not
			// compared, so the other three arrays reach ThrowableUnity and the bridge as given.
			// The report type is UNITY_CHECKED rather than UNITY_UNCHECKED.
			if (name == null || msg == null || stack_classes == null) {
				CrashLog.info("Calling logHandledException with null parameter(s). Nothing will be report");
				return;
			}

			if (CrashReporterImpl.getInstance().isNmCrashEnabled()) {
				CrashReporterImpl.getInstance().handleException(Thread.currentThread(),
						new ThrowableUnity(name, msg, stack_classes, stack_functions, stack_files, stack_lines),
						CrashType.UNITY_CHECKED, true);
			}

			if (CrashReporterImpl.getInstance().isCrittercismActive()) {
				CrittercismBridge.invokeCrittercism(1,
						new Object[]{name, msg, stack_classes, stack_functions, stack_files, stack_lines}
						, ReportBackend.CRITTERCISM_UNITY);
			}
		} catch (ThreadDeath t) {
			throw t;
		} catch (Throwable t) {
			
		}
	}

	/**
	 * Array.getLength reads the length of any array type, so String[] and int[] can be compared
	 * together. No arguments or any null array gives false. Lengths 3, 3, 3 and 2 give false when
	 * the int[] is reached, while 3, 3, 3 and 3 give true.
	 */
	private static boolean arraysSameLength(Object... arrays) {
		if (arrays.length <= 0 || arrays[0] == null) {
			return false;
		}

		int length = Array.getLength(arrays[0]);

		for (int i = 1; i < arrays.length; i++) {
			if (arrays[i] == null) {
				return false;
			}
			if (Array.getLength(arrays[i]) != length) {
				return false;
			}
		}
		return true;
	}
}
