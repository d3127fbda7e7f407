package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.games.video.Videos;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Google Play services' client (sign-in and game service, not served): it connects
 * locally as one player and keeps the achievements unlocked and the scores submitted through it.
 */
public class GoogleApiClient {
    private final Context context;
    private boolean connected;
    public final Set<String> unlocked = new HashSet<>();
    public final Map<String, Long> scores = new HashMap<>();
    public Videos.CaptureOverlayStateListener overlayListener;
    public boolean overlayVisible;

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context);
        }
    }
}
