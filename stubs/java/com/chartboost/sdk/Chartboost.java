package com.chartboost.sdk;

/**
 * Stand-in for the Chartboost SDK (ad services are not rebuilt here): no Chartboost view is ever
 * open, so a back press is never its own.
 */
public class Chartboost {

    public static boolean onBackPressed() {
        return false;
    }
}
