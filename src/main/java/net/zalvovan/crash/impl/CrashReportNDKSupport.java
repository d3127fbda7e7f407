/*
 * Installs and loads the native crash library, then gives the native side a directory for crash
 * dumps. installAndLoadCrashReportNDK is the entry point: when NDK support is configured, it
 * removes legacy library files, copies the library into files/nmscrash/lib if needed, loads it
 * with System.load, and only then calls the native RegisterForNativeCrash. onNativeCrashReport
 * forwards an existing dump to CrashReporterImpl, and deletePreviousDumpFiles clears the
 * ndk_crashes folder.
 */
package net.zalvovan.crash.impl;

import android.content.Context;

import java.io.File;

import net.zalvovan.crash.CrashReportConfiguration;
import net.zalvovan.crash.CrashReporter;

public class CrashReportNDKSupport {

	private static final String NDK_LIB_FILE_NAME = "libnmscrash64-v2.so";
	private static final String NMSCRASH_DIR = "/nmscrash";
	private static final String NDK_LIB_DIR = "/nmscrash/lib/";
	private static final String NDK_LIB_PATH_SUFFIX = NDK_LIB_DIR + NDK_LIB_FILE_NAME;
	private static final String NDK_LIB_DIR_PATH = NMSCRASH_DIR + "/lib/";
	private static final String APP_FILES_PREFIX = PackageUtils.getFilesDirName() + "/";
	private static final String[] LEGACY_NDK_LIBS = new String[] {
			"libcorkscrew.so", "libnmscrash.so", "libcorkscrew.txt", "libnmscrash.txt", "libnmscrash64-v1.so"
	};

	// Singleton getter
	public static CrashReportNDKSupport getInstance() {
		return NDKSupportHolder.INSTANCE;
	}

	private static class NDKSupportHolder {
		static final CrashReportNDKSupport INSTANCE = new CrashReportNDKSupport();
	}
	
	public boolean installAndLoadCrashReportNDK(Context ctx) {
		CrashReportConfiguration config = CrashReporter.getConfiguration(ctx);

		boolean result = false;
		if (!config.isNDKSupport()) {
			CrashLog.info("NDK Install Skipped");
			// Skipping counts as success, so callers get true whenever NDK support is off.
			return true;
		}
		deleteLegacyLibraries(ctx.getFilesDir().getAbsolutePath());
		result = installNativeLibrary(ctx);
		if (result == false) {
			CrashLog.error("Native Crash Report Library Install Fail!");
		} else {
			CrashLog.info("Native Crash Report Library Install Success!");
			// RegisterForNativeCrash is native and can only be bound after System.load has
			// succeeded, which is why it runs only on the success branch.
			RegisterForNativeCrash(ctx.getFilesDir().getAbsolutePath() + NMSCRASH_DIR);
		}
		return result;
	}
	
	private void deleteLegacyLibraries(String path) {
		path += NDK_LIB_DIR_PATH;
		
		for (int i = 0; i < LEGACY_NDK_LIBS.length; i++) {
			File legacy = new File(path + LEGACY_NDK_LIBS[i]);
			if (legacy.exists()) {
				CrashLog.info("Legacy NDK Library " + LEGACY_NDK_LIBS[i] + " will be deleted.");
				legacy.delete();
			}
		}
	}

	private boolean installNativeLibrary(Context ctx) {
		boolean ret = false;
		
		File libFileInstalled = new File(ctx.getFilesDir() + NDK_LIB_PATH_SUFFIX);
		File libFileFromData = new File(ctx.getApplicationInfo().dataDir + "/lib/" + NDK_LIB_FILE_NAME);
		File libFileFromNative = new File(ctx.getApplicationInfo().nativeLibraryDir + "/" + NDK_LIB_FILE_NAME);

		// An installed copy is reused as it is. Otherwise three sources are tried in order, each
		// writing to files/nmscrash/lib: the packaged asset, the data dir's lib folder, then
		// nativeLibraryDir. A later source runs only if the earlier ones returned false.
		if (libFileInstalled.exists()) {
			CrashLog.info("Native Crash Report Library Has Already Installed.");
			ret = true;
		} else {
			ret = FileUtil.copyAssetToFile(ctx, APP_FILES_PREFIX + NDK_LIB_FILE_NAME,
									NDK_LIB_PATH_SUFFIX);
			if (!ret) {
				ret = FileUtil.copyFile(libFileFromData, new File(ctx.getFilesDir() + NDK_LIB_PATH_SUFFIX) );
			}
			if (!ret) {
				ret = FileUtil.copyFile(libFileFromNative, new File(ctx.getFilesDir() + NDK_LIB_PATH_SUFFIX) );
			}
		}
		
		if (ret) {
			try {
				System.load(ctx.getFilesDir().getAbsolutePath() + NDK_LIB_DIR + NDK_LIB_FILE_NAME);
				ret = true;
			} catch (java.lang.UnsatisfiedLinkError e) {
				ret = false;
			} catch (Exception e) {
				ret = false;
			}
		}
		return ret;
	}
	
	public native boolean RegisterForNativeCrash(String cacheDir);

	//
    // Interface Method for NDK Crash
	//
    public void onNativeCrashReport(String path, int signal) {
        CrashLog.info("onNativeCrashReport Called - path : " + path + " / tag : "
                + signal);

		// A missing dump file is logged and dropped instead of being passed to handleNdkCrash.
		if (new File(path).exists()) {
			CrashReporterImpl.getInstance().handleNdkCrash(path, signal);
		} else {
			CrashLog.info("onNativeCrashReport Skip : NDK Crash Dump File is not available");
		}
    }

	public void deletePreviousDumpFiles(Context ctx) {
		File dumpDir = new File(ctx.getFilesDir(), NMSCRASH_DIR + "/ndk_crashes");
		
		if (dumpDir == null || !dumpDir.exists()) return;
		
		// Only the direct entries of ndk_crashes are deleted; the folder itself stays.
		for (File file : dumpDir.listFiles()) {
			file.delete();
		}
	}
}
