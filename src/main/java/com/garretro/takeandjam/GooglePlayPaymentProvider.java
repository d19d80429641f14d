/*
 * Implements the Play channel of PaymentProvider, with each backend call and local-store step run
 * on one worker thread and each outcome reported through a Result callback. Loading products asks
 * the backend first and only then queries the Play gateway, checking that all six tier products
 * come back. Paying creates a backend intent, launches Play only while that intent is PENDING,
 * then either cancels after a price change or falls into recovery. Recovery matches Play purchases
 * to locally stored requests and asks the backend to verify, cancel or report status for each.
 * Delivery confirmation consumes a purchase only once a matching committed delivery is found.
 */
package com.garretro.takeandjam;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class GooglePlayPaymentProvider implements PaymentProvider {
    /**
     * Blocking unit of work for the worker; its returned object or thrown exception becomes what
     * the Result receives.
     */
    interface Work { JSONObject run() throws Exception; }

    private final Context context;
    private final GooglePlayApi api;
    private final PlayStoreGateway play;
    /**
     * A single thread runs the tasks submitted through execute one at a time, in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    GooglePlayPaymentProvider(
            Context context,
            GooglePlayApi api,
            PlayStoreGateway play
    ) {
        this.context = context;
        this.api = api;
        this.play = play;
    }

    @Override
    public String channel() { return "google_play"; }

    @Override
    public void observeUpdates(Runnable changed) {
        // Without a gateway the listener is simply not registered.
        if (play != null) play.observe(changed);
    }

    /**
     * Checked exceptions from the work are not rethrown; they reach the Result as the error,
     * paired with a null value.
     */
    private void execute(Result result, Work work) {
        worker.execute(() -> {
            try {
                result.complete(work.run(), null);
            } catch (Exception error) {
                result.complete(null, error);
            }
        });
    }

    @Override
    public void loadProducts(Result result) {
        // The backend response only acts as a switch: when it is not enabled, or there is no
        // gateway, the caller gets an empty, disabled catalog instead of an error.
        execute((products, error) -> {
            if (error != null) {
                result.complete(null, error);
            } else if (!products.optBoolean("enabled") || play == null) {
                try {
                    result.complete(new JSONObject()
                            .put("enabled", false)
                            .put("products", new JSONArray()),
                            null);
                } catch (Exception e) {
                    result.complete(null, e);
                }
            } else {
                play.products((playProducts, playError) -> {
                    try {
                        // Rethrowing the gateway error sends it through the same catch as
                        // validation failures.
                        if (playError != null) throw playError;
                        JSONArray list = playProducts.getJSONArray("products");
                        // Six entries are required, and each must be a distinct id from
                        // support_tier_01 to support_tier_06, so every tier appears exactly once.
                        if (list.length() != 6) throw new IOException("Incomplete Play products");
                        HashSet<String> seen = new HashSet<>();
                        for (int index = 0; index < list.length(); index++) {
                            JSONObject item = list.getJSONObject(index);
                            // For example, support_tier_07, a repeated id, 0 price micros,
                            // currency "usd" or an empty formatted price each reject the whole
                            // list.
                            if (!item.getString("productId").matches(
                                    "support_tier_0[1-6]")
                                    || !seen.add(item.getString("productId"))
                                    || item.getLong("priceMicros") <= 0
                                    || !item.getString("currency").matches("[A-Z]{3}")
                                    || item.getString("formattedPrice").isEmpty()) {
                                throw new IOException("Invalid Play price");
                            }
                        }
                        // The Play response itself is returned, with enabled set to true.
                        result.complete(playProducts.put("enabled", true), null);
                    } catch (Exception e) {
                        result.complete(null, e);
                    }
                });
            }
        }, api::products);
    }

    @Override
    public void pay(
            Activity activity, JSONObject request, Result result
    ) {
        // The intent is created first with the stored payment token. A status other than PENDING
        // is handed back unchanged and Play is never launched.
        execute((intent, error) -> {
            if (error != null) {
                result.complete(null, error);
            } else if (!"PENDING".equals(intent.optString("status"))) {
                result.complete(intent, null);
            } else if (play == null) {
                // A pending intent that cannot be launched here is reported as an error.
                result.complete(null, new IOException(
                        "Original payment channel required"));
            } else {
                // When the launch neither fails nor reports PRICE_CHANGED, recover runs next,
                // passing on the launch's cancelled flag.
                play.launch(activity, request, (launch, launchError) -> {
                    if (launchError != null) {
                        result.complete(null, launchError);
                    } else if ("PRICE_CHANGED".equals(
                            launch.optString("status"))) {
                        // The backend cancel and the local intent removal run on the worker. The
                        // launch response, not the cancel response, is what the caller receives.
                        execute(result, () -> {
                            api.cancel(
                                    new CompanionStore(context).paymentToken(),
                                    request);
                            new CompanionStore(context)
                                    .cancelPaymentIntent(request.getString(
                                            "requestId"));
                            return launch;
                        });
                    } else recover(
                            request,
                            launch.optBoolean("cancelled"),
                            result
                    );
                });
            }
        }, () -> api.create(
                new CompanionStore(context).paymentToken(),
                request));
    }

    @Override
    public void recover(
            JSONObject request, boolean launchCancelled, Result result
    ) {
        // With no gateway there are no Play purchases, so reconcile works from an empty list.
        if (play == null) execute(result, () -> reconcile(
                new JSONArray(), request, launchCancelled));
        else play.purchases((response, error) -> execute(result, () -> {
            JSONObject recovered = reconcile(
                    error == null ? response.getJSONArray("purchases")
                            : new JSONArray(),
                    request,
                    error == null && launchCancelled);
            if (error != null) recovered.put("retry", true);
            return recovered;
        }));
    }

    private JSONObject reconcile(
            JSONArray purchases, JSONObject request, boolean launchCancelled
    ) throws Exception {
        CompanionStore store = new CompanionStore(context);
        String token = store.paymentToken();
        String hash = CompanionStore.purchaseHash(token);
        JSONArray local = store.paymentRequests();
        // Local requests are indexed by requestId; when an id repeats, the later entry replaces
        // the earlier one.
        HashMap<String, JSONObject> byRequest = new HashMap<>();
        for (int index = 0; index < local.length(); index++) {
            JSONObject item = local.getJSONObject(index);
            byRequest.put(item.getString("requestId"), item);
        }
        for (int index = 0; index < purchases.length(); index++) {
            JSONObject purchase = purchases.getJSONObject(index);
            JSONObject item = byRequest.get(purchase.optString("requestId"));
            // A purchase is bound to a request only if the requestId, the hash of the current
            // token, the productId, a quantity of 1 and a PURCHASED or PENDING state all match.
            if (item != null && hash.equals(
                    purchase.optString("accountHash"))
                    && item.getString("productId").equals(
                    purchase.optString("productId"))
                    && purchase.optInt("quantity") == 1
                    && purchase.optString("state").matches(
                    "PURCHASED|PENDING")) {
                // The purchase token is stored locally and also copied onto the item, so the loop
                // below verifies that item.
                store.savePlayPurchase(
                        item.getString("requestId"),
                        purchase.getString("purchaseToken"));
                item.put("purchaseToken", purchase.getString("purchaseToken"));
            }
        }
        JSONArray receipts = new JSONArray();
        boolean retry = false;
        for (JSONObject item : byRequest.values()) {
            try {
                JSONObject receipt;
                // A 404 from verify means the backend has no intent for this request, so one is
                // created and verified again. Other statuses go to the outer catch.
                if (item.has("purchaseToken")) try {
                    receipt = api.verify(token, item);
                } catch (SupportApi.ApiException error) {
                    if (error.status != 404) throw error;
                    api.create(token, item);
                    receipt = api.verify(token, item);
                }
                else if (launchCancelled && request != null
                        && request.getString("requestId").equals(
                        item.getString("requestId"))) {
                    // Only the request whose launch was just cancelled is cancelled on the
                    // backend. It leaves the local store only when the backend answers ABANDONED.
                    receipt = api.cancel(token, item);
                    if ("ABANDONED".equals(receipt.optString("status"))) {
                        store.cancelPaymentIntent(item.getString("requestId"));
                    }
                }
                else receipt = api.status(token, item);
                receipts.put(receipt);
            } catch (SupportApi.ApiException error) {
                // A 404 drops this receipt without asking for a retry. Any other failure also
                // drops the receipt but sets retry. In both cases the loop moves on to the
                // remaining requests.
                if (error.status != 404) retry = true;
            } catch (Exception error) {
                retry = true;
            }
        }
        return new JSONObject()
                .put("receipts", receipts)
                .put("retry", retry);
    }

    @Override
    public void confirmDelivery(
            JSONObject request, Result result
    ) {
        execute(result, () -> {
            CompanionStore store = new CompanionStore(context);
            JSONArray pending = store.pendingDeliveries();
            boolean committed = false;
            // A delivery counts only if both requestId and tradeNo match the request.
            for (int index = 0; index < pending.length(); index++) {
                JSONObject item = pending.getJSONObject(index);
                if (item.getString("requestId").equals(
                        request.getString("requestId"))
                        && item.getString("tradeNo").equals(
                        request.getString("tradeNo"))) {
                    committed = true;
                }
            }
            if (!committed) {
                throw new IOException("No committed Play delivery");
            }
            // The purchase is consumed only after the committed delivery was found.
            JSONObject response = api.consume(
                    store.paymentToken(), request);
            // The call succeeds if the response reports consumed or a CLOSED status; any other
            // response is an error.
            if (!response.optBoolean("consumed")
                    && !"CLOSED".equals(response.optString("status"))) {
                throw new IOException("Unconfirmed consumption");
            }
            return response;
        });
    }
}
