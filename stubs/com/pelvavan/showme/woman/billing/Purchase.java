/*
 * Stand-in for the in-app billing helper's purchase (see IabHelper): the sku and the payload that
 * the purchase was launched with.
 */
package com.pelvavan.showme.woman.billing;

public class Purchase {
    private final String mSku;
    private final String mDeveloperPayload;

    public Purchase(String sku, String developerPayload) {
        mSku = sku;
        mDeveloperPayload = developerPayload;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }
}
