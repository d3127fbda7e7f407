package net.zalvovan.crash.impl;

/**
 * A sender that takes over delivering reports. While CrashReporterImpl holds one, the previous
 * crash dialog is not shown; the SDK sends through CrashServiceClient and sets none.
 */
interface ReportSender {
}
