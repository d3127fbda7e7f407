package net.zalvovan.crash.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's package facts.
 */
final class PackageUtils {

    private PackageUtils() {
    }

    static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    /** The app's package info; an empty one if the package manager does not know it. */
    static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return new PackageInfo();
        }
    }

    /** The name of the app's files folder, also the asset folder of files copied into it. */
    static String getFilesDirName() {
        return "files";
    }

    /** The JSON map kept in nmscrash/datamap under the data folder; empty when there is none. */
    static Map loadMap(File dataDir) {
        Map map = DumpStore.toMap(FileUtil.readFile(new File(dataDir, "nmscrash/datamap")));
        return map == null ? new HashMap() : map;
    }
}
