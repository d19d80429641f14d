/*
 * Store contract: register an update observer, fetch products, fetch purchases and start checkout,
 * each answering through PaymentProvider.Result.
 */
package com.garretro.takeandjam;

import android.app.Activity;

import org.json.JSONObject;

interface PlayStoreGateway {
    void observe(Runnable onPurchasesUpdated);
    void products(PaymentProvider.Result result);
    void purchases(PaymentProvider.Result result);
    void launch(Activity activity, JSONObject productBinding, PaymentProvider.Result result);
}
