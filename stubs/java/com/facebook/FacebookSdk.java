package com.facebook;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Facebook SDK (analytics services are not rebuilt here).
 */
public class FacebookSdk {

    public static void sdkInitialize(Context context) {
        Log.d("Facebook", "sdkInitialize");
    }
}
