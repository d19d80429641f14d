/*
 * Part of the stand-in for Google Play Billing (com.android.billingclient.api), which is not served
 * here; the store is not rebuilt. See BillingClient.java.
 */
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {}
    }

    private final String packageName;
    private final List<String> products;
    private final int quantity;
    private final int purchaseState;
    private final String purchaseToken;
    private final AccountIdentifiers identifiers;

    /**
     * The library's Purchase is built from the purchase JSON and its signature; this stub takes
     * each field directly and checks none of them.
     */
    public Purchase(String packageName, List<String> products, int quantity, int purchaseState, String purchaseToken, AccountIdentifiers identifiers) {
        this.packageName = packageName;
        this.products = products;
        this.quantity = quantity;
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
        this.identifiers = identifiers;
    }

    public String getPackageName() {
        return packageName;
    }

    public List<String> getProducts() {
        return products;
    }

    public int getQuantity() {
        return quantity;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return identifiers;
    }
}
