package com.unity3d.player;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's player: Unity is not rebuilt here. UnitySendMessage records and
 * logs each message, so a run can read what Unity was sent.
 */
public class UnityPlayer {
    /** Every message sent so far, each as {object, method, message}. */
    public static final List<String[]> sent = new ArrayList<>();

    public static synchronized void UnitySendMessage(String gameObject, String method, String msg) {
        sent.add(new String[] {gameObject, method, msg});
        Log.i("Unity", gameObject + "." + method + "(" + msg + ")");
    }
}
