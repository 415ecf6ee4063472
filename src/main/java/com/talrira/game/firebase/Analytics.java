/*
 * Gets the analytics instance and starts one remote config fetch on construction. On success the
 * fetched values are activated before the listener is told, so the listener reads the new values;
 * on failure the listener is told and the active values stay as they were. Event, user id and user
 * property calls pass straight to Firebase analytics.
 */
package com.talrira.game.firebase;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Firebase analytics and the remote config, which is read once when analytics starts.
 */
public class Analytics {

    /**
     * A config fetched within this many seconds, one hour, is served from cache instead of being
     * fetched again.
     */
    private static final long CACHE_EXPIRATION_SECONDS = 3600;

    private final FirebaseAnalytics mFirebaseAnalytics;
    private final FirebaseRemoteConfig mRemoteConfig;

    public Analytics(Activity activity, final FirebaseListener listener) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);

        mRemoteConfig = FirebaseRemoteConfig.getInstance();
        mRemoteConfig.fetch(CACHE_EXPIRATION_SECONDS).addOnCompleteListener(activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    mRemoteConfig.activateFetched();
                    listener.onRemoteConfigReadSuccess();
                } else {
                    listener.onRemoteConfigReadFailed();
                }
            }
        });
    }

    public void setUserID(String uid) {
        mFirebaseAnalytics.setUserId(uid);
    }

    public void trackEvent(String event, Bundle parameters) {
        mFirebaseAnalytics.logEvent(event, parameters);
    }

    public void trackUserProperty(String name, String value) {
        mFirebaseAnalytics.setUserProperty(name, value);
    }

    public FirebaseRemoteConfig getRemoteConfig() {
        return mRemoteConfig;
    }
}
