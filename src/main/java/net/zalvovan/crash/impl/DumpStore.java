package net.zalvovan.crash.impl;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Crash dumps as JSON files under filesDir/nmscrash/&lt;dir&gt;: "/dump_current" holds the queue to
 * send, "/dump_last" the previous run's crash.
 */
final class DumpStore {

    private static final String ROOT = "nmscrash";
    private static final AtomicInteger sequence = new AtomicInteger();

    private DumpStore() {
    }

    static void init(Context context) {
        folder(context, "/dump_current");
        folder(context, "/dump_last");
    }

    private static File folder(Context context, String dir) {
        File folder = new File(new File(context.getFilesDir(), ROOT), dir);
        folder.mkdirs();
        return folder;
    }

    /** The file names in the folder; empty, never null. */
    static String[] listDumps(Context context, String dir) {
        String[] names = folder(context, dir).list();
        return names == null ? new String[0] : names;
    }

    /** Null when the dump is missing or is not a JSON object. */
    static Map readDump(Context context, String dir, String name) {
        return toMap(FileUtil.readFile(new File(folder(context, dir), name)));
    }

    static void writeDump(Context context, Map dump, String dir, String name) throws IOException {
        File file = new File(folder(context, dir), name);
        if (!FileUtil.writeJsonObject(file, new JSONObject(dump))) {
            throw new IOException("cannot write " + file);
        }
    }

    static void deleteDump(Context context, String dir, String name) {
        FileUtil.deleteFile(new File(folder(context, dir), name));
    }

    /** Names sort in the order they were made. */
    static String newDumpName() {
        return String.format(Locale.ROOT, "%d_%06d.stacktrace", System.currentTimeMillis(),
                sequence.incrementAndGet() % 1000000);
    }

    /** A JSON object's text as a map of strings; null for no text or no JSON object. */
    static Map toMap(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            Map map = new HashMap();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, object.getString(key));
            }
            return map;
        } catch (JSONException e) {
            return null;
        }
    }
}
