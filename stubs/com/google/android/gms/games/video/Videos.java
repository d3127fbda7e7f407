package com.google.android.gms.games.video;

import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Play games services' video capture (not served): capture is supported in
 * both modes on a connected client, and showing the overlay makes it visible and tells the
 * registered listener.
 */
public class Videos {
    public static final int CAPTURE_MODE_FILE = 0;
    public static final int CAPTURE_MODE_STREAM = 1;
    public static final int CAPTURE_OVERLAY_STATE_SHOWN = 1;

    public interface CaptureOverlayStateListener {
        void onCaptureOverlayStateChanged(int overlayState);
    }

    public interface CaptureAvailableResult {
        boolean isAvailable();
    }

    public interface CaptureCapabilitiesResult {
        Status getStatus();

        VideoCapabilities getCapabilities();
    }

    public interface CaptureStateResult {
        Status getStatus();

        CaptureState getCaptureState();
    }

    public boolean isCaptureSupported(GoogleApiClient client) {
        return client.isConnected();
    }

    public PendingResult<CaptureAvailableResult> isCaptureAvailable(final GoogleApiClient client, final int mode) {
        return new PendingResult<CaptureAvailableResult>(new CaptureAvailableResult() {
            @Override
            public boolean isAvailable() {
                return client.isConnected() && (mode == CAPTURE_MODE_FILE || mode == CAPTURE_MODE_STREAM);
            }
        });
    }

    public PendingResult<CaptureCapabilitiesResult> getCaptureCapabilities(final GoogleApiClient client) {
        return new PendingResult<CaptureCapabilitiesResult>(new CaptureCapabilitiesResult() {
            @Override
            public Status getStatus() {
                return status(client);
            }

            @Override
            public VideoCapabilities getCapabilities() {
                return new VideoCapabilities();
            }
        });
    }

    public PendingResult<CaptureStateResult> getCaptureState(final GoogleApiClient client) {
        return new PendingResult<CaptureStateResult>(new CaptureStateResult() {
            @Override
            public Status getStatus() {
                return status(client);
            }

            @Override
            public CaptureState getCaptureState() {
                return new CaptureState(client.overlayVisible, false);
            }
        });
    }

    /** Success on a connected client; otherwise sign-in is required, as the other calls fail. */
    private static Status status(GoogleApiClient client) {
        return new Status(client.isConnected() ? ConnectionResult.SUCCESS : ConnectionResult.SIGN_IN_REQUIRED);
    }

    public void registerCaptureOverlayStateChangedListener(GoogleApiClient client, CaptureOverlayStateListener listener) {
        client.overlayListener = listener;
    }

    public void unregisterCaptureOverlayStateChangedListener(GoogleApiClient client) {
        client.overlayListener = null;
    }

    public Intent getCaptureOverlayIntent(GoogleApiClient client) {
        client.overlayVisible = true;
        if (client.overlayListener != null) {
            client.overlayListener.onCaptureOverlayStateChanged(CAPTURE_OVERLAY_STATE_SHOWN);
        }
        return new Intent("com.google.android.gms.games.SHOW_VIDEO_OVERLAY");
    }
}
