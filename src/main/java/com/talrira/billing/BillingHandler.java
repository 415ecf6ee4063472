/*
 * Reads the product catalogue, and once billing setup succeeds queries the store for those
 * products and the owned purchases in one call. When the engine uses dynamic in-app items, each
 * catalogued product the store knows is handed over with its title, description and price, in
 * catalogue order. Every delivered purchase, whether from that query or from a finished purchase
 * flow, goes through creditAndConsume. The helper runs one operation at a time, so purchase,
 * initPopupIapItem and onDestroy throw while another one, such as an open purchase flow, is
 * running.
 */
package com.talrira.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.talrira.billing.util.IabHelper;
import com.talrira.game.InAppPurchaseStore;
import com.talrira.game.MainActivity;
import com.talrira.hillclimb.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-app purchases of the product catalogue (R.array.iap_catalogue: id, kind, amount): hands the
 * products' store details to the engine, runs the purchase flow, and credits each delivered
 * purchase to InAppPurchaseStore and consumes it, except ad-free, which stays owned.
 */
public class BillingHandler {

    private static final String TAG = "BillingHandler";

    private static final int PURCHASE_REQUEST_CODE = 10001;

    private final Context mContext;
    private final IabHelper mHelper = new IabHelper();
    /**
     * A repeated id keeps its first position but takes its last fields.
     */
    private final Map<String, String[]> mCatalogue = new LinkedHashMap<>();
    private String mPopupOfferId = null;

    public BillingHandler(Activity activity) {
        mContext = activity.getApplicationContext();
        for (String product : activity.getResources().getStringArray(R.array.iap_catalogue)) {
            // An entry such as "gems_pack,gems,50" becomes {"gems_pack", "gems", "50"}; index 2 is
            // parsed as the amount when the product is credited.
            String[] fields = product.split(",");
            mCatalogue.put(fields[0], fields);
        }

        // startSetup calls back at once, so the inventory query runs inside this constructor;
        // mGotInventoryListener is already set because field initialisers run before the
        // constructor body.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(boolean success) {
                if (!success) {
                    Log.d(TAG, "In-app billing is not supported");
                    return;
                }
                try {
                    mHelper.queryInventory(new ArrayList<>(mCatalogue.keySet()), mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    Log.d(TAG, "Inventory query failed: " + e.getMessage());
                }
            }
        });
    }

    private final IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(Map<String, String[]> details, Map<String, String> purchases) {
            if (MainActivity.useDynamicInAppItems()) {
                MainActivity.clearStoreItems("inapp");
                // Counts only products that have details: with catalogue A, B, C and none for B, A
                // gets 0 and C gets 1.
                int sortId = 0;
                for (String productId : mCatalogue.keySet()) {
                    String[] item = details.get(productId);
                    if (item != null) {
                        boolean consumable = !InAppPurchaseStore.AD_FREE.equals(mCatalogue.get(productId)[1]);
                        MainActivity.setInAppItem(productId, item[0], item[1], item[2], productId, consumable, true, false, false, sortId++);
                        MainActivity.setInAppItemPrice(productId, item[2]);
                    }
                }
            }

            // purchases delivered before and not consumed yet, and ad-free
            for (Map.Entry<String, String> purchase : purchases.entrySet()) {
                // The map goes from token to product id, hence the swapped arguments.
                creditAndConsume(purchase.getValue(), purchase.getKey());
            }
        }
    };

    private final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(int response, String productId, String purchaseToken) {
            Log.d(TAG, "Purchase finished: " + response + " " + productId);
            // Every other response, a cancel included, is only stored for the engine; nothing is
            // credited or consumed.
            if (response != IabHelper.BILLING_RESPONSE_RESULT_OK) {
                InAppPurchaseStore.setIAPError(mContext, response);
                return;
            }
            creditAndConsume(productId, purchaseToken);
        }
    };

    /**
     * Credits only a token not yet processed, then marks it; for example {id, "coins", "500"} adds
     * 500 coins. An already credited or uncatalogued purchase is still consumed, but ad-free never
     * is, so the processed-token check keeps its return on each inventory query from crediting it
     * again.
     */
    private void creditAndConsume(String productId, String purchaseToken) {
        String[] product = mCatalogue.get(productId);
        if (product != null && !InAppPurchaseStore.isProcessed(mContext, purchaseToken)) {
            InAppPurchaseStore.add(mContext, product[1], Integer.parseInt(product[2]));
            InAppPurchaseStore.markAsProcessed(mContext, purchaseToken);
        }
        if (product == null || !InAppPurchaseStore.AD_FREE.equals(product[1])) {
            mHelper.consume(purchaseToken);
        }
    }

    public IabHelper getHelper() {
        return mHelper;
    }

    public void purchase(Activity activity, String productId, String payload) throws IabHelper.IabAsyncInProgressException {
        mHelper.launchPurchaseFlow(activity, productId, PURCHASE_REQUEST_CODE, mPurchaseFinishedListener, payload);
    }

    public void purchase(Activity activity, String productId) throws IabHelper.IabAsyncInProgressException {
        purchase(activity, productId, "");
    }

    public void setPopupOfferId(String productId) {
        mPopupOfferId = productId;
    }

    /**
     * Hands the popup offer's price to the engine.
     */
    public void initPopupIapItem(Context context) throws IabHelper.IabAsyncInProgressException {
        mHelper.queryInventory(Collections.singletonList(mPopupOfferId), new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(Map<String, String[]> details, Map<String, String> purchases) {
                String[] item = details.get(mPopupOfferId);
                if (item != null) {
                    MainActivity.setInAppItemPrice(mPopupOfferId, item[2]);
                }
            }
        });
    }

    /**
     * Throws while a purchase flow is open, as its operation flag stays set until
     * handleActivityResult.
     */
    public void onDestroy() throws IabHelper.IabAsyncInProgressException {
        mHelper.dispose();
    }
}
