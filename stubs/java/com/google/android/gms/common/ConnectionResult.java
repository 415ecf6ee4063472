package com.google.android.gms.common;

/**
 * Stand-in for Play services' connection result codes (Play services is not rebuilt here).
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
}
