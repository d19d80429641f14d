/*
 * Holds the zoom and scroll state for a sheet drawn inside a viewport. The state is a scale, a
 * horizontal translation x that is zero or negative, and a vertical scroll offset y that is zero
 * or positive. layout chooses a scale when the geometry changes, scale and setScale zoom around a
 * focus point, and pan scrolls. Every one of these ends in clamp, which keeps the content inside
 * its bounds. After setScale has run once, manualScale keeps the user's zoom across later layout
 * calls; before that, layout fits the content's height.
 */
package com.garretro.takeandjam;

final class SheetZoom {
    /**
     * MIN multiplies the fit scale to give the zoom-out floor, MAX caps zoom at 25x, and
     * FIT_TOLERANCE widens the snapping band in settledScale.
     */
    private static final float MIN = 0.5f, MAX = 25f, FIT_TOLERANCE = 0.0001f;
    /**
     * x is added to by horizontal pans, while y is a scroll offset that grows as the content moves
     * up.
     */
    float scale = 1f, x, y;
    /**
     * NaN until setScale stores a requested scale; layout treats any finite value as the user's
     * zoom.
     */
    private float manualScale = Float.NaN;

    static float minimumScale(float contentWidth, float contentHeight, float viewportWidth, float viewportHeight, boolean rendered) {
        // Invalid geometry yields 1 so callers always get a usable positive floor.
        if (!validGeometry(contentWidth, contentHeight, viewportWidth, viewportHeight)) return 1f;
        // The fit is capped at 1, so small content never raises the floor. Example: content
        // 2000x1000 in a 1000x1000 viewport gives min(1, 0.5, 1) = 0.5, and a floor of 0.25.
        float fitScale = Math.min(1f, Math.min(viewportWidth / contentWidth,
                viewportHeight / contentHeight));
        // The floor is half of the scale that fits the whole sheet.
        return fitScale * MIN;
    }

    void layout(float contentWidth, float contentHeight, float viewportWidth, float viewportHeight) {
        if (!validGeometry(contentWidth, contentHeight, viewportWidth, viewportHeight)) return;
        // Fits the content's height and caps it at MAX. Example: content height 400 in a 1200-high
        // viewport gives 3.
        float required = Math.min(MAX, viewportHeight / contentHeight);
        float minimum = minimumScale(contentWidth, contentHeight, viewportWidth, viewportHeight, false);
        // A stored manual scale is kept but pulled into [minimum, MAX], so a resize cannot leave
        // the zoom outside the current range.
        scale = Float.isFinite(manualScale) ? Math.max(minimum, Math.min(MAX, manualScale)) : required;
        clamp(contentWidth, contentHeight, viewportWidth, viewportHeight);
    }

    /**
     * Rejects NaN, infinite, zero and negative sizes, all of which would make the divisions above
     * meaningless.
     */
    private static boolean validGeometry(float contentWidth, float contentHeight, float viewportWidth, float viewportHeight) {
        return Float.isFinite(contentWidth) && Float.isFinite(contentHeight)
                && Float.isFinite(viewportWidth) && Float.isFinite(viewportHeight)
                && contentWidth > 0f && contentHeight > 0f
                && viewportWidth > 0f && viewportHeight > 0f;
    }

    static float dampedScale(float current, float factor, float minimum, float maximum) {
        // A non-finite current scale starts from 1 and is first clamped into range, so an
        // out-of-range value cannot feed the logarithms.
        double base = Float.isFinite(current) ? current : 1f;
        base = Math.max(minimum, Math.min(maximum, base));
        if (!Float.isFinite(factor) || factor <= 0f) return (float) base;
        // Below 1, progress is the plain logarithm, so zooming out stays multiplicative. Above 1,
        // progress is 2(sqrt(base) - 1), which slows zooming in. The two curves meet at 1 with the
        // same slope.
        double progress = base <= 1f ? Math.log(base) : 2d * (Math.sqrt(base) - 1d);
        progress += Math.log(factor);
        // Inverts the chosen curve. Example: base 4 gives progress 2; factor 2 adds ln 2 ≈ 0.693,
        // and (1 + 2.693/2)^2 ≈ 5.51 instead of 8. Below 1: base 0.5 with factor 2 gives progress
        // 0 and a result of 1.
        base = progress <= 0d ? Math.exp(progress) : Math.pow(1d + progress / 2d, 2d);
        return (float) Math.max(minimum, Math.min(maximum, base));
    }

