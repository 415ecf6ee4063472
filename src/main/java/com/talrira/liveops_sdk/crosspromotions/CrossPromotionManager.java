/*
 * Reads the "promotion" object from the stored liveops settings afresh on each call. When an event
 * is listed in its "events" array, or is the forced event, it shows the promotion as a dialog. The
 * dialog's positive button opens the store page for the promotion's package. Dismissing the dialog
 * sets a per-instance flag that hasPromotionBeenShown reports, and nothing in this class clears it
 * again.
 */
package com.talrira.liveops_sdk.crosspromotions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.talrira.liveops_sdk.LiveopsManager;
import com.talrira.liveops_sdk.settings.ApplicationSettings;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the promotion that the liveops settings describe ("promotion": its name, text, package and
 * the events it is shown for) as a dialog with a button to its store page.
 */
public class CrossPromotionManager {

    /**
     * Each constant is matched by its exact enum name against the strings in the promotion's
     * "events" array. EVENT_FORCE_SHOW_PROMOTION bypasses that match, so it shows any stored
     * promotion.
     */
    public enum CrossPromotionEvent {
        EVENT_GAME_COMPLETED,
        EVENT_RECORD_ACHIEVED,
        EVENT_CUSTOM_EVENT_1,
        EVENT_CUSTOM_EVENT_2,
        EVENT_CUSTOM_EVENT_3,
        EVENT_CUSTOM_EVENT_4,
        EVENT_CUSTOM_EVENT_5,
        EVENT_FORCE_SHOW_PROMOTION
    }

    /**
     * Becomes true when a dialog is dismissed, however it closes, and not when it opens. It stays
     * true for the life of this instance.
     */
    private boolean mPromotionShown = false;

    /**
     * Re-reads the settings from SharedPreferences on every call. Gives null when the key is
     * absent or its value is not a JSON object.
     */
    private static JSONObject getPromotion(Context context) {
        return ApplicationSettings.getSettings(context).optJSONObject("promotion");
    }

    public boolean hasActivePromotion(Context context) {
        return getPromotion(context) != null;
    }

    public boolean hasPromotionBeenShown() {
        return mPromotionShown;
    }

    public void onCrossPromotionEvent(final Activity activity, CrossPromotionEvent event) {
        final JSONObject promotion = getPromotion(activity);
        // For example, with events ["EVENT_GAME_COMPLETED"], EVENT_RECORD_ACHIEVED returns here
        // without a dialog, while EVENT_FORCE_SHOW_PROMOTION shows it even if the promotion has no
        // "events" array.
        if (promotion == null || (event != CrossPromotionEvent.EVENT_FORCE_SHOW_PROMOTION && !isShownFor(promotion, event))) {
            return;
        }

        new AlertDialog.Builder(activity)
                .setTitle(promotion.optString("name"))
                .setMessage(promotion.optString("text"))
                .setPositiveButton("Get it", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The package is read from the captured promotion at click time, and
                        // optString gives an empty string if the key is missing.
                        LiveopsManager.openStorePage(activity, promotion.optString("package"));
                    }
                })
                .setNegativeButton("Close", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mPromotionShown = true;
                    }
                })
                .show();
    }

    private static boolean isShownFor(JSONObject promotion, CrossPromotionEvent event) {
        JSONArray events = promotion.optJSONArray("events");
        // A missing "events" array ends the loop at once, so the method returns false. The
        // comparison is exact and case-sensitive.
        for (int i = 0; events != null && i < events.length(); i++) {
            if (event.name().equals(events.optString(i))) {
                return true;
            }
        }
        return false;
    }
}
