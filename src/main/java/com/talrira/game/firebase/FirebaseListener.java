/*
 * Told by Analytics whether its one remote config fetch succeeded.
 */
package com.talrira.game.firebase;

public interface FirebaseListener {

    void onRemoteConfigReadSuccess();

    void onRemoteConfigReadFailed();
}
