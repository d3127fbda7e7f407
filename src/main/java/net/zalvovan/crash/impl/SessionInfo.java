package net.zalvovan.crash.impl;

import android.content.Context;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The running session: its id and the latest breadcrumbs, which go into each report.
 */
final class SessionInfo {

    private static final int MAX_BREADCRUMBS = 50;

    private final Deque<JSONObject> breadcrumbs = new ArrayDeque<JSONObject>();
    private volatile String sessionId;

    static SessionInfo getInstance() {
        return SessionInfoHolder.INSTANCE;
    }

    private static class SessionInfoHolder {
        static final SessionInfo INSTANCE = new SessionInfo();
    }

    /** Each install of the handlers starts with no breadcrumbs. */
    synchronized void init(Context context) {
        breadcrumbs.clear();
    }

    /** Begins a new session: a new id, the start time and a session-start breadcrumb. */
    void start() {
        sessionId = UUID.randomUUID().toString();
        CrashReportContext.getInstance().setStartTime(System.currentTimeMillis());
        record("SESSION_START", BreadcrumbType.BREADCRUMB_SESSION_START);
    }

    String getSessionId() {
        return sessionId;
    }

    /** Keeps the newest MAX_BREADCRUMBS breadcrumbs. */
    synchronized void record(String text, BreadcrumbType type) {
        JSONObject breadcrumb = new JSONObject();
        try {
            breadcrumb.put("time", System.currentTimeMillis());
            breadcrumb.put("type", type.name());
            breadcrumb.put("text", text);
        } catch (JSONException e) {
            return;
        }
        if (breadcrumbs.size() == MAX_BREADCRUMBS) {
            breadcrumbs.removeFirst();
        }
        breadcrumbs.addLast(breadcrumb);
    }

    /** The breadcrumbs as a JSON array text, oldest first. */
    synchronized String getBreadcrumbs() {
        return new JSONArray(breadcrumbs).toString();
    }
}
