/*
 * Parses a JSON share payload into a snapshot of a rendered score: a base64 PNG, its display
 * geometry, note anchor boxes, a bar route and optional playback. The PNG stays as base64 text
 * until image() decodes it under the object lock and caches the bitmap; recycle() releases that
 * bitmap, so a later image() call decodes it again. requirePlayback checks whether the snapshot
 * can play and, if asked, whether the route, anchors and pickup agree. anchorAt maps a playback
 * time in seconds to the anchor box for the bar and tick being played.
 */
package com.garretro.takeandjam;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ScoreShareSnapshot {
    /**
     * Box on the score image covering a tick span within one bar. The constructor throws
     * JSONException for any missing or non-numeric key, but valid() is checked only by
     * requirePlayback.
     */
    static final class Anchor {
        final int bar;
        final double startTick;
        final double endTick;
        final double x;
        final double y;
        final double width;
        final double height;

        Anchor(JSONObject source) throws JSONException {
            bar = source.getInt("bar");
            startTick = source.getDouble("start");
            endTick = source.getDouble("end");
            x = source.getDouble("x");
            y = source.getDouble("y");
            width = source.getDouble("width");
            height = source.getDouble("height");
        }

        boolean valid() {
            // The end may reach 96, the ticks in a bar, plus a small tolerance.
            return bar >= 0 && finite(startTick, endTick, x, y, width, height) && startTick >= 0
                    && endTick > startTick && endTick <= 96.001 && width > 0 && height > 0;
        }
    }

    final String title;
    final double height;
    final double zoom;
    final double aspectRatio;
    final boolean staff;
    final boolean degrees;
    final Anchor[] anchors;
    final int[] route;
    final double pickup;
    final double playbackBpm;
    final CircleAudio.Take playback;
    final String playbackError;
    private final String png;
    private Bitmap decodedImage;

    private ScoreShareSnapshot(String title, String png, double height, double zoom, double aspectRatio,
            boolean staff, boolean degrees, Anchor[] anchors, int[] route, double pickup,
            CircleAudio.Take playback, double playbackBpm, String playbackError) {
        this.title = title;
        this.png = png;
        this.height = height;
        this.zoom = zoom;
        this.aspectRatio = aspectRatio;
        this.staff = staff;
        this.degrees = degrees;
        this.anchors = anchors;
        this.route = route;
        this.pickup = pickup;
        this.playback = playback;
        this.playbackBpm = playbackBpm;
        this.playbackError = playbackError;
    }

    static ScoreShareSnapshot parse(Object payload) throws IOException, JSONException {
        JSONObject value = payload instanceof JSONObject ? (JSONObject) payload :
                new JSONObject(String.valueOf(payload));
        String png = value.getString("png");
        // The length check runs on the encoded text, before any base64 decoding.
        if (png.getBytes(StandardCharsets.UTF_8).length > 64_000_000) {
            throw invalidImage();
        }
        double height = value.getDouble("height");
        double zoom = value.getDouble("zoom");
        double aspectRatio = value.getDouble("aspectRatio");
        // finite() is needed because every comparison with NaN is false, so a NaN zoom would
        // otherwise pass the range checks.
        if (!finite(height, zoom, aspectRatio) || height <= 0 || zoom < 1 || zoom > 8
                || aspectRatio < 0.3 || aspectRatio > 1) {
            throw invalidImage();
        }
        JSONArray rawAnchors = value.optJSONArray("anchors");
        ArrayList<Anchor> anchors = new ArrayList<>();
        if (rawAnchors != null) {
            for (int index = 0; index < rawAnchors.length(); index++) {
                anchors.add(new Anchor(rawAnchors.getJSONObject(index)));
            }
        }
        JSONArray rawRoute = value.optJSONArray("route");
        // A missing route gives an empty array, so rawRoute is only read when its length is above
        // zero.
        int[] route = new int[rawRoute == null ? 0 : rawRoute.length()];
        for (int index = 0; index < route.length; index++) {
            route[index] = rawRoute.getInt(index);
        }
        double pickup = value.optDouble("pickup", 0);
        JSONObject playbackValue = value.optJSONObject("playback");
        String error = value.optString("playbackError");
        CircleAudio.Take playback = null;
        double playbackBpm = 0;
        // A malformed playback object does not fail the parse: playback stays null, and any error
        // text from the payload is kept, with a generic message only if that text is empty.
        if (playbackValue != null) {
            try {
                playbackBpm = playbackValue.getDouble("bpm");
                playback = ScorePlayback.take(playbackValue);
            } catch (JSONException ignored) {
                if (error.isEmpty()) {
                    error = L10n.t("当前乐谱无法播放，请先检查谱子。");
                }
            }
        }
        return new ScoreShareSnapshot(value.optString("title", L10n.t("乐谱")), png, height, zoom,
                aspectRatio, value.optBoolean("staff"), value.optBoolean("degrees"),
                anchors.toArray(new Anchor[0]), route, pickup, playback, playbackBpm, error);
    }

    synchronized Bitmap image() throws IOException {
        // The cached bitmap is reused unless it was recycled in the meantime.
        if (decodedImage != null && !decodedImage.isRecycled()) return decodedImage;
        byte[] bytes;
        try {
            bytes = Base64.decode(png, Base64.DEFAULT);
        } catch (IllegalArgumentException error) {
            throw invalidImage();
        }
        // Read the dimensions first so oversized images are rejected before decoding pixels.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        // Limits are 8192 wide, 16384 high and 12,050,000 pixels in total, so 4000 by 3000 passes
        // but 4000 by 4000 fails.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 8192
                || bounds.outHeight > 16384 || (long) bounds.outWidth * bounds.outHeight > 12_050_000L) {
            throw invalidImage();
        }
        decodedImage = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // decodeByteArray returns null when the bytes cannot be decoded.
        if (decodedImage == null) throw invalidImage();
        return decodedImage;
    }

    void requirePlayback(boolean requireBoundaryAudio) throws IOException {
        if (playback == null) {
            throw new IOException(playbackError.isEmpty()
                    ? L10n.t("当前乐谱无法播放，请先检查谱子。") : playbackError);
        }
        if (requireBoundaryAudio) {
            // Boundary audio needs one route entry per playback bar, at least one anchor, and a
            // pickup within one bar.
            boolean ready = route.length == playback.bars && anchors.length > 0 && pickup >= 0
                    && pickup <= 96 && finite(pickup);
            // &= keeps checking, so any negative bar or invalid anchor clears ready.
            for (int bar : route) ready &= bar >= 0;
            for (Anchor anchor : anchors) ready &= anchor.valid();
            if (!ready) throw new IOException(L10n.t("当前乐谱无法播放，请先检查谱子。"));
        }
    }

    Anchor anchorAt(double second) {
        if (playback == null || route.length == 0) return null;
        // 24 ticks per beat, 96 ticks per bar.
        double tick = Math.max(0, second) * playbackBpm / 60 * 24;
        // For example, at 120 bpm and 3 seconds, tick is 3 * 120 / 60 * 24 = 144, which gives
        // sequence 1. Times past the end clamp to the last route entry.
        int sequence = Math.min(route.length - 1, (int) (tick / 96));
        int bar = route[sequence];
        // Continuing the example, the tick within the bar is 144 - 96 = 48. The pickup is
        // subtracted only when the route entry is bar 0, and phrase stays between 0 and 95.999.
        double phrase = Math.max(0, Math.min(95.999, tick - sequence * 96)
                - (bar == 0 ? pickup : 0));
        Anchor fallback = null;
        Anchor earlier = null;
        // Returns the first anchor of this bar that covers phrase. If none does, it falls back to
        // the last anchor in list order that starts at or before phrase, then to the bar's first
        // anchor, and returns null if the bar has no anchors.
        for (Anchor anchor : anchors) {
            if (anchor.bar != bar) continue;
            if (fallback == null) fallback = anchor;
            if (anchor.startTick <= phrase && phrase < anchor.endTick) return anchor;
            if (anchor.startTick <= phrase) earlier = anchor;
        }
        return earlier != null ? earlier : fallback;
    }

    synchronized void recycle() {
        if (decodedImage != null && !decodedImage.isRecycled()) decodedImage.recycle();
        decodedImage = null;
    }

    /**
     * Builds one shared exception with a save-failed message, used for size, geometry, base64 and
     * decode failures alike.
     */
    private static IOException invalidImage() {
        return new IOException(L10n.t("保存失败，请重试。"));
    }

    /**
     * Returns true for an empty argument list.
     */
    private static boolean finite(double... values) {
        for (double value : values) if (!Double.isFinite(value)) return false;
        return true;
    }
}
