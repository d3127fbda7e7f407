package net.zalvovan.crash.impl;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records network requests once started: each goes to the network log (when it is on) and to the
 * listener, if one is set.
 */
final class NetworkEventLogger {

    /** Hears each recorded network event, as JSON text. */
    interface Listener {
        void onNetworkEvent(String event);
    }

    private volatile Listener listener;
    private volatile boolean started = false;

    static NetworkEventLogger getInstance() {
        return NetworkEventLoggerHolder.INSTANCE;
    }

    private static class NetworkEventLoggerHolder {
        static final NetworkEventLogger INSTANCE = new NetworkEventLogger();
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    void start() {
        started = true;
    }

    /** Latency is measured from startTime (epoch milliseconds) to now. */
    void logRequest(String method, URL url, long startTime, long bytesRead, long bytesSent,
                    int responseCode, Exception e) {
        if (!started || (!NetworkLogWriter.isEnabled() && listener == null)) {
            return;
        }
        JSONObject event = new JSONObject();
        try {
            event.put("method", method);
            event.put("url", String.valueOf(url));
            event.put("latency", System.currentTimeMillis() - startTime);
            event.put("bytesRead", bytesRead);
            event.put("bytesSent", bytesSent);
            event.put("responseCode", responseCode);
            if (e != null) {
                event.put("error", e.toString());
            }
        } catch (JSONException ignored) {
            return;
        }
        NetworkLogWriter.write(event.toString());
        Listener current = listener;
        if (current != null) {
            current.onNetworkEvent(event.toString());
        }
    }
}
