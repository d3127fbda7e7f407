package com.google.android.gms.plus;

/** Stand-in for Google Play services (not served): present so that the app finds the library. */
public final class Plus {
}
