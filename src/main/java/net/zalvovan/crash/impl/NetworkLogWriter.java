package net.zalvovan.crash.impl;

import android.content.Context;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The network log: the newest network events (as many as the remote config's networklog_count)
 * kept in filesDir/nmscrash/networklog. Nothing is kept until init runs.
 */
final class NetworkLogWriter {

    private static File file;

    private NetworkLogWriter() {
    }

    static synchronized void init(Context context) {
        File folder = new File(context.getFilesDir(), "nmscrash");
        folder.mkdirs();
        file = new File(folder, "networklog");
    }

    static synchronized boolean isEnabled() {
        return file != null;
    }

    static synchronized void write(String event) {
        if (file == null) {
            return;
        }
        JSONArray events = load();
        events.put(event);
        int max = Math.max(CrashReporterImpl.getInstance().getNetworkLogCount(), 0);
        JSONArray kept = new JSONArray();
        for (int i = Math.max(events.length() - max, 0); i < events.length(); i++) {
            kept.put(events.optString(i));
        }
        FileUtil.writeJsonArray(file, kept);
    }

    /** The kept events as a JSON array text; null before init. */
    static synchronized String read() {
        return file == null ? null : load().toString();
    }

    private static JSONArray load() {
        String text = FileUtil.readFile(file);
        try {
            return text == null ? new JSONArray() : new JSONArray(text);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
