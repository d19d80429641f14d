/*
 * Keeps a full-size overlay above an activity's content that shows a draggable disc whenever
 * PlaybackService.current says the mini player should appear, and opens a small control panel when
 * the disc is tapped. A main-thread poll starts on attach and stops on detach; it re-checks
 * visibility, pushes the playing state into the disc and refreshes the open panel. The disc's
 * centre is clamped to margins that end above the bottom navigation. It is also copied into static
 * fractions, so a new instance in another activity starts at the same relative spot. Drags move
 * the centre, a release animates it to the nearest edge, and the panel is placed on the side
 * facing the page interior.
 */
package com.garretro.takeandjam;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/** Mini player: a draggable vinyl that snaps to the page edges and opens a control panel. */
final class FloatingPlayer extends FrameLayout {
	/**
	 * Kept to start the full player activity from the panel header.
	 */
	private final Activity activity;
	/**
	 * Runs the poll loop; removing its callbacks on detach is what stops the loop.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Vinyl vinyl;
	private final View scrim;
	private final Panel panel;
	private final float dp;
	/**
	 * True between expand() and collapse()/collapseNow(); it makes place() reposition the panel
	 * and speeds up the poll.
	 */
	private boolean expanded;
	/**
	 * Last result of shouldShow(); while false, dispatchTouchEvent returns false, so the hidden
	 * overlay never takes touches.
	 */
	private boolean shown;
	/**
	 * Ensures revealAfterLayout is added at most once and removed only when it was added.
	 */
	private boolean waitingForLayout;
	/**
	 * Disc centre in this view's coordinates; NaN until the first place(), which seeds it from
	 * savedX/savedY.
	 */
	private float cx = Float.NaN, cy = Float.NaN;
	/**
	 * Drag anchors: raw screen coordinates and the centre at ACTION_DOWN, so moves apply as deltas
	 * and the finger keeps its offset from the centre.
	 */
	private float downX, downY, startCx, startCy;
	private boolean dragging;
	private ValueAnimator snap;
	/**
	 * Static, so shared by every instance in the process; they hold fractions of the allowed range
	 * (0 = min, 1 = max), which carry over between screen sizes.
	 */
	private static float savedX = Float.NaN, savedY = Float.NaN;

	private final View.OnLayoutChangeListener revealAfterLayout =
			(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
				// A listener left over from a hidden or detached state only unregisters itself.
				if (!shown || !isAttachedToWindow()) { cancelLayoutReveal(); return; }
				// A zero-size layout pass cannot position the disc, so the listener keeps waiting.
				if (right <= left || bottom <= top) return;
				PlaybackService service = PlaybackService.current;
				// Service state may have changed between the poll that asked for the reveal and
				// this layout.
				if (!shouldShow(service)) {
					shown = false;
					setVisibility(GONE);
					cancelLayoutReveal();
					return;
				}
				// One-shot: it is removed before the disc is positioned and shown.
				cancelLayoutReveal();
				place();
				if (shown && isAttachedToWindow()) setVisibility(VISIBLE);
			};

	private FloatingPlayer(Activity activity) {
		super(activity);
		this.activity = activity;
		dp = activity.getResources().getDisplayMetrics().density;
		// Lets children draw outside their own bounds, so the disc's pulse ring (up to about 40dp
		// from its centre) is not cut off at the 39dp edge of the disc view.
		setClipChildren(false);

		// Adding scrim, panel and disc in this order stacks the disc on top.
		scrim = new View(activity);
		scrim.setBackgroundColor(0x6b000000);
		scrim.setVisibility(GONE);
		// A tap anywhere on the dimmed area closes the panel.
		scrim.setOnClickListener(v -> collapse());
		scrim.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
		addView(scrim, new LayoutParams(-1, -1));

		panel = new Panel(activity);
		panel.setVisibility(GONE);
		// 244dp, capped to screen width minus 24dp; at density 3 on a 1080px screen: min(732,
		// 1008) = 732. positionPanel reads this layout width, not the measured width.
		int panelWidth = Math.min((int) (244 * dp), activity.getResources().getDisplayMetrics().widthPixels - (int) (24 * dp));
		addView(panel, new LayoutParams(panelWidth, -2));

		vinyl = new Vinyl(activity);
		vinyl.setTag("player.floating");
		IosUi.describe(vinyl, L10n.t("打开迷你播放器"));
		IosUi.press(vinyl, () -> { if (expanded) collapse(); else expand(); });
		// 78dp square; every 39dp elsewhere is its half, which is why cx/cy are treated as its
		// centre.
		addView(vinyl, new LayoutParams((int) (78 * dp), (int) (78 * dp)));
		setVisibility(GONE);

		vinyl.setOnTouchListener(this::vinylTouch);

	}

