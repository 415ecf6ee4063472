/*
 * Prices only products from its fixed list, and its purchase screen shows nothing and finishes at
 * once, cancelled unless deliverPurchasesForTest(true) was called; Google Play shows a real
 * purchase flow.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Google Play's in-app billing service (billing is not rebuilt here). It prices the
 * products asked from its own price list and answers unpaid: every purchase ends cancelled, unless
 * a test's own call to deliverPurchasesForTest makes its purchase screen deliver.
 */
public class InAppBillingService {

    private static final String TAG = "Billing";

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /** product id: title, description, price */
    private static final Map<String, String[]> PRICE_LIST = new HashMap<>();

    static {
        PRICE_LIST.put("coins_pack_small", new String[]{"Pile of coins", "50,000 coins", "€0.99"});
        PRICE_LIST.put("coins_pack_large", new String[]{"Chest of coins", "300,000 coins", "€4.99"});
        PRICE_LIST.put("gems_pack_small", new String[]{"Bag of gems", "100 gems", "€1.99"});
        PRICE_LIST.put("starter_bundle", new String[]{"Starter bundle", "Coins, gems and a vehicle", "€2.99"});
        PRICE_LIST.put("ad_free", new String[]{"No ads", "Removes the ads", "€2.99"});
        PRICE_LIST.put("popup_offer", new String[]{"Special offer", "A bundle at a special price", "€0.99"});
    }

    private static boolean sDeliverPurchases = false;

    /** purchase token: product id, for the purchases delivered and not consumed */
    private static final Map<String, String> sOwned = new LinkedHashMap<>();

    public static void deliverPurchasesForTest(boolean deliver) {
        sDeliverPurchases = deliver;
    }

    public static boolean isBillingSupported() {
        // Always true in this stub, whereas Google Play's billing service can report that billing
        // is unavailable on a device.
        return true;
    }

    public static Map<String, String[]> getSkuDetails(List<String> productIds) {
        Map<String, String[]> details = new HashMap<>();
        for (String productId : productIds) {
            if (PRICE_LIST.containsKey(productId)) {
                details.put(productId, PRICE_LIST.get(productId));
            }
        }
        return details;
    }

    public static Intent getBuyIntent(Context context, String productId, String developerPayload) {
        Log.d(TAG, "getBuyIntent " + productId);
        return new Intent(context, PurchaseActivity.class).putExtra("productId", productId).putExtra("developerPayload", developerPayload);
    }

    public static synchronized Map<String, String> getPurchases() {
        return new HashMap<>(sOwned);
    }

    public static synchronized int consumePurchase(String purchaseToken) {
        Log.d(TAG, "consumePurchase " + purchaseToken);
        return sOwned.remove(purchaseToken) != null ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }

    /**
     * The store's purchase screen: it finishes at once, cancelled, or with the purchase delivered.
     */
    public static class PurchaseActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String productId = getIntent().getStringExtra("productId");
            Intent result = new Intent();
            if (sDeliverPurchases && PRICE_LIST.containsKey(productId)) {
                String purchaseToken = UUID.randomUUID().toString();
                synchronized (InAppBillingService.class) {
                    sOwned.put(purchaseToken, productId);
                }
                try {
                    result.putExtra(INAPP_PURCHASE_DATA, new JSONObject().put("productId", productId).put("purchaseToken", purchaseToken)
                            .put("developerPayload", getIntent().getStringExtra("developerPayload")).toString());
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                setResult(Activity.RESULT_OK, result.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK));
            } else {
                setResult(Activity.RESULT_CANCELED, result.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED));
            }
            finish();
        }
    }
}
