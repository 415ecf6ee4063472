/*
 * Configured through chained with-calls, then started. start builds the settings request from the
 * stored values, then reads the advertising id and fetches JSON on a background thread. On the
 * main thread it stores the settings, notifies the optional settings listener and always reports
 * initialisation to the init listener. Dialogs and cross promotion work on the activity last
 * handed in by the constructor or onResume. Its own small key-value store lives in a separate
 * SharedPreferences file, where an accepted EULA is recorded.
 */
package com.talrira.liveops_sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.talrira.hillclimb.R;
import com.talrira.liveops_sdk.crosspromotions.CrossPromotionManager;
import com.talrira.liveops_sdk.eula.EULAListener;
import com.talrira.liveops_sdk.settings.ApplicationSettings;
import com.talrira.liveops_sdk.settings.SettingsListener;
import com.talrira.liveops_sdk.utils.ISdkInitListener;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The publisher's liveops SDK: fetches the app's settings from the liveops server, and offers the
 * rating dialog, the EULA, cross promotion and the advertising id.
 */
public class LiveopsManager {

    private static final String TAG = "LiveopsManager";

    private static final String PREFS_NAME = "liveops_prefs";

    /**
     * Not final: onResume replaces it, so dialogs and cross promotion use the current activity.
     */
    private Activity mActivity;
    private final ISdkInitListener mInitListener;
    private final CrossPromotionManager mCrossPromotionManager = new CrossPromotionManager();

    private String mBaseServerAddress;
    private int mMarketVariation;
    private String mRequestParameters = "";
    private SettingsListener mSettingsListener;
    private boolean mLogging;
    private boolean mVIPStatus;

    /**
     * Only start and stop write this flag; stop does not cancel a fetch already running.
     */
    private boolean mStarted = false;
    /**
     * Written on the background thread in start and read by getAdvertisingId; it stays empty if
     * the id could not be read.
     */
    private String mAdvertisingId = "";

    /**
     * options: extra SDK options, none needed yet; may be null.
     */
    public LiveopsManager(Activity activity, RelativeLayout layout, ISdkInitListener initListener, Bundle options) {
        mActivity = activity;
        mInitListener = initListener;
    }

    /**
     * Each with-call stores a value and returns this for chaining; all must come before start,
     * which reads them when it builds the request.
     */
    public LiveopsManager withBaseServerAddress(String baseServerAddress) {
        mBaseServerAddress = baseServerAddress;
        return this;
    }

    public LiveopsManager withMarketVariation(int marketVariation) {
        mMarketVariation = marketVariation;
        return this;
    }

    public LiveopsManager withRequestParameters(String requestParameters) {
        mRequestParameters = requestParameters;
        return this;
    }

    public LiveopsManager withSettingsListener(SettingsListener settingsListener) {
        mSettingsListener = settingsListener;
        return this;
    }

    public LiveopsManager withLogging(boolean logging) {
        mLogging = logging;
        return this;
    }

    /**
     * Read when start builds the request, so a change takes effect on the next start.
     */
    public void setVIPStatus(boolean vipStatus) {
        mVIPStatus = vipStatus;
    }

    public void manage() {
        start();
    }

