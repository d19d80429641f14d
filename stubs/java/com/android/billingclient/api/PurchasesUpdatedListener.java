/*
 * Part of the stand-in for Google Play Billing (com.android.billingclient.api), which is not served
 * here; the store is not rebuilt. See BillingClient.java.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
