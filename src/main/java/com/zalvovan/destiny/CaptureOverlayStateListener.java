package com.zalvovan.destiny;

import com.google.android.gms.games.video.Videos;
import com.unity3d.player.UnityPlayer;

/**
 * @see Videos.CaptureOverlayStateListener
 */

public class CaptureOverlayStateListener implements Videos.CaptureOverlayStateListener {
    // Forwards any overlay state change to Unity; the state value itself is not passed on.
    @Override
    public void onCaptureOverlayStateChanged(int overlayState) {
        // The empty argument tells the receiver only that a change happened, not which one.
        UnityPlayer.UnitySendMessage("(singleton) NMSDKController", "OnCaptureStateChanged", "");
    }
}
