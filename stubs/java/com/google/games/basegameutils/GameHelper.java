/*
 * Sign-in succeeds at once, with no service and no screens, and onSignInSucceeded is called before
 * beginUserInitiatedSignIn returns; the real GameHelper may show sign-in screens and reports its
 * result later.
 */
package com.google.games.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for BaseGameUtils' GameHelper (the sign-in service is not rebuilt here): sign-in
 * succeeds at once; a signed-in player is connected again on onStart and disconnected on onStop.
 */
public class GameHelper {

    private static final String TAG = "PlayGames";

    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    private final Activity mActivity;
    private GameHelperListener mListener;
    private GoogleApiClient mApiClient;
    private boolean mConnectOnStart = false;

    /**
     * clientsToUse is ignored here; the real helper uses it to choose which Play services APIs to
     * request.
     */
    public GameHelper(Activity activity, int clientsToUse) {
        mActivity = activity;
    }

    public void setup(GameHelperListener listener) {
        mListener = listener;
        mApiClient = new GoogleApiClient(mActivity);
    }

    public GoogleApiClient getApiClient() {
        return mApiClient;
    }

    public boolean isConnecting() {
        return mApiClient.isConnecting();
    }

    public void beginUserInitiatedSignIn() {
        mConnectOnStart = true;
        mApiClient.connect();
        mListener.onSignInSucceeded();
    }

    public void signOut() {
        mConnectOnStart = false;
        mApiClient.disconnect();
    }

    public void onStart(Activity activity) {
        Log.d(TAG, "onStart");
        if (mConnectOnStart && !mApiClient.isConnected()) {
            mApiClient.connect();
            mListener.onSignInSucceeded();
        }
    }

    public void onStop() {
        Log.d(TAG, "onStop");
        mApiClient.disconnect();
    }

    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode + " " + responseCode);
    }
}
