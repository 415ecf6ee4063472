package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the AppsFlyer SDK (analytics services are not rebuilt here): it logs what it is
 * given. Purchase validation answers later, on the main thread, to the listener registered then,
 * as an unpaid store would: it fails, unless a test's own call to setValidationResultForTest makes
 * it pass.
 */
public class AppsFlyerLib {

    private static final String TAG = "AppsFlyer";

    private static final AppsFlyerLib sInstance = new AppsFlyerLib();

    private static boolean sValidationPasses = false;

    private AppsFlyerInAppPurchaseValidatorListener mValidatorListener;

    public static AppsFlyerLib getInstance() {
        return sInstance;
    }

    public static void setValidationResultForTest(boolean passes) {
        sValidationPasses = passes;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener conversionListener, Context context) {
        Log.d(TAG, "init " + devKey);
        return this;
    }

    public void startTracking(Application application) {
        Log.d(TAG, "startTracking");
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.d(TAG, "trackEvent " + eventName + " " + eventValues);
    }

    public void setCustomerUserId(String id) {
        Log.d(TAG, "setCustomerUserId " + id);
    }

    public void registerValidatorListener(Context context, AppsFlyerInAppPurchaseValidatorListener listener) {
        mValidatorListener = listener;
    }

    public void validateAndTrackInAppPurchase(Context context, String publicKey, String signature, String purchaseData,
                                              String price, String currency, HashMap<String, String> additionalParameters) {
        Log.d(TAG, "validateAndTrackInAppPurchase " + purchaseData + " " + price + " " + currency);
        final boolean passes = sValidationPasses;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (passes) {
                    mValidatorListener.onValidateInApp();
                } else {
                    mValidatorListener.onValidateInAppFailure("The purchase could not be validated");
                }
            }
        });
    }
}
