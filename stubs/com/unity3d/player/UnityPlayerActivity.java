package com.unity3d.player;

import android.app.Activity;

/** Stand-in for the Unity engine's activity: a plain Activity, since Unity is not rebuilt here. */
public class UnityPlayerActivity extends Activity {
}
