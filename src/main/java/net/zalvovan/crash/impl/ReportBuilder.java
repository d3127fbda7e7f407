/*
 * Fills a caller's crash dump map with strings: device, user and app facts from
 * CrashReportContext, the SDK and Unity versions, the network type, the session id, time,
 * breadcrumbs and network log, then the crash message and trace. Each key is a ReportKey name, and
 * put skips null values, so a missing fact leaves no key instead of a null entry.
 */
package net.zalvovan.crash.impl;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

/**
 * Fills a crash dump with the device, user, app and session data and with the crash itself.
 */
final class ReportBuilder {

    private ReportBuilder() {
    }

    /**
     * The stack trace is the throwable's, or else the ANR text; a native crash has neither.
     */
    static void populate(Context context, Map dump, CrashType type, Throwable throwable, String anrText) {
        CrashReportContext report = CrashReportContext.getInstance();
        put(dump, ReportKey.DEVICE_ID, report.getDeviceId());
        put(dump, ReportKey.USER, report.getUsername());
        put(dump, ReportKey.USER_KEY, report.getUserKey());
        put(dump, ReportKey.MODEL, report.getModel());
        put(dump, ReportKey.OS_VERSION, report.getOsVersion());
        put(dump, ReportKey.APP_VERSION, report.getAppVersion());
        put(dump, ReportKey.SDK_VERSION, CrashReporterImpl.getInstance().getVersion());
        put(dump, ReportKey.UNITY_VERSION, CrashConfigHolder.getInstance().getUnityVersion());
        put(dump, ReportKey.COUNTRY, report.getCountry());
        put(dump, ReportKey.CARRIER, report.getCarrierName());
        put(dump, ReportKey.MCC_MNC, report.getMccMnc());
        put(dump, ReportKey.NETWORK, NetworkInfoProvider.getInstance().getNetworkType());
        put(dump, ReportKey.DEVICE_EXTRA, report.getDeviceInfoExtra());
        put(dump, ReportKey.SESSION_ID, report.getSessionId());
        // Time is stored as the text of CrashReportContext's seconds value, since every dump value
        // is a string.
        put(dump, ReportKey.TIME, String.valueOf(report.getCurrentTimeSeconds()));
        put(dump, ReportKey.BREADCRUMBS, SessionInfo.getInstance().getBreadcrumbs());
        // This is null before NetworkLogWriter.init, and then no NETWORK_LOG key is written.
        put(dump, ReportKey.NETWORK_LOG, NetworkLogWriter.read());
        // When both a throwable and ANR text are given, the throwable takes precedence.
        if (throwable != null) {
            StringWriter trace = new StringWriter();
            // printStackTrace writes the full trace, causes included, into the string buffer.
            throwable.printStackTrace(new PrintWriter(trace));
            // getMessage may be null, and then only STACK_TRACE is stored.
            put(dump, ReportKey.MESSAGE, throwable.getMessage());
            put(dump, ReportKey.STACK_TRACE, trace.toString());
        } else if (anrText != null) {
            put(dump, ReportKey.MESSAGE, "Application Not Responding");
            put(dump, ReportKey.STACK_TRACE, anrText);
        }
    }

    private static void put(Map dump, ReportKey key, String value) {
        if (value != null) {
            // An existing key is replaced, so any of these keys already in the passed dump are
            // overwritten.
            dump.put(key.name(), value);
        }
    }
}
