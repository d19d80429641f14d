/*
 * Contract for a payment backend that lists products, runs a purchase from an Activity, recovers
 * an account's purchases and confirms delivery, each reporting through Result.
 */
package com.garretro.takeandjam;

import android.app.Activity;

import org.json.JSONObject;

interface PaymentProvider {
    interface Result { void complete(JSONObject data, Exception error); }
    String channel();
    /**
     * Does nothing by default, so implementations without update notices need not override it.
     */
    default void observeUpdates(Runnable onUpdate) {}
    void loadProducts(Result result);
    void pay(Activity host, JSONObject product, Result result);
    void recover(JSONObject account, boolean restore, Result result);
    void confirmDelivery(JSONObject delivery, Result result);
}
