/*
 * Runs app-wide setup when the process starts, with crash diagnostics first, then localization,
 * theme state, the update, AI and resource stores, payments, bundled content and the score job
 * binding, all on the main thread. Only the band catalog load runs on a background thread.
 */
package com.garretro.takeandjam;

import android.app.Application;

public final class TakeAndJamApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        // Crash diagnostics start before any other initialization.
        CrashDiagnostics.startAtLaunch(this);
        L10n.init(this);
        StyleThemes.init(this);
        ThemePalette.init(this);
        AppUpdates.init(this);
        AiResources.init(this);
        ResourcePacks.init(this);
        StemStore.init(this);
        SupportPayments.init(this);
        BundledSongbieInitializer.initializeApplication(this);
        ScoreAiJobs.get(this).bind(this);
        // Load the local band catalog without blocking startup.
        new Thread(() -> LocalBandSamples.load(this), "local-band-catalog").start();
    }
}
