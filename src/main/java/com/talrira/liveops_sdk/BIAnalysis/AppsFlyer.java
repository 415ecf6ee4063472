package com.talrira.liveops_sdk.BIAnalysis;

import android.app.Activity;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

/**
 * Starts AppsFlyer tracking for the app, with the given conversion listener.
 */
public class AppsFlyer {

    public AppsFlyer(Activity activity, String devKey, AppsFlyerConversionListener conversionListener) {
        AppsFlyerLib.getInstance().init(devKey, conversionListener, activity.getApplicationContext());
        AppsFlyerLib.getInstance().startTracking(activity.getApplication());
    }
}
