package com.google.android.gms.games.video;

/** Stand-in for Google Play games services (not served): what the device can capture. */
public class VideoCapabilities {
    @Override
    public String toString() {
        return "VideoCapabilities{file=true, stream=true}";
    }
}
