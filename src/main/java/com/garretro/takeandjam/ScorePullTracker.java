/*
 * Measures how far a scroll gesture has been pulled past its top or bottom edge. Call update on
 * each movement and reset when the gesture ends. While an edge is held, its origin stays fixed,
 * and pull is the distance beyond that origin, never negative.
 */
package com.garretro.takeandjam;

final class ScorePullTracker {
    record Pull(float top, float bottom) {
    }

    private Float bottomOrigin;
    private Float previousTranslation;
    private Float topOrigin;

    void reset() {
        topOrigin = null;
        bottomOrigin = null;
        previousTranslation = null;
    }

    Pull update(float translation, boolean atTop, boolean atBottom) {
        if (atTop) {
            if (topOrigin == null)
                topOrigin = previousTranslation == null ? 0f : previousTranslation;
        } else {
            topOrigin = null;
        }
        if (atBottom) {
            if (bottomOrigin == null)
                bottomOrigin = previousTranslation == null ? 0f : previousTranslation;
        } else {
            bottomOrigin = null;
        }
        previousTranslation = translation;
        return new Pull(
                topOrigin == null ? 0f : Math.max(0f, translation - topOrigin),
                bottomOrigin == null ? 0f : Math.max(0f, bottomOrigin - translation));
    }
}
