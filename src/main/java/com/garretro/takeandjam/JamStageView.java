/*
 * Draws a band stage inside a curved clip, placing each performer's artwork and a name pill around
 * an invisible child button that acts as its tap and accessibility target. The constructor builds
 * the player table and the child views. onMeasure sizes each button from fractional hit widths and
 * heights, and onLayout centres it on the player's fractional position. onDraw then reads those
 * button bounds to place the art. setState copies the enabled roles, running flag and tempo, hides
 * disabled buttons and redraws; while running, onDraw re-posts itself about every 33 ms to bob
 * sounding players on the beat.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Consumer;

final class JamStageView extends ViewGroup {
    private enum Art { GUITARIST, DRUMMER, SINGER, BASSIST }
    private record Player(JamArrangement.Role role, Bitmap art, float x, float y, float width, float height, View button) {}
    /**
     * Shared by all instances and filled lazily by crops(), so the four cut-out figures are built
     * once per process and indexed by Art ordinal.
     */
    private static Bitmap[] crops;
    private final Bitmap stage, engineerArt;
    private final Player[] players;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint pillText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pillFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Indexed by Role ordinal and written only by setState; until the first call every button
     * keeps its default visibility and is drawn.
     */
    private final boolean[] enabled = new boolean[JamArrangement.Role.values().length];
    private final boolean reduceMotion;
    /**
     * Stored as given by setState, not copied; bob() moves only the roles in this set.
     */
    private Set<JamArrangement.Role> sounding = EnumSet.noneOf(JamArrangement.Role.class);
    private boolean running;
    private double bpm = 100;
    private Runnable onDisablePerformer = () -> {};
    private Consumer<JamArrangement.Role> onOpenInstrument = role -> {};

    JamStageView(Context context) {
        super(context);
        stage = IosArtwork.load(context, "JamWarmStage");
        engineerArt = IosArtwork.load(context, "JamSoundEngineer");
        var atlas = crops(context);
        // Each entry gives centre x and y, then drawn width and height, all as fractions of the
        // view size; array order is also paint order, so later figures cover earlier ones where
        // they overlap.
        players = new Player[] {
            player(JamArrangement.Role.OTHER, engineerArt, .500f, .400f, .360f, .430f),
            player(JamArrangement.Role.MELODY, IosArtwork.load(context, "JamKeysPlayer"), .280f, .700f, .235f, .520f),
            player(JamArrangement.Role.BASS, atlas[Art.BASSIST.ordinal()], .915f, .680f, .235f, .525f),
            player(JamArrangement.Role.DRUMS, atlas[Art.DRUMMER.ordinal()], .515f, .690f, .250f, .530f),
            player(JamArrangement.Role.GUITAR, atlas[Art.GUITARIST.ordinal()], .730f, .670f, .220f, .580f),
            player(JamArrangement.Role.RECORDING, atlas[Art.SINGER.ordinal()], .090f, .670f, .190f, .580f)
        };
        pillText.setTextSize(dp(10));
        pillText.setColor(Color.WHITE);
        pillText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        pillText.setTextAlign(Paint.Align.CENTER);
        // Motion counts as reduced only when the animator duration scale is exactly 0; it is read
        // once, so a later settings change needs a new view.
        reduceMotion = Settings.Global.getFloat(
            context.getContentResolver(),
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f) == 0f;
        // ViewGroup skips onDraw by default; this turns it on.
        setWillNotDraw(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        setContentDescription(L10n.t("伴奏舞台"));
        setAccessibilityDelegate(new AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // State descriptions exist from API 30; older versions append the same text to the
                // content description instead.
                if (Build.VERSION.SDK_INT >= 30) {
                    info.setStateDescription(accessibilityValue());
                } else {
                    info.setContentDescription(getContentDescription() + "，" + accessibilityValue());
                }
            }
        });
    }

    private Player player(JamArrangement.Role role, Bitmap art, float x, float y, float width, float height) {
        // A bare child view with no drawing of its own; it only supplies bounds, the click action
        // and a tag for lookup.
        View button = new View(getContext());
        if (role == null) {
            ParityUi.action(button, L10n.t("关闭我的录音"), () -> onDisablePerformer.run());
            button.setTag("jam.performer.disable");
        } else {
            ParityUi.action(button, L10n.t(role.title), () -> onOpenInstrument.accept(role));
            button.setTag("jam.stage.open." + role.key);
        }
        // These params are placeholders, because onMeasure always measures the buttons with
        // EXACTLY specs.
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return new Player(role, art, x, y, width, height, button);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view's own size must be set first, because each button is sized from it; at 1000 x
        // 600 px the MELODY button becomes 220 x 312.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (Player player : players) {
            player.button.measure(
                MeasureSpec.makeMeasureSpec(
                    Math.round(getMeasuredWidth() * hitWidth(player.role)),
                    MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(
                    Math.round(getMeasuredHeight() * player.height),
                    MeasureSpec.EXACTLY));
        }
    }

    /**
     * Tap width is set separately from the drawn art width; the switch covers every Role, so each
     * player gets a value.
     */
    private static float hitWidth(JamArrangement.Role role) {
        return switch (role) {
            case MELODY -> .220f;
            case GUITAR -> .180f;
            case BASS -> .170f;
            case DRUMS -> .230f;
            case RECORDING -> .150f;
            case OTHER -> .360f;
        };
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (Player player : players) {
            View button = player.button;
            // Centres the button on its fractional point; for a width of 1000, x .280 and a 220 px
            // button, left = 280 - 110 = 170.
            int x = Math.round(getWidth() * player.x - button.getMeasuredWidth() / 2f);
            int y = Math.round(getHeight() * player.y - button.getMeasuredHeight() / 2f);
            button.layout(x, y, x + button.getMeasuredWidth(), y + button.getMeasuredHeight());
        }
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /**
     * Synchronized so that two views built at once do not both load the atlases; after the first
     * call the context is ignored and the cache is returned.
     */
    private static synchronized Bitmap[] crops(Context context) {
        if (crops != null) return crops;
        Bitmap scene = IosArtwork.load(context, "JamSceneAtlas");
        Bitmap players = IosArtwork.load(context, "JamPlayersAtlas");
        Bitmap[] result = new Bitmap[Art.values().length];
        // Fractions of the atlas size: left, top, width, height.
        result[Art.GUITARIST.ordinal()] = crop(scene, .100, .505, .350, .485);
        result[Art.DRUMMER.ordinal()] = crop(scene, .500, .500, .500, .500);
        result[Art.SINGER.ordinal()] = crop(players, .000, .130, .470, .800);
        result[Art.BASSIST.ordinal()] = crop(players, .480, .130, .520, .800);
        return crops = result;
    }

    private static Bitmap crop(Bitmap source, double x, double y, double width, double height) {
        // Floor on the left and top and ceil on the right and bottom makes the crop cover the
        // whole fractional box, clamped to the bitmap edge; with a width of 1000, x .100 and width
        // .350 give left 100 and a width of 350.
        int left = (int) Math.floor(source.getWidth() * x);
        int top = (int) Math.floor(source.getHeight() * y);
        return Bitmap.createBitmap(source, left, top,
            Math.min(source.getWidth(), (int) Math.ceil(source.getWidth() * (x + width))) - left,
            Math.min(source.getHeight(), (int) Math.ceil(source.getHeight() * (y + height))) - top);
    }

    void setOnDisablePerformer(Runnable callback) {
        // A null callback becomes a no-op, so the click lambda never needs a check.
        onDisablePerformer = callback == null ? () -> {} : callback;
    }

    void setOnOpenInstrument(Consumer<JamArrangement.Role> callback) {
        onOpenInstrument = callback;
    }

    void setState(boolean playerEnabled, boolean[] activeRoles, Set<JamArrangement.Role> soundingRoles,
                  int contentSignature, boolean isRunning, double currentBpm) {
        for (int i = 0; i < enabled.length; i++) {
            // A shorter array leaves the missing roles disabled, and extra entries are ignored.
            enabled[i] = i < activeRoles.length && activeRoles[i];
        }
        sounding = soundingRoles == null ? EnumSet.noneOf(JamArrangement.Role.class) : soundingRoles;
        running = isRunning;
        bpm = currentBpm;
        for (Player player : players) {
            boolean active = enabled[player.role.ordinal()];
            // INVISIBLE keeps the layout slot but blocks taps, and onDraw skips the figure.
            player.button.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
        }
        if (Build.VERSION.SDK_INT >= 30) {
            setStateDescription(accessibilityValue());
        }
        invalidate();
    }

    /**
     * Joins the enabled role titles in Role order with full-width commas, then adds a running or
     * waiting suffix that carries its own leading comma.
     */
    private String accessibilityValue() {
        StringBuilder value = new StringBuilder();
        boolean first = true;
        for (JamArrangement.Role role : JamArrangement.Role.values()) {
            if (enabled[role.ordinal()]) {
                if (!first) value.append("，");
                value.append(L10n.t(role.title));
                first = false;
            }
        }
        value.append(running ? L10n.t("，正在演奏") : L10n.t("，等待开始"));
        return value.toString();
    }

    private float bob(JamArrangement.Role role, double beat) {
        if (!running || reduceMotion || !sounding.contains(role)) return 0;
        // |sin(beat·π)| is 0 on each whole beat and 1 halfway between, so the figure rises up to 3
        // dp once per beat; a negative y moves it upward.
        return (float) (-Math.abs(Math.sin(beat * Math.PI)) * dp(3));
    }

    @Override protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        canvas.save();
        canvas.clipPath(silhouette(width, height));
        canvas.drawBitmap(stage, null, new RectF(0, 0, width, height), paint);
        // Beats come from wall-clock time; at 120 bpm that is 2 beats per second, and tempos below
        // 30 are raised to 30 so the bob stays slow but visible.
        double beat = (System.currentTimeMillis() / 1000.0) * Math.max(30, bpm) / 60.0;
        for (Player player : players) {
            View button = player.button;
            if (button.getVisibility() != View.VISIBLE) continue;
            boolean me = player.role == null;
            float offset = me ? 0 : bob(player.role, beat);
            // The tap target moves with the figure, while getLeft and getTop below ignore
            // translation and keep the centre steady.
            button.setTranslationY(offset);
            boolean engineer = player.role == JamArrangement.Role.OTHER;
            // The engineer's pill gets a 2 dp gap and 3 dp padding, and everyone else gets 3 dp
            // and 2 dp.
            drawFigure(canvas, player.art, L10n.t(me ? "我" : player.role.title),
                JamIcons.alpha(Color.BLACK, .28), player.width * width, player.height * height,
                button.getLeft() + button.getWidth() / 2f,
                button.getTop() + button.getHeight() / 2f,
                offset, engineer ? 2f : 3f, engineer ? 3f : 2f);
        }
        canvas.restore();
        // The ~30 fps loop ends when play stops or motion is reduced; setState's invalidate starts
        // it again.
        if (running && !reduceMotion) postInvalidateDelayed(33);
    }

    private void drawFigure(Canvas canvas, Bitmap art, String name, int color, float width, float height,
                            float centreX, float centreY, float offset, float tagGap, float tagPadding) {
        float left = centreX - width / 2f;
        // The box has the drawn height around the button centre: the pill sits at its top, and the
        // art fills what is left below the pill and gap.
        float top = centreY - height / 2f + offset;
        float inset = dp(8);
        float pad = dp(tagPadding);
        Paint.FontMetrics metrics = pillText.getFontMetrics();
        float pillHeight = metrics.descent - metrics.ascent + 2 * pad;
        float pillWidth = pillText.measureText(name) + 2 * inset;
        RectF pill = new RectF(centreX - pillWidth / 2f, top,
                               centreX + pillWidth / 2f, top + pillHeight);
        pillFill.setColor(color);
        canvas.drawRoundRect(pill, pillHeight / 2f, pillHeight / 2f, pillFill);
        // Subtracting half of ascent plus descent puts the baseline so the glyphs sit vertically
        // centred in the pill.
        canvas.drawText(name, pill.centerX(), pill.centerY() - (metrics.ascent + metrics.descent) / 2f, pillText);
        top += pillHeight + dp(tagGap);
        RectF target = new RectF(left, top, left + width, centreY - height / 2f + offset + height);
        // When the pill and gap take the whole box, no art is drawn.
        if (target.height() <= 0) return;
        IosArtwork.draw(canvas, art, target, false, paint);
    }

    private Path silhouette(float width, float height) {
        Path path = new Path();
        path.moveTo(0, 0);
        // With the control point at 12 dp, the top edge dips to 6 dp in the middle; the bottom
        // curve from height - 7 dp reaches exactly height at the centre.
        path.quadTo(width / 2f, dp(12), width, 0);
        path.lineTo(width, height - dp(7));
        path.quadTo(width / 2f, height + dp(7), 0, height - dp(7));
        path.close();
        return path;
    }
}
