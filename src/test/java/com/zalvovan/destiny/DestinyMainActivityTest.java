/*
 * Runs DestinyMainActivity under Robolectric and checks its calls into the security module,
 * Facebook events, Google Play Games scores, achievements and leaderboards, and capture overlay
 * support through GPGSSupport. Each test starts from a freshly set-up activity. Messages the
 * activity sends to Unity are read from the static UnityPlayer.sent list, and scores and unlocked
 * achievements are read from the static maps on GoogleApiClient. Most tests expect no Unity
 * messages while the Google client is connected and one DisconnectGoogle per call once it is cut.
 */
package com.zalvovan.destiny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.api.GoogleApiClient;
import com.unity3d.player.UnityPlayer;
import com.zalvovan.GooglePlus;
import com.zalvovan.core.ActivityManager;

import nmss.app.NmssSa;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DestinyMainActivityTest {
    private ActivityController<DestinyMainActivity> controller;
    private DestinyMainActivity activity;

    @Before
    public void launch() {
        // UnityPlayer.sent is static, so it is cleared before launch to count only what the
        // current test causes.
        UnityPlayer.sent.clear();
        controller = Robolectric.buildActivity(DestinyMainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Each Unity message is an array of target object, method name and argument. Every message
     * must target the NMSDKController singleton, and the method names come back in the order they
     * were sent.
     */
    private List<String> unityMethods() {
        List<String> methods = new ArrayList<>();
        for (String[] message : UnityPlayer.sent) {
            assertEquals("(singleton) NMSDKController", message[0]);
            methods.add(message[1]);
        }
        return methods;
    }

    @Test
    public void launchInitializesSecurityFacebookAndTheSdk() {
        assertSame(activity, ActivityManager.getInstance().getActivity());
        assertTrue(NmssSa.getInstObj().isResumed());
        // Only the latest activation is checked, because the static list keeps entries from
        // earlier launches.
        assertEquals("100000000000001", AppEventsLogger.activations.get(AppEventsLogger.activations.size() - 1));
        controller.pause();
        assertFalse(NmssSa.getInstObj().isResumed());
    }

    @Test
    public void securityCallsReachTheModule() {
        activity.PID = "player-7";
        activity.LoginGame();
        assertEquals("player-7", NmssSa.getInstObj().getPlayerId());
        // The cert value must be exactly 64 lowercase hex characters.
        assertTrue(activity.GetCertValue("key").matches("[0-9a-f]{64}"));
        activity.DetectAppFalsification();
    }

    @Test
    public void versionQueries() {
        assertEquals(Build.VERSION.SDK_INT, activity.getSdkVersion());
        assertTrue(activity.isImmersiveModeSurport());
    }

    @Test
    public void addScoreSubmitsTheSumOfTheStoredScore() {
        activity.InitGPGS("main-board");
        activity.SubmitScore(1200);
        activity.SubmitScore(900);
        // the relaunched app builds a new client, and the player's best score is still there
        activity = Robolectric.buildActivity(DestinyMainActivity.class).setup().get();
        activity.InitGPGS("main-board");
        // Traced: the submitted scores were 1200 and 900, and 1200 + 50 = 1250, so AddScore adds
        // to the best stored score, not the last one submitted.
        activity.AddScore(50);
        assertEquals(Long.valueOf(1250), GoogleApiClient.scores.get("main-board"));

        // a new player's first points are submitted, and later ones add to them
        activity.InitGPGS("empty-board");
        // With no stored score, 50 is submitted as is, and the next 30 brings it to 80.
        activity.AddScore(50);
        activity.AddScore(30);
        assertEquals(Long.valueOf(80), GoogleApiClient.scores.get("empty-board"));

        activity.UnlockAchievement("first-win");
        assertTrue(GoogleApiClient.unlocked.contains("first-win"));
        activity.ShowLeaderboard();
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        activity.ShowAchievement();
        activity.showAllLeaderBoard();
        // showAllLeaderBoard starts its activity with request code 1000.
        assertEquals(1000, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // None of these calls sent anything to Unity while the client was connected.
        assertTrue(unityMethods().isEmpty());
    }

    @Test
    public void disconnectedClientMakesUnityDropGoogle() {
        activity.InitGPGS("cut-board");
        // After the disconnect, each of the six calls below sends exactly one DisconnectGoogle
        // message, and the score of 1 is never recorded.
        GooglePlus.getGoogleAPIClient().disconnect();
        activity.UnlockAchievement("a");
        activity.ShowAchievement();
        activity.SubmitScore(1);
        activity.ShowLeaderboard();
        activity.showAllLeaderBoard();
        activity.AddScore(1);
        assertEquals(6, unityMethods().size());
        assertNull(GoogleApiClient.scores.get("cut-board"));
        for (String method : unityMethods()) {
            assertEquals("DisconnectGoogle", method);
        }
    }

    @Test
    public void onlyTheSharedRequestCodeWithResult10001Disconnects() {
        activity.InitGPGS("main-board");
        // Result 10001 with request code 0 is ignored. The same result with request code 1000, the
        // one showAllLeaderBoard uses, makes Unity drop Google.
        activity.onActivityResult(0, 10001, null);
        assertTrue(unityMethods().isEmpty());
        activity.onActivityResult(1000, 10001, null);
        assertEquals(List.of("DisconnectGoogle"), unityMethods());
    }

    @Test
    public void captureOverlayTellsUnity() {
        assertTrue(GPGSSupport.isAuthenticated());
        assertTrue(GPGSSupport.isCaptureSupported());
        assertTrue(GPGSSupport.isCaptureAvailableFileMode());
        assertTrue(GPGSSupport.isCaptureAvailableStreamMode());
        assertTrue(GPGSSupport.getCaptureCapabilities().startsWith("Status{statusCode=0},"));
        assertTrue(GPGSSupport.registerCaptureOverlayStateChangedListener());
        assertFalse(GPGSSupport.isCaptureOverlayVisible());
        // Showing the overlay with a registered listener sends one OnCaptureStateChanged message.
        assertTrue(GPGSSupport.showCaptureOverlay(activity));
        assertEquals(List.of("OnCaptureStateChanged"), unityMethods());
        assertTrue(GPGSSupport.isCaptureOverlayVisible());
        assertFalse(GPGSSupport.isCapturing());
        assertTrue(GPGSSupport.unregisterCaptureStateChangedListener());
        // After unregistering, showing it again sends nothing, so the count stays at 1.
        GPGSSupport.showCaptureOverlay(activity);
        assertEquals(1, unityMethods().size());

        GooglePlus.getGoogleAPIClient().disconnect();
        assertFalse(GPGSSupport.isAuthenticated());
        // With the client disconnected, the capture state comes back as text starting with status
        // code 4.
        assertTrue(GPGSSupport.getCaptureState().startsWith("Status{statusCode=4},"));
        // with no activity there is no client: the failure comes back as text
        ActivityManager.getInstance().setActivity(null);
        assertTrue(GPGSSupport.getCaptureState().startsWith("Fail to getting CaptureState"));
        // The activity is put back because ActivityManager is shared, and later code reads it from
        // there.
        ActivityManager.getInstance().setActivity(activity);
    }
}
