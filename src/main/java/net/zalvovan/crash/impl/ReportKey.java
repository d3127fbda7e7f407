package net.zalvovan.crash.impl;

/**
 * Keys of a crash dump; each name is the key in the dump and in the sent report.
 */
enum ReportKey {
    DEVICE_ID,
    USER,
    USER_KEY,
    MODEL,
    OS_VERSION,
    APP_VERSION,
    SDK_VERSION,
    UNITY_VERSION,
    COUNTRY,
    CARRIER,
    MCC_MNC,
    NETWORK,
    DEVICE_EXTRA,
    SESSION_ID,
    TIME,
    BREADCRUMBS,
    NETWORK_LOG,
    MESSAGE,
    STACK_TRACE,
    TAG,
    NDK_DUMPDATA,
    NDK_DUMPNAME
}
