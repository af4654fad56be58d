/*
 * Stand-in for the in-app billing helper's inventory (see IabHelper): the stand-in store owns
 * nothing, so it holds no purchase.
 */
package com.pelvavan.showme.woman.billing;

public class Inventory {
    public Purchase getPurchase(String sku) {
        return null;
    }
}
