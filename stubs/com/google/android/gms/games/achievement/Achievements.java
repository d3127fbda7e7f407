package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

/** Stand-in for Google Play games services (not served): the local player's achievements. */
public class Achievements {
    public void unlock(GoogleApiClient client, String id) {
        GoogleApiClient.unlocked.add(id);
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }
}
