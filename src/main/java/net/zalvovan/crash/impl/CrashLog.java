package net.zalvovan.crash.impl;

import android.util.Log;

/**
 * The SDK's log. Errors always print; info needs logging on (CrashReportConfiguration.setLogging);
 * debug needs logging and verbose too.
 */
final class CrashLog {

    private static volatile String tag = CrashConstants.SDK_NAME;
    private static volatile boolean verbose = false;

    private CrashLog() {
    }

    static void setTag(String newTag) {
        tag = newTag;
    }

    static void setVerbose(boolean on) {
        verbose = on;
    }

    /**
     * Uses the name as the tag, and turns verbose on when the system allows VERBOSE for it.
     */
    static void configure(String name) {
        setTag(name);
        setVerbose(Log.isLoggable(name, Log.VERBOSE));
    }

    static void info(String msg) {
        info(tag, msg);
    }

    static void info(String logTag, String msg) {
        if (CrashConfigHolder.getInstance().isLogging()) {
            Log.i(logTag, msg);
        }
    }

    /**
     * A Throwable among the arguments is logged with its stack trace; other arguments format msg.
     */
    static void debug(String msg, Object... args) {
        if (!verbose || !CrashConfigHolder.getInstance().isLogging()) {
            return;
        }
        if (args.length == 1 && args[0] instanceof Throwable) {
            Log.d(tag, msg, (Throwable) args[0]);
        } else {
            Log.d(tag, args.length == 0 ? msg : String.format(msg, args));
        }
    }

    static void error(String msg) {
        Log.e(tag, msg);
    }

    static void e(String msg) {
        error(msg);
    }
}
