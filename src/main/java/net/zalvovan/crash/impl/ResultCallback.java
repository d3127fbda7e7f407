package net.zalvovan.crash.impl;

import java.util.Map;

/**
 * Answer of the remote config fetch: the config map, or null when the result is a failure.
 */
interface ResultCallback {
    void onResult(RequestResult result, Map config);
}
