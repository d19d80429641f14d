/*
 * Keeps per-installation JSON state for a companion-artist feature, next to a catalog of artists
 * and messages read from bundled assets. Every method that changes state takes the shared static
 * lock, reloads the file, edits a deep copy, and commits it through ScoreFiles.write before
 * swapping it in. If a check or the write throws, the in-memory state is left unchanged. Payments
 * move from a single pendingPayment through per-channel archives into paidRequests receipts, and
 * Play results also wait in pendingDelivery. A verified payment or a confirmed share assigns a
 * random eligible artist, and daily() picks one stable message per artist and day.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class CompanionStore {
    /**
     * Genre keys and their display labels, listed in the same order with 14 entries each.
     */
    static final String[] GENRES = {"pop", "cpop", "rock", "jazz", "blues", "classical", "folk", "funk", "soul", "metal", "indie", "country", "electronic", "worship"};
    static final String[] LABELS = {"流行", "华语流行", "摇滚", "爵士", "布鲁斯", "古典", "民谣", "放克", "灵魂 / R&B", "金属", "独立", "乡村", "电子", "敬拜"};

    /**
     * Parsed once in the constructor and never written back. Only entries that pass available()
     * are offered or assigned.
     */
    final JSONObject catalog;
    private final Context context;
    private final File file;
    /**
     * Static, so every instance in the process serializes on one lock for the one file. Each
     * instance then refreshes its own state through reload().
     */
    private static final Object LOCK = new Object();
    /**
     * The last loaded or committed copy. Some readers (chosen, artist, showMark, awaiting) use it
     * without reloading.
     */
    private JSONObject state;

    /**
     * Reads of the catalog are capped at 10,000,000 bytes by bounded(). A first run builds fresh
     * state with a random installation UUID and empty collections, but nothing is written until
     * the first commit. An existing file that fails validateState makes the constructor throw
     * instead of replacing it.
     */
    CompanionStore(Context context) throws Exception {
        this.context = context;
        file = new File(context.getFilesDir(), "companion.json");
        try (InputStream input = context.getAssets().open("companions/catalog.json")) {
            catalog = new JSONObject(new String(ScoreStudioActivity.bounded(input, 10_000_000), StandardCharsets.UTF_8));
        }
        synchronized (LOCK) {
            state = file.exists() ? new JSONObject(new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8))
                    : new JSONObject().put("installation", UUID.randomUUID().toString()).put("genres", new JSONArray())
                    .put("history", new JSONObject()).put("historyKeys", new JSONArray()).put("recent", new JSONArray());
            validateState();
        }
    }

    /**
     * The write happens before the assignment, so a failed write keeps the old state. The revision
     * only advances after a successful write.
     */
    private void commit(JSONObject value) throws Exception { ScoreFiles.write(file, value.toString().getBytes(StandardCharsets.UTF_8)); state = value; revision++; }
    /**
     * Counts commits in this process, so the home page redraws its companion card (artist,
     * showMark) after any change to the store.
     */
    private static volatile long revision;
    /**
     * Callers compare this value with the one they last saw to know whether any commit happened
     * since.
     */
    static long homeRevision() { return revision; }
    /**
     * When the file is still absent, the in-memory fresh state and its generated installation id
     * are kept. Otherwise, commits made through other instances sharing the file are picked up
     * here.
     */
    private void reload() throws Exception {
        if (!file.exists()) return;
        state = new JSONObject(new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8));
        validateState();
    }

    /**
     * The getX calls throw when a required key is missing or has the wrong type. Each archived
     * request is also checked to be filed under its own requestId.
     */
    private void validateState() throws Exception {
        UUID.fromString(state.getString("installation"));
        state.getJSONArray("genres"); state.getJSONObject("history");
        state.getJSONArray("historyKeys"); state.getJSONArray("recent");
        if (state.has("pendingPayment")) validatePending(state.getJSONObject("pendingPayment"));
        if (state.has("playRequests")) {
            JSONObject requests = state.getJSONObject("playRequests"); Iterator<String> iterator = requests.keys();
            while (iterator.hasNext()) {
                String requestId = iterator.next(); JSONObject request = requests.getJSONObject(requestId);
                validatePending(request); if (!requestId.equals(request.getString("requestId"))
                        || !"google_play".equals(request.getString("channel"))) throw new IOException("Invalid payment context");
            }
        }
        if (state.has("alipayRequests")) {
            JSONObject requests = state.getJSONObject("alipayRequests");
            Iterator<String> iterator = requests.keys();
            while (iterator.hasNext()) {
                String requestId = iterator.next(); JSONObject request = requests.getJSONObject(requestId);
                validatePending(request); if (!requestId.equals(request.getString("requestId"))
                        || !"alipay".equals(request.optString("channel", "alipay"))) throw new IOException("Invalid Alipay recovery context");
            }
        }
        if (state.has("pendingDelivery")) state.getJSONObject("pendingDelivery");
        // The token format is the same 43-character URL-safe pattern that beginPayment produces
        // from 32 random bytes.
        if (state.has("paymentToken") && !state.getString("paymentToken").matches("[A-Za-z0-9_-]{43}"))
            throw new IOException("支持记录暂不可用，原文件已保留。");
        if (state.has("paidRequests")) state.getJSONObject("paidRequests");
        if (state.has("paymentReveal")) state.getJSONObject("paymentReveal");
    }
    /**
     * Returns a copy, so callers cannot change the held state by editing the result.
     */
    JSONObject pendingPayment() throws Exception { synchronized (LOCK) { reload(); JSONObject value = state.optJSONObject("pendingPayment"); return value == null ? null : new JSONObject(value.toString()); } }
    /**
     * optString yields an empty string when no token exists, which fails the pattern. So this
     * throws until the first beginPayment has created a token.
     */
    String paymentToken() throws Exception { synchronized (LOCK) { reload(); String token = state.optString("paymentToken"); if (!token.matches("[A-Za-z0-9_-]{43}")) throw new IOException("支持记录暂不可用，原文件已保留。"); return token; } }

    /**
     * Rejects doubles and strings. For example, 1.5 or "100" would otherwise pass through
     * getLong's coercion.
     */
    private static boolean whole(Object value) { return value instanceof Integer || value instanceof Long; }
    /**
     * A missing channel means alipay. The requestId must round-trip through UUID unchanged, so an
     * uppercase UUID is rejected because toString() lowercases it. Product ids run from
     * support_tier_01 to support_tier_06.
     */
    private static void validatePending(JSONObject value) throws Exception {
        String requestId = value.getString("requestId"); String channel = value.optString("channel", "alipay");
        if (!UUID.fromString(requestId).toString().equals(requestId) || !value.getString("productId").matches("support_tier_0[1-6]")
                || value.getJSONArray("candidates").length() == 0) throw new IOException("Invalid payment context");
        if ("alipay".equals(channel)) {
            // The Alipay amount must be a whole number from 1 to 10,000 fen.
            if (!whole(value.get("amountFen")) || value.getLong("amountFen") <= 0 || value.getLong("amountFen") > 10_000)
                throw new IOException("Invalid payment amount");
        } else if ("google_play".equals(channel)) {
            if (!whole(value.get("priceMicros")) || value.getLong("priceMicros") <= 0
                    || !value.getString("currency").matches("[A-Z]{3}") || value.getString("formattedPrice").isEmpty())
                throw new IOException("Invalid Play price");
            // A Play purchase token is optional here, but when present it must be 8 to 8192
            // characters, the same bounds savePlayPurchase enforces.
            if (value.has("purchaseToken") && (value.getString("purchaseToken").length() < 8
                    || value.getString("purchaseToken").length() > 8192)) throw new IOException("Invalid purchase token");
        } else throw new IOException("Unknown payment channel");
    }

    /**
     * Produces the 64-character lowercase hex SHA-256 of the token's UTF-8 bytes. matchPayment
     * compares this against purchaseTokenHash and against the tradeNo suffix after "google_play:".
     */
    static String purchaseHash(String token) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));
        StringBuilder output = new StringBuilder(); for (byte value : digest) output.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
        return output.toString();
    }
    /**
     * Alipay shortcut. The two-argument overload sets the currency to CNY itself for this channel.
     */
    JSONObject beginPayment(String productId, int amountFen) throws Exception {
        return beginPayment(new JSONObject().put("productId", productId).put("amountFen", amountFen).put("currency", "CNY"), "alipay");
    }

    /**
     * Only one pendingPayment may exist at a time. The ids of the artists eligible right now are
     * stored as candidates, so later genre or catalog changes cannot widen what this payment may
     * grant. Any channel other than alipay or google_play fails in validatePending.
     */
    JSONObject beginPayment(JSONObject item, String channel) throws Exception {
        synchronized (LOCK) {
        reload(); if (state.has("pendingPayment")) throw new IOException("请先核对上次打赏的结果。");
        ArrayList<JSONObject> eligible = candidates();
        if (eligible.isEmpty()) throw new IOException("伙伴内容暂不可用，暂不接受支持。");
        JSONArray candidates = new JSONArray(); for (JSONObject artist : eligible) candidates.put(artist.getString("id"));
        JSONObject value = new JSONObject().put("requestId", UUID.randomUUID().toString())
                .put("productId", item.getString("productId")).put("channel", channel)
                .put("candidates", candidates).put("startedAt", System.currentTimeMillis());
        if ("alipay".equals(channel)) value.put("amountFen", item.get("amountFen")).put("currency", "CNY");
        else if ("google_play".equals(channel)) value.put("priceMicros", item.get("priceMicros"))
                .put("currency", item.getString("currency")).put("formattedPrice", item.getString("formattedPrice"));
        // Validation runs before the state is copied or changed, so a bad price commits nothing.
        validatePending(value); JSONObject next = new JSONObject(state.toString());
        // The token is created once per installation and reused by later payments.
        if (!next.has("paymentToken")) {
            byte[] token = new byte[32]; new SecureRandom().nextBytes(token);
            next.put("paymentToken", Base64.encodeToString(token, 11));
        }
        next.put("pendingPayment", value);
        // Play intents are also filed in playRequests. That copy survives cancelPaymentIntent, so
        // paymentRequests can still recover it.
        if ("google_play".equals(channel)) {
            JSONObject requests = next.optJSONObject("playRequests");
            if (requests == null) { requests = new JSONObject(); next.put("playRequests", requests); }
            requests.put(value.getString("requestId"), new JSONObject(value.toString()));
        }
        commit(next); return new JSONObject(value.toString());
        }
    }

    /**
     * Attaching the same token again is accepted, but a different token for a request that already
     * has one is rejected. The pending copy is replaced as well, so both places carry the token.
     */
    void savePlayPurchase(String requestId, String purchaseToken) throws Exception {
        synchronized (LOCK) {
            reload(); if (purchaseToken == null || purchaseToken.length() < 8 || purchaseToken.length() > 8192)
                throw new IOException("Invalid purchase token");
            JSONObject next = new JSONObject(state.toString()); JSONObject requests = next.optJSONObject("playRequests");
            JSONObject context = requests == null ? null : requests.optJSONObject(requestId);
            if (context == null || (!context.optString("purchaseToken").isEmpty() && !purchaseToken.equals(context.getString("purchaseToken"))))
                throw new IOException("Mismatched purchase context");
            context.put("purchaseToken", purchaseToken); JSONObject pending = next.optJSONObject("pendingPayment");
            if (pending != null && requestId.equals(pending.getString("requestId"))) next.put("pendingPayment", new JSONObject(context.toString()));
            commit(next);
        }
    }

    /**
     * Returns copies of every Play intent still on file, whether or not it is pending.
     */
    JSONArray paymentRequests() throws Exception {
        synchronized (LOCK) {
            reload(); JSONArray output = new JSONArray(); JSONObject requests = state.optJSONObject("playRequests");
            if (requests != null) { Iterator<String> iterator = requests.keys(); while (iterator.hasNext()) output.put(new JSONObject(requests.getJSONObject(iterator.next()).toString())); }
            return output;
        }
    }

    /**
     * Returns copies of the verified Play results that have not yet been confirmed as delivered.
     */
    JSONArray pendingDeliveries() throws Exception {
        synchronized (LOCK) {
            reload(); JSONArray output = new JSONArray(); JSONObject pending = state.optJSONObject("pendingDelivery");
            if (pending != null) { Iterator<String> iterator = pending.keys(); while (iterator.hasNext()) output.put(new JSONObject(pending.getJSONObject(iterator.next()).toString())); }
            return output;
        }
    }

    /**
     * The second argument must equal the trade number stored for requestId in paidRequests. The
     * receipt itself stays, so a replayed result is still caught by recordVerifiedPayment.
     */
    void confirmDelivery(String requestId, String purchaseToken) throws Exception {
        synchronized (LOCK) {
            reload(); JSONObject next = new JSONObject(state.toString()); JSONObject paid = next.optJSONObject("paidRequests");
            JSONObject pending = next.optJSONObject("pendingDelivery");
            if (paid == null || !purchaseToken.equals(paid.optString(requestId))) throw new IOException("Mismatched delivery");
            if (pending != null) pending.remove(requestId);
            JSONObject requests = next.optJSONObject("playRequests"); if (requests != null) requests.remove(requestId);
            commit(next);
        }
    }

    /**
     * Only a pending Play intent can be cancelled. Its playRequests entry is kept.
     */
    void cancelPaymentIntent(String requestId) throws Exception {
        synchronized (LOCK) {
            reload(); JSONObject pending = state.optJSONObject("pendingPayment");
            if (pending == null || !requestId.equals(pending.getString("requestId")) || !"google_play".equals(pending.optString("channel")))
                throw new IOException("Mismatched cancellation");
            JSONObject next = new JSONObject(state.toString()); next.remove("pendingPayment"); commit(next);
        }
    }

    JSONArray archivedAlipayPayments() throws Exception {
        synchronized (LOCK) {
            reload(); JSONArray output = new JSONArray(); JSONObject requests = state.optJSONObject("alipayRequests");
            if (requests != null) { Iterator<String> iterator = requests.keys();
                while (iterator.hasNext()) output.put(new JSONObject(requests.getJSONObject(iterator.next()).toString())); }
            return output;
        }
    }

    /**
     * Does nothing when no payment is pending. Otherwise the pending intent moves into its
     * channel's archive, keyed by requestId.
     */
    void archivePaymentIntent(String requestId) throws Exception {
        synchronized (LOCK) {
            reload(); JSONObject pending = state.optJSONObject("pendingPayment");
            if (pending == null) return;
            if (!requestId.equals(pending.getString("requestId"))) throw new IOException("Mismatched payment intent");
            JSONObject next = new JSONObject(state.toString());
            String key = "google_play".equals(pending.optString("channel", "alipay")) ? "playRequests" : "alipayRequests";
            JSONObject archive = next.optJSONObject(key);
            if (archive == null) { archive = new JSONObject(); next.put(key, archive); }
            archive.put(requestId, new JSONObject(pending.toString())); next.remove("pendingPayment"); commit(next);
        }
    }

    /**
     * Looks first at the pending intent, then at the channel's archive. Returns null when neither
     * holds requestId.
     */
    private JSONObject paymentContext(String channel, String requestId) {
        JSONObject pending = state.optJSONObject("pendingPayment");
        if (pending != null && requestId.equals(pending.optString("requestId"))
                && channel.equals(pending.optString("channel", "alipay"))) return pending;
        JSONObject requests = state.optJSONObject("google_play".equals(channel) ? "playRequests" : "alipayRequests");
        return requests == null ? null : requests.optJSONObject(requestId);
    }

    /**
     * Request id, product and channel must agree. Alipay also needs the same whole amountFen. Play
     * needs the hash of the stored purchaseToken, and getString throws when that token was never
     * saved.
     */
    private void matchPayment(JSONObject result, JSONObject context) throws Exception {
        String channel = result.optString("channel", "alipay");
        if (context == null || !context.getString("requestId").equals(result.optString("requestId"))
                || !context.getString("productId").equals(result.optString("productId"))
                || !channel.equals(context.optString("channel", "alipay"))) throw new IOException("Mismatched payment order");
        if ("alipay".equals(channel)) {
            if (!whole(result.opt("amountFen")) || context.getInt("amountFen") != result.getInt("amountFen")) throw new IOException("Mismatched amount");
        } else if (!purchaseHash(context.getString("purchaseToken")).equals(result.optString("purchaseTokenHash"))
                || !result.optString("tradeNo").equals("google_play:" + result.optString("purchaseTokenHash"))) throw new IOException("Mismatched Play purchase");
    }

    /**
     * Returns false, with no change, for an exact replay. Example: with paidRequests {A: "T1"},
     * result A/T1 returns false, A/T2 throws "Inconsistent payment", and B/T1 throws "Purchase
     * already granted".
     */
    boolean recordVerifiedPayment(JSONObject result) throws Exception {
        synchronized (LOCK) {
        reload(); String requestId = result.optString("requestId"); String tradeNo = result.optString("tradeNo"); String channel = result.optString("channel", "alipay");
        if (!"PAID".equals(result.optString("status")) || tradeNo.isEmpty() || tradeNo.length() > 128
                || !whole(result.opt("paidAt")) || result.optLong("paidAt") <= 0) throw new IOException("Unverified payment");
        JSONObject paid = state.optJSONObject("paidRequests");
        if (paid != null) {
            if (paid.has(requestId)) {
                if (tradeNo.equals(paid.optString(requestId))) return false;
                throw new IOException("Inconsistent payment");
            }
            Iterator<String> iterator = paid.keys();
            while (iterator.hasNext()) if (tradeNo.equals(paid.optString(iterator.next()))) throw new IOException("Purchase already granted");
        }
        JSONObject context = paymentContext(channel, requestId); matchPayment(result, context);
        // Candidates snapshotted at beginPayment are intersected with artists that are still
        // available now.
        ArrayList<JSONObject> choices = new ArrayList<>(); JSONArray artists = catalog.getJSONArray("artists");
        JSONArray candidates = context.getJSONArray("candidates");
        for (int index = 0; index < artists.length(); index++) {
            JSONObject artist = artists.getJSONObject(index); if (available(artist) && contains(candidates, artist.getString("id"))) choices.add(artist);
        }
        // Avoids reassigning the current artist unless it is the only choice left.
        if (choices.size() > 1) choices.removeIf(artist -> artist.optString("id").equals(state.optString("artist")));
        if (choices.isEmpty()) throw new IOException("伙伴内容暂未准备好，请稍后核对打赏结果。");
        JSONObject chosen = choices.get(new SecureRandom().nextInt(choices.size()));
        JSONObject next = new JSONObject(state.toString()); JSONObject receipts = next.optJSONObject("paidRequests");
        if (receipts == null) { receipts = new JSONObject(); next.put("paidRequests", receipts); }
        // The receipt maps requestId to tradeNo and is what the replay checks above consult.
        receipts.put(requestId, tradeNo);
        next.put("artist", chosen.getString("id")).put("source", channel)
                .put("paymentReveal", new JSONObject().put("requestId", requestId).put("artist", chosen.getString("id")));
        // The intent leaves pendingPayment only if it is the one being recorded. An archived
        // request leaves any other pending intent untouched.
        JSONObject pending = next.optJSONObject("pendingPayment"); if (pending != null && requestId.equals(pending.getString("requestId"))) next.remove("pendingPayment");
        if ("google_play".equals(channel)) {
            JSONObject deliveries = next.optJSONObject("pendingDelivery");
            if (deliveries == null) { deliveries = new JSONObject(); next.put("pendingDelivery", deliveries); }
            // Play results wait here until confirmDelivery removes them.
            deliveries.put(requestId, new JSONObject(result.toString()));
        }
        if ("alipay".equals(channel)) { JSONObject archive = next.optJSONObject("alipayRequests"); if (archive != null) archive.remove(requestId); }
        commit(next); return true;
        }
    }

    /**
     * Requires a CLOSED status and a stored context with the same channel and product. A Play
     * intent that never received a purchase token skips matchPayment, since it has no hash to
     * compare.
     */
    void closeVerifiedPayment(JSONObject result) throws Exception {
        synchronized (LOCK) {
            reload(); String channel = result.optString("channel", "alipay"); String requestId = result.optString("requestId");
            JSONObject context = paymentContext(channel, requestId);
            if (!"CLOSED".equals(result.optString("status")) || context == null || !channel.equals(context.optString("channel", "alipay"))
                    || !context.getString("productId").equals(result.optString("productId"))) throw new IOException("Unverified closure");
            if ("alipay".equals(channel) || context.has("purchaseToken")) matchPayment(result, context);
            // Every trace of the request is removed: pending, its archive entry, and for Play any
            // waiting delivery. Receipts in paidRequests are left alone.
            JSONObject next = new JSONObject(state.toString()); JSONObject pending = next.optJSONObject("pendingPayment");
            if (pending != null && requestId.equals(pending.getString("requestId"))) next.remove("pendingPayment");
            JSONObject requests = next.optJSONObject("google_play".equals(channel) ? "playRequests" : "alipayRequests");
            if (requests != null) requests.remove(requestId);
            if ("google_play".equals(channel)) {
                JSONObject delivery = next.optJSONObject("pendingDelivery"); if (delivery != null) delivery.remove(requestId);
            }
            commit(next);
        }
    }
    JSONObject paymentReveal() throws Exception { synchronized (LOCK) { reload(); JSONObject value = state.optJSONObject("paymentReveal"); return value == null ? null : new JSONObject(value.toString()); } }
    /**
     * Clears the reveal only when it belongs to requestId, so a newer reveal is not dismissed by a
     * stale request id.
     */
    void dismissPaymentReveal(String requestId) throws Exception { synchronized (LOCK) { reload(); JSONObject value = state.optJSONObject("paymentReveal"); if (value != null && requestId.equals(value.optString("requestId"))) { JSONObject next = new JSONObject(state.toString()); next.remove("paymentReveal"); commit(next); } } }
    /**
     * Reads the held state without reloading.
     */
    boolean chosen(String genre) { return contains(state.optJSONArray("genres"), genre); }

    /**
     * At most three genres can be chosen, and adding a fourth is silently ignored. Removing a
     * genre strips every copy of it.
     */
    void toggle(String genre) throws Exception {
        synchronized (LOCK) {
        reload(); JSONObject next = new JSONObject(state.toString()); JSONArray items = next.getJSONArray("genres");
        if (contains(items, genre)) { for (int i = items.length() - 1; i >= 0; i--) if (items.getString(i).equals(genre)) items.remove(i); }
        else if (items.length() < 3) items.put(genre); commit(next);
        }
    }

    /**
     * The approved pool comes from the exact language, else the zh-Hans or en pool. No pool at all
     * means no id filter. With no genres chosen, every available artist is preferred. Example:
     * chosen ["jazz"] with X (jazz) and Y (rock) gives [X], or [Y] when no artist matches. Callers
     * need the lock held, because state is read directly.
     */
    ArrayList<JSONObject> candidates() throws Exception {
        String language = AppSettings.language(context);
        String fallback = language.startsWith("zh") ? "zh-Hans" : "en";
        JSONObject localized = catalog.optJSONObject("localizedPools");
        JSONArray approved = localized == null ? null : localized.optJSONArray(language);
        if (approved == null && localized != null) approved = localized.optJSONArray(fallback);
        ArrayList<JSONObject> available = new ArrayList<>(); ArrayList<JSONObject> preferred = new ArrayList<>();
        JSONArray artists = catalog.getJSONArray("artists");
        for (int index = 0; index < artists.length(); index++) {
            JSONObject artist = artists.getJSONObject(index);
            if (!available(artist) || (approved != null && !contains(approved, artist.optString("id")))) continue;
            available.add(artist); JSONArray genres = artist.getJSONArray("genres"); boolean match = state.getJSONArray("genres").length() == 0;
            for (int g = 0; g < genres.length(); g++) if (chosen(genres.getString(g))) match = true;
            if (match) preferred.add(artist);
        }
        ArrayList<JSONObject> choices = preferred.isEmpty() ? available : preferred;
        // Drops the current artist only when another choice remains, so a one-entry list is
        // returned as is.
        if (choices.size() > 1) choices.removeIf(artist -> artist.optString("id").equals(state.optString("artist")));
        return choices;
    }

    /**
     * Returns null when no artist is assigned or the assigned one is no longer available.
     */
    JSONObject artist() throws Exception { JSONArray artists = catalog.getJSONArray("artists"); for (int i = 0; i < artists.length(); i++) { JSONObject artist = artists.getJSONObject(i); if (artist.optString("id").equals(state.optString("artist")) && available(artist)) return artist; } return null; }
    /**
     * Defaults to true until showMark(false) is committed.
     */
    boolean showMark() { return state.optBoolean("showMark", true); }
    void showMark(boolean value) throws Exception { synchronized (LOCK) { reload(); JSONObject next = new JSONObject(state.toString()); next.put("showMark", value); commit(next); } }
    boolean awaiting() { return state.optBoolean("awaitingShare"); }
    void beganShare() throws Exception { synchronized (LOCK) { reload(); JSONObject next = new JSONObject(state.toString()); next.put("awaitingShare", true); commit(next); } }

    /**
     * Only acts after beganShare has set awaitingShare. It picks a new artist, clears the flag,
     * and records the source as share.
     */
    void confirmShare() throws Exception {
        synchronized (LOCK) {
        reload(); if (!awaiting()) return; ArrayList<JSONObject> choices = candidates();
        if (choices.isEmpty()) throw new IOException("伙伴内容暂不可用，暂不接受支持。");
        JSONObject chosen = choices.get(new SecureRandom().nextInt(choices.size()));
        JSONObject next = new JSONObject(state.toString()); next.put("artist", chosen.getString("id")).put("awaitingShare", false).put("source", "share"); commit(next);
        }
    }

    /**
     * Uses an exact-language localized name first. Otherwise the Chinese name goes through L10n.
     * When that yields no translation and the language is not Chinese, englishName is used,
     * falling back to name.
     */
    String name(JSONObject artist) { String language = AppSettings.language(context); JSONObject names = artist.optJSONObject("localizedNames"); if (names != null && names.has(language)) return names.optString(language); String name = artist.optString("name"); String translated = L10n.t(name); if (translated.equals(name) && !language.startsWith("zh")) return artist.optString("englishName", name); return translated; }

    /**
     * Returns the message already stored for today's key, or picks and stores one. The key joins
     * the artist id (or general), the Gregorian era, year, month and day, and the catalog version.
     * The month gets +1 because Calendar months start at 0.
     */
    JSONObject daily() throws Exception {
        synchronized (LOCK) {
        reload(); JSONObject artist = artist(); GregorianCalendar calendar = new GregorianCalendar();
        String key = (artist == null ? "general" : artist.getString("id")) + "|gregorian-" + calendar.get(Calendar.ERA) + "-" + calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH) + "|" + catalog.getInt("version");
        JSONObject history = state.getJSONObject("history"); if (history.has(key)) return history.getJSONObject(key);
        JSONArray possible; if (artist == null) possible = new JSONArray().put(new JSONObject().put("id", "general").put("zh", "今天挑一个小片段，慢慢弹顺，再留一点时间听听自己的进步。").put("en", "Pick one small phrase today. Play it slowly, then leave a moment to hear your progress."));
        else possible = artist.getJSONArray("messages");
        ArrayList<JSONObject> choices = new ArrayList<>(); ArrayList<JSONObject> fresh = new ArrayList<>(); ArrayList<JSONObject> generated = new ArrayList<>();
        for (int index = 0; index < possible.length(); index++) { JSONObject item = possible.getJSONObject(index); choices.add(item); if (!contains(state.getJSONArray("recent"), item.getString("id"))) { fresh.add(item); if (item.has("source")) generated.add(item); } }
        // Prefers unseen messages that carry a source, then any unseen message, and only then
        // repeats recent ones.
        if (!generated.isEmpty()) choices = generated; else if (!fresh.isEmpty()) choices = fresh;
        // Stable pick for this installation and day
        byte[] seed = MessageDigest.getInstance("SHA-256").digest((state.getString("installation") + key).getBytes(StandardCharsets.UTF_8));
        // The first 8 digest bytes are read as an unsigned number. For example, a value of 1000
        // with 3 choices gives index 1. The same installation, key and list always give the same
        // pick.
        JSONObject chosen = choices.get(new BigInteger(1, Arrays.copyOf(seed, 8)).mod(BigInteger.valueOf(choices.size())).intValue());
        // History keeps at most 60 keys, dropping the oldest first. The recent list keeps the last
        // 10 message ids, which feed the freshness filter above.
        JSONObject next = new JSONObject(state.toString()); next.getJSONObject("history").put(key, chosen); JSONArray keys = next.getJSONArray("historyKeys"); keys.put(key); while (keys.length() > 60) { next.getJSONObject("history").remove((String) keys.remove(0)); }
        JSONArray recent = next.getJSONArray("recent"); recent.put(chosen.getString("id")); while (recent.length() > 10) recent.remove(0); commit(next); return chosen;
        }
    }

    /**
     * Shows the L10n translation of the Chinese text, except that a non-Chinese language with no
     * translation falls back to the English text.
     */
    String message(JSONObject item) { String language = AppSettings.language(context); String chinese = item.optString("zh"); String translated = L10n.t(chinese); if (!language.startsWith("zh") && translated.equals(chinese)) return item.optString("en"); return translated; }
    /**
     * An artist qualifies only when published and approved with at least 20 messages, each of
     * which has non-empty zh and en text.
     */
    static boolean available(JSONObject artist) { JSONArray items = artist.optJSONArray("messages"); if (!artist.optString("status").equals("published") || !artist.optString("contentReviewStatus").equals("approved") || items == null || items.length() < 20) return false; for (int index = 0; index < items.length(); index++) if (items.optJSONObject(index) == null || items.optJSONObject(index).optString("zh").isEmpty() || items.optJSONObject(index).optString("en").isEmpty()) return false; return true; }
    /**
     * A null array counts as empty. Elements are compared through optString, so non-string
     * elements are converted to text before comparing.
     */
    private static boolean contains(JSONArray items, String value) { if (items == null) return false; for (int i = 0; i < items.length(); i++) if (value.equals(items.optString(i))) return true; return false; }
}
