package com.zalvovan.destiny;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.video.Videos;
import com.zalvovan.GooglePlus;

/**
 * Static Play Games helpers; each catches failures and returns false or an error text, so a
 * failure looks like a negative answer.
 */
public class GPGSSupport {
    public static boolean isAuthenticated() {
        boolean isAuthenticated = false;

        GoogleApiClient googleApiClient = GooglePlus.getGoogleAPIClient();
        try {
            // A null client throws here and is caught, giving false.
            if (googleApiClient.isConnected()) {
                // Get the current player
                Player player = Games.Players.getCurrentPlayer(googleApiClient);
                if (player != null) {
                    // True only if a current player exists and this intent is built without an
                    // exception.
                    Games.Leaderboards.getAllLeaderboardsIntent(googleApiClient);
                    isAuthenticated = true;
                }
            }
        } catch (Exception e){
            e.printStackTrace();
            isAuthenticated = false;
        }

        return isAuthenticated;
    }

    public static boolean isCaptureSupported() {
        boolean isSupported = false;

        try {
            GoogleApiClient googleApiClient = GooglePlus.getGoogleAPIClient();
            isSupported = Games.Videos.isCaptureSupported(googleApiClient);
        } catch (Exception e) {
            e.printStackTrace();
            isSupported = false;
        }

        return isSupported;
    }

    public static boolean isCaptureAvailableFileMode() {
        boolean isAvailable = false;

        try {
            GoogleApiClient googleApiClient = GooglePlus.getGoogleAPIClient();
            // await() blocks until the result arrives; Play Services rejects it on the main
            // thread, which is caught and returns false.
            Videos.CaptureAvailableResult result = Games.Videos.isCaptureAvailable(googleApiClient, Videos.CAPTURE_MODE_FILE).await();
            isAvailable = result.isAvailable();
        } catch (Exception e) {
            e.printStackTrace();
            isAvailable = false;
        }

        return isAvailable;
    }

    public static boolean isCaptureAvailableStreamMode() {
        boolean isAvailable = false;

        try {
            GoogleApiClient googleApiClient = GooglePlus.getGoogleAPIClient();
            // Same blocking check as file mode, for stream capture.
            Videos.CaptureAvailableResult result = Games.Videos.isCaptureAvailable(googleApiClient, Videos.CAPTURE_MODE_STREAM).await();
            isAvailable = result.isAvailable();
        } catch (Exception e) {
            e.printStackTrace();
            isAvailable = false;
        }

        return isAvailable;
    }

    public static String getCaptureCapabilities() {
        String lbl = "";
        try {
            GoogleApiClient googleApiClient = GooglePlus.getGoogleAPIClient();

            Videos.CaptureCapabilitiesResult result = Games.Videos.getCaptureCapabilities(googleApiClient).await();
            // The result reads "status,capabilities"; on failure it holds the exception message
            // instead.
            lbl += result.getStatus().toString() + ",";
            lbl += result.getCapabilities().toString();
        } catch (Exception e) {
            lbl = "Fail to getting CaptureCapabilitiesResult" + e.getMessage();
        }

        return lbl;
    }

    public static String getCaptureState() {
        String lbl = "";
        try {
            GoogleApiClient googleApiClient = GooglePlus.getGoogleAPIClient();

            // The result reads "status,state", as in getCaptureCapabilities.
            Videos.CaptureStateResult result = Games.Videos.getCaptureState(googleApiClient).await();
            lbl += result.getStatus().toString() + ",";
            lbl += result.getCaptureState().toString();
        } catch (Exception e) {
            lbl = "Fail to getting CaptureState" + e.getMessage();
        }

        return lbl;
    }

    public static boolean isCaptureOverlayVisible() {
        boolean isOverlayVisible = false;

        try {
            GoogleApiClient googleApiClient = GooglePlus.getGoogleAPIClient();
            Videos.CaptureStateResult result = Games.Videos.getCaptureState(googleApiClient).await();
            // Each of these checks makes its own blocking getCaptureState request.
            isOverlayVisible = result.getCaptureState().isOverlayVisible();
        } catch (Exception e) {
            e.printStackTrace();
            isOverlayVisible = false;
        }

        return isOverlayVisible;
    }

    public static boolean isCapturing() {
        boolean isCapturing = false;

        try {
            GoogleApiClient googleApiClient = GooglePlus.getGoogleAPIClient();
            Videos.CaptureStateResult result = Games.Videos.getCaptureState(googleApiClient).await();
            isCapturing = result.getCaptureState().isCapturing();
        } catch (Exception e) {
            e.printStackTrace();
            isCapturing = false;
        }

        return isCapturing;
    }

    public static boolean registerCaptureOverlayStateChangedListener() {
        boolean isRegistered = false;

        try {
            GoogleApiClient googleApiClient = GooglePlus.getGoogleAPIClient();
            // A new listener on every call; unregister takes no listener, so it needs no reference
            // to this one.
            CaptureOverlayStateListener listener = new CaptureOverlayStateListener();
            Games.Videos.registerCaptureOverlayStateChangedListener(googleApiClient, listener);
            isRegistered = true;
        } catch (Exception e) {
            e.printStackTrace();
            isRegistered = false;
        }

        return isRegistered;
    }

    public static boolean unregisterCaptureStateChangedListener() {
        boolean isUnregistered = false;

        try {
            GoogleApiClient googleApiClient = GooglePlus.getGoogleAPIClient();
            Games.Videos.unregisterCaptureOverlayStateChangedListener(googleApiClient);
            isUnregistered = true;
        } catch (Exception e) {
            e.printStackTrace();
            isUnregistered = false;
        }

        return isUnregistered;
    }

    /**
     * Request code for the overlay screen; it differs from the activity's 1000 and 0, so their
     * result handling does not match it.
     */
    private static final int REQUEST_VIDEO = 0x9999002;

    public static boolean showCaptureOverlay(Activity activity) {
        boolean isShown = false;

        try {
            GoogleApiClient googleApiClient = GooglePlus.getGoogleAPIClient();
            Intent intent = Games.Videos.getCaptureOverlayIntent(googleApiClient);
            activity.startActivityForResult(intent, REQUEST_VIDEO);

            // True means the screen was launched, not that anything was recorded.
            isShown = true;
        } catch (Exception e) {
            isShown = false;
            e.printStackTrace();
        }

        return isShown;
    }
}
