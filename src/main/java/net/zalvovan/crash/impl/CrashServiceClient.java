package net.zalvovan.crash.impl;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

/**
 * Talks to the crash service: the remote config fetch and the report upload.
 */
final class CrashServiceClient {

    /** Manifest meta-data holding the config service's address. */
    static final String CONFIG_URL_KEY = "net.zalvovan.crash.ConfigUrl";

    private static final AtomicBoolean uploading = new AtomicBoolean(false);

    private CrashServiceClient() {
    }

    /**
     * Asks the config service for the remote config of (gameCode, service, version, zone) and
     * answers the listener with the map, or with a failure and null.
     */
    static void connect(Context context, String service, String version, String gameCode, String zone,
                        final ResultCallback listener) {
        Map params = new HashMap();
        params.put("gameCode", gameCode);
        params.put("service", service);
        params.put("version", version);
        params.put("zone", zone);
        new HttpRequest(configUrl(context), HttpRequest.METHOD_GET).execute(params, new ResponseCallback() {
            @Override
            public void onResult(RequestResult result, Map headers, String body) {
                Map config = result.isSuccess() ? DumpStore.toMap(body) : null;
                if (result.isSuccess() && config == null) {
                    result = new RequestResult(1, "invalid config");
                }
                listener.onResult(result, config);
            }
        });
    }

    /**
     * Posts the dump as gzipped JSON to the report URL of the remote config. One upload runs at a
     * time: a call during an upload is dropped, since the dump stays queued and the running
     * upload's listener sends the next queued dump.
     */
    static void sendReport(Context context, Map dump, final ResponseCallback listener) {
        if (!uploading.compareAndSet(false, true)) {
            return;
        }
        ResponseCallback done = new ResponseCallback() {
            @Override
            public void onResult(RequestResult result, Map headers, String body) {
                // Under the reporter's lock, which handleException holds while it sends, so no
                // other send sees the sent dump between the flag and the listener's delete.
                synchronized (CrashReporterImpl.getInstance()) {
                    uploading.set(false);
                    listener.onResult(result, headers, body);
                }
            }
        };
        HttpRequest request = new HttpRequest(CrashReportContext.getInstance().getReportUrl());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(new JSONObject(dump).toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            done.onResult(new RequestResult(65538, e.getMessage()), null, null);
            return;
        }
        request.sendJson(bytes.toByteArray(), done);
    }

    private static String configUrl(Context context) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString(CONFIG_URL_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
