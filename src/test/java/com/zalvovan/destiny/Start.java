package com.zalvovan.destiny;

import com.unity3d.player.UnityPlayer;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.push.impl.PushImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/**
 * The program's start, with Android as the host under Robolectric: it starts the stand-in server,
 * creates, starts and resumes DestinyMainActivity, lets the SDK's start (session sign-in, push
 * registration) finish, then prints the session, the device the push server keeps, and what Unity
 * was sent. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        StandInServer.start();
        DestinyMainActivity activity = Robolectric.buildActivity(DestinyMainActivity.class).setup().get();
        final String[] device = new String[1];
        for (int i = 0; i < 200 && device[0] == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            if (SessionImpl.getInstance().getGameToken() != null && i % 10 == 0) {
                PushImpl.getInstance().getPushInfo(activity, (result, pushDeviceData) -> {
                    if (result.isSuccess()) {
                        device[0] = pushDeviceData.toString();
                    }
                });
            }
        }
        SessionImpl session = SessionImpl.getInstance();
        System.out.println("Session: player " + session.getPlayerID() + ", world " + session.getWorld()
                + ", push server " + session.getUrl("pushUrl"));
        System.out.println("Push server keeps the device: " + device[0]);
        System.out.println("Unity was sent " + UnityPlayer.sent.size() + " message(s):");
        for (String[] message : UnityPlayer.sent) {
            System.out.println("  " + message[0] + "." + message[1] + "(" + message[2] + ")");
        }
    }
}
