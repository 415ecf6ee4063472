/*
 * Callback pair for an in-app purchase outcome, with failure carrying an error message.
 */
package com.talrira.liveops_sdk.BIAnalysis;

public interface IAPValidationListener {

    void onIapSuccess();

    void onIapFailed(String errorMessage);
}
