package net.zalvovan.crash.impl;

/**
 * Names shared by the crash reporting classes.
 */
final class CrashConstants {
    /** The log tag of the SDK. */
    static final String SDK_NAME = "CrashReport";
    /** The log tag whose loggable level (setprop log.tag.CrashReportLog VERBOSE) turns on debug lines. */
    static final String LOG_SETTING = "CrashReportLog";

    private CrashConstants() {
    }
}
