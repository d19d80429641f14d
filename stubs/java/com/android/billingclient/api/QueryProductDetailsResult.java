/*
 * Part of the stand-in for Google Play Billing (com.android.billingclient.api), which is not served
 * here; the store is not rebuilt. See BillingClient.java.
 */
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsResult {
    private final List<ProductDetails> details;

    QueryProductDetailsResult(List<ProductDetails> details) {
        this.details = details;
    }

    public List<ProductDetails> getProductDetailsList() {
        return details;
    }
}
