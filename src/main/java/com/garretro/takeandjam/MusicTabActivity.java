/*
 * The music screen shown inside the root tabs; it reads preferences from the shared
 * "MusicActivity" file and passes library exits to RootTabs.
 */
package com.garretro.takeandjam;

import android.content.SharedPreferences;

public final class MusicTabActivity extends MusicActivity {
    @Override public SharedPreferences getPreferences(int mode) {
        return getSharedPreferences("MusicActivity", mode);
    }
    @Override protected void leaveLibrary() {
        RootTabs.select(this, false);
    }
}
