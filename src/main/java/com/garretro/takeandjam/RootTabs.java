/*
 * Switches among the three root tab activities (index 2 sheets, 1 music, anything else main),
 * bringing an existing instance forward without animation and tagging the intent with rootTab.
 */
package com.garretro.takeandjam;

import android.app.Activity;
import android.content.Intent;

final class RootTabs {
    static void select(Activity activity, boolean musicTab) {
        select(activity, musicTab ? 1 : 0);
    }

    static void select(Activity activity, int index) {
        Class<?> target = index == 2 ? SheetsTabActivity.class : index == 1 ? MusicTabActivity.class : MainActivity.class;
        activity.startActivity(new Intent(activity, target)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION)
                .putExtra("rootTab", true));
        activity.overridePendingTransition(0, 0);
    }
}
