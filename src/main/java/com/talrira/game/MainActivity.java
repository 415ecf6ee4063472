/*
 * Hosts the Cocos2d-x game in an Android activity and connects the native game code to platform
 * services: Firebase ads and analytics, in-app billing, Google Play Games sign-in and cloud sync,
 * LiveopsManager settings and cross promotions, consent and EULA handling, and HTTP fetches.
 * onCreate builds the layout, restores stored consent and starts the settings and remote-config
 * fetches. Ad setup then waits in initAdsIfParametersAreComplete until both have reported, or runs
 * at once when the device is offline, and runs setMediationNetwork a single time, which fixes
 * mediationProviderInUse to "admob". Static methods reach the activity through mActivityInstance,
 * which onCreate sets, so they depend on onCreate having run. Results go back to the game through
 * the native methods of the loaded "game" library, and small persistent flags live in the
 * "LOCAL_APP_SETTINGS" shared preferences.
 */
package com.talrira.game;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.InputFilter;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerConversionListener;
import com.chartboost.sdk.Chartboost;
import com.facebook.FacebookSdk;
import com.talrira.billing.BillingHandler;
import com.talrira.billing.util.IabHelper;
import com.talrira.game.firebase.Firebase;
import com.talrira.game.firebase.FirebaseAdListener;
import com.talrira.game.firebase.FirebaseListener;
import com.talrira.hillclimb.R;
import com.talrira.liveops_sdk.BIAnalysis.AppsFlyer;
import com.talrira.liveops_sdk.LiveopsManager;
import com.talrira.liveops_sdk.crosspromotions.CrossPromotionManager;
import com.talrira.liveops_sdk.eula.EULAListener;
import com.talrira.liveops_sdk.settings.ApplicationSettings;
import com.talrira.liveops_sdk.settings.SettingsListener;
import com.talrira.liveops_sdk.utils.ISdkInitListener;
import com.talrira.utils.CloudHelper;
import com.talrira.utils.Log;
import com.talrira.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.Games;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.games.basegameutils.GameHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxRenderer;
import org.cocos2dx.lib.Cocos2dxUserDefault;

/**
 * Acts as the click listener for the More dialog, the Liveops init, settings and EULA listener,
 * the GL view's key listener and the Firebase ad listener; each override below belongs to one of
 * these roles.
 */
public class MainActivity extends Cocos2dxActivity implements AdapterView.OnItemClickListener, ISdkInitListener, Cocos2dxGLSurfaceView.IKeyEventListener, SettingsListener, EULAListener, FirebaseAdListener {

    public static final String TAG = "hcr";

    static {
        // Runs when the class loads, before any native method declared here can be called; all of
        // those native methods resolve against this library.
        System.loadLibrary("game");
    }

    /**
     * Set in onCreate and read by the static methods; it stays null until then, so static calls
     * made earlier fail or fall back to their default values.
     */
    private static MainActivity mActivityInstance;

    private static BillingHandler mBillingHandler;

    private Dialog mMoreDlg = null;

    /**
     * 0 until the Facebook like reward has been granted, then 1; it is persisted under
     * "fb_like_performed" and reloaded by loadAppSettings.
     */
    private static int mFacebookLikeDone = 0;

    /**
     * Shared by the static entry points; onDestroy sets it back to null.
     */
    private static LiveopsManager mLiveopsManager = null;

    private boolean mCrossPromoTimeoutDisabled = false;

    private AppsFlyer mAppsFlyer;

    // Market variations
    private static int MV_GOOGLE_PLAY = 0;
    private static int MV_AMAZON_APPSTORE = 1;


    /**
     * Picks the branch shareApp takes and, on non-TV devices, is passed to LiveopsManager as the
     * market variation; nothing in this class changes it from MV_GOOGLE_PLAY.
     */
    private static int mMarketVariation = MV_GOOGLE_PLAY;

    public static MainActivity getInstance() {
        return mActivityInstance;
    }

    /**
     * Only toggled by enableForceAdProvider and disableForceAdProvider and returned by
     * isForceAdProviderOn; ad setup here does not read it.
     */
    static boolean forceAdProvider = false;

    /**
     * Read from the "GDPR_consent" user default in onCreate, where any non-zero value means
     * consent, and passed on to createBannerView.
     */
    private static boolean mUserHasConsentedToTargetedAds = false;

    // Cross promotion event identifiers
    private static int PROMO_GAME_COMPLETED = 0;                // 0
    private static int PROMO_RECORD_ACHIEVED = 1;               // 1
    private static int PROMO_CUSTOM_EVENT_1 = 2;                // 2
    private static int PROMO_CUSTOM_EVENT_2 = 3;                // 3
    private static int PROMO_CUSTOM_EVENT_3 = 4;                // 4
    private static int PROMO_CUSTOM_EVENT_4 = 5;                // 5
    private static int PROMO_CUSTOM_EVENT_5 = 6;                // 6
    /**
     * showCrossPromotion maps this value to EVENT_FORCE_SHOW_PROMOTION; every id from 0 to 7 has
     * its own event.
     */
    private static int PROMO_EVENT_FORCE_SHOW_PROMOTION = 7;    // 7

    // Ad video types
    public static final int VIDEO_AD_PLAY_VIA_MENU = 0;         // 0
    /**
     * Passed as the video group by the HANDLER_VIDEO_AD_VIA_MENU message; because it equals
     * VIDEO_AD_GROUP_DEFAULT (both 0), a menu-started video takes the default-group path and pays
     * out in onAdViewed.
     */
    public static final int VIDEO_AD_PLAY_VIA_PROMOTION = 1;    // 1

    /**
     * The group decides how a watched video is settled: the default group pays coins or gems in
     * onAdViewed, every other value marks a custom reward as completed instead.
     */
    private static int VIDEO_AD_GROUP_DEFAULT = 0;              // 0
    private static int VIDEO_AD_GROUP_DOUBLE_COINS = 1;         // 1
    private static int VIDEO_AD_GROUP_CUSTOM_1 = 2;             // 2
    private static int VIDEO_AD_GROUP_CUSTOM_2 = 3;             // 3

    /**
     * True while a non-default-group video is pending; onAdViewed, onAdFailed and onAdCancelled
     * clear it.
     */
    private static boolean mIsCustomRewardVideoAdActive = false;
    /**
     * Reported through isCustomRewardVideoAdCompleted; reset by clearCustomRewardVideoAdCompleted,
     * by a cancel, or when a new custom video starts.
     */
    private static boolean mIsCustomRewardVideoAdCompleted = false;
    /**
     * Chosen per video by playVideoAd; true makes onAdViewed pay gems instead of coins.
     */
    private static boolean mIsVideoRewardGems = false;
    private static boolean mIsScirevEnabled = false;


    private static boolean mCrossPromotionShown = false;
    /**
     * Set by onInterstitialLoaded only until showInterstititalPromo has run once; cleared on a
     * failed load or when the promo is shown.
     */
    private boolean mInterstitialLoaded = false;
    /**
     * Once true it stays true for this activity instance, so showInterstititalPromo acts a single
     * time and onInterstitialLoaded stops setting mInterstitialLoaded.
     */
    private boolean mInterstitialShown = false;

    /**
     * Makes the popup-offer check in onSettingsRefreshed run on the first refresh only.
     */
    private boolean popupOffersInitialised = false;

    /**
     * Set by onFinishedAssetLoader; until then ConnectivityReceiver ignores network changes.
     */
    private boolean mFinishedLaunching = false;

    /**
     * Both helpers are created lazily by signInGoogle and then reused; mGameHelperListener calls
     * mCloudHelper, so signInGoogle creates it before starting sign-in.
     */
    private static CloudHelper mCloudHelper = null;
    private static GameHelper mGameHelper = null;

    //Firebase analytics
    private static Firebase mFirebase = null;
    private static FirebaseAnalytics mFirebaseAnalytics;
    private static FirebaseRemoteConfig mFirebaseRemoteConfig;

    /**
     * 999 until a remote config callback stores "ui_version"; it also stays 999 when the remote
     * value is 0 or missing, because getFirebaseRemoteConfigInt treats 0 as unset.
     */
    private static int uiVersion = 999;

    /**
     * userId is the per-install UUID kept by onCreate; mAnalyticsUid holds the last id given to
     * startAnalytics or setAnalyticsUserId and may be null.
     */
    private static String userId, mAnalyticsUid = null;
    /**
     * The input field connected to the GL view in createGameView for keyboard text.
     */
    private static Cocos2dxEditText mTextField = null;

    /**
     * Bound to the main looper, so work posted here from any thread runs on the UI thread;
     * getPopupOfferPrices uses it for billing work.
     */
    public static Handler UIHandler = new Handler(Looper.getMainLooper());


    /**
     * Root view of the activity holding the text field and the GL view; it is also handed to
     * LiveopsManager and to PlatformConfig.setupAds.
     */
    static private RelativeLayout mLayout = null;

