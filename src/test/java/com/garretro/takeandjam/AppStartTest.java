/*
 * The app starts: the real Application runs, then MainActivity shows its home page.
 */
package com.garretro.takeandjam;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;

/**
 * Robolectric builds the application under test, and the first check makes sure it is the app's
 * own Application class.
 */
@RunWith(RobolectricTestRunner.class)
public final class AppStartTest {
    @Test
    public void startShowsHomePage() {
        assertSame(TakeAndJamApplication.class, RuntimeEnvironment.getApplication().getClass());
        // setup() takes the activity through create, start and resume, so its views exist before
        // the tree is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        // Both labels go through L10n.t, so the check holds in whichever language L10n uses; the
        // failure message lists every text that was found.
        assertTrue(texts.toString(), texts.contains(L10n.t("音乐分轨")) && texts.contains(L10n.t("调音器")));
    }

    /**
     * Depth-first walk that adds every TextView's text, buttons included since they extend
     * TextView; a null text adds "null".
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) texts.add(String.valueOf(((TextView) view).getText()));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
