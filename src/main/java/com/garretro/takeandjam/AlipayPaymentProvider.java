/*
 * Adapts the PaymentProvider contract to the alipay channel. Product listing, payment and recovery
 * each run as a Work on one background thread, and each reports either a JSONObject or the thrown
 * exception to its Result. pay asks the SupportApi to create an order with the stored payment
 * token, and it hands the returned orderInfo to the launcher only when the server answers PENDING.
 */
package com.garretro.takeandjam;

import android.app.Activity;
import android.content.Context;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AlipayPaymentProvider implements PaymentProvider {
    interface Work { JSONObject run() throws Exception; }
    private final Context context;
    /**
     * A single thread runs queued calls one after another in submission order, so a recover never
     * overlaps a pay that was submitted earlier.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final SupportApi api;
    private final SupportPayments.PaymentLauncher launcher;
    AlipayPaymentProvider(Context context, SupportApi api, SupportPayments.PaymentLauncher launcher) {
        this.context = context;
        this.api = api;
        this.launcher = launcher;
    }
    public String channel() { return "alipay"; }
    /**
     * Every outcome, including a missing launcher or a server error, reaches the callback through
     * complete rather than being thrown to the caller.
     */
    private void execute(Result result, Work work) {
        worker.execute(() -> {
            try { result.complete(work.run(), null); } catch (Exception e) { result.complete(null, e); }
        });
    }
    public void loadProducts(Result result) { execute(result, api::products); }
    public void pay(Activity activity, JSONObject product, Result result) {
        execute(result, () -> {
            if (launcher == null) throw new IllegalStateException("Original payment channel required");
            JSONObject status = api.create(new CompanionStore(context).paymentToken(), product);
            if (!"PENDING".equals(status.optString("status"))) return status;
            String order = status.optString("orderInfo");
            // An empty or oversized order string, or an activity that is closing, skips the
            // launcher and returns the server status unchanged.
            if (order.isEmpty() || order.length() > 100000 || activity.isFinishing() || activity.isDestroyed()) return status;
            Map<String, String> result_ = launcher.pay(activity, order);
            // Only the launcher's return is reported: a resultStatus of "6001" sets cancelled, and
            // any other value or a null map leaves cancelled false.
            return new JSONObject().put("status", "SDK_RETURNED")
                .put("cancelled", result_ != null && "6001".equals(result_.get("resultStatus")));
        });
    }
    public void recover(JSONObject status, boolean confirm, Result result) {
        execute(result, () -> {
            String token = new CompanionStore(context).paymentToken();
            try { return api.status(token, status, confirm); } catch (SupportApi.ApiException e) {
                if (e.status != 404 || launcher == null) throw e;
                // An unknown payment is created again when a launcher is available.
                return api.create(token, status);
            }
        });
    }
    /**
     * The given status completes at once on the caller's thread, not on the worker thread like the
     * other calls.
     */
    public void confirmDelivery(JSONObject status, Result result) { result.complete(status, null); }
}