    static float settledScale(float current, float contentSize, float viewportSize) {
        if (!Float.isFinite(contentSize) || !Float.isFinite(viewportSize)
                || contentSize <= 0f || viewportSize <= 0f) {
            return Float.isFinite(current) ? current : 1f;
        }
        // Snaps to the fit scale when the content would fill 80–120% of the viewport. Example:
        // content 1000, viewport 800 and current 0.9 fill 1.125, so the result is 0.8; current 1.0
        // fills 1.25 and stays.
        float fitScale = viewportSize / contentSize;
        if (!Float.isFinite(current)) return fitScale;
        float fitFill = contentSize * current / viewportSize;
        return fitFill + FIT_TOLERANCE >= 0.8f && fitFill - FIT_TOLERANCE <= 1.2f
                ? fitScale : current;
    }

    void scale(float factor, float focusX, float focusY, float contentWidth, float contentHeight, float viewportWidth, float viewportHeight, boolean rendered) {
        // A zero, negative or non-finite factor leaves all state unchanged.
        if (!Float.isFinite(factor) || factor <= 0f) return;
        float minimum = minimumScale(contentWidth, contentHeight, viewportWidth, viewportHeight, rendered);
        // Passing the damped value through setScale also records it as manualScale.
        setScale(dampedScale(scale, factor, minimum, MAX), focusX, focusY,
                contentWidth, contentHeight, viewportWidth, viewportHeight);
    }

    /**
     * Whether the content cannot scroll any further in the given horizontal
     * direction.
     */
    boolean atHorizontalEdge(float direction, float contentWidth, float viewportWidth) {
        // range is how far the scaled content overhangs the viewport; zero or less means there is
        // nothing to scroll.
        float range = contentWidth * scale - viewportWidth;
        if (range <= 0f) return true;
        // Uses a half-pixel slack so float rounding near the bound still counts as being at the
        // edge.
        if (direction > 0f) return x >= -0.5f;
        // The opposite edge is the lowest x that clamp allows, -range, again with half-pixel
        // slack.
        if (direction < 0f) return x <= -range + 0.5f;
        return false;
    }

    void pan(float dx, float dy, float contentWidth, float contentHeight, float viewportWidth, float viewportHeight) {
        x += dx;
        // y is subtracted because it is a scroll offset, while x is a translation.
        y -= dy;
        clamp(contentWidth, contentHeight, viewportWidth, viewportHeight);
    }

    void setScale(float requested, float focusX, float focusY, float contentWidth, float contentHeight, float viewportWidth, float viewportHeight) {
        if (!Float.isFinite(requested) || requested <= 0f) return;
        // Margins are the centering gaps above the content when it is shorter than the viewport.
        // They are taken out before scaling and the new margin is put back, so the focus point
        // stays fixed.
        float oldScale = scale, ratio = requested / oldScale;
        float oldMarginY = Math.max(0f, (viewportHeight - oldScale * contentHeight) / 2f);
        float newMarginY = Math.max(0f, (viewportHeight - contentHeight * requested) / 2f);
        // Keeps the content point under focusX in place. Example: x = -100, focusX = 200 and ratio
        // 2 give 200 - 300*2 = -400.
        x = focusX - (focusX - x) * ratio;
        y = (y + focusY - oldMarginY) * ratio - focusY + newMarginY;
        // Storing manualScale makes later layout calls keep this zoom instead of refitting the
        // height.
        scale = manualScale = requested;
        clamp(contentWidth, contentHeight, viewportWidth, viewportHeight);
    }

    private void clamp(float contentWidth, float contentHeight, float viewportWidth, float viewportHeight) {
        float scaledWidth = contentWidth * scale;
        float freeWidth = viewportWidth - scaledWidth;
        // Content narrower than the viewport is centered. Wider content is held between freeWidth
        // (negative) and 0, so no gap shows at either side.
        x = scaledWidth <= viewportWidth ? freeWidth / 2f : Math.max(freeWidth, Math.min(0f, x));
        float maximumY = Math.max(0f, contentHeight * scale - viewportHeight);
        // y is kept between 0 and the vertical overhang, and is forced to 0 when the content fits.
        y = Math.max(0f, Math.min(maximumY, y));
    }
}
