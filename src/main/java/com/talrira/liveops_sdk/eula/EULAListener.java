/*
 * Callback for the two outcomes of the EULA prompt.
 */
package com.talrira.liveops_sdk.eula;

public interface EULAListener {

    void onEULAAccepted();

    void onEULACanceled();
}