    private ServiceConnection mBillingServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }
    };

    /**
     * Sign-in outcome handler registered when signInGoogle first builds mGameHelper. On success
     * the device data is loaded from the cloud before completion is reported, so CloudHelper has
     * it by then; a failure only reports the result.
     */
    private static GameHelper.GameHelperListener mGameHelperListener = new GameHelper.GameHelperListener() {
        @Override
        public void onSignInSucceeded() {
            Log.d(TAG, "Cloud sign-in success");

            mCloudHelper.loadDevicesData(mGameHelper);

            CloudHelper.onSignInCompleted(true);
        }


        @Override
        public void onSignInFailed() {
            Log.d(TAG, "Cloud sign-in failed");

            CloudHelper.onSignInCompleted(false);
        }
    };

    /**
     * Registered in onResume and unregistered in onPause, so it only hears connectivity changes
     * while the activity is in the foreground.
     */
    private BroadcastReceiver ConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Checks the current state instead of reading the broadcast's extras; connected and
            // connecting both count as online.
            boolean isOnline = getConnectivityStatus(mActivityInstance.getApplicationContext());
            Log.d(TAG, "Network status changed to " + isOnline);


            // Changes before the asset loader finishes are ignored, so no ad reload starts during
            // startup.
            if (!hasFinishedLaunching()) {
                return;
            }

            // No provider chosen yet means nothing to reload; createBannerView sets
            // mediationProviderInUse.
            if (mediationProviderInUse == null) {
                return;
            }

            switch (mediationProviderInUse) {
                case "admob":
                    // if connected to the internet and no video is loaded, try to resume ad loading
                    if (mFirebase != null && mFirebase.getAdsInstance() != null) {
                        // Reloads only when back online with no video ready; going offline, or a
                        // change while a video is already loaded, does nothing.
                        if (isOnline && !mFirebase.getAdsInstance().hasVideoCampaigns()) {
                            Log.d(TAG, "Load ads after network offline");
                            mFirebase.getAdsInstance().loadVideoAd();
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };


    /**
     * Set right after the setup task is posted and before it runs, so a second call arriving in
     * between still returns early.
     */
    private static boolean mGotMediationNetworkSetup = false; // only call setMediationNetwork once




    /**
     * Becomes true in onSettingsRefreshed when "enable_popup_offers" is 1;
     * checkAndstartPopupOfferHandler waits on it.
     */
    private static boolean hasReceivedSettingsFromServer = false;
    private static boolean mGDPRStatus = false; // consent flag passed to the ad provider
    /**
     * Read from the "ADMANAGER_SETTINGS" preferences under "startup_counter" in onCreate; this
     * class never writes it back.
     */
    private static int startupCount = 0;

    /**
     * Incremented by each HANDLER_START_ADVIEW message just before initAdsIfParametersAreComplete
     * is called; the offline branch there compares it with 3.
     */
    private static int adInitAttempts = 0;

    /**
     * Keys in the "LOCAL_APP_SETTINGS" preferences: ADMOB_MEDIATION_GDPR_STATUS is written as 1
     * once the consent dialog is marked shown, and the two _ACCEPTED keys hold the last consent
     * answer as 1 or 0.
     */
    private static String ADMOB_MEDIATION_GDPR_STATUS = "fs_admob_mediation_gdpr_status";
    private static String MOPUB_MEDIATION_GDPR_STATUS = "fs_mopub_mediation_gdpr_status";

    private static String ADMOB_MEDIATION_GDPR_ACCEPTED = "fs_admob_mediation_gdpr_accepted";
    private static String MOPUB_MEDIATION_GDPR_ACCEPTED = "fs_mopub_mediation_gdpr_accepted";

    /**
     * Loaded from ADMOB_MEDIATION_GDPR_STATUS in onCreate; -1 means the dialog was never marked
     * shown, which makes shouldShowGDPRDialog return true and makes createBannerView clear consent
     * on first setup.
     */
    private static int mAdmobMediationGDPRShownFlag = -1;
    private static int mAdmobMediationGDPRAcceptedFlag = -1; //-1 = not found, 0 = not accepted, 1 = accepted


    /**
     * Restores only the Facebook like flag; every other stored value is loaded in onCreate.
     */
    private void loadAppSettings() {
        mFacebookLikeDone = LiveopsManager.getPrefValueInt(this, "fb_like_performed", 0);
    }

    /**
     * Null until createBannerView runs with a non-null provider, then "admob"; each provider
     * switch in this class returns early or does nothing while it is null.
     */
    private static String mediationProviderInUse = null;
    /**
     * Set by onSettingsRefreshed; together with remoteConfigHasBeenRead it forms the online
     * condition in initAdsIfParametersAreComplete.
     */
    private static boolean settingsHaveBeenRefreshed = false;
    /**
     * Set by both remote config callbacks in startAnalytics, on success and on failure, so a
     * failed fetch does not hold back ad setup.
     */
    private static boolean remoteConfigHasBeenRead = false;


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        // Must be first: the static helpers called below, such as isTv, createTextFieldView,
        // createGameView and setPlayerGDPRStatus, reach the activity through this field.
        mActivityInstance = this;

        // Created before startAnalytics, which registers the remote config callbacks on this
        // object.
        mFirebase = new Firebase(this);

        // The callbacks registered here later set remoteConfigHasBeenRead, one of the two
        // conditions for ad setup.
        startAnalytics(null);   // start analytics without a user id

        // Sent with the settings fetch; e.g. 1200 stored coins gives "coins=1200", and a missing
        // key gives "coins=0".
        String requestParameters = "coins=" + Cocos2dxUserDefault.getIntegerForKey("coins", 0);

        mBillingHandler = new BillingHandler(this);

        loadAppSettings();

        // Without OpenGL ES 2.0 no layout or services are built and the activity is finished
        // instead.
        if (detectOpenGLES20()) {
            super.setPackageName(getApplication().getPackageName());

            mLayout = new RelativeLayout(this);
            mLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            //Read GDPR flag values if they exist in our shared preferences
            Log.d(TAG, "Reading GDPR flag values from stored preferences");

            // Both flags read -1 when the keys were never written, meaning no earlier consent
            // decision on this device.
            mAdmobMediationGDPRShownFlag = getLocalValueInt(this, ADMOB_MEDIATION_GDPR_STATUS, -1);
            mAdmobMediationGDPRAcceptedFlag = getLocalValueInt(this, ADMOB_MEDIATION_GDPR_ACCEPTED, -1);

            // get gdpr consent value from the user defaults
            int gdprConsentInt = Cocos2dxUserDefault.getIntegerForKey("GDPR_consent", 0);
            // Any non-zero value counts as consent; a missing key reads as 0, which means no
            // consent.
            mUserHasConsentedToTargetedAds = (gdprConsentInt != 0);
            Log.d(TAG + " - GDPR", "Read mUserHasConsentedToTargetedAds as '" + String.valueOf(gdprConsentInt) + "'");

            // setup GDPR
            mGDPRStatus = mUserHasConsentedToTargetedAds;
            // mediationProviderInUse is still null at this point, so this call only stores the
            // status in mGDPRStatus; it reaches the ad provider after createBannerView has run.
            setPlayerGDPRStatus( mGDPRStatus );

            mLiveopsManager = new LiveopsManager(this, mLayout, this, null);

            mLiveopsManager.setVIPStatus(false);

            // On TV a fixed market variation is used and no settings listener is registered with
            // the builder; on other devices this activity receives onSettingsRefreshed.
            if( isTv() ) {
                mLiveopsManager
                        .withBaseServerAddress("xxxxxxx")
                        .withMarketVariation(9)
                        .withRequestParameters(requestParameters)
                        .withLogging(false)
                        .manage();

            } else {
                // Fetch Liveops settings
                mLiveopsManager
                        .withBaseServerAddress("xxxxxxx")
                        .withMarketVariation(MainActivity.getMarketVariation())
                        .withRequestParameters(requestParameters)
                        .withSettingsListener(this)
                        .withLogging(false)
                        .manage();
            }
            // read the ad manager startup counter
            SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences("ADMANAGER_SETTINGS", Context.MODE_PRIVATE);
            startupCount = sharedPrefs.getInt("startup_counter", 0);


            // The text field is created first because createGameView connects it to the GL view;
            // it is also added to the layout first, so the GL view, added later, draws over it.
            mTextField = createTextFieldView(mLayout);
            createGameView(mLayout, mTextField);

            setContentView(mLayout);

        } else {
            Log.d(TAG, "Your device doesn't support OpenGLES 2.0");
            Toast.makeText(this, "Your device doesn't support OpenGLES 2.0", Toast.LENGTH_SHORT).show();

            // finish() only schedules the close; the calls after this if/else still run.
            this.finish();
        }


        registerUiChangeListener();

        // Enable Appsflyer
        initAppsflyerListener();

        // Reuses the stored UUID, or a new random one on first run; writing it back at once keeps
        // the same id on later launches.
        userId = LiveopsManager.getPrefValueString(getApplicationContext(), "fs_hcr1_user_uuid", UUID.randomUUID().toString());

        LiveopsManager.setPrefValueString(getApplicationContext(), "fs_hcr1_user_uuid", userId);

        FacebookSdk.sdkInitialize(getApplicationContext());

    }

    /**
     * Returns the UUID kept by onCreate, or null if onCreate has not run.
     */
    public static String getUserId_2() {
        return userId;
    }

    /**
     * Builds the Cocos2d-x text field used for keyboard input and adds it to the layout; it is
     * built with mActivityInstance, so onCreate must have set that field first.
     */
    static private Cocos2dxEditText createTextFieldView(RelativeLayout layout) {
        ViewGroup.LayoutParams framelayout_params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        Cocos2dxEditText edittext = new Cocos2dxEditText(mActivityInstance);
        edittext.setLayoutParams(framelayout_params);
        edittext.setFilters(new InputFilter[] { new InputFilter.LengthFilter(15) }); // limit input to 15 characters

        layout.addView(edittext);

        return edittext;
    }
    /**
     * Reads "ui_version" from remote config with 999 as the fallback; through
     * getFirebaseRemoteConfigInt a non-zero value is also recorded as a user property.
     */
    private static void getUIVersionFromFireBase()
    {
        uiVersion = getFirebaseRemoteConfigInt("ui_version", 999);
    }


    // Set up the Admob banner
    private static void createBannerView(RelativeLayout adContainerLayout, String mediationProviderInUse, boolean shouldShowPersonalizedAds)
    {
        // -1 disables smart banners
        int defaultValueForRemoteConfig = 0; // if use smart banners parameter doesn't exist
        // A remote value of -1 skips ad setup below; 0 and a missing key both give the default 0,
        // which still runs setup, and e.g. a remote 1 is passed to setupAds as 1.
        int useSmartBanners = getFirebaseRemoteConfigInt("use_smart_banners", defaultValueForRemoteConfig);


        // A null provider skips everything and leaves mediationProviderInUse unchanged; any
        // non-null value leads to the same Admob setup, because the next line overwrites the field
        // with "admob".
        if( mediationProviderInUse != null )
        {
            Log.d("-.-","usesmartbanners "+String.valueOf(useSmartBanners));
            Log.d("-.-","Frrrrruuuu "+mediationProviderInUse);


            MainActivity.mediationProviderInUse = "admob";

            switch (MainActivity.mediationProviderInUse) {
                case "admob":
                {
                    Log.d("hcr","Setting up admob, checking if smartbanners are enabled...");

                    // No stored Admob GDPR flag yet: reset the GDPR data
                    if( mAdmobMediationGDPRShownFlag == -1 )
                    {
                        // First Admob setup on this device: consent is cleared here before any
                        // saved answer is restored below.
                        Log.d("hcr","Admob - resetting GDPR flag back to 0 as first instance of Admob on this device");
                        resetGDPRShownFlagAndStatus();
                    }

                    // Runs after the reset so a stored answer wins: e.g. shown flag -1 but
                    // ADMOB_MEDIATION_GDPR_ACCEPTED stored as 1 ends with consent true.
                    // mediationProviderInUse is already "admob" here, which this call needs
                    // because it switches on that field.
                    resetGDPRAcceptedFlagToSavedValue();

                    // With useSmartBanners at -1, PlatformConfig.setupAds is not called at all, so
                    // Firebase ads are not set up in that case.
                    if( useSmartBanners != -1 )
                    {
                        Log.d("hcr","Smart banners are enabled");
                        // Receives the screen width in whole inches from getDeviceScreenWidth and
                        // useSmartBanners exactly as read from remote config.
                        PlatformConfig.setupAds(
                            mFirebase,
                            mActivityInstance,
                            getDeviceScreenWidth(),
                            useSmartBanners,
                            mLayout
                        );
                        
                    }

                }
                break;

                default:
                {
                    Log.d("-.-","Something very weird happens here: " + MainActivity.mediationProviderInUse);
                }
                break;
            }

            Log.d("-.-", "Set mediation network: "+ MainActivity.mediationProviderInUse);
        }
    }

    /**
     * Stores the chosen provider name under "mediation_setup_for_testing" in the
     * LOCAL_APP_SETTINGS preferences.
     */
    public static void setSelectedMediationNetwork(String mediationProvider)
    {
        Log.d("-.-", "setSelectedMediationNetwork "+mediationProvider);

        setLocalValue(mActivityInstance.getApplicationContext(), "mediation_setup_for_testing", mediationProvider);
    }

    /**
     * Runs on the UI thread from initAdsIfParametersAreComplete. The kill switch and the two
     * provider strings only feed the log lines; setup always proceeds with "admob" and the consent
     * read from the "GDPR_consent" default.
     */
    private static void setMediationNetwork()
    {

        int killSwitchEnable = getSettingInt("ads_kill_switch_active", 0);

        String mediationNetworkLiveops = "admob";
        String mediationNetworkFirebase = "admob";

        Log.d(TAG, "Mediation network value from liveops: " + mediationNetworkLiveops );
        Log.d(TAG, "Mediation network value from firebase: " + mediationNetworkFirebase );
        Log.d(TAG, "is kill switch enabled? " + (killSwitchEnable == 1 ? "yes" : "no") );

        Log.d(TAG, "Kill switch enabled in settings; Default to Admob");
        createBannerView(mLayout, "admob", mUserHasConsentedToTargetedAds);
    }

    /**
     * Builds the GLES 2 surface, sets its renderer, sends hardware key events to this activity's
     * onKeyPressedEvent and connects the text field for text input, then places the view at the
     * top of the layout.
     */
    private static void createGameView(RelativeLayout layout, Cocos2dxEditText edittext) {
        mGLView = new Cocos2dxGLSurfaceView(mActivityInstance);
        Log.d(TAG, "Cocos2dxGLSurfaceView created");

        mGLView.setEGLContextClientVersion(2);
        mGLView.setCocos2dxRenderer(new Cocos2dxRenderer());
        mGLView.mKeyEventListener = mActivityInstance;
        mGLView.setTextField(edittext);
        Log.d(TAG, "Renderer set");

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);

        layout.addView(mGLView, params);
    }

    // widthPixels / densityDpi in integer arithmetic: screen width in whole inches
    private static float getDeviceScreenWidth()
    {
        DisplayMetrics displayMetrics = mActivityInstance.getResources().getDisplayMetrics();
        // Example: 1080 px at 420 dpi divides to 2 rather than 2.57 before the conversion to
        // float, so the result is 2.0.
        float dpWidth = displayMetrics.widthPixels / displayMetrics.densityDpi;
        Log.d("hcr", "Getting device screen width: " + dpWidth); 
        return dpWidth;
    }

    /**
     * Marks launching as finished, which lets ConnectivityReceiver act, then re-applies the
     * current consent to Firebase ads with the second flag true; with no provider yet only the
     * flag is set.
     */
    public static void onFinishedAssetLoader()
    {
        Log.d("-.-","Asset loader finished gdpr value: "+Boolean.toString(mGDPRStatus));

        try
        {
            MainActivity mainActivity = MainActivity.getInstance();
            mainActivity.mFinishedLaunching = true;

            if (MainActivity.mediationProviderInUse == null) {
                return;
            }

            switch (MainActivity.mediationProviderInUse) {
                case "admob":
                    if ( mFirebase != null && mFirebase.getAdsInstance() != null ) {
                        mFirebase.getAdsInstance().setGDPRConsentStatus(mGDPRStatus, true);
                    }
                    break;
                default:
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Routes a consent change to the active provider. Before a provider exists it only stores the
     * value in mGDPRStatus, which onFinishedAssetLoader and resetGDPRAcceptedFlagToSavedValue
     * later apply.
     */
    public static void setPlayerGDPRStatus(boolean newGDPRStatus)
    {
        //If the mediation provider hasnt been setup yet, store the new status locally to be set when it is created
        if (MainActivity.mediationProviderInUse == null) {
            mGDPRStatus = newGDPRStatus;
            return;
        }

        Log.d(TAG + " - GDPR", "Set GDPR consent to status: " + Boolean.toString(newGDPRStatus) + " for mediation provider: " + MainActivity.mediationProviderInUse);

        switch (MainActivity.mediationProviderInUse) {
            default:
                break;


            case "admob":
            {
                if( mFirebase.getAdsInstance() != null ) {
                    // consent withdrawn since the last call
                    if( mGDPRStatus == true && newGDPRStatus == false ) {
                        // Compares with mGDPRStatus before that field is updated at the end of the
                        // method: e.g. previous true and new false passes true as the second
                        // argument; every other pair passes false.
                        mFirebase.getAdsInstance().setGDPRConsentStatus(newGDPRStatus, true);
                    } else {
                        mFirebase.getAdsInstance().setGDPRConsentStatus(newGDPRStatus, false);
                    }
                    // needs to be stored as 0 or 1
                    int boolAsInt = newGDPRStatus ? 1 : 0;
                    // Stored only when the ads instance exists; without it the answer is kept in
                    // memory alone.
                    setLocalValue(mActivityInstance.getApplicationContext(), ADMOB_MEDIATION_GDPR_ACCEPTED, boolAsInt);
                }
            }
            break;


        }
        //Store the new value globally
        mGDPRStatus = newGDPRStatus;
    }



    /**
     * True only when the provider is "admob", the Firebase ads instance exists and the shown flag
     * is still negative; every other case, including no provider, gives false.
     */
    public static boolean shouldShowGDPRDialog()
    {
        boolean shouldShow = false;

        //If the mediation provider hasnt been setup yet, dont show the dialog
        if( mediationProviderInUse == null )
        {
            return false;
        }

        switch( mediationProviderInUse )
        {
            default:
                break;

            case "admob":
            {
                if( mFirebase != null )
                {
                    if( mFirebase.getAdsInstance() != null )
                    {
                        shouldShow = (mAdmobMediationGDPRShownFlag < 0) ? true : false;
                        Log.d("hcr", "Should we show the GDPR dialog for admob: " + ((shouldShow) ? "YES" : "NO"));
                    }
                }
            }
            break;
        }
        return shouldShow;
    }

    /**
     * Writes the shown flag as 1 and the current consent as 1 or 0 to storage only;
     * mAdmobMediationGDPRShownFlag in memory keeps its value until the next onCreate reads it
     * back.
     */
    public static void markConsentDialogShownForAdmob()
    {
        // Mark Admob consent dialog as showed from now on
        Log.d("gdpr", "Marking consent dialog shown for admob from previous installation...");

        setLocalValue(MainActivity.getInstance().getApplicationContext(), ADMOB_MEDIATION_GDPR_STATUS, 1);
        setLocalValue(MainActivity.getInstance().getApplicationContext(), ADMOB_MEDIATION_GDPR_ACCEPTED, mGDPRStatus ? 1 : 0);
    }

    /**
     * Only the exact string "explicit_yes" counts as consent; any other value, null included,
     * means no consent, because calling equals on the literal handles null.
     */
    public static void passGDPRToNative( String newGDPRStatusValueFromMopub )
    {
        if( "explicit_yes".equals(newGDPRStatusValueFromMopub) )
        {
            // The stored user default, the native side and MOPUB_MEDIATION_GDPR_ACCEPTED are
            // updated first; mGDPRStatus is already set when setPlayerGDPRStatus runs afterwards,
            // so that call sees old and new as equal and never takes its consent-withdrawn branch.
            mGDPRStatus = true;
            Log.d("gdpr", "Mopub has passed back explicit_yes");
            Cocos2dxUserDefault.setIntegerForKey("GDPR_consent", 1);
            userHasGivenConsentForTargetedAds();
            
            setLocalValue(MainActivity.getInstance().getApplicationContext(), MOPUB_MEDIATION_GDPR_ACCEPTED, 1);
        }
        else
        {
            Log.d("gdpr", "Mopub has passed back '"+newGDPRStatusValueFromMopub+"'");
            mGDPRStatus = false;
            Cocos2dxUserDefault.setIntegerForKey("GDPR_consent", 0);
            userHasNotGivenConsentForTargetedAds();

            setLocalValue(MainActivity.getInstance().getApplicationContext(), MOPUB_MEDIATION_GDPR_ACCEPTED, 0);
        }

        // Pass the new consent to the ad provider
        setPlayerGDPRStatus(mGDPRStatus);


        Log.d("gdpr", "passGDPRToNative currentConsentStatus as "+(mGDPRStatus ? "true" : "false")+" to native side");
        Log.d("gdpr", "passGDPRToNative newGDPRStatusValueFromMopub as "+(newGDPRStatusValueFromMopub)+" to native side");
    }

    /**
     * Clears consent in memory, in the "GDPR_consent" user default and on the native side; the
     * stored ADMOB_MEDIATION_GDPR_STATUS and mAdmobMediationGDPRShownFlag are left as they are.
     */
    public static void resetGDPRShownFlagAndStatus()
    {
        Log.d("hcr", "New provider, reseting GDPR data...");

        mGDPRStatus = false;
        Cocos2dxUserDefault.setIntegerForKey("GDPR_consent", 0);
        userHasNotGivenConsentForTargetedAds();
    }


    /**
     * Needs mediationProviderInUse set, since a switch on a null String throws
     * NullPointerException; createBannerView calls it only after assigning "admob".
     */
    public static void resetGDPRAcceptedFlagToSavedValue()
    {
        // do admob specific reset here
        switch( MainActivity.mediationProviderInUse )
        {
            default:
                break;

            case "admob":
            {
                // restore the saved Admob consent, if there is one
                int currentGDPRStatus = getLocalValueInt(MainActivity.getInstance().getApplicationContext(), ADMOB_MEDIATION_GDPR_ACCEPTED, -1);

                // -1 means no stored answer, so the current consent is kept.
                if( currentGDPRStatus == -1 )
                    return;

                // Any non-zero stored value means consent.
                mGDPRStatus = (currentGDPRStatus!=0) ? true : false;


                // The native side is told first, then the ad provider; because mGDPRStatus already
                // holds the restored value, setPlayerGDPRStatus passes false as its second
                // argument and stores the same 0 or 1 again.
                if( mGDPRStatus )
                    userHasGivenConsentForTargetedAds();
                else
                    userHasNotGivenConsentForTargetedAds();



                // Pass the restored consent to the ad provider
                setPlayerGDPRStatus( mGDPRStatus );

                Log.d("hcr", "Found a previous GDPR status for Admob, setting it to what it was : '"+(mGDPRStatus ?"true":"false")+"'");
            }
            break;


        }
    }



    /**
     * Admob only: records in memory and in storage that the consent dialog was shown, so
     * shouldShowGDPRDialog returns false from then on; does nothing before a provider is set.
     */
    public static void markConsentDialogShown()
    {

        if( MainActivity.mediationProviderInUse == null )
            return;

        switch( MainActivity.mediationProviderInUse )
        {
            default:
                break;

            case "admob":
            {
                Log.d("hcr", "Marking consent dialog shown for admob");

                // Mark Admob consent dialog as showed from now on
                mAdmobMediationGDPRShownFlag = 1;
                setLocalValue(MainActivity.getInstance().getApplicationContext(), ADMOB_MEDIATION_GDPR_STATUS, 1);

            }
            break;
        }
    }

    //Check if the device has a network connection
    public static boolean getConnectivityStatus(Context context) {

        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = null;
            if (cm != null) {
                activeNetwork = cm.getActiveNetworkInfo();
            }

            // Connecting counts as online too; a missing connectivity service, no active network
            // or any exception gives false.
            boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

            return isConnected;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean hasFinishedLaunching() {
        return mFinishedLaunching;
    }


    /**
     * The billing helper sees the result first, but the game helper receives it whether or not
     * billing handled it, and super runs last in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");

        if (mBillingHandler != null && mBillingHandler.getHelper().handleActivityResult(requestCode, resultCode, data)) {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }

        if (mGameHelper != null) {
            mGameHelper.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onKeyPressedEvent(int keyCode, boolean isDown) {
        // Hardware keys from the GL view go straight to native code.
        onControllerKeyEvent(keyCode, isDown);
    }

    @Override
    public void onRestart() {
        super.onRestart();

        Log.d(TAG, "onRestart");
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.d(TAG, "onStart");

        // The game helper only starts once signInGoogle has created it with an API client.
        if (mGameHelper != null && mGameHelper.getApiClient() != null)
            mGameHelper.onStart(this);

        // On TV isControllerConnected is true, so each onStart there reports a controller to
        // native code.
        if( isControllerConnected() )
        {
            Log.d("activity","Controller is connected during onStart");
            onControllerConnectionEvent(true, 5);
        }

        // The server time is fetched again in the background on every start.
        refreshServerTime();
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.d(TAG, "onStop");
        if (mLiveopsManager != null)
            mLiveopsManager.stop();

        if (mGameHelper != null && mGameHelper.getApiClient() != null) {
            // onStop is skipped while a connection attempt is still in progress.
            if (!mGameHelper.isConnecting()) {
                mGameHelper.onStop();
            }
        }

    }

    @Override
    public void onBackPressed() {
        // Chartboost gets the back key first; when it consumes the key the activity is not closed.
        if( Chartboost.onBackPressed() ) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Tears down the Liveops, billing and ad objects and clears their static references, so
        // the next onCreate builds new ones.
        Log.d(TAG, "onDestroy");

        if (mLiveopsManager != null) {
            mLiveopsManager.onDestroy();
            mLiveopsManager = null;
        }

        if (mBillingHandler != null) {
            try {
                // An async billing operation still in progress makes this throw; the exception is
                // caught and the handler is dropped anyway.
                mBillingHandler.onDestroy();
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
            mBillingHandler = null;
        }

        // mFirebase is cleared only when its ads instance exists.
        if (mFirebase != null && mFirebase.getAdsInstance() != null) {
            mFirebase.getAdsInstance().onDestroy();
            mFirebase = null;
        }

        super.onDestroy();
    }



    @Override
    public void onRequestGooglePlayIAP(String productId, String payload) {
        // Purchase failures, including a missing billing handler after onDestroy, are printed and
        // otherwise ignored.
        try {
            mBillingHandler.purchase(this, productId, payload);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestGooglePlayIAP(String productId) {
        try {
            mBillingHandler.purchase(this, productId);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    @Override
    public void onRequestGooglePlayIAPRestore() {
    }

    @Override
    public void onRequestGetJarIAP(String productId, String productName, String productDescription, int amount) {
    }

    public void disablePopupDialogs() {
        // Only logs; the HANDLER_DISABLE_POPUP_DIALOGS message reaches it.
        Log.d(TAG, "Disable popup dialogs is disabled");
    }

    /**
     * Message type ids handled by onMessage; an id not listed here falls to its default case and
     * is ignored.
     */
    static final int HANDLER_VIDEOVIEW = 5;
    static final int HANDLER_START_ADVIEW = 6;
    static final int HANDLER_STOP_ADVIEW = 7;
    static final int HANDLER_MORE = 8;
    static final int HANDLER_ASK_RATING = 10;
    static final int HANDLER_DISABLE_POPUP_DIALOGS = 12;
    static final int HANDLER_FACEBOOKLIKE_IAP = 13;
    static final int HANDLER_VIDEO_AD_VIA_MENU = 14;
    static final int HANDLER_ENTER_INGAME = 15;
    public static final int HANDLER_LEAVE_INGAME = 16;
    static final int HANDLER_FACEBOOKLIKE = 17;
    static final int HANDLER_CROSSPROMOTION_DELAYED = 18;


    @Override
    public void onMessage(int msgType, String msg) {
        // msg is not read by any case. Each case catches its own exceptions, so a failing request
        // never propagates to the caller.
        switch (msgType) {
            case HANDLER_VIDEOVIEW:
            {
                try {
                    Log.d(TAG, "Message: HANDLER_VIDEOVIEW - Play video via menu");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;

            case HANDLER_START_ADVIEW: {
                try {
                    Log.d(TAG, "Start adview");

                    if (mFirebase.getAdsInstance() != null) {
                        mFirebase.getAdsInstance().showBanners();
                    }

                    // Starts Liveops only when it is not already running;
                    // HANDLER_VIDEO_AD_VIA_MENU stops it again.
                    if (!mLiveopsManager.isStarted()) {
                        mLiveopsManager.start();
                    }

                    // Each start request counts as an ad init attempt, but setup itself happens
                    // once however many arrive.
                    adInitAttempts ++;
                    initAdsIfParametersAreComplete();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;

            case HANDLER_STOP_ADVIEW: {
                try {
                    Log.d(TAG, "Stop adview");
                    if (mFirebase.getAdsInstance() != null) {
                        mFirebase.getAdsInstance().hideBanners();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;

            case HANDLER_MORE: {
                try {
                    // A new dialog is built per request and kept in mMoreDlg, which onItemClick
                    // dismisses; the item order below defines the positions onItemClick handles.
                    mMoreDlg = new Dialog(this);
                    mMoreDlg.setContentView(R.layout.about);
                    mMoreDlg.setTitle("More");

                    ListView lv = (ListView) mMoreDlg.findViewById(R.id.about_title);

                    List<AboutListViewItem> list = new ArrayList<>();
                    list.add(new AboutListViewItem(R.color.com_facebook_likeboxcountview_border_color, "More apps", "Find more cool apps and games developed by Example Games"));
                    list.add(new AboutListViewItem(R.color.com_facebook_likeboxcountview_text_color, "Share", "Share " + getAppName() + " with your friends"));
                    list.add(new AboutListViewItem(R.color.com_facebook_button_send_background_color_pressed, "About", "People involved in creating this game"));
                    list.add(new AboutListViewItem(R.color.com_facebook_button_text_color, "Example Games at Facebook", "Stay tuned for all new cool releases and updates in Facebook"));
                    list.add(new AboutListViewItem(R.color.com_facebook_likeview_text_color, "Example Games at Twitter", "Follow all new cool releases and updates in Twitter"));
                    list.add(new AboutListViewItem(R.color.com_facebook_device_auth_text, "Example Games at Google+", "Stay tuned for all new releases and updates in Google+"));

                    AboutViewListAdapter adapter = new AboutViewListAdapter(this, R.layout.about_listitem, list);

                    lv.setAdapter(adapter);
                    lv.setOnItemClickListener(this);

                    mMoreDlg.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;

            case HANDLER_ASK_RATING: {
                try {
                    if (mLiveopsManager != null)
                        mLiveopsManager.askRating();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;


            case HANDLER_DISABLE_POPUP_DIALOGS: {
                try {
                    if (mLiveopsManager != null) {
                        disablePopupDialogs();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;

            case HANDLER_FACEBOOKLIKE_IAP: {
                try {
                    performFacebookLikeIAP();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;

            case HANDLER_FACEBOOKLIKE: {
                try {
                    performFacebookLike();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;

            case HANDLER_VIDEO_AD_VIA_MENU: {
                try {
                    // VIDEO_AD_PLAY_VIA_MENU equals VIDEO_AD_GROUP_DEFAULT, so with isReward false
                    // this video pays coins in onAdViewed.
                    playVideoAd(VIDEO_AD_PLAY_VIA_MENU, false);
                    Log.d(TAG, "Message: HANDLER_VIDEOVIEW - Play video via menu");

                    if( mLiveopsManager != null )
                        mLiveopsManager.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;

            case HANDLER_ENTER_INGAME: {
                try {
                    // Keeps the screen on during gameplay; HANDLER_LEAVE_INGAME turns this off
                    // again.
                    enableScreenOn();
                    Log.d(TAG, "Enter ingame");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;

            case HANDLER_LEAVE_INGAME: {
                try {

                    disableScreenOn();
                    // Runs the window-focus handling as if focus had just been regained, then
                    // shows an interstitial.
                    this.onWindowFocusChanged(true);

                    Log.d(TAG, "Leave ingame");

                    mFirebase.getAdsInstance().showInterstitial();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;

            case HANDLER_CROSSPROMOTION_DELAYED: {
                try {
                    showInterstititalPromo();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;

            default: {
            }
            break;
        }
    }


    /**
     * Opens the Facebook page in the Facebook app when its package is installed, otherwise in the
     * browser; getPackageInfo throws for a missing package, which selects the web fallback.
     */
    private void performFacebookLike() {
        Intent intent;

        try {
            this.getApplicationContext().getPackageManager().getPackageInfo("com.facebook.katana", 0);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        } catch (Exception e) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://touch.facebook.com/examplegames"));
        }

        this.startActivity(intent);
    }

    /**
     * Grants the like reward at most once per install: the flag is persisted before coins are
     * added, and the setting "reward.fblike" (default 5000) gives the amount. The page opens on
     * every call.
     */
    private void performFacebookLikeIAP() {
        if (mFacebookLikeDone == 0) {
            mFacebookLikeDone = 1;
            LiveopsManager.setPrefValueInt(this, "fb_like_performed", mFacebookLikeDone);

            InAppPurchaseStore.addCoins(this.getApplicationContext(), ApplicationSettings.getValueInt(mActivityInstance.getApplicationContext(), "reward.fblike", 5000));
            InAppPurchaseStore.markAsProcessed(this.getApplicationContext(), null);
        }

        performFacebookLike();
    }

    /**
     * False when no game helper or API client exists, or when the check throws.
     */
    public static boolean isGoogleSigningIn() {
        try {
            if (mGameHelper != null && mGameHelper.getApiClient() != null)
                return mGameHelper.isConnecting();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static boolean isGoogleSynchronizing() {
        try {
            // True only while a sync runs and the game helper, its client and the cloud helper all
            // exist.
            if (mGameHelper != null && mGameHelper.getApiClient() != null && mCloudHelper != null)
                return mCloudHelper.isSynchronizing();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static boolean isGoogleSignedIn() {

        try {
            if (mGameHelper != null && mGameHelper.getApiClient() != null)
                return mGameHelper.getApiClient().isConnected();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static void signInGoogle() {
        // Creation and sign-in run on the posted handler; each helper is made on the first call
        // and reused after that.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {

                    if (mGameHelper == null) {

                        Log.d(TAG, "Creating gamehelper");

                        mGameHelper = new GameHelper(mActivityInstance, 5);
                        mGameHelper.setup(mGameHelperListener);
                    }

                    if (mCloudHelper == null) {

                        Log.d(TAG, "Creating cloudhelper");

                        // Default sync window is 30 days in seconds: 30 * 24 * 60 * 60 = 2592000.
                        int cloudSyncTimeInSeconds = getSettingInt("cloud.syncWindow", 30 * 24 * 60 * 60);
                        int cloudMaxDevices = getSettingInt("cloud.maxDevices", 5);
                        String cloudSyncWhitelist = getSettingString("cloud.whitelist", null);

                        mCloudHelper =
                                new CloudHelper(mActivityInstance.getApplicationContext(),
                                        cloudSyncTimeInSeconds, cloudMaxDevices, cloudSyncWhitelist);

                    }

                    Log.d(TAG, "Logging in");

                    // The outcome arrives in mGameHelperListener, which relies on the mCloudHelper
                    // created just above.
                    mGameHelper.beginUserInitiatedSignIn();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void signOutGoogle() {
        try {
            if (mGameHelper != null) {
                mGameHelper.signOut();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showUserUUID() {
        // Shows nothing while no cloud helper or UUID exists.
        if (mCloudHelper != null && mCloudHelper.getUUID() != null) {
            Cocos2dxActivity.showMessageBox("UUID", mCloudHelper.getUUID().toString());
        }
    }

    public static void showAchievements() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Does nothing unless the activity, the game helper and its client all exist.
                    if (mActivityInstance != null && mGameHelper != null && mGameHelper.getApiClient() != null) {
                        Log.d(TAG, "Displaying achievements");
                        mActivityInstance.startActivityForResult(Games.Achievements.getAchievementsIntent(mGameHelper.getApiClient()), 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void unlockAchievement(String achievementId) {
        try {
            // Skipped without notice when not signed in; the same holds for setAchievementSteps.
            if (isGoogleSignedIn()) {
                Games.Achievements.unlock(mGameHelper.getApiClient(), achievementId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setAchievementSteps(String achievementId, int steps) {
        try {
            if (isGoogleSignedIn()) {
                Games.Achievements.setSteps(mGameHelper.getApiClient(), achievementId, steps);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void uploadSyncData(final String data, final String optionalData, final boolean optionalForce) {
        try {
            // Does nothing when not signed in. The main data is compressed every time; optional
            // data is compressed only when non-null and non-empty, otherwise null is passed on.
            if (isGoogleSignedIn()) {
                byte[] compressedData = Utils.compress(data);

                Log.d(TAG, "Uploading sync data: " + compressedData.length + " bytes");

                byte[] compressedOptionalData = null;

                if (optionalData != null && !optionalData.isEmpty()) {
                    compressedOptionalData = Utils.compress(optionalData);
                }

                mCloudHelper.updateHcrDataImmediate(mGameHelper, compressedData, compressedOptionalData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isGooglePlayServicesInstalled() {
        return (mActivityInstance != null) && (GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivityInstance) == ConnectionResult.SUCCESS);
    }

    public static int getApiLevel() {
        try {
            return Build.VERSION.SDK_INT;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Build.VERSION_CODES.FROYO;
    }

    public static int isFacebookLikeIAPPerformed() {
        return mFacebookLikeDone;
    }

    public static void moreApps() {
        // If no app handles the market link, the exception is caught and nothing opens.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://search?q=pub:Demo Publisher"));
            mActivityInstance.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isControllerConnected()
    {
        // Treats a TV as having a controller; on any other device none is reported.
        if( isTv() ) {
            return true;
        }

        return false;
    }

    public static void shareApp() {
        // Opens a chooser so the user picks the target app; a market variation other than the two
        // handled leaves the text extra out.
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");

            if (mMarketVariation == MV_GOOGLE_PLAY) {
                sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + mActivityInstance.getPackageName());
            } else if (mMarketVariation == MV_AMAZON_APPSTORE) {
                sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + mActivityInstance.getPackageName());
            }

            mActivityInstance.startActivity(Intent.createChooser(sendIntent, "Share with"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean detectOpenGLES20() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion holds the major version in the high 16 bits and the minor in the low 16:
        // 0x20000 is 2.0, and e.g. 3.1 (0x30001) also passes.
        return (info.reqGlEsVersion >= 0x20000);
    }

    public String getAppName() {
        return this.getString(R.string.app_name);
    }

    void onGetJarProductPurchase(String productId) {
        // The Ok button only closes the dialog.
        new AlertDialog.Builder(this).setTitle("GetJar: " + productId).setMessage("GetJar purchase completed succesfully").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        }).create().show();
    }

    public static String getDeviceLanguage() {
        try {
            // Falls back to "en" if reading the default locale throws.
            return Locale.getDefault().getLanguage();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "en";
    }

    public static void openUrl(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            mActivityInstance.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each of these store accessors reads InAppPurchaseStore with the application context and
     * returns 0, null or false when the activity does not exist or the read throws.
     */
    public static int getIAPCoins() {
        try {
            if (mActivityInstance != null) {
                return InAppPurchaseStore.getCoins(mActivityInstance.getApplicationContext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    public static int getIAPGems() {
        try {
            if (mActivityInstance != null) {
                return InAppPurchaseStore.getGems(mActivityInstance.getApplicationContext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    public static int getIAPBundle() {
        try {
            if (mActivityInstance != null) {
                return InAppPurchaseStore.getBundle(mActivityInstance.getApplicationContext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    public static int getIAPError() {
        try {
            if (mActivityInstance != null) {
                return InAppPurchaseStore.getIAPError(mActivityInstance.getApplicationContext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    public static String getInstallReward() {
        try {
            if (mActivityInstance != null) {
                return InAppPurchaseStore.getInstallReward(mActivityInstance.getApplicationContext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static boolean hasInstallReward() {
        try {
            if (mActivityInstance != null) {
                return InAppPurchaseStore.hasInstallReward(mActivityInstance.getApplicationContext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static int getIAPAdFree() {
        try {
            if (mActivityInstance != null) {
                return InAppPurchaseStore.getAdFree(mActivityInstance.getApplicationContext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    public static boolean isTv() {
        // True only in television UI mode; it needs mActivityInstance, so calling it before
        // onCreate throws.
        UiModeManager uiModeManager = (UiModeManager) mActivityInstance.getSystemService(UI_MODE_SERVICE);

        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
            return true;

        return false;
    }

    // Called when the Liveops settings have been refreshed from the server
    @SuppressWarnings("all")
    @Override
    public void onSettingsRefreshed()
    {
        // Runs on each settings refresh; the popup-offer check below runs only on the first, while
        // the ad gate is tried every time.
        settingsHaveBeenRefreshed = true;

        Log.d("-.-","Settings have been refreshed from the server");

        // Setup popup offers manager
        if( !popupOffersInitialised )
        {
            popupOffersInitialised = true;

            // Any value other than 1 leaves popup offers off for this run.
            if( getSettingInt("enable_popup_offers", 0) == 1 )
            {
                Log.d("hcr","Popup offers are enabled, starting process.");
                hasReceivedSettingsFromServer = true;
            }
        }

        initAdsIfParametersAreComplete();
    }

    /**
     * Gate for one-time ad setup, called from onSettingsRefreshed, both remote config callbacks,
     * onResume and HANDLER_START_ADVIEW, so whichever event completes the conditions triggers it.
     * Online it waits for both settings and remote config; offline it sets up at once.
     */
    static void initAdsIfParametersAreComplete()
    {
        // if have already found a network then return
        if (mGotMediationNetworkSetup )
        {
            return;
        }

        // if we do have internet connection wait for both settings and remote config
        if (getConnectivityStatus(mActivityInstance.getApplicationContext()))
        {
            // Example: settings arrive first and the call returns with no setup; the later remote
            // config callback finds both flags true and schedules setup.
            if( settingsHaveBeenRefreshed
                    && remoteConfigHasBeenRead
                    && mGotMediationNetworkSetup == false )
            {
                // runOnUiThread runs the task immediately when already on the UI thread and queues
                // it otherwise.
                mActivityInstance.runOnUiThread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setMediationNetwork();
                    }
                });

                mGotMediationNetworkSetup = true;
            }
        }
        else
        {
            // no internet connection
            if (adInitAttempts < 3)
            {
                if (mGotMediationNetworkSetup == false)
                {
                    mActivityInstance.runOnUiThread( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            setMediationNetwork();
                        }
                    });

                    mGotMediationNetworkSetup = true;
                }
            }
            else
            {
                if (mGotMediationNetworkSetup == false)
                {
                    mActivityInstance.runOnUiThread( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            setMediationNetwork();
                        }
                    });

                    mGotMediationNetworkSetup = true;
                }
            }
        }
    }

    /**
     * Starts the native popup offer handler only if the first settings refresh enabled popup
     * offers; otherwise it only logs.
     */
    @SuppressWarnings("unused")
    public static void checkAndstartPopupOfferHandler()
    {
        Log.d("hcr","Checking if settings have been received from the server...");

        // Only run the popup offers code if it has been enabled
        if( hasReceivedSettingsFromServer )
        {
            Log.d("hcr","settings have been received from the server, starting popup offer handler...");
            startPopupOfferHandler();
        }
        else
        {
            Log.d("hcr","No settings received from the server...");
        }
    }

    public static void showCrossPromotion(int promotionId) {
        // Maps the integer id to a cross-promotion event: e.g. 3 (PROMO_CUSTOM_EVENT_2) sends
        // EVENT_CUSTOM_EVENT_2. Ids outside 0 to 7 send nothing.
        Log.d(TAG, "Show Cross Promotion: placement ID = "+ promotionId + " ");

        if(promotionId == PROMO_GAME_COMPLETED) {
            mLiveopsManager.onCrossPromotionEvent(CrossPromotionManager.CrossPromotionEvent.EVENT_GAME_COMPLETED);
        }
        else if(promotionId == PROMO_RECORD_ACHIEVED) {
            mLiveopsManager.onCrossPromotionEvent(CrossPromotionManager.CrossPromotionEvent.EVENT_RECORD_ACHIEVED);
        }
        else if(promotionId == PROMO_CUSTOM_EVENT_1) {
            mLiveopsManager.onCrossPromotionEvent(CrossPromotionManager.CrossPromotionEvent.EVENT_CUSTOM_EVENT_1);
        }
        else if(promotionId == PROMO_CUSTOM_EVENT_2) {
            mLiveopsManager.onCrossPromotionEvent(CrossPromotionManager.CrossPromotionEvent.EVENT_CUSTOM_EVENT_2);
        }
        else if(promotionId == PROMO_CUSTOM_EVENT_3) {
            mLiveopsManager.onCrossPromotionEvent(CrossPromotionManager.CrossPromotionEvent.EVENT_CUSTOM_EVENT_3);
        }
        else if(promotionId == PROMO_CUSTOM_EVENT_4) {
            mLiveopsManager.onCrossPromotionEvent(CrossPromotionManager.CrossPromotionEvent.EVENT_CUSTOM_EVENT_4);
        }
        else if(promotionId == PROMO_CUSTOM_EVENT_5) {
            mLiveopsManager.onCrossPromotionEvent(CrossPromotionManager.CrossPromotionEvent.EVENT_CUSTOM_EVENT_5);
        }
        else if(promotionId == PROMO_EVENT_FORCE_SHOW_PROMOTION) {
            mLiveopsManager.onCrossPromotionEvent(CrossPromotionManager.CrossPromotionEvent.EVENT_FORCE_SHOW_PROMOTION);
        }
    }

    public static boolean isCrossPromoActiveAndDismissed() {
        // Returns true, and tells native code the promo is closed, when the manager reports a
        // promotion already shown, or when one is active and mCrossPromotionShown is set.
        boolean ret = false;

        if (mLiveopsManager.hasPromotionBeenShown()) {
            ret = true;
            setPromoClosed(true);
            Log.d(TAG, "Cross promo active and dismissed - already shown");
        } else if (mLiveopsManager.hasActivePromotion() && mCrossPromotionShown) {
            ret = true;
            setPromoClosed(true);
            Log.d(TAG, "Cross promo active and dismissed - shown and closed");
        } else {
            Log.d(TAG, "Cross promo active and dismissed - no promo");
        }

        return ret;
    }

    public void showInterstititalPromo() {
        // Acts only on the first call per activity instance: it marks the interstitial shown and
        // clears the loaded flag.
        if (!mInterstitialShown) {
            mInterstitialShown = true;
            mInterstitialLoaded = false;

            Log.d(TAG, "Can show ads - showing interstitial");
        }
    }

    public static void resetIAP() {
        try {
            if (mActivityInstance != null) {
                InAppPurchaseStore.inappPurchasesProcessed(mActivityInstance.getApplicationContext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getMarketVariation() {
        return mMarketVariation;
    }

    public static void enableForceAdProvider() {
        Log.d(TAG, "enableForceAdProvider");

        forceAdProvider = true;
    }

    public static void disableForceAdProvider() {
        Log.d(TAG, "disableForceAdProvider");
        forceAdProvider = false;
    }

    public static String getAdProviderName()
    {
        return "N/A";
    }

    public static boolean isForceAdProviderOn() {
        Log.d(TAG, "isForceAdProviderOn");
        return forceAdProvider;
    }

    /**
     * Tracks the keep-screen-on state so repeated enable or disable calls do nothing.
     */
    boolean mScreenOnEnabled = false;

    public void enableScreenOn() {
        try {
            // Exceptions, such as no GL view yet, are swallowed and the flag stays unchanged.
            if (!mScreenOnEnabled) {
                mGLView.setKeepScreenOn(true);
                mScreenOnEnabled = true;
            }
        } catch (Exception e) {
        }
    }

    public void disableScreenOn() {
        try {
            if (mScreenOnEnabled) {
                mGLView.setKeepScreenOn(false);
                mScreenOnEnabled = false;
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // Pairs with the registration in onResume; Liveops, the GL view and ads are paused
            // after it.
            mActivityInstance.unregisterReceiver(ConnectivityReceiver);

            Log.d(TAG, "onPause");
            if (mLiveopsManager != null)
                mLiveopsManager.onPause();

            if (mGLView != null)
                mGLView.onPause();

            if (mFirebase != null && mFirebase.getAdsInstance() != null) {
                mFirebase.getAdsInstance().onPause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            Log.d(TAG, "onResume");

            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            // Registered again on each resume to match the unregistration in onPause.
            mActivityInstance.registerReceiver(ConnectivityReceiver, filter);

            if (mLiveopsManager != null)
                mLiveopsManager.onResume(this);

            if (mGLView != null)
                mGLView.onResume();

            if (mFirebase != null && mFirebase.getAdsInstance() != null)
                mFirebase.getAdsInstance().onResume();

            // Tries the ad gate on every resume; once setup has happened it returns at once.
            initAdsIfParametersAreComplete();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void switchAdProvider()
    {
        // Only logs, like the ad test tool and ad control dialog methods below.
        Log.d(TAG, "switchAdProvider");
    }

    public static void showAdTestTool()
    {
        Log.d(TAG, "AdMob testsuite removed");
    }

    public static void showAdControlDialog()
    {
        Log.d(TAG, "showAdControlDialog");
    }

    public static void hideAdControlDialog()
    {
        Log.d(TAG, "hideAdControlDialog");
    }

    /**
     * Returns 1 or 0 instead of a boolean; only Admob with a video ready gives 1, and videoAdGroup
     * is used only in the log.
     */
    public static int hasVideoCampaigns(int videoAdGroup)
    {
        Log.d(TAG, "Checking for video campaigns");

        if (MainActivity.mediationProviderInUse == null) {
            return 0;
        }

        switch (MainActivity.mediationProviderInUse) {
            case "admob":
            {
                if (mFirebase != null && mFirebase.getAdsInstance() != null)
                {
                    if (mFirebase.getAdsInstance().hasVideoCampaigns())
                    {
                        Log.d(TAG, "Firebase: has video campaigns: true");

                        return 1;//true; // 1 = true
                    }
                }
            }
            break;

            default:
                break;
        }

        Log.d(TAG, "has video campaigns = false, video group id = "+videoAdGroup);
        return 0;//false;
    }

    public static void playVideoAdAfterMopubGDPR(int videoAdGroup, boolean isReward)
    {
        // Sets the same reward flags as playVideoAd for the group but shows no ad.
        mIsVideoRewardGems = isReward;

        if (videoAdGroup == VIDEO_AD_GROUP_DEFAULT)
        {
            Log.d(TAG, "Play default video ad group even ad free");
        }
        else if(videoAdGroup == VIDEO_AD_GROUP_DOUBLE_COINS)
        {
            Log.d(TAG, "Play double coins video ad group even ad free, group id = " + videoAdGroup);
            mIsCustomRewardVideoAdCompleted = false;
            mIsCustomRewardVideoAdActive = true;
        }
        else
        {
            Log.d(TAG, "Play custom video ad group even ad free");
            mIsCustomRewardVideoAdCompleted = false;
            mIsCustomRewardVideoAdActive = true;
        }
    }

    public static void playVideoAd(int videoAdGroup, boolean isReward)
    {
        // Records how the coming video is settled, then asks Firebase to show it. Example: group 1
        // sets the custom flags, so onAdViewed later marks the reward completed instead of adding
        // coins; group 0 with isReward true adds "reward.videoplay_gems" gems (default 15).
        mIsVideoRewardGems = isReward;

        if (videoAdGroup == VIDEO_AD_GROUP_DEFAULT)
        {
            Log.d(TAG, "Play default video ad group even ad free");
        }
        else if(videoAdGroup == VIDEO_AD_GROUP_DOUBLE_COINS)
        {
            Log.d(TAG, "Play double coins video ad group even ad free, group id = " + videoAdGroup);
            mIsCustomRewardVideoAdCompleted = false;
            mIsCustomRewardVideoAdActive = true;
        }
        else
        {
            Log.d(TAG, "Play custom video ad group even ad free");
            mIsCustomRewardVideoAdCompleted = false;
            mIsCustomRewardVideoAdActive = true;
        }


            // The flags above are set even when no provider exists and nothing is shown.
            if (MainActivity.mediationProviderInUse == null) {
                return;
            }

            switch (MainActivity.mediationProviderInUse) {
                case "admob": {
                    // A false return only logs; no failure callback is raised from here.
                    if (!mFirebase.getAdsInstance().showVideoAd()) {
                        Log.d(TAG, "Firebase: Video ad failed!");
                    } else {
                        Log.d(TAG, "Firebase: Most likely showing firebase ad video");
                    }
                }
                break;

                default:
                    break;
            }

    }

    public static int isCustomRewardVideoAdCompleted()
    {
        // Returns 1 or 0; the flag stays set until cleared here, by a cancel, or by a new custom
        // video.
        Log.d(TAG, "Is custom reward video ad completed = "+mIsCustomRewardVideoAdCompleted);

        if (mIsCustomRewardVideoAdCompleted)
        {
            return 1;
        }

        return 0;
    }

    public static void clearCustomRewardVideoAdCompleted()
    {
        Log.d(TAG, "Custom reward video ad - clear video completed flag");
        mIsCustomRewardVideoAdCompleted = false;
    }

    public static void enableAdFree()
    {
    }

    public static void showEULA()
    {
        Log.d(TAG, "showEULA called");

        // Exceptions, including a missing Liveops manager, are logged and no window is shown.
        try {
            mLiveopsManager.showEulaWindow(mActivityInstance);
        } catch (Exception e) {
            Log.d(TAG, "Eula failed with an exception: " + e.toString());
        }
    }

    @Override
    public void onEULAAccepted()
    {
        Log.d(TAG, "showEULA - EULA accepted");
        // Acceptance and cancellation are both forwarded to native code with true passed as
        // isRoot.
        eulaHasBeenAccepted(true);
    }

    @Override
    public void onEULACanceled()
    {
        Log.d(TAG, "showEULA - EULA cancelled");
        closeWithEulaDecline(true);
    }

    public static boolean hasEulaBeenAccepted()
    {
        // Accepted means the "EULAVERSION_1_SHOWED" preference is non-zero; a missing key counts
        // as not accepted.
        return LiveopsManager.getPrefValueInt(mActivityInstance, "EULAVERSION_1_SHOWED", 0) == 0 ? false : true;
    }

    public static void refreshIAP() {
    }

    public static void resetSyncData() {
    }

    public static boolean isNewFsad() {
        return true;
    }

    public static void showGDPRConsentDialog(String title, String description) {

    }

    /**
     * Returns defaultValue unchanged without any lookup, as does getFirebaseSettingInt; remote
     * values are read through the getFirebaseRemoteConfig* methods.
     */
    public static String getFirebaseSettingString(String key, String defaultValue) {
        return defaultValue;
    }

    public static int getFirebaseSettingInt(String key, int defaultValue) {
        return defaultValue;
    }

    public static boolean advertisingProviderHandlesGDPRDialog()
    {
        return false;
    }

    /**
     * Native entry points in the "game" library loaded by the static block; the HTTP tasks below
     * call them from onPostExecute on the UI thread.
     */
    public static native void returnAssetDownloadResult(String resultString);
    public static native void returnFileDownloadResult(String resultString);
    public static native void returnPopupOfferJson(String resultString);
    public static native void returnWeekChallengesJson(String resultString);
    public static native void returnWeekChallengeJson(String resultString);

    public static native void startPopupOfferHandler();
    public static native void setPromoClosed(boolean closed);
    public static native boolean getPlayerInfoGDPRShowValue();
    public static native boolean getPlayerInfoGDPRValue();

    private void initAppsflyerListener()
    {
        // Builds the AppsFlyer wrapper with empty conversion callbacks, so attribution results are
        // not acted on here.
        mAppsFlyer = new AppsFlyer(this, "YOUR_APPSFLYER_DEV_KEY", new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> map) {}

            @Override
            public void onInstallConversionFailure(String s) {}

            @Override
            public void onAppOpenAttribution(Map<String, String> map) {}

            @Override
            public void onAttributionFailure(String s) {}
        });
    }

    @Override
    public void onLiveopsSdkInitialized()
    {
        Log.d(TAG, "onLiveopsSdkInitialized()");
    }

    /**
     * Any exception, including a call before onCreate sets mActivityInstance, yields defaultValue;
     * getSettingString behaves the same.
     */
    public static int getSettingInt(String key, int defaultValue) {
        try {
            return ApplicationSettings.getValueInt(mActivityInstance.getApplicationContext(), key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static String getSettingString(String key, String defaultValue) {
        try {
            return ApplicationSettings.getValueString(mActivityInstance.getApplicationContext(), key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static boolean isScientificRevenueEnabled() {
        return mIsScirevEnabled;
    }

    /**
     * A failed video is settled like a finished custom one: the active flag is cleared, the
     * completed flag set and native code told, even when no custom video was active.
     */
    public void onAdFailed() {
        mIsCustomRewardVideoAdActive = false;
        mIsCustomRewardVideoAdCompleted = true;
        setCustomRewardVideoAdCompleted();
        Log.d(TAG, "onAdFailed: Video ad failed");
    }

    public void onAdViewed() {
        // A custom-group video only reports completion; a default-group video pays coins
        // ("reward.videoplay", default 15000) or gems ("reward.videoplay_gems", default 15) by
        // mIsVideoRewardGems, then marks the store processed.
        if (mIsCustomRewardVideoAdActive) {
            Log.d(TAG, "Custom reward video ad watched");
            mIsCustomRewardVideoAdActive = false;
            mIsCustomRewardVideoAdCompleted = true;
            setCustomRewardVideoAdCompleted();
        } else {
            Log.d(TAG, "Video ad watched");

            // reward either gems or coins for the watched video
            if (mIsVideoRewardGems) {
                int rewardGems = ApplicationSettings.getValueInt(getApplicationContext(), "reward.videoplay_gems", 15);
                InAppPurchaseStore.addGems(getApplicationContext(), rewardGems);
            } else {
                int rewardCoins = ApplicationSettings.getValueInt(getApplicationContext(), "reward.videoplay", 15000);
                InAppPurchaseStore.addCoins(getApplicationContext(), rewardCoins);
            }

            InAppPurchaseStore.markAsProcessed(getApplicationContext(), null);
        }
    }

    public void onAdCancelled() {
        // A cancelled video leaves nothing completed and pays nothing.
        mIsCustomRewardVideoAdActive = false;
        mIsCustomRewardVideoAdCompleted = false;
        Log.d(TAG, "Video ad cancelled");
    }

    public void onInterstitialLoaded() {
        Log.d(TAG, "Interstitial loaded");

        if (!mInterstitialShown) {
            mInterstitialLoaded = true;
        }
    }

    public void onInterstitialShow() {
        Log.d(TAG, "Interstitial show");
    }

    public void onInterstitialDismiss() {
        Log.d(TAG, "Interstitial dismiss");
    }

    public void onInterstitialInteract() {
        Log.d(TAG, "Interstitial interact");
    }

    public void onInterstitialFailed() {
        Log.d(TAG, "Interstitial failed");
        mInterstitialLoaded = false;
    }

   // Ad listener callbacks
    
    @Override
	public void onVideoAdFailed() {

        // The FirebaseAdListener callbacks only forward to the handlers above.
        onAdFailed();
	}

	@Override
	public void onVideoAdViewed() {

        onAdViewed();
	}

	@Override
	public void onVideoAdAvailable() {

        Log.d("MoPub--", "VideoAd Available");
    }

	@Override
	public void onVideoAdCancelled() {
        
        onAdCancelled();
	}

	@Override
	public void onInterstitialAdLoaded() {
        onInterstitialLoaded();
	}

	@Override
	public void onInterstitialAdViewed() {
        onInterstitialShow();
	}

	@Override
	public void onInterstitialAdFailed() {
        onInterstitialFailed();
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        // Positions follow the order of the list built in the HANDLER_MORE case; the dialog is
        // dismissed after every tap, including positions with no action.
        if (position == 0) {
            moreApps();
        } else if (position == 1) {
            shareApp();
        } else if (position == 2) {
            // Credits open in their own dialog; Linkify below turns the web addresses and the
            // email address in the text into tappable links.
            Dialog dlg = new Dialog(mActivityInstance);
            dlg.setContentView(R.layout.info);
            dlg.setTitle("Credits");

            TextView tv = (TextView) dlg.findViewById(R.id.info_text);
            tv.setText(
"Stunt Racing\n" +
"Developed by Sample Games 2019\n" +
"\n" +
"Website:\n" +
"samplegames.example\n" +
"\n" +
"Support:\n" +
"support@samplegames.example\n" +
"\n" +
"\n" +
"Programming:\n" +
"Alex Example\n" +
"\n" +
"Graphics:\n" +
"Sam Sample\n" +
"Robin Placeholder\n" +
"Jordan Demo\n" +
"Casey Mock\n" +
"\n" +
"Testing:\n" +
"Robin Placeholder\n" +
"Taylor Tester\n" +
"\n" +
"Other resources:\n" +
"Cocos2D-X:\n" +
"www.cocos2d-x.org\n" +
"\n" +
"Stage lock icon:\n" +
"http://icons.example\n" +
"\n" +
"\n" +
"Music\n" +
"In-game music:\n" +
"www.playonloop.com/2010-music-loops/lucky-cop\n" +
"\n" +
"Menu music:\n" +
"http://www.playonloop.com/2011-music-loops/funk-break\n" +
"\n" +
"\n" +
"Sounds:\n" +
"Coin pickup:\n" +
"www.freesound.org/people/sounduser1/sounds/146723\n" +
"\n" +
"Bone crack:\n" +
"www.freesound.org/people/sounduser2/sounds/21914\n" +
"\n" +
"Text splash (bonuses etc):\n" +
"www.freesound.org/people/sounduser3/sounds/29542\n" +
"\n" +
"Menu click:\n" +
"www.freesound.org/people/sounduser4/sounds/157539\n" +
"\n" +
"Fuel low warning:\n" +
"www.freesound.org/people/sounduser5/sounds/49166\n" +
"\n" +
"Purchase sound:\n" +
"www.freesound.org/people/sounduser6/sounds/91924\n" +
"\n" +
"Camera sound:\n" +
"www.freesound.org/people/sounduser7/sounds/42862/\n" +
"\n" +
"\n" +
"Car engine sounds were created using a microphone :)\n" +
"\n" +
"Thanks for playing and we hope you enjoy the game!\n"
);

            Linkify.addLinks(tv, Linkify.ALL);

            dlg.show();
        } else if (position == 3) {
            Intent intent;

            // Same app-or-browser choice as performFacebookLike.
            try {
                this.getApplicationContext().getPackageManager().getPackageInfo("com.facebook.katana", 0);
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            } catch (Exception e) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://touch.facebook.com/examplegames"));
            }

            this.startActivity(intent);
        } else if (position == 4) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://twitter.com/#!/examplegames"));
            this.startActivity(intent);
        } else if (position == 5) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://plus.google.com"));
            this.startActivity(intent);
        }

        // mMoreDlg is set by HANDLER_MORE, the only place this listener is attached.
        mMoreDlg.dismiss();
    }

    public static native void clearStoreItems( String itemType );
    public static native void setServerTime( String unixTime );
    public static native void onControllerKeyEvent(int controllerKey, boolean buttonDown);
    public static native void onControllerConnectionEvent(boolean connected, int controllerType);
    public static native void setInAppItem( String itemIdentifier, String itemName, String itemDescription, String itemPrice, String itemImageName, boolean isConsumable, boolean isVisible, boolean isNew, boolean isFeatured, int sortId );
    public static native void setInAppItemPrice( String itemIdentifier, String formattedString );

    public static native int getContentVersionFromGlobalH();
    public static native boolean isTestingMode();


    /**
     * Called from onCreate with a null uid. Both callbacks refresh uiVersion and mark remote
     * config as read, so a success and a failure alike unblock ad setup.
     */
    public static synchronized void startAnalytics(final String uid) {
        Log.d(TAG, "Start analytics with uid: " + uid);
        try {
            mAnalyticsUid = uid;

            Log.d(TAG, "Starting firebase analytics");

            mFirebase.initializeAnalyticsWithUserId( uid, new FirebaseListener() {
                @Override
                public void onRemoteConfigReadSuccess() {
                    Log.d(TAG, "onRemoteConfigReadSuccess");
                    remoteConfigHasBeenRead = true;
                    getUIVersionFromFireBase();
                    initAdsIfParametersAreComplete();
                }

                @Override
                public void onRemoteConfigReadFailed() {
                    Log.d(TAG, "onRemoteConfigReadFailed");
                    remoteConfigHasBeenRead = true;
                    getUIVersionFromFireBase();
                    initAdsIfParametersAreComplete();
                }
            } );

            mFirebase.getAnalyticsInstance().setUserID(uid);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setAnalyticsUserId(final String uid) {
        // Only updates the analytics user id; unlike startAnalytics it registers no remote config
        // callbacks.
        try {
            mAnalyticsUid = uid;

            if (mFirebase != null && mFirebase.getAnalyticsInstance() != null) {
                mFirebase.getAnalyticsInstance().setUserID(uid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getAdvertisingId() {
        try {
            // Returns "" when Liveops is gone or the call throws.
            if (mLiveopsManager != null)
                return mLiveopsManager.getAdvertisingId();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    public static void trackEvent(String event, HashMap<String, String> eventAttributes) {
        // Copies each attribute into a Bundle as a string; a null map throws inside the try and
        // the event is dropped.
        try {

            if( mFirebase.getAnalyticsInstance() != null ) {

                Log.d(TAG, "Firebase event: " + event);

                Bundle bundle = new Bundle();

                for (Map.Entry<String, String> entry : eventAttributes.entrySet()) {
                    bundle.putString(entry.getKey(), entry.getValue());
                }

                mFirebase.getAnalyticsInstance().trackEvent(event, bundle);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void trackPageView(String pageView) {
        // Not using pageviews
    }

    public static void trackRevenue(double amount, String currencyCode, HashMap<String, String> iapProperties) {
    }


    public static boolean useDynamicInAppItems() {
        return true;
    }

    public static void trackUserProperty(String name, String value)
    {
        try {
            if(mFirebase.getAnalyticsInstance() != null)
            {
                mFirebase.getAnalyticsInstance().trackUserProperty(name, value);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads a long from remote config and narrows it to int. A remote 0 counts as unset, so e.g.
     * "use_smart_banners" set to 0 returns the default; missing objects and any exception also
     * give the default.
     */
    public static int getFirebaseRemoteConfigInt(String key, int defaultValue)
    {
        int returnValue = defaultValue;

        try
        {
            if (mFirebase == null) {
                Log.d(TAG, "getFirebaseRemoteConfigInt: firebase object is null");
                return returnValue;
            }

            if (mFirebase.getAnalyticsInstance() == null){
                Log.d(TAG, "getFirebaseRemoteConfigInt: firebase.getAnalyticsInstance object is null");
                return returnValue;
                }

            if (mFirebase.getAnalyticsInstance().getRemoteConfig() == null)
                {
                Log.d(TAG, "getFirebaseRemoteConfigInt: firebase.getAnalyticsInstance.getRemoteConfig object is null");
                return returnValue;
                }

                long longValue = mFirebase.getAnalyticsInstance().getRemoteConfig().getLong(key);

                if( longValue == 0 )
                {
                    Log.d(TAG, "default int ----> "+defaultValue);
                    returnValue = defaultValue;
                }
                else
                {
                    // Only a non-zero "ui_version" is recorded as a user property.
                    if ("ui_version".equals(key)) trackUserProperty("ui_version", Long.toString(longValue));
                    Log.d(TAG, "firebase int ----> "+longValue);
                    // Narrowing keeps the low 32 bits: 3000000000 would become -1294967296.
                    returnValue = (int) longValue;
                }
        }
        catch( Exception e )
        {
            e.printStackTrace();

            returnValue = defaultValue;
        }

        return returnValue;
    }

    /**
     * A remote false is replaced by defaultValue, so with a default of true the result is true
     * whatever the remote value.
     */
    public static boolean getFirebaseRemoteConfigBool(String key, boolean defaultValue)
    {
        boolean returnValue = defaultValue;

        try
        {

        if(mFirebase == null){
            Log.d(TAG, "getFirebaseRemoteConfigInt: firebase object is null");
            return returnValue;
        }

        if(mFirebase.getAnalyticsInstance() == null){
            Log.d(TAG, "getFirebaseRemoteConfigInt: firebase.getAnalyticsInstance object is null");
            return returnValue;
            }

        if(mFirebase.getAnalyticsInstance().getRemoteConfig() == null){
            Log.d(TAG, "getFirebaseRemoteConfigInt: firebase.getAnalyticsInstance.getRemoteConfig object is null");
            return returnValue;
        }

            returnValue = mFirebase.getAnalyticsInstance().getRemoteConfig().getBoolean(key);

            if( returnValue == false )
            {
                returnValue = defaultValue;
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();

            returnValue = defaultValue;
        }

        return returnValue;
    }

    /**
     * An empty remote string is replaced by defaultValue, as are missing objects and exceptions.
     */
    public static String getFirebaseRemoteConfigString(String key, String defaultValue)
    {
        String returnValue = defaultValue;

        try
        {
        if(mFirebase == null){
            Log.d(TAG, "getFirebaseRemoteConfigInt: firebase object is null");
            return returnValue;
            }

            if(mFirebase.getAnalyticsInstance() == null){
            Log.d(TAG, "getFirebaseRemoteConfigInt: firebase.getAnalyticsInstance object is null");
            return returnValue;
            }

            if(mFirebase.getAnalyticsInstance().getRemoteConfig() == null){
            Log.d(TAG, "getFirebaseRemoteConfigInt: firebase.getAnalyticsInstance.getRemoteConfig object is null");
            return returnValue;
            }

            if( "".equals(mFirebase.getAnalyticsInstance().getRemoteConfig().getString(key)) ){
            Log.d("firebase---->", key);
            }

            returnValue = mFirebase.getAnalyticsInstance().getRemoteConfig().getString(key);

            Log.d("firebase---->", mFirebase.getAnalyticsInstance().getRemoteConfig().getString(key));

            if( "".equals(returnValue) )
            {
                returnValue = defaultValue;
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();

            returnValue = defaultValue;
        }

        return returnValue;
    }


    public static void setPopupOfferId( String productId)
    {
        Log.d("hcr","SET POPUP OFFER ID!");
        // Needs mBillingHandler, which onCreate sets and onDestroy clears.
        mBillingHandler.setPopupOfferId( productId );
    }

    public static void getPopupOfferPrices()
    {
        // Runs on the main thread through UIHandler; a billing operation already in progress is
        // caught and the prices are not fetched on that call.
        UIHandler.post(new Runnable() {

            @Override
            public void run()
            {
                try
                {
                    mBillingHandler.initPopupIapItem(mActivityInstance.getApplicationContext()); // sets the popup offer purchase price

                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    public static void debugStringOnAndroid(String str)
    {
        Log.d(TAG, "from game: "+str);
    }

    public static int getUiVersion() {
        return uiVersion;
    }
    
    /**
     * Empty; server time reaches native code through refreshServerTime.
     */
    @Override
    public void onServerTimeChanged(long serverUnixTime)
    {
    }
    /**
     * Fetches the server time on a background AsyncTask and hands the result to native
     * setServerTime.
     */
    void refreshServerTime()
    {
        class TimeRequestTask extends AsyncTask<Void, Void, String>
        {
            @Override
            protected String doInBackground(Void[] params)
            {
                // Up to 3 attempts; the first non-null body ends the loop. Non-200 responses,
                // timeouts and other exceptions all leave result null and move on to the next
                // attempt.
                for( int retries = 0; retries < 3; retries++ )
                {
                    HttpURLConnection urlConnection = null;
                    String result = null;
                    String urlString;

                    try
                    {
                        Log.d(TAG, "Server time refresh start");

                        urlString = "http://time.example:8084/racemountain/servertime";
                        if( isTestingMode() )
                        {
                        }

                        URL url = new URL(urlString);

                        urlConnection = (HttpURLConnection) url.openConnection();

                        urlConnection.setRequestProperty("Connection", "Close");

                        if (urlConnection.getResponseCode() == 200)
                        {
                            //Network success
                            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                            InputStreamReader reader = new InputStreamReader(in);
                            BufferedReader bufferedreader = new BufferedReader(reader);
                            StringBuilder sb = new StringBuilder();
                            String read = "";

                            // readLine drops line breaks, so a multi-line body is joined into one
                            // string.
                            while ((read = bufferedreader.readLine()) != null)
                            {
                                sb.append(read);
                            }

                            result = sb.toString();

                            bufferedreader.close();

                            Log.d(TAG, "Server time refresh complete " + result);
                        }
                        else
                        {
                            //Network fail
                            Log.d(TAG, "Server time http error");
                        }
                    }
                    catch (SocketTimeoutException e)
                    {
                        System.out.println("Server timeout");
                    }
                    catch (Exception e)
                    {
                        Log.d(TAG, "Server time exception " + e.toString());
                    }
                    finally
                    {
                        // The connection is closed after each attempt, whether it succeeded or
                        // not.
                        if (urlConnection != null)
                        {
                            urlConnection.disconnect();
                        }
                    }

                    // Test if result is ok, stop retrying and return it
                    if( result != null )
                    {
                        return result;
                    }
                }

                // After three failed attempts null is returned and still passed to setServerTime.
                return null;
            }

            @Override
            protected void onPostExecute(String result)
            {
                // Runs on the UI thread once doInBackground returns.
                setServerTime(result);
            }

            protected void retry()
            {
                TimeRequestTask timeRequest = new TimeRequestTask();
                timeRequest.execute();
            }
        }

        // A new task is made for each call, since an AsyncTask instance can only be executed once.
        TimeRequestTask timeRequest = new TimeRequestTask();
        timeRequest.execute();
    }

    /**
     * Single-attempt GET whose body goes to returnPopupOfferJson; any failure delivers an empty
     * string rather than null.
     */
    public static void sendJsonRequestToUrl(String urlString)
    {
        Log.d("JSON","Sending JSON request with url "+urlString);

        class JsonRequestSendTask extends AsyncTask<String, Void, String>
        {
            @Override
            protected String doInBackground(String... args)
            {
                // 0 = url
                HttpURLConnection urlConnection = null;
                String result = null;
                String urlString = args[0];


                try
                {
                    Log.d(TAG, "Sending JSON PopupOffer Fetch Call To Server");

                    URL url = new URL(urlString);

                    urlConnection = (HttpURLConnection) url.openConnection();

                    urlConnection.setRequestProperty("Connection", "Close");

                    if (urlConnection.getResponseCode() == 200)
                    {
                        //Network success
                        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                        BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(in));
                        StringBuilder sb = new StringBuilder();
                        String read = "";

                        while ((read = bufferedreader.readLine()) != null)
                        {
                            sb.append(read);
                        }

                        result = sb.toString();

                        bufferedreader.close();

                        Log.d(TAG, "Popup URL retrieval complete:  "+result);
                    }
                    else
                    {
                        //Network fail
                        Log.d(TAG, "Error getting popup offer data");
                    }
                }
                catch (SocketTimeoutException e)
                {
                    System.out.println("Server timeout");
                }
                catch (Exception e)
                {
                    Log.d(TAG, "Popup Offer Data Retrieval exception " + e.toString());
                }
                finally
                {
                    if (urlConnection != null)
                    {
                        urlConnection.disconnect();
                    }
                }

                if( result != null )
                {
                    return result;
                }
                else
                {
                    return "";
                }
            }

            @Override
            protected void onPostExecute(String result) {
                returnPopupOfferJson(result);
            }
        }

        JsonRequestSendTask task = new JsonRequestSendTask();
        task.execute(urlString);
    }


    /**
     * Same request flow as sendJsonRequestToUrl, delivering to returnWeekChallengesJson.
     */
    public static void sendChallengesJsonRequestToUrl(String urlString)
    {
        Log.d("JSON","Sending Week Challenges JSON request with url "+urlString);

        class JsonRequestSendTask extends AsyncTask<String, Void, String>
        {
            @Override
            protected String doInBackground(String... args)
            {
                // 0 = url
                HttpURLConnection urlConnection = null;
                String result = null;
                String urlString = args[0];


                try
                {
                    Log.d(TAG, "Sending JSON Week Challenges Fetch Call To Server");

                    URL url = new URL(urlString);

                    urlConnection = (HttpURLConnection) url.openConnection();

                    urlConnection.setRequestProperty("Connection", "Close");

                    if (urlConnection.getResponseCode() == 200)
                    {
                        //Network success
                        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                        BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(in));
                        StringBuilder sb = new StringBuilder();
                        String read = "";

                        while ((read = bufferedreader.readLine()) != null)
                        {
                            sb.append(read);
                        }

                        result = sb.toString();

                        bufferedreader.close();

                        Log.d(TAG, "Week Challenges URL retrieval complete:  "+result);
                    }
                    else
                    {
                        //Network fail
                        Log.d(TAG, "Error getting Week Challenges data");
                    }
                }
                catch (SocketTimeoutException e)
                {
                    System.out.println("Server timeout");
                }
                catch (Exception e)
                {
                    Log.d(TAG, "Week Challenges Data Retrieval exception " + e.toString());
                }
                finally
                {
                    if (urlConnection != null)
                    {
                        urlConnection.disconnect();
                    }
                }

                if( result != null )
                {
                    return result;
                }
                else
                {
                    return "";
                }
            }

            @Override
            protected void onPostExecute(String result) {
                returnWeekChallengesJson(result);
            }
        }

        JsonRequestSendTask task = new JsonRequestSendTask();
        task.execute(urlString);
    }


    /**
     * Same request flow again, delivering to returnWeekChallengeJson.
     */
    public static void sendChallengeJsonRequestToUrl(String urlString)
    {
        Log.d("JSON","Sending Week Challenge JSON request with url "+urlString);

        class JsonRequestSendTask extends AsyncTask<String, Void, String>
        {
            @Override
            protected String doInBackground(String... args)
            {
                // 0 = url
                HttpURLConnection urlConnection = null;
                String result = null;
                String urlString = args[0];


                try
                {
                    Log.d(TAG, "Sending JSON Week Challenge Fetch Call To Server");

                    URL url = new URL(urlString);

                    urlConnection = (HttpURLConnection) url.openConnection();

                    urlConnection.setRequestProperty("Connection", "Close");

                    if (urlConnection.getResponseCode() == 200)
                    {
                        //Network success
                        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                        BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(in));
                        StringBuilder sb = new StringBuilder();
                        String read = "";

                        while ((read = bufferedreader.readLine()) != null)
                        {
                            sb.append(read);
                        }

                        result = sb.toString();

                        bufferedreader.close();

                        Log.d(TAG, "Week Challenge URL retrieval complete:  "+result);
                    }
                    else
                    {
                        //Network fail
                        Log.d(TAG, "Error getting Week Challenge data");
                    }
                }
                catch (SocketTimeoutException e)
                {
                    System.out.println("Server timeout");
                }
                catch (Exception e)
                {
                    Log.d(TAG, "Week Challenge Data Retrieval exception " + e.toString());
                }
                finally
                {
                    if (urlConnection != null)
                    {
                        urlConnection.disconnect();
                    }
                }

                if( result != null )
                {
                    return result;
                }
                else
                {
                    return "";
                }
            }

            @Override
            protected void onPostExecute(String result) {
                returnWeekChallengeJson(result);
            }
        }

        JsonRequestSendTask task = new JsonRequestSendTask();
        task.execute(urlString);
    }

    /**
     * Copies the URL's content to localPath on a background task and reports the path on success,
     * or "" on any failure, through returnFileDownloadResult.
     */
    public static void sendFileDownloadRequestToUrl(String urlString, String localPath)
    {
        Log.d("POPUPS: ","downloading file from "+urlString+" to "+localPath);


        class FileDownloadTask extends AsyncTask<String, Void, String> {
            @Override
            protected String doInBackground(String... args) {
                // 0 = url, 1 = local save path
                String urlString = args[0];
                String localSavePathString = args[1];

                int count = 0;

                try {
                    Log.d(TAG, "POPUPS: Image request sent to server");

                    URL url = new URL(urlString);

                    //Open the stream at the desired location.
                    InputStream input = new BufferedInputStream(url.openStream());

                    //Open the output stream to the local file.
                    OutputStream output = new FileOutputStream(localSavePathString);

                    byte data[] = new byte[1024];

                    // read returns -1 at end of stream; each write uses the count actually read,
                    // so a short final chunk is not padded.
                    while ((count = input.read(data, 0, 1024)) != -1) {
                        output.write(data, 0, count);
                    }

                    //Finally closing both the streams.
                    output.close();
                    input.close();

                    Log.d(TAG, "POPUPS: File download complete");

                    return localSavePathString;
                } catch (SocketTimeoutException e) {
                    System.out.println("Server timeout");
                } catch (Exception e) {
                    Log.d(TAG, "File download exception " + e.toString());
                }

                return "";
            }


            @Override
            protected void onPostExecute(String result) {
                returnFileDownloadResult(result);
            }
        }

        FileDownloadTask task = new FileDownloadTask();
        task.execute(urlString, localPath);
    }



    /**
     * Same download as sendFileDownloadRequestToUrl, reported through returnAssetDownloadResult.
     */
    public static void sendAssetDownloadRequestToUrl(String urlString, String localPath)
    {

        Log.d(TAG,"!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        Log.d(TAG,"downloading file from "+urlString+" to "+localPath);


        class FileDownloadTask extends AsyncTask<String, Void, String> {
            @Override
            protected String doInBackground(String... args) {
                // 0 = url, 1 = local save path
                String urlString = args[0];
                String localSavePathString = args[1];

                int count = 0;

                try {
                    Log.d(TAG, "WEEK CHALLENGE: Asset request sent to server");

                    URL url = new URL(urlString);

                    //Open the stream at the desired location.
                    InputStream input = new BufferedInputStream(url.openStream());

                    //Open the output stream to the local file.
                    OutputStream output = new FileOutputStream(localSavePathString);

                    byte data[] = new byte[1024];

                    while ((count = input.read(data, 0, 1024)) != -1) {
                        output.write(data, 0, count);
                    }

                    //Finally closing both the streams.
                    output.close();
                    input.close();

                    Log.d(TAG, "WEEK CHALLENGE: File download complete");

                    return localSavePathString;
                } catch (SocketTimeoutException e) {
                    System.out.println("Server timeout");
                } catch (Exception e) {
                    Log.d(TAG, "File download exception " + e.toString());
                }

                return "";
            }


            @Override
            protected void onPostExecute(String result) {
                returnAssetDownloadResult(result);
            }
        }

        FileDownloadTask task = new FileDownloadTask();
        task.execute(urlString, localPath);
    }


    /**
     * The three setLocalValue overloads write to the "LOCAL_APP_SETTINGS" preferences with commit,
     * which writes synchronously; errors are dropped without a log.
     */
    public static void setLocalValue(Context context, String valueName, boolean boolValue) {
        Log.d(TAG, "Settings setting value: name = " + valueName + " with boolean value = "+(boolValue?"true":"false"));

        try {
            SharedPreferences settings = context.getSharedPreferences("LOCAL_APP_SETTINGS", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(valueName, boolValue);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public static void setLocalValue(Context context, String valueName, int intValue) {
        Log.d(TAG, "Settings setting value: name = " + valueName + " with integer value = "+intValue);

        try {
            SharedPreferences settings = context.getSharedPreferences("LOCAL_APP_SETTINGS", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(valueName, intValue);
            editor.commit();
        } catch (Exception e) {
        }
    }


    public static void setLocalValue(Context context, String valueName, String stringValue) {
        Log.d(TAG, "Settings setting value: name = " + valueName + " with values = "+stringValue);

        try {
            SharedPreferences settings = context.getSharedPreferences("LOCAL_APP_SETTINGS", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(valueName, stringValue);
            editor.commit();
        } catch (Exception e) {
        }
    }

    /**
     * The getLocalValue* readers return defaultValue for a missing key or any exception, e.g. the
     * ClassCastException SharedPreferences throws when the key holds another type.
     */
    public static String getLocalValueString(Context context, String name, String defaultValue) {
        String ret = defaultValue;

        try {
            SharedPreferences settings = context.getSharedPreferences("LOCAL_APP_SETTINGS", Context.MODE_PRIVATE);

            ret = settings.getString(name, defaultValue);
        } catch (Exception e) {
            ret = defaultValue;
        }

        return ret;
    }

    public static boolean getLocalValueBoolean(Context context, String name, boolean defaultValue) {
        boolean ret = defaultValue;

        try {
            SharedPreferences settings = context.getSharedPreferences("LOCAL_APP_SETTINGS", Context.MODE_PRIVATE);

            ret = settings.getBoolean(name, defaultValue);
        } catch (Exception e) {
            ret = defaultValue;
        }

        return ret;
    }

    public static int getLocalValueInt(Context context, String name, int defaultValue) {
        int ret = defaultValue;

        try {
            Log.d(TAG, "getLocalValueInt: name = " + name + " defaultValue = "+defaultValue);

            SharedPreferences settings = context.getSharedPreferences("LOCAL_APP_SETTINGS", Context.MODE_PRIVATE);

            ret = settings.getInt(name, defaultValue);
        } catch (Exception e) {
            ret = defaultValue;
        }

        return ret;
    }



    /**
     * Consent changes, EULA results and custom video completion reach native code through these
     * methods.
     */
    public static native void userHasGivenConsentForTargetedAds();

    public static native void userHasNotGivenConsentForTargetedAds();

    public static native void closeWithEulaDecline(boolean isRoot);
    public static native void eulaHasBeenAccepted(boolean isRoot);
    public static native void setCustomRewardVideoAdCompleted();


}
