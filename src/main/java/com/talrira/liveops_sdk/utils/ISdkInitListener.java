/*
 * Callback fired once the liveops SDK has finished initialising.
 */
package com.talrira.liveops_sdk.utils;

public interface ISdkInitListener {

    void onLiveopsSdkInitialized();
}
