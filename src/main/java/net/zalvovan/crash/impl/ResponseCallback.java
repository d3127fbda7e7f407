package net.zalvovan.crash.impl;

import java.util.Map;

/**
 * Answer of one HttpRequest: headers and body are null when no response came.
 */
interface ResponseCallback {
    void onResult(RequestResult result, Map headers, String body);
}
