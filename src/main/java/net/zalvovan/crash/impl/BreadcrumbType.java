package net.zalvovan.crash.impl;

/**
 * Kinds of breadcrumbs kept by SessionInfo.
 */
enum BreadcrumbType {
    BREADCRUMB_SESSION_START,
    BREADCRUMB_USER_DEFINED,
    BREADCRUMB_SYSTEM_EVENT,
    BREADCRUMB_HANDLED_EXCEPTION,
    BREADCRUMB_CRASH
}
