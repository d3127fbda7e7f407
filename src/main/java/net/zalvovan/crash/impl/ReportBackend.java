package net.zalvovan.crash.impl;

/**
 * Method tables of CrittercismBridge: the main class, its config class and its Unity calls.
 */
enum ReportBackend {
    CRITTERCISM,
    CRITTERCISM_CONFIG,
    CRITTERCISM_UNITY
}
