package com.google.android.gms.common.api;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Play services' API client (the sign-in service is not rebuilt here): it connects at
 * once, and its calls keep their data on this device.
 */
public class GoogleApiClient {

    private static final String TAG = "PlayGames";

    private final Context mContext;
    private boolean mConnected = false;

    public GoogleApiClient(Context context) {
        mContext = context.getApplicationContext();
    }

    public Context getContext() {
        return mContext;
    }

    public void connect() {
        Log.d(TAG, "connect");
        mConnected = true;
    }

    public void disconnect() {
        Log.d(TAG, "disconnect");
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        return false;
    }
}
