package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.games.video.Videos;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Google Play services' client (sign-in and game service, not served): it connects
 * locally as one player, whose unlocked achievements and best scores are kept for the whole
 * process, whichever client gave them.
 */
public class GoogleApiClient {
    private boolean connected;
    public static final Set<String> unlocked = new HashSet<>();
    public static final Map<String, Long> scores = new HashMap<>();
    public Videos.CaptureOverlayStateListener overlayListener;
    public boolean overlayVisible;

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
        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
