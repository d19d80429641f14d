/*
 * Clicks that the page tests share: a view by its tag, or the nearest clickable view around a
 * text; each runs the main looper afterwards.
 */
package com.garretro.takeandjam;

import android.os.Looper;
import android.view.View;

import java.util.ArrayList;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

final class TestUi {
    private TestUi() {}

    static void click(View root, String tag) {
        View view = root.findViewWithTag(tag);
        assertNotNull(tag, view);
        assertTrue(tag, view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void clickText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertFalse(text, found.isEmpty());
        View view = found.get(0);
        while (!view.isClickable()) view = (View) view.getParent();
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
