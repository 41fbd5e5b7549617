// Stand-in for the store's in-app billing helper: there is no store, so setup and inventory
// queries succeed with nothing owned, and every purchase fails.

package com.PrivaVia.YouCutVideoEditor.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * The key is not checked.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * Accepted and ignored.
     */
    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        if (listener != null) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful"));
        }
    }

    /**
     * Answers at once with an empty inventory.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        if (listener != null) {
            listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful"), new Inventory());
        }
    }

    /**
     * Answers at once with a failure and no purchase.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        if (listener != null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable, " + sku + " not bought"), null);
        }
    }

    /**
     * Never consumes a result: no purchase screen is ever started.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
