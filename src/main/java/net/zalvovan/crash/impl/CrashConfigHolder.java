/*
 * Holds the crash reporter's process-wide settings in one instance, created on the first
 * getInstance call through the holder class. init sets the logging default once, from the app's
 * debuggable flag; the setters change fields afterwards. A setLogging made before init is
 * overwritten by the first init with a non-null context. Only init is synchronized; the getters
 * and setters take no lock.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Process-wide settings of crash reporting, read and written through CrashReportConfiguration.
 */
public final class CrashConfigHolder {

    private boolean initialized = false;
    private boolean logging = false;
    private boolean ndkSupport = true;
    private boolean lastCrashReportPopup = false;
    private boolean crashReportImmediately = false;
    private String username = "";
    private String unityVersion = "";

    public static CrashConfigHolder getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        static final CrashConfigHolder INSTANCE = new CrashConfigHolder();
    }

    /**
     * The first call takes the logging default from the app: on for a debuggable build.
     */
    public synchronized void init(Context context) {
        // Later calls and null-context calls change nothing. A null context does not mark the
        // holder initialized, so a later call with a real context still applies the default.
        if (initialized || context == null) {
            return;
        }
        initialized = true;
        // For example, a debug build has FLAG_DEBUGGABLE set, so the masked value is non-zero and
        // logging starts on.
        logging = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public boolean isLogging() {
        return logging;
    }

    public void setLogging(boolean logging) {
        this.logging = logging;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Stores the key in the username field, which getUsername returns.
     */
    public void setUserKey(String key) {
        this.username = key;
    }

    public boolean isNdkSupport() {
        return ndkSupport;
    }

    public void setNdkSupport(boolean ndkSupport) {
        this.ndkSupport = ndkSupport;
    }

    public boolean isLastCrashReportPopup() {
        return lastCrashReportPopup;
    }

    public void setLastCrashReportPopup(boolean popup) {
        this.lastCrashReportPopup = popup;
    }

    public boolean isCrashReportImmediately() {
        return crashReportImmediately;
    }

    public void setCrashReportImmediately(boolean immediately) {
        this.crashReportImmediately = immediately;
    }

    public String getUnityVersion() {
        return unityVersion;
    }

    public void setUnityVersion(String version) {
        this.unityVersion = version;
    }
}
