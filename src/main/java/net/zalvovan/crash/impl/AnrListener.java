package net.zalvovan.crash.impl;

/**
 * Told by AnrWatchdog when the main thread stops answering.
 */
interface AnrListener {
    void onAnr(AnrSnapshot snapshot);
}
