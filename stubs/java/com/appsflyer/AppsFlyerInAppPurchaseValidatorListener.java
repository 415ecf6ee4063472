package com.appsflyer;

/**
 * Stand-in for the AppsFlyer SDK's purchase validation listener (analytics services are not
 * rebuilt here).
 */
public interface AppsFlyerInAppPurchaseValidatorListener {

    void onValidateInApp();

    void onValidateInAppFailure(String errorMessage);
}
