/*
 * Gives the app a static API for crash reporting: every method forwards its arguments unchanged to
 * the single CrashReporterImpl from getInstance() and returns its answer. All calls therefore
 * share that one object's state, and this class keeps none of its own.
 */
package net.zalvovan.crash;

import android.content.Context;
import android.location.Location;

import net.zalvovan.crash.impl.CrashReporterImpl;

import org.json.JSONObject;

/**
 * Static entry points of crash reporting, each forwarding to the process-wide CrashReporterImpl.
 */
public final class CrashReporter {

    /**
     * Private, so callers outside the class cannot create instances and use only the static
     * methods.
     */
    private CrashReporter() {
    }

    public static CrashReportConfiguration getConfiguration(Context context) {
        return CrashReporterImpl.getInstance().getConfiguration(context);
    }

    /**
     * Starts the remote config fetch; crash handlers are installed when it answers API mode 1.
     */
    public static void initialize(Context context, String gameCode, String crittercismAppId) {
        // The fourth argument is always null from this entry point; what it selects is decided
        // inside CrashReporterImpl.initialize.
        CrashReporterImpl.getInstance().initialize(context, gameCode, crittercismAppId, null);
    }

    public static void setUserKey(String userKey) {
        // Forwards to the impl's setUserKey2, with the key passed exactly as given.
        CrashReporterImpl.getInstance().setUserKey2(userKey);
    }

    public static void leaveBreadcrumb(String breadcrumb) {
        CrashReporterImpl.getInstance().leaveBreadcrumb(breadcrumb);
    }

    public static void logHandledException(Throwable exception) {
        CrashReporterImpl.getInstance().logHandledException(exception);
    }

    public static boolean getOptOutStatus() {
        return CrashReporterImpl.getInstance().getOptOutStatus();
    }

    public static void setOptOutStatus(boolean optOut) {
        CrashReporterImpl.getInstance().setOptOutStatus(optOut);
    }

    public static void setMetadata(JSONObject metadata) {
        CrashReporterImpl.getInstance().setMetadata(metadata);
    }

    public static void beginTransaction(String name) {
        CrashReporterImpl.getInstance().beginTransaction(name);
    }

    public static void endTransaction(String name) {
        CrashReporterImpl.getInstance().endTransaction(name);
    }

    public static void failTransaction(String name) {
        CrashReporterImpl.getInstance().failTransaction(name);
    }

    /**
     * Returns whatever int the impl keeps for the named transaction; this facade adds no default
     * of its own.
     */
    public static int getTransactionValue(String name) {
        return CrashReporterImpl.getInstance().getTransactionValue(name);
    }

    public static void setTransactionValue(String name, int value) {
        CrashReporterImpl.getInstance().setTransactionValue(name, value);
    }

    public static void updateLocation(Location location) {
        CrashReporterImpl.getInstance().updateLocation(location);
    }
}
