package com.google.android.gms.games.video;

/** Stand-in for Google Play games services (not served): the capture overlay's state. */
public class CaptureState {
    private final boolean overlayVisible;
    private final boolean capturing;

    public CaptureState(boolean overlayVisible, boolean capturing) {
        this.overlayVisible = overlayVisible;
        this.capturing = capturing;
    }

    public boolean isOverlayVisible() {
        return overlayVisible;
    }

    public boolean isCapturing() {
        return capturing;
    }

    @Override
    public String toString() {
        return "CaptureState{overlayVisible=" + overlayVisible + ", capturing=" + capturing + "}";
    }
}
