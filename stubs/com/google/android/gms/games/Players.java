package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

/** Stand-in for Google Play games services (not served): the local client's one player. */
public class Players {
    public Player getCurrentPlayer(GoogleApiClient client) {
        return client.isConnected() ? new Player() : null;
    }
}
