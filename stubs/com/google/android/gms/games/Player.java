package com.google.android.gms.games;

/** Stand-in for Google Play games services (not served): a signed-in player. */
public class Player {
}
