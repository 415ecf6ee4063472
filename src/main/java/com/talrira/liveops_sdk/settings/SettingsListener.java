/*
 * Callback for refreshed settings and for a change in the server's Unix time.
 */
package com.talrira.liveops_sdk.settings;

public interface SettingsListener {

    void onSettingsRefreshed();

    void onServerTimeChanged(long serverUnixTime);
}