    /**
     * Fetches the settings off the main thread; on the main thread they are stored for
     * ApplicationSettings and the listeners are told. A failed fetch leaves the stored ones.
     */
    public void start() {
        mStarted = true;
        final Context context = mActivity.getApplicationContext();
        // The query carries the market variation, vip as 1 or 0, then the raw request parameters
        // after an "&"; for market 2, VIP on and parameters "a=b", it ends "market=2&vip=1&a=b".
        final String address = "http://" + mBaseServerAddress + "/liveops/settings?market=" + mMarketVariation
                + "&vip=" + (mVIPStatus ? 1 : 0) + "&" + mRequestParameters;

        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                try {
                    // Read before the fetch so it is set by the time the result is delivered; any
                    // failure leaves the previous value.
                    mAdvertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                } catch (Exception e) {
                    Log.d(TAG, "Advertising id unavailable: " + e);
                }

                HttpURLConnection connection = null;
                try {
                    log("Fetching settings from " + address);
                    connection = (HttpURLConnection) new URL(address).openConnection();
                    // Any status other than 200 yields null, which onPostExecute treats like a
                    // failed fetch.
                    if (connection.getResponseCode() != 200) {
                        Log.d(TAG, "Settings request failed: HTTP " + connection.getResponseCode());
                        return null;
                    }
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    // Copies the body in 4096-byte reads until read returns -1 at the end of the
                    // stream, then decodes it as UTF-8.
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        body.write(buffer, 0, n);
                    }
                    in.close();
                    return new JSONObject(body.toString("UTF-8"));
                } catch (Exception e) {
                    Log.d(TAG, "Settings request failed: " + e);
                    return null;
                } finally {
                    // Runs on every path, including the early non-200 return.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }

            @Override
            protected void onPostExecute(JSONObject answer) {
                if (answer != null) {
                    // Only the "settings" object of the reply is stored; the whole reply is
                    // logged.
                    ApplicationSettings.setSettings(context, answer.optJSONObject("settings"));
                    log("Settings refreshed: " + answer);
                    if (mSettingsListener != null) {
                        mSettingsListener.onSettingsRefreshed();
                        // optLong gives 0 when the reply has no "server_time".
                        mSettingsListener.onServerTimeChanged(answer.optLong("server_time"));
                    }
                }
                // Called on success and failure alike, so the caller learns that start finished
                // either way; unlike the settings listener, the init listener is not null-checked.
                mInitListener.onLiveopsSdkInitialized();
            }
        }.execute();
    }

    public void stop() {
        mStarted = false;
    }

    public boolean isStarted() {
        return mStarted;
    }

    public void onPause() {
        log("onPause");
    }

    public void onResume(Activity activity) {
        mActivity = activity;
    }

    public void onDestroy() {
        stop();
    }

    public void askRating() {
        // Built on the current activity; "Rate now" opens the store page for this app's own
        // package, and "Later" just closes the dialog.
        new AlertDialog.Builder(mActivity)
                .setTitle("Rate " + mActivity.getString(R.string.app_name))
                .setMessage("Enjoying the game? Please rate it.")
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openStorePage(mActivity, mActivity.getPackageName());
                    }
                })
                .setNegativeButton("Later", null)
                .show();
    }

    public void showEulaWindow(final Activity activity) {
        // Not cancelable, so back can't dismiss it; the activity must implement EULAListener, or
        // the button handlers throw ClassCastException.
        new AlertDialog.Builder(activity)
                .setTitle("EULA")
                .setMessage(R.string.eula_text)
                .setCancelable(false)
                .setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stored in the liveops preferences before the listener runs, so
                        // getPrefValueInt reads 1 for this key from then on.
                        setPrefValueInt(activity, "EULAVERSION_1_SHOWED", 1);
                        ((EULAListener) activity).onEULAAccepted();
                    }
                })
                .setNegativeButton("Decline", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((EULAListener) activity).onEULACanceled();
                    }
                })
                .show();
    }

    public void onCrossPromotionEvent(CrossPromotionManager.CrossPromotionEvent event) {
        // Cross promotion is passed the activity that is current at the time of the call.
        mCrossPromotionManager.onCrossPromotionEvent(mActivity, event);
    }

    public boolean hasActivePromotion() {
        return mCrossPromotionManager.hasActivePromotion(mActivity);
    }

    public boolean hasPromotionBeenShown() {
        return mCrossPromotionManager.hasPromotionBeenShown();
    }

    /**
     * The Play services advertising id, read off the main thread when the settings are fetched;
     * empty until then.
     */
    public String getAdvertisingId() {
        return mAdvertisingId;
    }

    public static void openStorePage(Activity activity, String packageName) {
        // Opens the store app's page through the market scheme; with nothing to handle it,
        // startActivity throws ActivityNotFoundException.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }

    private void log(String message) {
        // Messages go to the log only after withLogging(true).
        if (mLogging) {
            Log.d(TAG, message);
        }
    }

    /**
     * The four preference helpers share the liveops_prefs file; the setters commit synchronously
     * before returning.
     */
    public static int getPrefValueInt(Context context, String key, int defaultValue) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(key, defaultValue);
    }

    public static void setPrefValueInt(Context context, String key, int value) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }

    public static String getPrefValueString(Context context, String key, String defaultValue) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public static void setPrefValueString(Context context, String key, String value) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }
}
