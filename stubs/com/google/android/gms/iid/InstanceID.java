package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' instance id (not served): the token is made locally, one per
 * sender and install.
 */
public class InstanceID {
    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope, android.os.Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        String key = "token." + authorizedEntity + "." + scope;
        android.content.SharedPreferences prefs = context.getSharedPreferences("InstanceID", Context.MODE_PRIVATE);
        String token = prefs.getString(key, null);
        if (token == null) {
            token = authorizedEntity + ":" + UUID.randomUUID();
            prefs.edit().putString(key, token).apply();
        }
        return token;
    }
}
