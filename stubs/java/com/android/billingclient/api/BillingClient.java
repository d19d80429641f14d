/*
 * Stand-in for Google Play Billing's BillingClient (com.android.billingclient.api), which is not
 * served here; the Play store is not rebuilt. The connection succeeds, the store lists PRODUCTS (a
 * plain listing, as the store's console holds it, of the six one-time tip products the app sells,
 * each with its price) and the purchases in PURCHASES (none unless a test adds some), and every
 * billing flow comes back unpaid, as cancelled by the user.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Answers from fixed data rather than from the Play service: startConnection always reports OK on
 * the main looper, and queryPurchasesAsync ignores its params and returns a copy of PURCHASES.
 */
public final class BillingClient {
    public static final List<ProductDetails> PRODUCTS = List.of(
            listed("support_tier_01", 990_000L, "$0.99"),
            listed("support_tier_02", 1_990_000L, "$1.99"),
            listed("support_tier_03", 3_990_000L, "$3.99"),
            listed("support_tier_04", 6_990_000L, "$6.99"),
            listed("support_tier_05", 9_990_000L, "$9.99"),
            listed("support_tier_06", 19_990_000L, "$19.99"));
    public static final List<Purchase> PURCHASES = Collections.synchronizedList(new ArrayList<>());

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;

        private BillingResponseCode() {}
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {}
    }

    private static ProductDetails listed(String productId, long priceMicros, String formattedPrice) {
        return new ProductDetails(productId, ProductType.INAPP, List.of(
                new ProductDetails.OneTimePurchaseOfferDetails(priceMicros, "USD", formattedPrice, productId + "-offer")));
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored, unlike in the library.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener state) {
        main.post(() -> {
            ready = true;
            state.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener response) {
        List<ProductDetails> found = new ArrayList<>();
        for (ProductDetails details : PRODUCTS)
            for (QueryProductDetailsParams.Product product : params.products)
                if (product.productId.equals(details.getProductId()) && product.productType.equals(details.getProductType()))
                    found.add(details);
        main.post(() -> response.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK),
                new QueryProductDetailsResult(found)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener response) {
        List<Purchase> found;
        synchronized (PURCHASES) {
            found = new ArrayList<>(PURCHASES);
        }
        main.post(() -> response.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Unlike the library, no purchase screen opens: the listener always gets USER_CANCELED
        // with a null purchase list, while the call itself returns OK.
        main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        return new BillingResult(BillingResponseCode.OK);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Pending purchases are not modelled, so the params are ignored.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
