package com.facebook.appevents;

import android.app.Application;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Facebook's SDK (an ad and app-event service): app activations are logged and kept. */
public final class AppEventsLogger {
    /** The application ids activated so far. */
    public static final List<String> activations = new ArrayList<>();

    private AppEventsLogger() {
    }

    public static synchronized void activateApp(Application application, String applicationId) {
        if (applicationId == null) {
            throw new IllegalArgumentException("The Facebook application id is not set");
        }
        activations.add(applicationId);
        Log.i("AppEventsLogger", "activateApp " + applicationId);
    }
}