	/**
	 * Added last at full size, so it draws above the content's existing children; the poll starts
	 * once it is attached.
	 */
	static FloatingPlayer attach(Activity a, FrameLayout content) {
		FloatingPlayer p = new FloatingPlayer(a);
		content.addView(p, new LayoutParams(-1, -1));
		return p;
	}

	@Override protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		handler.post(poll);
	}
	@Override protected void onDetachedFromWindow() {
		handler.removeCallbacks(poll);
		// Stops a pending layout reveal and a running snap so neither touches a detached view.
		cancelLayoutReveal();
		if (snap != null) snap.cancel();
		super.onDetachedFromWindow();
	}

	/**
	 * Touches on empty areas fall through to the page; only the scrim, panel and disc handle them.
	 */
	@Override public boolean onTouchEvent(MotionEvent event) { return false; } // never swallow page touches
	@Override public boolean dispatchTouchEvent(MotionEvent ev) { return shown && super.dispatchTouchEvent(ev); }

	/**
	 * Acts only on changes of shouldShow; when hidden, the panel closes at once without animation.
	 */
	private final Runnable poll = new Runnable() {
		@Override public void run() {
			PlaybackService svc = PlaybackService.current;
			boolean nowShown = shouldShow(svc);
			if (nowShown != shown) {
				shown = nowShown;
				if (shown) revealAtRest();
				else {
					cancelLayoutReveal();
					setVisibility(GONE);
					collapseNow();
				}
			}
			if (shown) {
				// svc is non-null here because shown was just set from shouldShow(svc).
				vinyl.playing = svc.playing();
				updateVinylAccessibility();
				vinyl.invalidate();
				if (expanded) panel.refresh(svc);
				// Re-clamping every tick keeps the disc inside bounds when the navigation bar or
				// window size changes.
				place();
			}
			// 66ms while playing or while the panel is open, otherwise 300ms; the disc's spin is
			// driven separately by its own redraw requests.
			handler.postDelayed(this, vinyl.playing || expanded ? 66 : 300);
		}
	};

	private static boolean shouldShow(PlaybackService svc) {
		// Needs a service with visibleMini set and a current song; the song must also be playing
		// or have an empty phrase.
		return svc != null && svc.visibleMini && svc.song() != null
				&& (svc.playing() || svc.song().phrase.isEmpty());
	}

	/**
	 * 20dp margin plus the 39dp radius, so the disc's edge stays 20dp from the view edge; at
	 * density 3 this is 177px.
	 */
	private float minX() { return 20 * dp + 39 * dp; }
	/**
	 * Never below minX, so the range cannot invert on a narrow view.
	 */
	private float maxX() { return Math.max(minX(), getWidth() - 20 * dp - 39 * dp); }
	private float minY() { return 20 * dp + 39 * dp; }
	/**
	 * Top of the view tagged navigation.bottom, relative to this view, when that view is shown and
	 * sized. Otherwise it is height minus 70dp minus the bottom window inset; for example, 2000 −
	 * 210 − 48 = 1742 at density 3 with a 48px inset.
	 */
	private float navigationTop() {
		if (getParent() instanceof View) {
			View nav = ((View) getParent()).findViewWithTag("navigation.bottom");
			if (nav != null && nav.isShown() && nav.getHeight() > 0) {
				int[] navigation = new int[2], me = new int[2];
				nav.getLocationOnScreen(navigation);
				getLocationOnScreen(me);
				return navigation[1] - me[1];
			}
		}
		WindowInsets insets = getRootWindowInsets();
		int nav = insets == null ? 0 : insets.getSystemWindowInsetBottom();
		return getHeight() - 70 * dp - nav;
	}
	private float maxY() { return Math.max(minY(), navigationTop() - 20 * dp - 39 * dp); }

	private void revealAtRest() {
		if (getWidth() <= 0 || getHeight() <= 0) {
			// Not laid out yet: stay invisible and reveal after the first layout.
			setVisibility(INVISIBLE);
			if (!waitingForLayout) {
				waitingForLayout = true;
				addOnLayoutChangeListener(revealAfterLayout);
			}
			return;
		}
		place();
		setVisibility(VISIBLE);
	}

	/**
	 * Idempotent, so the poll, the detach path and the listener can all call it.
	 */
	private void cancelLayoutReveal() {
		if (!waitingForLayout) return;
		waitingForLayout = false;
		removeOnLayoutChangeListener(revealAfterLayout);
	}

	private void place() {
		if (getWidth() == 0 || getHeight() == 0) return;
		// First placement: the bottom-right corner when nothing is saved, else the saved fraction
		// mapped onto this view. With minX 177, maxX 903 and savedX 0.5, cx = 540.
		if (Float.isNaN(cx)) {
			cx = Float.isNaN(savedX) ? maxX() : minX() + savedX * (maxX() - minX());
			cy = Float.isNaN(savedY) ? maxY() : minY() + savedY * (maxY() - minY());
		}
		cx = Math.max(minX(), Math.min(maxX(), cx));
		cy = Math.max(minY(), Math.min(maxY(), cy));
		// Written back on every call so the next instance restores this spot; a collapsed range
		// records 1.
		savedX = maxX() == minX() ? 1 : (cx - minX()) / (maxX() - minX());
		savedY = maxY() == minY() ? 1 : (cy - minY()) / (maxY() - minY());
		// The disc view's top-left is its centre minus the 39dp half size.
		vinyl.setX(cx - 39 * dp);
		vinyl.setY(cy - 39 * dp);
		vinyl.setTranslationZ(8 * dp);
		if (expanded) positionPanel();
	}

	/** 0 left, 1 right, 2 top, 3 bottom */
	private int nearestEdge(float x, float y) {
		float[] d = {x - minX(), maxX() - x, y - minY(), maxY() - y};
		int edge = 1;
		for (int i = 0; i < 4; i++) if (d[i] < d[edge]) edge = i;
		return edge;
	}

	/** The panel grows out of the vinyl toward the page interior, on the
	 * side away from the vinyl's nearest edge, clamped inside the page. */
	private void positionPanel() {
		// panelH is half the panel height, because targetCy is the panel's centre. It falls back
		// to 90dp while the panel has not been measured, since its height is still 0.
		float gap = 8 * dp, vinylRadius = 39 * dp;
		float panelW = panel.getLayoutParams().width;
		float panelH = Math.max(90 * dp, panel.getHeight() / 2f);
		float targetCx = cx, targetCy = cy;
		int edge = nearestEdge(cx, cy);
		switch (edge) {
			// Take edge 1 at density 3: cx 903, radius 117, gap 24, panelW 732 gives targetCx =
			// 903 − 117 − 24 − 366 = 396. The clamp below, with bounds [402, 678], then lifts it
			// to 402.
			case 0: targetCx += vinylRadius + gap + panelW / 2f; break;
			case 1: targetCx -= vinylRadius + gap + panelW / 2f; break;
			case 2: targetCy += vinylRadius + gap + panelH; break;
			default: targetCy -= vinylRadius + gap + panelH; break;
		}
		float margin = 12 * dp;
		targetCx = Math.max(margin + panelW / 2f, Math.min(getWidth() - margin - panelW / 2f, targetCx));
		float top = navigationTop();
		targetCy = Math.max(margin + panelH, Math.min(top - margin - panelH, targetCy));
		panel.setX(targetCx - panelW / 2f);
		panel.setY(targetCy - panelH);
		// Morph from the vinyl, never from the center of the whole sheet.
		panel.setPivotX(Math.max(0, Math.min(panelW, cx - (targetCx - panelW / 2f))));
		panel.setPivotY(Math.max(0, Math.min(panelH * 2, cy - (targetCy - panelH))));
	}

	private boolean vinylTouch(View v, MotionEvent e) {
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Grabbing the disc mid-snap stops the animation so it does not fight the finger.
				if (snap != null) snap.cancel();
				// Raw screen coordinates are used because the disc moves during the drag;
				// view-local coordinates would shift under the finger.
				downX = e.getRawX(); downY = e.getRawY();
				startCx = cx; startCy = cy; dragging = false;
				return true;
			case MotionEvent.ACTION_MOVE:
				float dx = e.getRawX() - downX, dy = e.getRawY() - downY;
				// Movement beyond 3dp counts as a drag, and starting a drag closes an open panel;
				// smaller movement stays a tap.
				if (!dragging && Math.hypot(dx, dy) > 3 * dp) {
					dragging = true;
					if (expanded) collapse();
				}
				if (dragging) {
					cx = startCx + dx; cy = startCy + dy;
					place();
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (dragging) {
					// Snap to the nearest edge.
					float targetX = Math.max(minX(), Math.min(maxX(), cx));
					float targetY = Math.max(minY(), Math.min(maxY(), cy));
					switch (nearestEdge(targetX, targetY)) {
						case 0:
							targetX = minX(); break;
						case 1:
							targetX = maxX(); break;
						case 2:
							targetY = minY();
							break;
						default:
							targetY = maxY();
							break;
					}
					float fromX = cx, fromY = cy;
					final float toX = targetX, toY = targetY;
					snap = ValueAnimator.ofFloat(0, 1);
					// Zero duration when system animations are off, so the disc jumps straight to
					// the edge.
					snap.setDuration(ValueAnimator.areAnimatorsEnabled() ? 280 : 0);
					snap.setInterpolator(new OvershootInterpolator(0.8f));
					snap.addUpdateListener(a -> {
						float t = (float) a.getAnimatedValue();
						cx = fromX + (toX - fromX) * t;
						cy = fromY + (toY - fromY) * t;
						// place() clamps each frame, so the overshoot never carries the disc past
						// the edge limit.
						place();
					});
					snap.start();
				} else {
					// No drag happened, so the touch is a tap and is forwarded as a click.
					v.performClick();
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				return true;
		}
		return false;
	}

	private void expand() {
		PlaybackService svc = PlaybackService.current;
		if (svc == null) return;
		expanded = true;
		// Refreshed before positioning, so the panel's contents are current when it appears.
		panel.refresh(svc);
		positionPanel();
		scrim.animate().cancel();
		panel.animate().cancel();
		scrim.setVisibility(VISIBLE);
		scrim.setAlpha(0);
		scrim.animate().alpha(1).setDuration(200).start();
		panel.setVisibility(VISIBLE);
		// Starts at 8% scale around the pivot set in positionPanel, so the panel appears to grow
		// out of the disc.
		panel.setScaleX(0.08f);
		panel.setScaleY(0.08f);
		panel.setAlpha(0f);
		panel.animate().scaleX(1).scaleY(1).alpha(1)
				.setDuration(ValueAnimator.areAnimatorsEnabled() ? 320 : 0)
				.setInterpolator(new OvershootInterpolator(0.6f))
				.withEndAction(() -> panel.sendAccessibilityEvent(
						AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED))
				.start();
		panel.setTranslationZ(6 * dp);
		// Keeps the disc above the scrim and panel, so tapping it again closes the panel.
		vinyl.bringToFront();
		updateVinylAccessibility();
	}

	private void collapse() {
		if (!expanded) return;
		expanded = false;
		updateVinylAccessibility();
		// Views become GONE only in the end actions, after the fade finishes.
		scrim.animate().alpha(0).setDuration(180).withEndAction(() -> scrim.setVisibility(GONE)).start();
		panel.animate().scaleX(0.08f).scaleY(0.08f).alpha(0)
				.setDuration(200).withEndAction(() -> panel.setVisibility(GONE)).start();
	}

	private void updateVinylAccessibility() {
		String label = L10n.t(expanded ? "收起迷你播放器" : "打开迷你播放器");
		String state = L10n.t(vinyl.playing ? "正在播放" : "已暂停");
		// From API 30 the play state goes into stateDescription; earlier versions append it to the
		// label.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			if (!state.contentEquals(vinyl.getStateDescription() == null
					? "" : vinyl.getStateDescription())) vinyl.setStateDescription(state);
		} else label += " · " + state;
		// Text is set only when it differs, so identical text is not re-applied on every poll
		// tick.
		if (!label.contentEquals(vinyl.getContentDescription() == null
				? "" : vinyl.getContentDescription())) vinyl.setContentDescription(label);
	}

	private void collapseNow() {
		expanded = false;
		updateVinylAccessibility();
		// Cancelled animations skip their end actions, so visibility is set directly here.
		scrim.animate().cancel();
		panel.animate().cancel();
		scrim.setVisibility(GONE);
		panel.setVisibility(GONE);
	}

	/** The rotating vinyl disc. */
	private final class Vinyl extends View {
		private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		boolean playing;
		Vinyl(Context c) { super(c); }

		@Override protected void onDraw(Canvas cv) {
			float w = getWidth(), h = getHeight();
			float cxn = w / 2f, cyn = h / 2f;
			// Pulse and spin run only while playing and with animations enabled.
			boolean animated = playing && ValueAnimator.areAnimatorsEnabled();
			double seconds = System.nanoTime() / 1_000_000_000d;
			// Pulse is 0 to 1 from a sine of the clock, one cycle about every 1.85 s.
			float pulse = animated ? (float) (0.5 + 0.5 * Math.sin(seconds * 3.4d)) : 0f;
			if (animated) {
				p.setStyle(Paint.Style.FILL);
				p.setColor(IosUi.accentSoft(0.10f + pulse * 0.08f));
				cv.drawCircle(cxn, cyn, 34f * dp, p);
				p.setStyle(Paint.Style.STROKE);
				p.setStrokeWidth(2f * dp);
				p.setColor(IosUi.accentSoft(0.20f + pulse * 0.18f));
				cv.drawCircle(cxn, cyn, (36 + pulse * 3.5f) * dp, p);
			}
			cv.save();
			if (animated) {
				// One turn every 2.8 s; at 1.4 s into a cycle the disc is at 180°.
				cv.rotate((float) (seconds % 2.8 / 2.8 * 360.0), cxn, cyn);
			}
			p.setStyle(Paint.Style.FILL);
			p.setColor(0x33000000);
			// Shadow circle offset 3dp down, drawn under the gradient body.
			cv.drawCircle(cxn, cyn + 3 * dp, 31 * dp, p);
			p.setShader(new LinearGradient(cxn - 31 * dp, cyn - 31 * dp,
					cxn + 31 * dp, cyn + 31 * dp, 0xff2e2e2e, 0xff000000,
					Shader.TileMode.CLAMP));
			p.setAlpha(255);
			cv.drawCircle(cxn, cyn, 31 * dp, p);
			// The shader is cleared so the later solid colours apply.
			p.setShader(null);
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(0.8f * dp);
			p.setColor(0x1fffffff);
			for (float r : new float[] {19, 24, 28}) cv.drawCircle(cxn, cyn, r * dp, p);
			p.setStrokeWidth(2f * dp);
			p.setStrokeCap(Paint.Cap.ROUND);
			p.setColor(0x2effffff); // highlight arc
			cv.drawArc(cxn - 23 * dp, cyn - 23 * dp, cxn + 23 * dp, cyn + 23 * dp,
					-61.2f, 97.2f, false, p);
			p.setStyle(Paint.Style.FILL);
			p.setColor(IosUi.accent());
			cv.drawCircle(cxn, cyn, 10 * dp, p);
			p.setColor(0xff000000);
			cv.drawCircle(cxn, cyn, 2.5f * dp, p);
			cv.restore();
			// Requests the next frame while animating, independent of the poll.
			if (animated) postInvalidateOnAnimation();
		}
	}

	/** The expanded control panel. */
	private final class Panel extends FrameLayout {
		private final TextView name;
		private final SeekBar bar;
		private final TextView elapsed, total;
		private final IosUi.Sym playGlyph;
		private final FrameLayout play;
		/**
		 * True while a finger drags the seek bar; refresh() then leaves the bar and the elapsed
		 * time alone.
		 */
		private boolean scrubbing;

		private final LinearLayout content;

		Panel(Activity a) {
			super(a);
			content = new LinearLayout(a);
			content.setOrientation(LinearLayout.VERTICAL);
			content.setPadding((int) (14 * dp), (int) (12 * dp), (int) (14 * dp), (int) (12 * dp));
			// The content column and the close button are both direct children; the close button
			// overlays the top-right corner.
			super.addView(content, new FrameLayout.LayoutParams(-1, -2));
			setTag("player.floating.panel");
			// Dark diagonal gradient card.
			GradientDrawable fill = new GradientDrawable(
					GradientDrawable.Orientation.TL_BR,
					new int[] {0xf72b2b2b, 0xfa141414});
			fill.setCornerRadius(24 * dp);
			setBackground(fill);
			setElevation(12 * dp);

			// Header: tappable artwork + title → opens the full player.
			LinearLayout head = new LinearLayout(a);
			head.setGravity(Gravity.CENTER_VERTICAL);
			FrameLayout artwork = new FrameLayout(a);
			GradientDrawable art = new GradientDrawable(
					GradientDrawable.Orientation.TL_BR, new int[] {IosUi.accent(), 0xfff5a64f});
			art.setCornerRadius(12 * dp);
			artwork.setBackground(art);
			artwork.addView(new IosUi.Sym(a, "music.note", 0xe6ffffff),
					new FrameLayout.LayoutParams((int) (16 * dp),
					(int) (18 * dp), Gravity.CENTER));
			head.addView(artwork, new LinearLayout.LayoutParams((int) (44 * dp), (int) (44 * dp)));
			name = IosUi.weighted(a, "", 15, -1, 600);
			name.setSingleLine(true);
			name.setEllipsize(TextUtils.TruncateAt.END);
			LinearLayout.LayoutParams nl = new LinearLayout.LayoutParams(0, -2, 1f);
			nl.leftMargin = (int) (9 * dp);
			nl.rightMargin = (int) (6 * dp);
			head.addView(name, nl);
			head.addView(new IosUi.Sym(a, "waveform", 0xe6ffffff),
					new LinearLayout.LayoutParams((int) (18 * dp), (int) (22 * dp)));
			// Right padding leaves room for the close button over the header.
			head.setPadding(0, 0, (int) (22 * dp), 0);
			head.setMinimumHeight((int) (48 * dp));
			IosUi.describe(head, L10n.t("打开完整播放器"));
			IosUi.press(head, () -> {
				collapse();
				activity.startActivity(new Intent(activity, PlayerActivity.class));
			});
			content.addView(head, new FrameLayout.LayoutParams(-1, -2));

			SeekBar rawBar = new SeekBar(a);
			bar = rawBar;
			// Progress is in ten-thousandths of the duration: with duration 240000 and progress
			// 2500, the target is 240000 × 2500 / 10000 = 60000, computed in long.
			rawBar.setMax(10000);
			rawBar.setContentDescription(L10n.t("播放进度"));
			rawBar.setProgressTintList(ColorStateList.valueOf(IosUi.accent()));
			GradientDrawable mini = IosUi.shape(a, -1, 14);
			mini.setSize((int) (36 * dp), (int) (23 * dp));
			rawBar.setThumb(mini);
			// Half of the 36dp thumb width.
			rawBar.setThumbOffset((int) (18 * dp));
			rawBar.setPadding((int) (18 * dp), 0, (int) (18 * dp), 0);
			rawBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
					// User changes outside a finger drag seek at once; during a drag only the time
					// label updates.
					if (fromUser) {
						PlaybackService svc = PlaybackService.current;
						if (svc != null) {
							long dur = svc.duration();
							long target = dur * progress / 10000;
							elapsed.setText(PageActivity.clock(target));
							// While scrubbing, the seek waits for the release.
							if (!scrubbing) svc.seek(target);
						}
					}
				}
				@Override public void onStartTrackingTouch(SeekBar s) { scrubbing = true; }
				@Override public void onStopTrackingTouch(SeekBar s) {
					PlaybackService svc = PlaybackService.current;
					// The seek happens on release, using the final progress.
					if (svc != null) svc.seek(svc.duration() * s.getProgress() / 10000);
					scrubbing = false;
				}
			});
			LinearLayout.LayoutParams barlp = new LinearLayout.LayoutParams(-1,
					(int) (28 * dp));
			barlp.topMargin = (int) (10 * dp);
			content.addView(bar, barlp);

			LinearLayout stamps = new LinearLayout(a);
			elapsed = IosUi.text(a, "00:00", 11, 0x8cffffff, false);
			total = IosUi.text(a, "00:00", 11, 0x8cffffff, false);
			elapsed.setFontFeatureSettings("tnum");
			total.setFontFeatureSettings("tnum");
			stamps.addView(elapsed, new LinearLayout.LayoutParams(0, -2, 1f));
			stamps.addView(total);
			content.addView(stamps, new FrameLayout.LayoutParams(-1, -2));

			// Transport: ⏮ ▶ ⏭
			LinearLayout row = new LinearLayout(a);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding((int) (10 * dp), 0, (int) (10 * dp), 0);
			row.addView(icon("backward.end.fill", L10n.t("上一首"), 48, 19, () -> {
				PlaybackService svc = PlaybackService.current; if (svc != null) svc.next(-1); }));
			row.addView(new View(a), new LinearLayout.LayoutParams(0, 1, 1f));
			play = new FrameLayout(a);
			play.setBackground(IosUi.shape(a, 0x21ffffff, 24));
			playGlyph = new IosUi.Sym(a, "play.fill", -1);
			play.addView(playGlyph,
					new FrameLayout.LayoutParams((int) (20 * dp), (int) (20 * dp), Gravity.CENTER));
			IosUi.describe(play, L10n.t("播放"));
			play.setTag("player.floating.transport");
			IosUi.press(play, () -> {
				PlaybackService svc = PlaybackService.current;
				if (svc == null) return;
				if (svc.playing()) svc.pause(); else svc.play();
			});
			row.addView(play, new LinearLayout.LayoutParams((int) (48 * dp), (int) (48 * dp)));
			row.addView(new View(a), new LinearLayout.LayoutParams(0, 1, 1f));
			row.addView(icon("forward.end.fill", L10n.t("下一首"), 48, 19, () -> {
				PlaybackService svc = PlaybackService.current; if (svc != null) svc.next(1); }));
			LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(-1, -2);
			rl.topMargin = (int) (11 * dp);
			content.addView(row, rl);
			// Consumes taps on the card background so they don't reach the scrim below and close
			// the panel.
			setClickable(true);

			FrameLayout close = new FrameLayout(a);
			FrameLayout closeMark = new FrameLayout(a);
			closeMark.setBackground(IosUi.shape(a, 0x12ffffff, 14));
			closeMark.addView(new IosUi.Sym(a, "xmark", IosUi.accent())
							.weight(2.6f), new FrameLayout.LayoutParams(
					(int) (11 * dp), (int) (11 * dp), Gravity.CENTER));
			FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(
					(int) (28 * dp), (int) (28 * dp), Gravity.TOP | Gravity.END);
			closeLp.setMargins(0, (int) (7 * dp), (int) (7 * dp), 0);
			close.addView(closeMark, closeLp);
			IosUi.describe(close, L10n.t("停止播放并关闭悬浮播放器"));
			close.setTag("player.floating.close");
			IosUi.press(close, () -> {
				// Closes the panel without animation before asking the service to close.
				collapseNow();
				PlaybackService svc = PlaybackService.current;
				if (svc != null) svc.close();
			});
			super.addView(close, new FrameLayout.LayoutParams((int) (48 * dp), (int) (48 * dp),
					Gravity.TOP | Gravity.END));
		}

		/**
		 * A square touch target of hitbox dp holding a centred glyph of glyph dp.
		 */
		private View icon(String name, String description, int hitbox, int glyph,
				Runnable action) {
			FrameLayout b = new FrameLayout(getContext());
			b.addView(new IosUi.Sym(getContext(), name, -1),
					new FrameLayout.LayoutParams((int) (glyph * dp), (int) (glyph * dp),
							Gravity.CENTER));
			IosUi.describe(b, description);
			IosUi.press(b, action);
			b.setLayoutParams(new LinearLayout.LayoutParams((int) (hitbox * dp),
					(int) (hitbox * dp)));
			return b;
		}

		void refresh(PlaybackService svc) {
			MusicStore.Song s = svc.song();
			if (s != null) name.setText(L10n.songName(s));
			long pos = svc.position(), dur = svc.duration();
			// Guarded for a zero duration; pos 30000 with duration 120000 gives 2500, computed in
			// long before the cast.
			if (!scrubbing) bar.setProgress(dur > 0 ? (int) (10000 * pos / dur) : 0);
			if (!scrubbing) elapsed.setText(PageActivity.clock(pos));
			total.setText(PageActivity.clock(dur));
			playGlyph.set(svc.playing() ? "pause.fill" : "play.fill", -1);
			play.setContentDescription(L10n.t(svc.playing() ? "暂停" : "播放"));
		}
	}
}
