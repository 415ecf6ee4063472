package com.appsflyer;

/**
 * Stand-in for the AppsFlyer SDK's event names (analytics services are not rebuilt here).
 */
public class AFInAppEventType {

    public static final String PURCHASE = "af_purchase";
    public static final String TUTORIAL_COMPLETION = "af_tutorial_completion";
    public static final String SHARE = "af_share";
}
