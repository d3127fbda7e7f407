package com.zalvovan.destiny;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/**
 * The program's start, with Android as the host under Robolectric: it starts the stand-in server,
 * creates, starts and resumes DestinyMainActivity, then prints what Unity was sent.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        StandInServer.start();
        Robolectric.buildActivity(DestinyMainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        System.out.println("Unity was sent " + UnityPlayer.sent.size() + " message(s):");
        for (String[] message : UnityPlayer.sent) {
            System.out.println("  " + message[0] + "." + message[1] + "(" + message[2] + ")");
        }
    }
}
