/*
 * Turns the page a quarter turn on the Y axis before running the follow-up action, then the next
 * page turns in from the opposite edge back to flat.
 */
package com.garretro.takeandjam;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/** Flips the activity's content view around the Y axis when switching pages. */
final class PageFlip {
  private static View page(Activity activity) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    return content == null || content.getChildCount() == 0 ? null
        : content.getChildAt(0);
  }

  static void leave(Activity activity, boolean forward, Runnable then) {
    View view = page(activity);
    if (view == null || !ValueAnimator.areAnimatorsEnabled()) { then.run(); return; }
    // While a flip is running, a repeated call returns here and its Runnable never runs.
    if (view.getTag(R.id.page_flip_running) != null) return;
    view.setTag(R.id.page_flip_running, Boolean.TRUE);
    // Scaling by density keeps the perspective the same across screens.
    view.setCameraDistance(8000f * activity.getResources().getDisplayMetrics().density);
    view.animate().rotationY(forward ? 90f : -90f).setDuration(160)
        .withEndAction(() -> {
          view.setTag(R.id.page_flip_running, null);
          then.run();
          // The call follows then.run() so it can replace the system transition of whatever that
          // action started or finished.
          activity.overridePendingTransition(0, 0);
        }).start();
  }

  static void enter(Activity activity, boolean forward) {
    View view = page(activity); if (view == null) return;
    view.setCameraDistance(8000f * activity.getResources().getDisplayMetrics().density);
    // Starting at the opposite sign continues the turn in one direction; with animators disabled
    // the rotation starts at zero.
    view.setRotationY(ValueAnimator.areAnimatorsEnabled()
        ? (forward ? -90f : 90f) : 0f);
    view.animate().rotationY(0f).setDuration(180).start();
  }
}
