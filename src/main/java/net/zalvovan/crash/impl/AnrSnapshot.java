package net.zalvovan.crash.impl;

import java.util.Map;

/**
 * Every thread's stack at the moment an ANR was seen.
 */
class AnrSnapshot {

    private final Map stackTraces;

    AnrSnapshot(Map stackTraces) {
        this.stackTraces = stackTraces;
    }

    /** Thread to StackTraceElement[]; the map may be changed by the listener. */
    Map getStackTraces() {
        return stackTraces;
    }
}
