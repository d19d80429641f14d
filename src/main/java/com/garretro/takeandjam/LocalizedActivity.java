/*
 * Base for the app's pages. It wraps the base context and sets the theme from AppSettings before
 * creation, stores a settings fingerprint, and recreates the page on resume if the fingerprint has
 * changed. A resumed flag gates route saving and the crash-diagnostics offer, and PageRoute is
 * told of each completed resume. setContentView installs the theme style on every view and wraps
 * tuner and circle content together with the floating player.
 */
package com.garretro.takeandjam;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

// Base activity that applies the app settings (context wrap and theme) and
// recreates itself on return when those settings have changed.
abstract class LocalizedActivity extends Activity {
    /**
     * Taken in onCreate and compared in onResume, so that settings changed while the page was away
     * trigger a recreate.
     */
    private String settingsAtCreation;
    private boolean pageResumed;

    @Override protected void onPostResume() {
        super.onPostResume();
        // Set in onPostResume rather than onResume, so it becomes true only after the resume has
        // completed; onPause clears it before calling super.
        pageResumed = true;
        PageRoute.entered(this);
    }

    @Override protected void onPause() {
        pageResumed = false;
        super.onPause();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Offer crash diagnostics only once the page has resumed and has focus.
        if (hasFocus && pageResumed && !isFinishing())
            CrashDiagnostics.offerIfNeeded(this);
    }

    @Override protected void onDestroy() {
        CrashDiagnostics.dismissOffer(this);
        super.onDestroy();
    }

    final void rememberPage(String screen, String detail) {
        // Only a live, resumed page records its route.
        if (pageResumed && !isFinishing() && !isDestroyed())
            PageRoute.save(this, screen, detail);
    }

    @Override public void setContentView(View view) {
        ThemeStyleUi.install(this, view);
        // Tuner and circle pages host the floating player over their content.
        if (this instanceof TunerActivity || this instanceof CircleActivity) {
            FrameLayout wrapper = new FrameLayout(this);
            // -1 is MATCH_PARENT in both directions, so the content fills the wrapper the player
            // is attached to.
            wrapper.addView(view, new FrameLayout.LayoutParams(-1, -1));
            FloatingPlayer.attach(this, wrapper);
            super.setContentView(wrapper);
        } else {
            super.setContentView(view);
        }
        // Custom themes clear the system UI visibility flags.
        if (StyleThemes.custom()) getWindow().getDecorView()
                .setSystemUiVisibility(0);
    }

    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(AppSettings.wrap(base));
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        // setTheme has to come before super.onCreate for the theme to apply to the views the page
        // creates.
        setTheme(AppSettings.theme(this));
        settingsAtCreation = AppSettings.fingerprint(this);
        super.onCreate(savedInstanceState);
    }

    @Override protected void onResume() {
        super.onResume();
        if (!isFinishing()
                && !AppSettings.fingerprint(this).equals(settingsAtCreation))
            recreate();
    }
}
