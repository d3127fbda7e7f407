package com.google.android.gms.common;

/** Stand-in for Google Play services (not served): connection result codes. */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SIGN_IN_REQUIRED = 4;
}
