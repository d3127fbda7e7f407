package com.google.android.gms.common.api;

/** Stand-in for Google Play services (not served): a result's status code. */
public class Status {
    private final int code;

    public Status(int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + code + "}";
    }
}
