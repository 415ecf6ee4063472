package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the AdMob SDK's banner view (ad services are not rebuilt here): a plain placeholder
 * strip that logs what it is given; every load succeeds.
 */
public class AdView extends TextView {

    private static final String TAG = "AdMob";

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(255, 193, 7));
        setTextColor(Color.BLACK);
        setGravity(Gravity.CENTER);
        setPadding(16, 16, 16, 16);
    }

    public void setAdSize(AdSize adSize) {
        Log.d(TAG, "AdView.setAdSize " + adSize);
        setText("Ad banner " + adSize);
    }

    public void setAdUnitId(String adUnitId) {
        Log.d(TAG, "AdView.setAdUnitId " + adUnitId);
    }

    public void loadAd(AdRequest request) {
        Log.d(TAG, "AdView.loadAd " + request);
    }

    public void pause() {
        Log.d(TAG, "AdView.pause");
    }

    public void resume() {
        Log.d(TAG, "AdView.resume");
    }

    public void destroy() {
        Log.d(TAG, "AdView.destroy");
    }
}
