/*
 * Backs the store gateway with Play Billing for six one-time support tiers: listing their prices,
 * listing owned or pending purchases and launching checkout. All mutable state is read and written
 * inside runnables posted to the main-looper handler, billing callbacks included, so that work
 * runs one task at a time. Each operation first passes through connected(), which queues callers
 * until one connection attempt succeeds, fails or times out. launch() reloads the catalog through
 * products() to refill the details cache and re-check the caller's price. Purchases pushed by the
 * listener wait in a buffer until purchases() merges them with a fresh query.
 */
package com.garretro.takeandjam;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class PlayBillingProvider implements PlayStoreGateway {
    /**
     * Receives null once the client is ready, or else the connection error.
     */
    interface Ready { void ready(Exception error); }

    /**
     * Replaced only through observe(); the no-op default lets the listener run it before any
     * observer is set.
     */
    private Runnable observer = () -> {};
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Callbacks waiting on the current connection attempt; flush() hands each one the same
     * outcome.
     */
    private final ArrayList<Ready> waiting = new ArrayList<>();
    /**
     * Maps product id to details and holds only products whose offer() passed; launch() reads it
     * right after products() refills it.
     */
    private final HashMap<String, ProductDetails> details = new HashMap<>();
    /**
     * Purchases delivered by the listener since the last successful purchases() query, which
     * consumes them.
     */
    private List<Purchase> updates = Collections.emptyList();
    private final BillingClient client;
    private boolean connecting;
    /**
     * Numbers connection attempts so that a timeout from an earlier attempt cannot end a later
     * one.
     */
    private int attempt;
    /**
     * Result of the one checkout in flight, or null. The listener, a failed launch or the 120 s
     * timeout completes it, whichever comes first, and then clears it.
     */
    private PaymentProvider.Result checkout;

    PlayBillingProvider(Context context) {
        this.context = context;
        client = BillingClient.newBuilder(context)
                .setListener((result, purchases) -> main.post(() -> {
                    // A null list leaves the buffer alone; a non-null list replaces the buffer
                    // rather than adding to it.
                    if (purchases != null) updates = new ArrayList<>(purchases);
                    PaymentProvider.Result pending = checkout;
                    checkout = null;
                    if (pending != null) {
                        try {
                            // Only USER_CANCELED sets cancelled. Any other code, errors included,
                            // reports SDK_RETURNED with cancelled false, so the real outcome has
                            // to come from purchases().
                            pending.complete(new JSONObject()
                                    .put("status", "SDK_RETURNED")
                                    .put("cancelled", result.getResponseCode()
                                            == BillingClient.BillingResponseCode.USER_CANCELED), null);
                        } catch (Exception error) { pending.complete(null, error); }
                    }
                    // Runs on every listener delivery, with or without a pending checkout.
                    observer.run();
                }))
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts().build())
                .enableAutoServiceReconnection().build();
    }

    /**
     * The swap is posted, so listener events already queued on the handler still see the previous
     * observer.
     */
    @Override public void observe(Runnable observer) { main.post(() -> this.observer = observer); }

    /**
     * Even when the client is ready, the callback runs from a posted task, never inside the
     * caller's stack. Only the first caller while disconnected starts a connection; later callers
     * just join waiting.
     */
    private void connected(Ready ready) {
        main.post(() -> {
            if (client.isReady()) { ready.ready(null); return; }
            waiting.add(ready);
            if (connecting) return;
            connecting = true;
            int current = ++attempt;
            client.startConnection(new BillingClientStateListener() {
                @Override public void onBillingSetupFinished(BillingResult result) {
                    // Both outcomes flush every waiter; a non-OK setup is passed on as an
                    // IOException rather than the billing result.
                    main.post(() -> flush(result.getResponseCode() == BillingClient.BillingResponseCode.OK
                            ? null : new IOException("Play connection unavailable")));
                }
                // Nothing is done here; the next operation calls connected(), which checks
                // isReady() again.
                @Override public void onBillingServiceDisconnected() { }
            });
            // After 20 s, fails the waiters only if this same attempt is still connecting. A
            // finished setup has cleared connecting, and a newer attempt has bumped attempt, so
            // either makes this a no-op.
            main.postDelayed(() -> { if (connecting && attempt == current) flush(new IOException("Play connection timed out")); }, 20_000);
        });
    }

    private void flush(Exception error) {
        connecting = false;
        // Snapshot then clear, so each waiter is called once and the list starts empty for the
        // next attempt.
        ArrayList<Ready> ready = new ArrayList<>(waiting);
        waiting.clear();
        for (Ready callback : ready) callback.ready(error);
    }

    /**
     * Accepts only in-app products named support_tier_01 to support_tier_06. It returns their
     * first offer that is neither rental nor preorder and has a positive price, a three-letter
     * uppercase currency, a non-empty formatted price and a non-empty offer token. Returns null
     * when no offer qualifies.
     */
    static ProductDetails.OneTimePurchaseOfferDetails offer(ProductDetails details) {
        if (!BillingClient.ProductType.INAPP.equals(details.getProductType())
                || !details.getProductId().matches("support_tier_0[1-6]")) return null;
        List<ProductDetails.OneTimePurchaseOfferDetails> offers = details.getOneTimePurchaseOfferDetailsList();
        if (offers == null) return null;
        for (ProductDetails.OneTimePurchaseOfferDetails offer : offers) {
            if (offer.getRentalDetails() != null || offer.getPreorderDetails() != null
                    || offer.getPriceAmountMicros() <= 0
                    || !offer.getPriceCurrencyCode().matches("[A-Z]{3}")
                    || offer.getFormattedPrice().isEmpty()
                    || offer.getOfferToken() == null || offer.getOfferToken().isEmpty())
                continue;
            return offer;
        }
        return null;
    }

    /**
     * Builds the four price fields that samePrice() compares, or returns null when offer() rejects
     * the product.
     */
    static JSONObject price(ProductDetails details) throws Exception {
        ProductDetails.OneTimePurchaseOfferDetails offer = offer(details);
        if (offer == null) return null;
        return new JSONObject().put("productId", details.getProductId())
                .put("priceMicros", offer.getPriceAmountMicros())
                .put("currency", offer.getPriceCurrencyCode())
                .put("formattedPrice", offer.getFormattedPrice());
    }

    static boolean samePrice(JSONObject first, JSONObject second) {
        // All four fields must match and the first price must be positive, so a request missing
        // priceMicros (read as 0) never matches. A quote of 990000 micros against a current
        // 1290000 fails, and launch() answers PRICE_CHANGED.
        return first.optString("productId").equals(second.optString("productId"))
                && first.optLong("priceMicros") > 0
                && first.optLong("priceMicros") == second.optLong("priceMicros")
                && first.optString("currency").equals(second.optString("currency"))
                && first.optString("formattedPrice").equals(second.optString("formattedPrice"));
    }

    @Override public void products(PaymentProvider.Result result) {
        connected(error -> {
            if (error != null) { result.complete(null, error); return; }
            ArrayList<QueryProductDetailsParams.Product> products = new ArrayList<>();
            // Asks for exactly the six ids that offer() accepts, in one query.
            for (int index = 1; index <= 6; index++)
                products.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("support_tier_0" + index)
                        .setProductType(BillingClient.ProductType.INAPP).build());
            client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
                    .setProductList(products).build(), (queryResult, queryProducts) ->
                            main.post(() -> {
                        try {
                            if (queryResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                                throw new IOException("Play products unavailable");
                            // The cache is emptied only after an OK response, so a failed query
                            // keeps the previous details.
                            details.clear();
                            JSONArray entries = new JSONArray();
                            for (ProductDetails item : queryProducts.getProductDetailsList()) {
                                JSONObject price = price(item);
                                // Products without a usable offer are left out of both the cache
                                // and the reply.
                                if (price == null) continue;
                                details.put(item.getProductId(), item);
                                entries.put(price);
                            }
                            result.complete(new JSONObject().put("products", entries), null);
                        } catch (Exception processing) { result.complete(null, processing); }
                    }));
        });
    }

    /**
     * Keeps only purchases of this package, for exactly one tier product, in quantity 1, with
     * account identifiers. Any other purchase returns null and purchases() drops it.
     */
    static JSONObject describe(Purchase purchase) throws Exception {
        AccountIdentifiers identifiers = purchase.getAccountIdentifiers();
        List<String> products = purchase.getProducts();
        if (!"com.garretro.takeandjam".equals(purchase.getPackageName()) || products.size() != 1
                || !products.get(0).matches("support_tier_0[1-6]") || purchase.getQuantity() != 1
                || identifiers == null) return null;
        String requestHash = identifiers.getObfuscatedProfileId();
        String accountHash = identifiers.getObfuscatedAccountId();
        // The profile field must hold the 32 lowercase hex digits that launch() stores from the
        // dashless request id, and the account field a 64-digit hex string.
        if (requestHash == null || !requestHash.matches("[0-9a-f]{32}")
                || accountHash == null || !accountHash.matches("[0-9a-f]{64}")) return null;
        int state = purchase.getPurchaseState();
        // Purchase states other than PURCHASED and PENDING are dropped.
        if (state != Purchase.PurchaseState.PURCHASED && state != Purchase.PurchaseState.PENDING)
            return null;
        // Restores the dashed 8-4-4-4-12 form: 0123456789abcdef0123456789abcdef becomes
        // 01234567-89ab-cdef-0123-456789abcdef.
        String requestId = requestHash.substring(0, 8) + "-" + requestHash.substring(8, 12) + "-"
                + requestHash.substring(12, 16) + "-" + requestHash.substring(16, 20) + "-"
                + requestHash.substring(20);
        return new JSONObject().put("requestId", requestId).put("accountHash", accountHash)
                .put("productId", products.get(0)).put("purchaseToken", purchase.getPurchaseToken())
                .put("quantity", 1).put("state", state == Purchase.PurchaseState.PURCHASED
                        ? "PURCHASED" : "PENDING");
    }

    @Override public void purchases(PaymentProvider.Result result) {
        connected(error -> {
            if (error != null) { result.complete(null, error); return; }
            client.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP).build(), (queryResult, query) ->
                            main.post(() -> {
                        try {
                            if (queryResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                                throw new IOException("Play purchases unavailable");
                            // Merging by token removes duplicates. Queried purchases are inserted
                            // last, so they override buffered ones with the same token.
                            HashMap<String, Purchase> byToken = new HashMap<>();
                            for (Purchase purchase : updates) byToken.put(purchase.getPurchaseToken(), purchase);
                            for (Purchase purchase : query) byToken.put(purchase.getPurchaseToken(), purchase);
                            // The buffer is cleared only after an OK query, so buffered purchases
                            // survive a failed one.
                            updates = Collections.emptyList();
                            JSONArray purchases = new JSONArray();
                            for (Purchase purchase : byToken.values()) {
                                JSONObject entry = describe(purchase);
                                if (entry != null) purchases.put(entry);
                            }
                            result.complete(new JSONObject().put("purchases", purchases), null);
                        } catch (Exception processing) { result.complete(null, processing); }
                    }));
        });
    }

    @Override public void launch(Activity activity, JSONObject request, PaymentProvider.Result result) {
        // Reloading the catalog first refreshes details, so the price checks run against what the
        // store returns now. A catalog error is rethrown into the catch below and reported as the
        // result's error.
        products((catalog, error) -> main.post(() -> {
            try {
                if (error != null) throw error;
                // Only one checkout runs at a time; a second launch fails instead of replacing the
                // pending result.
                if (checkout != null) throw new IOException("Play checkout already active");
                ProductDetails product = details.get(request.getString("productId"));
                JSONObject verified = product == null ? null : price(product);
                // A missing or changed price is answered as a normal PRICE_CHANGED reply, not as
                // an error.
                if (verified == null || !samePrice(request, verified)) {
                    result.complete(new JSONObject().put("status", "PRICE_CHANGED"), null);
                    return;
                }
                if (activity == null || activity.isFinishing() || activity.isDestroyed())
                    throw new IOException("Checkout activity unavailable");
                BillingFlowParams.ProductDetailsParams selected = BillingFlowParams
                        .ProductDetailsParams.newBuilder().setProductDetails(product)
                        .setOfferToken(offer(product).getOfferToken()).build();
                String accountHash = CompanionStore.purchaseHash(new CompanionStore(context)
                        .paymentToken());
                BillingFlowParams flow = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(Collections.singletonList(selected))
                        .setObfuscatedAccountId(accountHash)
                        .setObfuscatedProfileId(request.getString("requestId").replace("-", ""))
                        .build();
                // Set before launching so the listener, which reads checkout, finds this result.
                checkout = result;
                BillingResult started = client.launchBillingFlow(activity, flow);
                // A failed start clears checkout and answers at once, with cancelled true only for
                // USER_CANCELED.
                if (started.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    checkout = null;
                    result.complete(new JSONObject().put("status", "SDK_RETURNED")
                            .put("cancelled", started.getResponseCode()
                                    == BillingClient.BillingResponseCode.USER_CANCELED), null);
                }
                // The 120 s timeout is posted either way, but it completes the result only if that
                // result is still the pending checkout, so an already-answered result is not
                // completed twice.
                main.postDelayed(() -> {
                    if (checkout != result) return;
                    checkout = null;
                    try { result.complete(new JSONObject().put("status", "SDK_RETURNED"), null); }
                    catch (Exception timeout) { result.complete(null, timeout); }
                }, 120_000);
            } catch (Exception processing) { result.complete(null, processing); }
        }));
    }
}
