/*
 * Wraps the billing service calls behind listener callbacks, with an operation flag that lets one
 * inventory query or purchase flow run at a time. Setup and inventory queries call the service and
 * report to their listener before returning. A purchase flow instead starts the store's activity
 * and stays open, keeping the flag set, until the activity's result reaches handleActivityResult.
 * dispose only checks that no operation is open.
 */
package com.talrira.billing.util;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * Talks to the Play billing service: product details, the purchase flow (finished by the
 * activity's onActivityResult through handleActivityResult) and consumption. One operation runs at
 * a time.
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Reported when the store activity returns without RESULT_OK or without data.
     */
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    /**
     * Reported when a result lacks a response code or its purchase data can't be parsed.
     */
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(boolean success);
    }

    public interface QueryInventoryFinishedListener {
        /**
         * details: product id to {title, description, price}; purchases: the owned purchases not
         * yet consumed, purchase token to product id.
         */
        void onQueryInventoryFinished(Map<String, String[]> details, Map<String, String> purchases);
    }

    public interface OnIabPurchaseFinishedListener {
        /**
         * productId and purchaseToken are null unless response is BILLING_RESPONSE_RESULT_OK.
         */
        void onIabPurchaseFinished(int response, String productId, String purchaseToken);
    }

    /**
     * Name of the open operation, null when none; flagStartAsync and flagEndAsync are its only
     * writers.
     */
    private String mAsyncOperation = null;
    private int mPurchaseRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener = null;

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(InAppBillingService.isBillingSupported());
    }

    public void queryInventory(List<String> productIds, QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("queryInventory");
        Map<String, String[]> details = InAppBillingService.getSkuDetails(productIds);
        Map<String, String> purchases = InAppBillingService.getPurchases();
        // The flag is cleared before the listener runs, so the listener can start the next
        // operation.
        flagEndAsync();
        listener.onQueryInventoryFinished(details, purchases);
    }

    public void launchPurchaseFlow(Activity activity, String productId, int requestCode, OnIabPurchaseFinishedListener listener, String payload) throws IabAsyncInProgressException {
        flagStartAsync("launchPurchaseFlow");
        // Stored so handleActivityResult can tell this flow's result from other activity results.
        mPurchaseRequestCode = requestCode;
        mPurchaseListener = listener;
        activity.startActivityForResult(InAppBillingService.getBuyIntent(activity, productId, payload), requestCode);
    }

    /**
     * Finishes the purchase flow; false when the result is not the flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mPurchaseListener == null || requestCode != mPurchaseRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the callback, so a listener that launches a new flow keeps its new
        // listener, and a repeated result for the same code returns false.
        mPurchaseListener = null;
        flagEndAsync();

        // A result that is not OK or has no data gives USER_CANCELED (1); an OK result with data
        // but no response code gives ERROR (6); otherwise the store's code is used.
        int response = BILLING_RESPONSE_RESULT_USER_CANCELED;
        if (resultCode == Activity.RESULT_OK && data != null) {
            response = data.getIntExtra(InAppBillingService.RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);
        }
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(response, null, null);
            return true;
        }

        try {
            // Only an OK response reaches here, so data is non-null; a parse failure or a missing
            // field is reported as ERROR.
            JSONObject purchase = new JSONObject(data.getStringExtra(InAppBillingService.INAPP_PURCHASE_DATA));
            listener.onIabPurchaseFinished(response, purchase.getString("productId"), purchase.getString("purchaseToken"));
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(BILLING_RESPONSE_RESULT_ERROR, null, null);
        }
        return true;
    }

    public int consume(String purchaseToken) {
        // Takes no operation flag, so it can be called while a purchase flow is open.
        return InAppBillingService.consumePurchase(purchaseToken);
    }

    public void dispose() throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't dispose because " + mAsyncOperation + " is in progress.");
        }
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        // A second start while one is open throws, naming both operations, and leaves the open
        // one's flag untouched.
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start " + operation + " because " + mAsyncOperation + " is in progress.");
        }
        mAsyncOperation = operation;
    }

    private void flagEndAsync() {
        mAsyncOperation = null;
    }
}
