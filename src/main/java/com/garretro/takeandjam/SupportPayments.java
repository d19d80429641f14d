/*
 * Runs supporter payments: it loads product tiers from a PaymentProvider, pays the payment
 * recorded as pending in CompanionStore, then reconciles results by recovering stored requests one
 * at a time, confirming pending deliveries and finally showing a thanks dialog for any stored
 * reveal. Provider callbacks are reposted to the main Handler, so busy, sdkActive, loading, notice
 * and products change on the main thread, and each change runs the observers registered through
 * observe. As an activity lifecycle listener it tracks the resumed LocalizedActivity and starts
 * recovery shortly after each resume. A recovery asked for while an operation runs sets
 * recoveryRequested and is replayed when that operation ends.
 */
package com.garretro.takeandjam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class SupportPayments implements Application.ActivityLifecycleCallbacks {
    /**
     * Set only by init, so get returns null until init has run.
     */
    private static SupportPayments shared;

    static SupportPayments get() {
        return shared;
    }

    /**
     * A second call replaces the shared instance and registers another listener, while the earlier
     * one stays registered.
     */
    static void init(Application app) {
        shared = new SupportPayments(app, PaymentChannel.create(app));
        app.registerActivityLifecycleCallbacks(shared);
    }

    private final Context context;
    private final PaymentProvider provider;
    /**
     * Providers for a channel other than provider.channel(); channelProvider builds each on first
     * use and reuses it afterwards.
     */
    private PaymentProvider legacyAlipay;
    private PaymentProvider legacyPlay;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<Runnable> observers = new HashSet<>();
    /**
     * Held weakly and cleared on pause, so get() is non-null only while a tracked activity is
     * resumed.
     */
    private WeakReference<Activity> foreground = new WeakReference<>(null);
    boolean enabled;
    boolean loading;
    /**
     * busy spans a whole pay, recover or delivery sequence until endOperation; sdkActive covers
     * only the wait for provider.pay to call back. Either one defers recovery.
     */
    boolean busy;
    JSONArray products = new JSONArray();
    String notice;
    private WeakReference<Activity> thanksOwner = new WeakReference<>(null);
    private boolean sdkActive;
    private boolean recoveryRequested;
    private AlertDialog thanks;
    /**
     * Caps re-polls of unconfirmed results; reset by a new purchase or by a PAID or CLOSED result.
     */
    private int polls;

    void observe(Runnable runnable) {
        observers.add(runnable);
    }

    void remove(Runnable runnable) {
        observers.remove(runnable);
    }

    private void changed() {
        // Iterating a copy lets an observer call observe or remove while being notified without a
        // ConcurrentModificationException.
        for (Runnable observer : new ArrayList<>(observers)) {
            observer.run();
        }
    }

    SupportPayments(Context context, PaymentProvider provider) {
        // The application context is preferred so this long-lived object does not hold an
        // activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.provider = provider;
        // Update notices may come from any thread; reposting orders them with other state changes,
        // and during an operation the recovery is deferred to endOperation.
        provider.observeUpdates(() -> main.post(() -> {
            if (!busy && !sdkActive) {
                recover();
            } else {
                recoveryRequested = true;
            }
        }));
    }

    SupportPayments(Context context, SupportApi api, PaymentLauncher launcher) {
        this(context, new AlipayPaymentProvider(context, api, launcher));
    }

    JSONObject pending() {
        try {
            return new CompanionStore(context).pendingPayment();
        } catch (Exception exception) {
            // A failed read is reported through notice and returned as null, so callers treat it
            // as no pending payment.
            notice = L10n.t("支持记录暂不可用，原文件已保留。");
            return null;
        }
    }

    boolean canPurchase() {
        try {
            // Needs products enabled, nothing running or loading, no pending payment, no
            // undelivered receipt and a non-empty candidates list; any store exception disables
            // purchasing.
            return enabled && !busy && !loading
                    && new CompanionStore(context).pendingPayment() == null
                    && new CompanionStore(context).pendingDeliveries().length() == 0
                    && !new CompanionStore(context).candidates().isEmpty();
        } catch (Exception exception) {
            return false;
        }
    }

    void loadProducts() {
        // Stops overlapping loads; the flag is cleared only inside the callback.
        if (loading) {
            return;
        }
        loading = true;
        changed();
        provider.loadProducts((data, error) -> main.post(() -> {
            loading = false;
            // optBoolean gives false for a missing key, so a reply without "enabled" keeps
            // purchasing off.
            enabled = error == null && data != null && data.optBoolean("enabled");
            // optJSONArray returns null for a missing or non-array value, which the next check
            // turns into an empty array.
            products = data == null ? new JSONArray() : data.optJSONArray("products");
            if (products == null) {
                products = new JSONArray();
            }
            // An error notice wins; a successful reply with enabled false gets its own notice;
            // only an enabled success clears notice.
            notice = error != null ? L10n.t("暂时无法获取支持档位，请稍后重试。")
                    : (!enabled ? L10n.t("打赏暂未开放，请稍后再试。") : null);
            changed();
        }));
    }

    void purchase(Activity owner, JSONObject product) {
        if (!canPurchase()) {
            return;
        }
        try {
            // The intent is stored before paying because payPending reads it back through
            // pending(); a save failure stops before anything is launched.
            new CompanionStore(context).beginPayment(product, provider.channel());
            polls = 0;
            payPending(owner);
        } catch (Exception exception) {
            notice = L10n.t("无法保存支持记录，暂不发起支付。");
            changed();
        }
    }

    /**
     * Same channel gives the main provider; "alipay" gives the Alipay provider, and every other
     * name falls through to the Google Play provider.
     */
    private PaymentProvider channelProvider(String channel) {
        if (provider.channel().equals(channel)) {
            return provider;
        }
        if ("alipay".equals(channel)) {
            if (legacyAlipay == null) {
                legacyAlipay = new AlipayPaymentProvider(context, new SupportApi(), null);
            }
            return legacyAlipay;
        }
        if (legacyPlay == null) {
            legacyPlay = new GooglePlayPaymentProvider(context, new GooglePlayApi(), null);
        }
        return legacyPlay;
    }

    void payPending(Activity owner) {
        if (busy || owner.isFinishing()) {
            return;
        }
        JSONObject pending = pending();
        if (pending == null) {
            return;
        }
        // A record without "channel" counts as "alipay". A record from another channel, or one
        // already holding a purchaseToken, is reconciled instead of paid again.
        if (!provider.channel().equals(pending.optString("channel", "alipay"))
                || pending.has("purchaseToken")) {
            recover();
            return;
        }
        busy = true;
        sdkActive = true;
        notice = null;
        changed();
        // Error goes to failed; SDK_RETURNED releases busy and recovers with the cancel flag;
        // PRICE_CHANGED reloads products; any other status is handled as a final result.
        provider.pay(owner, pending, (data, error) -> main.post(() -> {
            sdkActive = false;
            if (error != null) {
                failed();
            } else if ("SDK_RETURNED".equals(data.optString("status"))) {
                busy = false;
                notice = L10n.t(data.optBoolean("cancelled") ? "已取消支付。" : "正在等待支付宝确认");
                changed();
                // busy was cleared just above, so this recovery runs now instead of being
                // deferred.
                recover(data.optBoolean("cancelled"));
            } else if ("PRICE_CHANGED".equals(data.optString("status"))) {
                busy = false;
                notice = L10n.t("支持档位价格已更新，请重新选择。");
                changed();
                loadProducts();
            } else {
                finishResult(data);
            }
        }));
    }

    void recover() {
        recover(false);
    }

    private void recover(boolean cancelled) {
        if (busy || sdkActive) {
            recoveryRequested = true;
            return;
        }
        try {
            CompanionStore store = new CompanionStore(context);
            JSONObject pending = store.pendingPayment();
            // Google Play recovery runs when the main provider is Google Play or when stored
            // payment requests exist.
            boolean googleRequests = "google_play".equals(provider.channel())
                    || store.paymentRequests().length() > 0;
            JSONArray alipayRequests = store.archivedAlipayPayments();
            if (pending != null && "alipay".equals(pending.optString("channel", "alipay"))) {
                // The pending Alipay record joins the archived ones, which is how explicitCancel
                // can match it by requestId.
                alipayRequests.put(pending);
            }
            // With nothing to reconcile it goes straight to the thanks dialog without marking
            // busy.
            if (pending == null && !googleRequests && alipayRequests.length() == 0
                    && store.pendingDeliveries().length() == 0) {
                showThanks();
                return;
            }
            busy = true;
            changed();
            // Order: every Alipay request in turn, then Google Play recovery if needed, then
            // deliveries from index 0; that chain ends in endOperation, which clears busy.
            recoverAlipay(alipayRequests, 0, pending, cancelled, () -> {
                if (googleRequests) {
                    channelProvider("google_play").recover(pending, cancelled, (data, error) -> main.post(() -> {
                        if (error != null) {
                            notice = L10n.t("尚未确认这次打赏的结果，请核对打赏结果，无需再次支付。");
                        } else {
                            acceptResult(data);
                        }
                        // Deliveries are retried whether or not Google Play recovery reported an
                        // error.
                        retryDeliveries(0);
                    }));
                } else {
                    retryDeliveries(0);
                }
            });
        } catch (Exception exception) {
            failed();
        }
    }

    private void recoverAlipay(JSONArray requests, int index, JSONObject pending, boolean cancelled,
            Runnable done) throws Exception {
        // Each request is recovered only after the previous callback ran, so calls never overlap.
        // With two requests: index 0 calls back into index 1, whose callback reaches index 2 and
        // runs done.
        if (index >= requests.length()) {
            done.run();
            return;
        }
        JSONObject request = requests.getJSONObject(index);
        // Only the request whose requestId matches the pending record is passed the cancel flag;
        // the rest get false.
        boolean explicitCancel = cancelled && pending != null
                && request.getString("requestId").equals(pending.getString("requestId"));
        channelProvider("alipay").recover(request, explicitCancel, (data, error) -> main.post(() -> {
            if (error == null) {
                acceptResult(data);
            } else if (!(error instanceof SupportApi.ApiException)
                    || ((SupportApi.ApiException) error).status != 404) {
                notice = L10n.t("尚未确认这次打赏的结果，请核对打赏结果，无需再次支付。");
            }
            try {
                recoverAlipay(requests, index + 1, pending, cancelled, done);
            } catch (Exception exception) {
                failed();
            }
        }));
    }

    /**
     * Releases a pending payment made on another channel so a new purchase can start on the
     * current provider.
     */
    void switchPaymentChannel() {
        if (busy || sdkActive) {
            return;
        }
        JSONObject pending = pending();
        if (pending == null || provider.channel().equals(pending.optString("channel", "alipay"))) {
            return;
        }
        busy = true;
        changed();
        // Recovered as cancelled through the provider for the record's own channel.
        channelProvider(pending.optString("channel", "alipay"))
                .recover(pending, true, (data, error) -> main.post(() -> {
                    try {
                        if (error == null) {
                            acceptResult(data);
                        }
                        CompanionStore store = new CompanionStore(context);
                        JSONObject current = store.pendingPayment();
                        // Archived only if the same request is still pending after acceptResult,
                        // so a recorded or closed payment is left alone.
                        if (current != null && pending.getString("requestId")
                                .equals(current.getString("requestId"))) {
                            store.archivePaymentIntent(pending.getString("requestId"));
                            notice = L10n.t("已保留原支付记录，可使用当前版本的支付方式继续支持。");
                        }
                        retryDeliveries(0);
                    } catch (Exception exception) {
                        failed();
                    }
                }));
    }

    private void finishResult(JSONObject data) {
        acceptResult(data);
        retryDeliveries(0);
    }

    private void acceptResult(JSONObject data) {
        try {
            // A batch is applied receipt by receipt through this same method; the retry flag only
            // sets a notice.
            if (data.has("receipts")) {
                JSONArray receipts = data.getJSONArray("receipts");
                for (int index = 0; index < receipts.length(); index += 1) {
                    acceptResult(receipts.getJSONObject(index));
                }
                if (data.optBoolean("retry")) {
                    notice = L10n.t("尚未确认这次打赏的结果，请核对打赏结果，无需再次支付。");
                }
                return;
            }
            CompanionStore store = new CompanionStore(context);
            String status = data.getString("status");
            if (status.equals("PAID")) {
                store.recordVerifiedPayment(data);
                notice = null;
                polls = 0;
            } else if (status.equals("CLOSED")) {
                store.closeVerifiedPayment(data);
                notice = L10n.t("这次打赏未完成，你可以重新选择支持档位。");
                polls = 0;
            } else if (status.equals("ABANDONED")) {
                notice = L10n.t("已取消支付。");
            } else {
                notice = L10n.t("尚未确认这次打赏的结果，请核对打赏结果，无需再次支付。");
                // Post-increment means polls 0 to 4 schedule a retry, so at most five re-polls,
                // 2.5 s apart, until a reset; each is skipped if no activity is resumed by then.
                if (polls++ < 5) {
                    main.postDelayed(() -> {
                        if (foreground.get() != null) {
                            recover();
                        }
                    }, 2500);
                }
            }
        } catch (Exception exception) {
            notice = L10n.t("支持记录未能保存，请核对打赏结果，无需再次支付。");
        }
    }

    private void retryDeliveries(int index) {
        try {
            // Re-read on every step because a stored confirmation changes the list.
            JSONArray deliveries = new CompanionStore(context).pendingDeliveries();
            if (index >= deliveries.length()) {
                endOperation();
                return;
            }
            JSONObject delivery = deliveries.getJSONObject(index);
            busy = true;
            channelProvider("google_play").confirmDelivery(delivery, (data, error) -> main.post(() -> {
                if (error == null) {
                    try {
                        CompanionStore store = new CompanionStore(context);
                        if ("CLOSED".equals(data.optString("status"))) {
                            store.closeVerifiedPayment(data);
                        } else {
                            store.confirmDelivery(data.getString("requestId"), data.getString("tradeNo"));
                        }
                        // The index stays the same after a successful update because the next call
                        // re-reads the list; an error or save failure advances past the entry.
                        retryDeliveries(index);
                        return;
                    } catch (Exception exception) {
                        notice = L10n.t("支持记录未能保存，请核对打赏结果，无需再次支付。");
                    }
                }
                retryDeliveries(index + 1);
            }));
        } catch (Exception exception) {
            failed();
        }
    }

    private void endOperation() {
        busy = false;
        sdkActive = false;
        changed();
        // Recovery is posted at 500 ms and the dialog at 750 ms, so a replayed recovery that sets
        // busy again makes showThanks return early.
        main.postDelayed(this::showThanks, 750);
        if (recoveryRequested) {
            recoveryRequested = false;
            main.postDelayed(this::recover, 500);
        }
    }

    private void failed() {
        notice = L10n.t("尚未确认这次打赏的结果，请核对打赏结果，无需再次支付。");
        endOperation();
    }

    private void showThanks() {
        Activity owner = foreground.get();
        // At most one dialog, only over a live resumed activity and only while idle.
        if (owner == null || owner.isFinishing() || owner.isDestroyed() || busy || sdkActive
                || thanks != null && thanks.isShowing()) {
            return;
        }
        try {
            CompanionStore store = new CompanionStore(context);
            JSONObject reveal = store.paymentReveal();
            if (reveal == null) {
                return;
            }
            thanksOwner = new WeakReference<>(owner);
            // The callback marks the reveal dismissed in the store; a failure there goes to
            // notice.
            thanks = SupportThanks.show(owner, store, reveal, () -> {
                try {
                    new CompanionStore(context).dismissPaymentReveal(reveal.getString("requestId"));
                } catch (Exception exception) {
                    notice = L10n.t("支持记录未能保存，请核对打赏结果，无需再次支付。");
                    changed();
                }
            });
            // Clearing these on dismiss lets the next showThanks build a new dialog.
            thanks.setOnDismissListener(dialog -> {
                thanks = null;
                thanksOwner.clear();
            });
        } catch (Exception exception) {
            notice = L10n.t("支持记录未能保存，请核对打赏结果，无需再次支付。");
            changed();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Only LocalizedActivity instances count as the foreground.
        if (!(activity instanceof LocalizedActivity)) {
            return;
        }
        foreground = new WeakReference<>(activity);
        // Skipped if another activity resumed or this one paused within the 750 ms.
        main.postDelayed(() -> {
            if (foreground.get() == activity) {
                recover();
            }
        }, 750);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (foreground.get() == activity) {
            foreground.clear();
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The dialog is dismissed with its owning activity so it does not outlive that window.
        if (thanks != null && thanksOwner.get() == activity) {
            thanks.dismiss();
            thanks = null;
            thanksOwner.clear();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    /**
     * Takes an order string and returns the result as a string map; failures come back as
     * exceptions.
     */
    interface PaymentLauncher {
        Map<String, String> pay(Activity owner, String orderInfo) throws Exception;
    }
}
