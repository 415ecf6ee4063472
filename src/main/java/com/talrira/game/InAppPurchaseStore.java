package com.talrira.game;

import android.content.Context;
import android.content.SharedPreferences;

import com.talrira.liveops_sdk.settings.ApplicationSettings;

import java.util.HashSet;
import java.util.Set;

/**
 * What the player has been given and the engine has yet to take (coins, gems, bundles, ad-free and
 * the last purchase error), kept in SharedPreferences until the engine calls resetIAP; the one-time
 * install reward of the liveops settings; and the purchases already credited.
 */
public class InAppPurchaseStore {

    private static final String PREFS_NAME = "inapp_purchase_store";

    public static final String COINS = "coins";
    public static final String GEMS = "gems";
    public static final String BUNDLE = "bundle";
    public static final String AD_FREE = "adfree";
    private static final String IAP_ERROR = "error";
    private static final String INSTALL_REWARD_GRANTED = "install_reward_granted";
    private static final String PROCESSED_PURCHASES = "processed_purchases";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * kind: COINS, GEMS, BUNDLE or AD_FREE.
     */
    public static void add(Context context, String kind, int amount) {
        getPreferences(context).edit().putInt(kind, getPreferences(context).getInt(kind, 0) + amount).commit();
    }

    public static void addCoins(Context context, int coins) {
        add(context, COINS, coins);
    }

    public static void addGems(Context context, int gems) {
        add(context, GEMS, gems);
    }

    public static int getCoins(Context context) {
        return getPreferences(context).getInt(COINS, 0);
    }

    public static int getGems(Context context) {
        return getPreferences(context).getInt(GEMS, 0);
    }

    public static int getBundle(Context context) {
        return getPreferences(context).getInt(BUNDLE, 0);
    }

    public static int getAdFree(Context context) {
        return getPreferences(context).getInt(AD_FREE, 0);
    }

    public static void setIAPError(Context context, int error) {
        getPreferences(context).edit().putInt(IAP_ERROR, error).commit();
    }

    public static int getIAPError(Context context) {
        return getPreferences(context).getInt(IAP_ERROR, 0);
    }

    public static boolean hasInstallReward(Context context) {
        return !getPreferences(context).getBoolean(INSTALL_REWARD_GRANTED, false)
                && ApplicationSettings.getValueInt(context, "reward.install", 0) > 0;
    }

    public static String getInstallReward(Context context) {
        return hasInstallReward(context) ? String.valueOf(ApplicationSettings.getValueInt(context, "reward.install", 0)) : null;
    }

    /**
     * Records that the purchase has been credited; null for a reward that is not a purchase.
     */
    public static void markAsProcessed(Context context, String purchaseToken) {
        if (purchaseToken != null) {
            Set<String> processed = new HashSet<>(getPreferences(context).getStringSet(PROCESSED_PURCHASES, new HashSet<String>()));
            processed.add(purchaseToken);
            getPreferences(context).edit().putStringSet(PROCESSED_PURCHASES, processed).commit();
        }
    }

    public static boolean isProcessed(Context context, String purchaseToken) {
        return getPreferences(context).getStringSet(PROCESSED_PURCHASES, new HashSet<String>()).contains(purchaseToken);
    }

    /**
     * The engine has taken what was pending: it is cleared, and a pending install reward is granted.
     */
    public static void inappPurchasesProcessed(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit()
                .remove(COINS).remove(GEMS).remove(BUNDLE).remove(AD_FREE).remove(IAP_ERROR);
        if (hasInstallReward(context)) {
            editor.putBoolean(INSTALL_REWARD_GRANTED, true);
        }
        editor.commit();
    }
}
