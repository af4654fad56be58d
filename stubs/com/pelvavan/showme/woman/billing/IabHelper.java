/*
 * Stand-in for the store's in-app billing helper; the store's billing service is not rebuilt.
 * Setup succeeds (the store is there), the inventory is empty and a purchase ends unpaid: a failed
 * result and no purchase. Only a test's own call to setPaying(true) makes a purchase succeed for its
 * sku with the payload it was given; consuming it then succeeds.
 */
package com.pelvavan.showme.woman.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    private static boolean sPaying = false;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public static void setPaying(boolean paying) {
        sPaying = paying;
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), new Inventory());
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String payload) throws IabAsyncInProgressException {
        // The listener runs before this returns, while Google's sample helper reports only after
        // the purchase activity's result reaches handleActivityResult.
        if (sPaying)
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), new Purchase(sku, payload));
        else
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED), null);
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK));
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // No purchase flow waits for an activity result here
        return false;
    }

    public void disposeWhenFinished() {
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
    }
}
