/*
 * Score part: the score studio (driven by delivering the page's messages to its bridge, as the
 * page would), the score library, score sharing, the sheets tab, the sheet viewer and the take
 * sheet, plus the page-message dispatch, the score file rules and the ink storage.
 */
package com.garretro.takeandjam;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes Bitmap drawing, compression and pixel reads real, which the image
 * imports and the ink check depend on. The PdfShadows shadows let PDF rendering and writing run
 * under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {stubs.PdfShadows.Renderer.class, stubs.PdfShadows.RendererPage.class, stubs.PdfShadows.Document.class})
public class ScoreTest {
    // Every helper and test reaches the application through this method, so stores cleared in
    // freshProcess() are rebuilt against the current test's application.
    private static Application app() { return RuntimeEnvironment.getApplication(); }

    /** Each test is a fresh start: the process-wide stores forget the previous test's app. */
    @Before
    public void freshProcess() throws Exception {
        // For each of the four store classes, it clears every static field whose type is that
        // class itself, which is where each keeps its shared instance. Unlike clearing fields by
        // name, this reaches such a field whatever it is called.
        for (Class<?> type : new Class<?>[]{MusicStore.class, SheetStore.class, ScoreAiJobs.class, ScoreEnginePack.class})
            for (java.lang.reflect.Field field : type.getDeclaredFields())
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true); field.set(null, null);
                }
    }

    // ---------------------------------------------------------------- helpers

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper (and lets the background executors work) until done holds. */
    private static void settle(BooleanSupplier done) throws Exception {
        // Uses a thirty-second wall-clock deadline rather than a count of loops, so slow PDF or
        // image work on background threads still has time to finish.
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) { idle(); Thread.sleep(10); }
        idle();
        assertTrue("condition not reached", done.getAsBoolean());
    }

    private static void views(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) views(group.getChildAt(i), out);
    }

    private static <T> T first(View root, Class<T> type) {
        ArrayList<View> all = new ArrayList<>(); views(root, all);
        for (View v : all) if (type.isInstance(v)) return type.cast(v);
        return null;
    }

    // The search runs in three passes: a visible view with exactly the translated label, then a
    // visible view whose text contains it, then any view whose content description equals it.
    // Exact matches win, so "Alpha" finds the row titled Alpha before one titled "Alpha 2 · …".
    // "Alpha 2 · " itself is found by the containment pass.
    private static View text(View root, String label) {
        ArrayList<View> all = new ArrayList<>(); views(root, all);
        String wanted = L10n.t(label);
        for (View v : all) if (v instanceof TextView t && t.getText().toString().equals(wanted) && v.isShown()) return v;
        for (View v : all) if (v instanceof TextView t && t.getText().toString().contains(wanted) && v.isShown()) return v;
        for (View v : all) if (v.getContentDescription() != null && v.getContentDescription().toString().equals(wanted)) return v;
        return null;
    }

    /** Clicks the view (or its nearest clickable parent) showing label. */
    private static void click(View root, String label) {
        View v = text(root, label);
        assertNotNull("no view " + label, v);
        while (!v.isClickable() && v.getParent() instanceof View p) v = p;
        v.performClick();
        idle();
    }

    private static View dialogRoot() {
        // Unlike the other suite's top(), this fails when no dialog exists. A dialog the test
        // expects to be open then shows up as the error.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog.getWindow().getDecorView();
    }

    private static byte[] png(int width, int height) throws Exception {
        // A white image with a black block from a quarter to three quarters across and a quarter
        // to half down, so each import has visible content at any size.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint ink = new Paint(); ink.setColor(Color.BLACK);
        canvas.drawRect(width / 4f, height / 4f, width * 3 / 4f, height / 2f, ink);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static Uri file(String name, byte[] data) throws Exception {
        File file = new File(app().getCacheDir(), name);
        // The file goes into the cache directory and is handed over as a file URI, the form the
        // import results read back.
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(data); }
        return Uri.fromFile(file);
    }

    /** A PDF made for the run through the platform's PdfDocument. */
    private static byte[] pdf(int pages) throws Exception {
        PdfDocument document = new PdfDocument();
        for (int i = 0; i < pages; i++) {
            // Pages are 200 by 280 with page numbers counting from 1. Each gets a filled rectangle
            // drawn with the default paint, so none is blank.
            PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(200, 280, i + 1).create());
            page.getCanvas().drawRect(20, 20, 180, 60, new Paint());
            document.finishPage(page);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writing has to finish before close(), which releases the document.
        document.writeTo(out); document.close();
        return out.toByteArray();
    }

    private static WebView web(Activity activity) {
        return first(activity.getWindow().getDecorView(), WebView.class);
    }

    /** Delivers one message the way the page does: through the TajScore bridge object. */
    private static void page(Activity activity, JSONObject message) throws Exception {
        // The assertion catches a page that was built without registering its bridge, before the
        // reflective call below fails less clearly.
        Object bridge = shadowOf(web(activity)).getJavascriptInterface("TajScore");
        assertNotNull("bridge", bridge);
        bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, message.toString());
        idle();
    }

    /** The id of the last androidScoreCall the app sent to the page. */
    private static int lastCall(Activity activity) {
        String script = shadowOf(web(activity)).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("window.androidScoreCall("));
        // Takes the number between "window.androidScoreCall(" and the first comma. For example,
        // "window.androidScoreCall(12,…" gives 12. The assertion makes sure the last script was
        // such a call.
        return Integer.parseInt(script.substring("window.androidScoreCall(".length(), script.indexOf(',')));
    }

    private static JSONObject draft(String text) throws Exception {
        // The same draft message the page sends when saving: the text, an empty sourceMap, and a
        // 40 by 20 PNG preview in Base64 without line breaks.
        return new JSONObject().put("type", "draft").put("text", text).put("sourceMap", "")
                .put("preview", Base64.encodeToString(png(40, 20), Base64.NO_WRAP));
    }

    private static ScoreStudioActivity studio(String scoreId) {
        Intent intent = new Intent(app(), ScoreStudioActivity.class);
        // Without a score id, the studio is opened with no score extra at all.
        if (scoreId != null) intent.putExtra("score", scoreId);
        return Robolectric.buildActivity(ScoreStudioActivity.class, intent).setup().get();
    }

    // ---------------------------------------------------------------- job 1: score studio

    @Test
    public void studioFromHomeCardOpensScoreSavesDraftsAndCreatesBlank() throws Exception {
        ScoreFiles scores = new ScoreFiles(app());
        JSONObject score = scores.createBlank("X:1\nT:First\n", "");
        // Starts from the home screen, so the studio is opened the way a user reaches it, from its
        // card.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(home.getWindow().getDecorView(), "简谱识别");
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(ScoreStudioActivity.class.getName(), started.getComponent().getClassName());

        // Reuses the intent the home card started and adds the score id. The studio is then built
        // from exactly that intent.
        ScoreStudioActivity studio = Robolectric.buildActivity(ScoreStudioActivity.class,
                started.putExtra("score", score.getString("id"))).setup().get();
        assertEquals("https://appassets.androidplatform.net/studio.html", shadowOf(web(studio)).getLastLoadedUrl());
        page(studio, new JSONObject().put("type", "ready"));
        // Play: the page hands over the score's playback data; CircleAudio plays the prepared take.
        JSONObject play = playback().put("type", "play");
        page(studio, play);
        // Reads the studio's private playing field through reflection. It is non-null once the
        // play message has led to a prepared take. A failed read counts as not yet, so settle
        // keeps polling.
        java.lang.reflect.Field playing = ScoreStudioActivity.class.getDeclaredField("playing");
        playing.setAccessible(true);
        settle(() -> { try { return playing.get(studio) != null; } catch (Exception e) { return false; } });
        page(studio, new JSONObject().put("type", "stop"));
        // The display sheet from the menu.
        studio.getWindow().getDecorView().findViewWithTag("score.editor.more").performClick();
        idle();
        click(dialogRoot(), "谱面设置");
        settle(() -> text(dialogRoot(), "谱面显示设置") != null);
        // Closes the display sheet, so the later dialogRoot() calls do not land on it.
        ShadowDialog.getLatestDialog().dismiss();
        page(studio, draft("X:1\nT:Second\n1 2 3 4|"));
        // Reading the file can throw a checked exception inside the lambda. That is caught and
        // treated as not yet saved.
        settle(() -> { try { return scores.load(score.getString("id")).getString("text").contains("T:Second"); } catch (Exception e) { return false; } });

        // "blank": the page is asked to save first, then answers navigate.
        int before = scores.listNotation().size();
        page(studio, new JSONObject().put("type", "blank"));
        page(studio, new JSONObject().put("type", "navigate"));
        settle(() -> { try { return scores.listNotation().size() == before + 1; } catch (Exception e) { return false; } });
    }

    @Test
    public void studioImportsImageThroughCropKeepingItAsOriginalAndShares() throws Exception {
        ScoreFiles scores = new ScoreFiles(app());
        JSONObject score = scores.createBlank("X:1\nT:Host\n", "");
        ScoreStudioActivity studio = studio(score.getString("id"));
        page(studio, new JSONObject().put("type", "ready"));

        // Hands an image pick result to the studio under request code 902. This is how a picked
        // 300 by 400 PNG reaches the crop-and-review flow.
        studio.onActivityResult(902, Activity.RESULT_OK, new Intent().setData(file("score.png", png(300, 400))));
        settle(() -> ShadowDialog.getLatestDialog() instanceof ScoreImageReview);
        click(dialogRoot(), "开始识别");
        // Starting recognition makes the studio run the page's scoreStudioRecognize script.
        // Waiting for it shows the image reached the page.
        settle(() -> String.valueOf(shadowOf(web(studio)).getLastEvaluatedJavascript()).contains("scoreStudioRecognize"));
        // Local recognition fails on the page: the image stays as the original of a blank score.
        page(studio, new JSONObject().put("type", "recognizeFailed"));
        // Succeeds once any score other than the host has an original.jpg image. That is the blank
        // score made to keep the photo after the page's recognition failed.
        settle(() -> { try { for (JSONObject s : scores.list()) if (!s.getString("id").equals(score.getString("id")) && scores.hasImage(s, "original.jpg")) return true; } catch (Exception e) { } return false; });

        // Share: the page answers the snapshot request, and the share screen opens on a file.
        ScoreStudioActivity host = studio(score.getString("id"));
        page(host, new JSONObject().put("type", "ready"));
        host.getWindow().getDecorView().findViewWithTag("score.editor.more").performClick();
        idle();
        click(dialogRoot(), "分享");
        // The share action asks the page for a snapshot. Its reply carries that call's id and the
        // snapshot built below.
        page(host, new JSONObject().put("type", "reply").put("id", lastCall(host)).put("value", snapshot()));
        settle(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent shared = shadowOf(host).getNextStartedActivity();
        assertEquals(ScoreShareActivity.class.getName(), shared.getComponent().getClassName());
        // The share screen receives the snapshot as a path to a file written beforehand, not as
        // the data itself.
        assertTrue(new File(shared.getStringExtra("snapshot")).isFile());
    }

    /** Answers the app's last bridge call, as the page does. */
    private static void answer(ScoreStudioActivity studio, Object value) throws Exception {
        page(studio, new JSONObject().put("type", "reply").put("id", lastCall(studio)).put("value", value));
    }

    private static String lastScript(ScoreStudioActivity studio) {
        // The last script the studio ran on the page, read to check which page function a sheet
        // action called.
        return shadowOf(web(studio)).getLastEvaluatedJavascript();
    }

    @Test
    public void studioCameraArrangementAndInfoSheets() throws Exception {
        ScoreFiles scores = new ScoreFiles(app());
        JSONObject score = scores.createBlank("X:1\nT:Sheets\n", "");
        ScoreStudioActivity studio = studio(score.getString("id"));
        page(studio, new JSONObject().put("type", "ready"));
        View root = studio.getWindow().getDecorView();

        // Arrangement: the page's plan opens the sheet; a new take and a genre go back to the page.
        root.findViewWithTag("score.editor.more").performClick();
        idle();
        click(dialogRoot(), "演奏编排");
        // A plan with seed 1234, one section A covering bars 0 to 4, and an order that plays that
        // section once. The sheet is opened from this plan.
        JSONObject plan = new JSONObject().put("seed", 1234).put("global", new JSONObject())
                .put("sections", new JSONArray().put(new JSONObject().put("id", "A").put("name", "A").put("start", 0).put("end", 4)))
                .put("order", new JSONArray().put(new JSONObject().put("section", "A").put("mode", "section")));
        // The plan reaches the sheet as a JSON string of the performance and a bar count of 4,
        // answering the studio's request for the plan.
        answer(studio, new JSONObject().put("performance", plan).put("bars", 4).toString());
        View arrangement = dialogRoot();
        click(arrangement, "换一版");
        // A new take has to make the studio call the page's setPerformance through an
        // androidScoreCall.
        assertTrue(lastScript(studio).startsWith("window.androidScoreCall(" + lastCall(studio) + ",") && lastScript(studio).contains("setPerformance"));
        // The first reply answers setPerformance with an empty value. The studio then asks for the
        // plan again, and the second reply gives it, so the sheet shows the new take.
        answer(studio, "");
        answer(studio, new JSONObject().put("performance", plan).put("bars", 4).toString());
        click(arrangement, "编排风格");
        click(dialogRoot(), "摇滚");
        // Picking a genre sends setPerformance again, this time with rock in the script.
        assertTrue(lastScript(studio).contains("setPerformance") && lastScript(studio).contains("rock"));
        answer(studio, "");
        // plan.put changes the shared plan object itself, so it now carries the rock genre when
        // sent back.
        answer(studio, new JSONObject().put("performance", plan.put("genre", "rock")).put("bars", 4).toString());
        ShadowDialog.getLatestDialog().dismiss();
        ShadowDialog.getLatestDialog().dismiss();

        // Basic info: the edited title goes to the page as one patch, then the page saves.
        root.findViewWithTag("score.editor.more").performClick();
        idle();
        click(dialogRoot(), "基本信息");
        // The info sheet opens from the page's answer: the meta fields (title, key and tempo) and
        // the text. The first text field then holds the title.
        answer(studio, new JSONObject().put("meta", new JSONObject().put("T", "Sheets").put("K", "1=C").put("Q", "1/4=90")).put("text", "X:1").toString());
        View info = dialogRoot();
        first(info, EditText.class).setText("Retitled");
        info.findViewWithTag("sheet.confirm").performClick();
        idle();
        // Confirming sends the edit to the page as one applyMeta call carrying the new title.
        assertTrue(lastScript(studio).contains("applyMeta") && lastScript(studio).contains("Retitled"));
        answer(studio, "");
        // Once applyMeta is answered, the studio asks the page to save. Only after that answer
        // does the sheet close.
        assertTrue(lastScript(studio).contains("scoreStudioBridge.save()"));
        answer(studio, "");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Camera: the photo is written through ScoreCameraProvider's file, reviewed, then dropped.
        stubs.Servers.startAll();
        ResourcePacks.download(app(), ResourcePacks.Pack.SCORE_OCR);
        settle(() -> ResourcePacks.installed(ResourcePacks.Pack.SCORE_OCR));
        page(studio, new JSONObject().put("type", "camera"));
        // navigate answers the studio's save-first request, after which it starts the capture.
        page(studio, new JSONObject().put("type", "navigate"));
        settle(() -> shadowOf(studio).peekNextStartedActivity() != null);
        Intent capture = shadowOf(studio).getNextStartedActivity();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The capture intent names its output URI. The test writes the photo through the content
        // resolver, as a camera app would.
        Uri photo = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        try (java.io.OutputStream out = app().getContentResolver().openOutputStream(photo)) { out.write(png(300, 400)); }
        // Request code 904 with no data intent, since the photo was written to the output URI
        // rather than returned.
        studio.onActivityResult(904, Activity.RESULT_OK, null);
        settle(() -> ShadowDialog.getLatestDialog() instanceof ScoreImageReview);
        // Once the photo reaches the review dialog, the score-camera cache folder is empty again.
        assertEquals(0, new File(app().getCacheDir(), "score-camera").list().length);
    }

    /** A bar of four quarter notes, as the page's playback data. */
    private static JSONObject playback() throws Exception {
        JSONArray events = new JSONArray();
        // Four events at ticks 0, 24, 48 and 72, each 24 ticks long, on MIDI 60 to 63. The last
        // ends at tick 96, in one bar at 120 bpm.
        for (int i = 0; i < 4; i++) events.put(new JSONObject().put("tick", i * 24).put("duration", 24)
                .put("midi", 60 + i).put("instrument", "piano").put("role", "melody"));
        return new JSONObject().put("bars", 1).put("bpm", 120).put("events", events);
    }

    @Test
    public void studioDrawerDuplicatesAndDeletesScores() throws Exception {
        ScoreFiles scores = new ScoreFiles(app());
        JSONObject score = scores.createBlank("X:1\nT:Drawer\n", "");
        // The drawer tags each row's menu with the score's project id, so the id is taken from
        // viewInput before the studio opens.
        String project = ScoreFiles.viewInput(scores.load(score.getString("id"))).projectID();
        ScoreStudioActivity studio = studio(score.getString("id"));
        page(studio, new JSONObject().put("type", "ready"));
        View root = studio.getWindow().getDecorView();
        root.findViewWithTag("score.editor.drawer").performClick();
        idle();
        root.findViewWithTag("projects.drawer.menu." + project).performClick();
        idle();
        // Duplicating from the drawer menu adds a second notation at once.
        click(dialogRoot(), "创建副本");
        assertEquals(2, scores.listNotation().size());
        root.findViewWithTag("projects.drawer.menu." + project).performClick();
        idle();
        // The first click picks the menu entry and the second confirms it in the dialog that
        // follows with the same label.
        click(dialogRoot(), "删除音乐");
        click(dialogRoot(), "删除音乐");
        assertEquals(1, scores.listNotation().size());
        // The deleted score's document file is gone from ScoreFiles, not just hidden from the
        // list.
        assertFalse(scores.hasDocument(score.getString("id")));
    }

    @Test
    public void studioLinksAndOpensTheOriginalSong() throws Exception {
        MusicStore music = MusicStore.get(app());
        // Writes 4,096 zero bytes into the MusicStore directory as a WAV. It registers a 2,000 ms
        // duration and an audio track so the retriever reports them for the file.
        File audio = new File(music.directory, "Original.wav");
        try (FileOutputStream out = new FileOutputStream(audio)) { out.write(new byte[4096]); }
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(audio.getPath(),
                android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(audio.getPath(),
                android.media.MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        MusicStore.Song song = music.adopt(audio, "Original", false);
        ScoreFiles scores = new ScoreFiles(app());
        JSONObject score = scores.createBlank("X:1\nT:Linked\n", "");
        ScoreStudioActivity studio = studio(score.getString("id"));
        page(studio, new JSONObject().put("type", "ready"));
        boolean[] linked = {false};
        // Linking is asynchronous, and the first callback marks success. The second callback fails
        // the test if linking reports failure.
        studio.bindOriginal(song.id, () -> linked[0] = true, () -> fail("link failed"));
        settle(() -> linked[0]);
        assertEquals(song.id, scores.load(score.getString("id")).optString("sourceSongId"));
        studio.getWindow().getDecorView().findViewWithTag("score.editor.more").performClick();
        idle();
        // With a song linked, the menu shows the entry that opens it in PlayerActivity.
        click(dialogRoot(), "查看原曲");
        settle(() -> shadowOf(studio).peekNextStartedActivity() != null);
        assertEquals(PlayerActivity.class.getName(), shadowOf(studio).getNextStartedActivity().getComponent().getClassName());
    }

    private static JSONObject snapshot() throws Exception {
        // One anchor covers bar 0 from tick 0 to 96, the same span as the four events of
        // playback(). The route plays bar 0 once.
        return new JSONObject().put("title", "Share").put("png", Base64.encodeToString(png(200, 100), Base64.NO_WRAP))
                .put("height", 100).put("zoom", 1).put("aspectRatio", 0.5)
                .put("anchors", new JSONArray().put(new JSONObject().put("bar", 0).put("start", 0).put("end", 96)
                        .put("x", 0).put("y", 0).put("width", 1).put("height", 1)))
                .put("route", new JSONArray().put(0))
                .put("playback", playback());
    }

    // ---------------------------------------------------------------- job 2: score library

    @Test
    public void libraryFromPlayerSelectsSearchesAndFavourites() throws Exception {
        ScoreFiles scores = new ScoreFiles(app());
        scores.createBlank("X:1\nT:Alpha\n", "");
        scores.createBlank("X:1\nT:Beta\n", "");
        // selectOnly opens the library as a picker, which returns its choice in a result intent.
        ActivityController<ScoreLibraryActivity> controller = Robolectric.buildActivity(ScoreLibraryActivity.class,
                new Intent(app(), ScoreLibraryActivity.class).putExtra("selectOnly", true)).setup();
        ScoreLibraryActivity library = controller.get();
        View root = library.getWindow().getDecorView();
        // The search is case-insensitive, since "bet" finds Beta. Typing it leaves only Beta, so
        // the star below belongs to that row.
        first(root, EditText.class).setText("bet");
        idle();
        assertNull(text(root, "Alpha"));
        click(root, "☆");
        boolean favourite = false;
        for (JSONObject s : scores.listNotation()) if (s.optString("title").equals("Beta")) favourite = s.optBoolean("favorite");
        assertTrue(favourite);
        click(root, "Beta");
        Intent result = shadowOf(library).getResultIntent();
        // Picking a score returns a queue of one id, which is also the score extra.
        assertEquals(1, result.getStringArrayListExtra("queue").size());
        assertEquals(result.getStringExtra("score"), result.getStringArrayListExtra("queue").get(0));

        // From the home view: playlist create, rename, fill and delete; a score's rename,
        // duplicate and delete.
        ScoreLibraryActivity home = Robolectric.buildActivity(ScoreLibraryActivity.class).setup().get();
        View page = home.getWindow().getDecorView();
        click(page, "新建播放列表");
        confirmAlert("Set");
        // The first entry of the playlist's menu renames it, and "Gig" is typed as the new name.
        click(page, "•••");
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        idle();
        confirmAlert("Gig");
        click(page, "全部乐谱");
        // On the row titled Alpha, menu entry 0 opens a second list. Its first entry adds the
        // score to the playlist Gig.
        scoreMenu(page, "Alpha", 0);
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        idle();
        JSONArray lists = scores.collections().getJSONArray("playlists");
        assertEquals("Gig", lists.getJSONObject(0).getString("title"));
        assertEquals(1, lists.getJSONObject(0).getJSONArray("scores").length());
        // Entry 1 renames the score, entry 2 duplicates it, and entry 3 deletes it. The copy shows
        // with a title that starts "Alpha 2 · ".
        scoreMenu(page, "Alpha", 1);
        confirmAlert("Alpha 2");
        scoreMenu(page, "Alpha 2", 2);
        assertEquals(3, scores.listNotation().size());
        assertNotNull(text(page, "Alpha 2 · "));
        // The exact-match pass of text() finds the renamed original here, not its copy, so the
        // deleted score is the one in the playlist.
        scoreMenu(page, "Alpha 2", 3);
        confirmAlert(null);
        assertEquals(2, scores.listNotation().size());
        home.onBackPressed();
        idle();
        click(page, "Gig");
        // Gig is empty after that delete, which shows that deleting a score also removes it from
        // playlists.
        assertNotNull(text(page, "暂时没有乐谱"));
        home.onBackPressed();
        idle();
        click(page, "•••");
        // Entry 1 of the playlist menu deletes the playlist after the confirm.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        idle();
        confirmAlert(null);
        assertEquals(0, scores.collections().getJSONArray("playlists").length());
    }

    /** Picks item which of the score menu on the library row titled title. */
    private static void scoreMenu(View page, String title, int which) {
        ((ViewGroup) text(page, title).getParent()).getChildAt(2).performClick();
        idle();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(which);
        idle();
    }

    // ---------------------------------------------------------------- job 3: score share

    @Test
    public void shareWritesScoreImageAndAudio() throws Exception {
        File snapshot = new File(app().getCacheDir(), "snapshot.json");
        // The snapshot is written as a JSON file, and its path is what ScoreShareActivity reads
        // from EXTRA_SNAPSHOT.
        ScoreFiles.write(snapshot, snapshot().toString().getBytes());
        ScoreShareActivity share = Robolectric.buildActivity(ScoreShareActivity.class,
                new Intent(app(), ScoreShareActivity.class).putExtra(ScoreShareActivity.EXTRA_SNAPSHOT, snapshot.getPath())).setup().get();
        View root = share.getWindow().getDecorView();
        // The share screen has loaded the snapshot once its preview ImageView exists.
        settle(() -> first(root, android.widget.ImageView.class) != null);
        root.findViewWithTag("score.share.score").performClick();
        root.findViewWithTag("score.share.generate").performClick();
        settle(() -> shadowOf(share).peekNextStartedActivity() != null);
        // The started activity is a chooser, whose wrapped intent carries the image type.
        Intent image = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", image.getType());
        // Audio: the arrangement is rendered to WAV; its M4A/WAV hand-off stops at the hidden
        // file mode in JamWav.info (see the report).
        ScoreShareSnapshot loaded = ScoreShareSnapshot.parse(snapshot());
        File wav = new File(app().getCacheDir(), "share.wav");
        ScoreShareAudioRenderer.writeWav(app(), loaded.playback, loaded.playbackBpm, wav,
                new JamVideoExporter.Cancel(), fraction -> { });
        // Four beats at 120 bpm, mono 16-bit at 44.1 kHz, after the 44-byte header.
        assertTrue(wav.length() >= 44 + 2 * 44100 * 2);
    }

    // ---------------------------------------------------------------- jobs 4 and 5: sheets

    @Test
    public void sheetsTabImportsImagesAndPdf() throws Exception {
        SheetsTabActivity tab = Robolectric.buildActivity(SheetsTabActivity.class).setup().get();
        SheetStore store = SheetStore.get(app());
        int before = store.sheets().size();
        // Two image URIs in one ClipData, the way a multi-select picker returns them under request
        // code 801.
        android.content.ClipData clip = android.content.ClipData.newRawUri("", file("a.png", png(120, 160)));
        clip.addItem(new android.content.ClipData.Item(file("b.png", png(120, 160))));
        Intent picked = new Intent(); picked.setClipData(clip);
        tab.onActivityResult(801, Activity.RESULT_OK, picked);
        // The import ends by asking which book the new sheet goes into.
        settle(() -> ShadowDialog.getLatestDialog() != null && text(dialogRoot(), "放进哪个歌本") != null);
        // Both images become one sheet, so the count grows by one, not two.
        assertEquals(before + 1, store.sheets().size());
        View picker = dialogRoot();
        ((EditText) picker.findViewWithTag("books.newBook")).setText("Etudes");
        click(picker, "添加");
        SheetLibrary.Book etudes = null;
        for (SheetLibrary.Book b : store.books()) if (b.name.equals("Etudes")) etudes = b;
        // Adding "Etudes" from the picker creates the book and puts the new sheet into it.
        assertEquals(1, store.sheetCount(etudes.id));
        SheetLibrary.Summary images = null;
        // The image sheet's title starts with the translated default prefix. effectivePageCount
        // must see both images as pages.
        for (SheetLibrary.Summary x : store.sheets()) if (x.title.startsWith(L10n.t("歌谱"))) images = x;
        assertEquals(2, store.effectivePageCount(images));

        // The PDF arrives under request code 802, and the settle waits for a second sheet. The
        // book sheet is picked as a different sheet with the default untitled name.
        tab.onActivityResult(802, Activity.RESULT_OK, new Intent().setData(file("Book.pdf", pdf(2))));
        settle(() -> store.sheets().size() == before + 2);
        SheetLibrary.Summary book = null;
        for (SheetLibrary.Summary x : store.sheets()) if (x != images && !x.key.equals(images.key) && x.title.equals(L10n.t("未命名歌谱"))) book = x;
        assertEquals(2, store.effectivePageCount(book));
    }

    @Test
    public void sheetViewerKeepsInkWithTheSheet() throws Exception {
        SheetStore store = SheetStore.get(app());
        String key = store.importImages(List.of(png(200, 280)), "Ink");
        ArrayList<String> keys = new ArrayList<>(List.of(key));
        SheetViewerActivity viewer = Robolectric.buildActivity(SheetViewerActivity.class,
                new Intent(app(), SheetViewerActivity.class).putStringArrayListExtra("keys", keys).putExtra("start", key))
                .setup().visible().get();
        View root = viewer.getWindow().getDecorView();
        settle(() -> root.findViewWithTag("sheet.page.0") != null);
        click(root, "画笔");
        View layer = null;
        ArrayList<View> all = new ArrayList<>(); views(root.findViewWithTag("sheet.page.0"), all);
        // The annotation layer is found by its simple class name.
        for (View v : all) if (v.getClass().getSimpleName().equals("AnnotationView")) layer = v;
        assertNotNull(layer);
        long t = SystemClock.uptimeMillis();
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 40, 40, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 60, 50, 0));
        idle();
        SheetLibrary.Summary sheet = store.sheet(key);
        // One down-move-up sequence stores one stroke for page 0 in the sheet's default mode.
        assertEquals(1, store.strokes(sheet, store.defaultMode(sheet), 0).size());

        // Share / export PDF from the more menu: a PDF of the page in the audio-share folder.
        root.findViewWithTag("sheet.more").performClick();
        idle();
        // The more menu opens as a popup window, not a dialog, so its content is read from the
        // latest popup.
        click(shadowOf(app()).getLatestPopupWindow().getContentView(), "分享 / 导出 PDF");
        settle(() -> shadowOf(viewer).peekNextStartedActivity() != null);
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        Uri pdf = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The PDF handed to the share intent sits in the cache's audio-share folder and has
        // content.
        assertTrue(new File(new File(app().getCacheDir(), "audio-share"), pdf.getLastPathSegment()).length() > 0);
    }

    /** Tags of the sheet rows now shown, in screen order. */
    private static List<String> rows(View root) {
        ArrayList<View> all = new ArrayList<>(); views(root, all);
        ArrayList<String> out = new ArrayList<>();
        // The 11 characters cut off are "sheets.row.", leaving the sheet title that each row's tag
        // carries.
        for (View v : all) if (v.getTag() instanceof String tag && tag.startsWith("sheets.row.")) out.add(tag.substring(11));
        return out;
    }

    @Test
    public void sheetsTabTagsSortsAndActsOnSelections() throws Exception {
        SheetStore store = SheetStore.get(app());
        SheetLibrary.Book band = store.createBook("Band"), other = store.createBook("Other");
        ArrayList<String> keys = new ArrayList<>();
        // Titles chosen so that case and number order matter: a1, b10 and B2. They are then moved
        // together into Band.
        for (String title : new String[]{"a1", "b10", "B2"}) keys.add(store.importImages(List.of(png(60, 80)), title));
        store.move(keys, band.id);
        SheetsTabActivity tab = Robolectric.buildActivity(SheetsTabActivity.class).setup().get();
        View root = tab.getWindow().getDecorView();
        root.findViewWithTag("books.card.Band").performClick();
        idle();
        click(root, "列表");
        // Before sorting, the rows come in the reverse of the order they were imported.
        assertEquals(List.of("B2", "b10", "a1"), rows(root));
        // Sort: by name in natural order, kept in the tab's preferences.
        root.findViewWithTag("sheets.sort").performClick();
        idle();
        // Sorting by name ignores case and reads numbers by value, so B2 comes before b10. The
        // choice is stored under sort in the sheets preferences.
        assertEquals(List.of("a1", "B2", "b10"), rows(root));
        assertEquals("name", tab.getSharedPreferences("sheets", Activity.MODE_PRIVATE).getString("sort", ""));

        // Tag manager: create two tags, rename one, delete the other.
        root.findViewWithTag("sheets.more").performClick();
        idle();
        click(shadowOf(app()).getLatestPopupWindow().getContentView(), "管理标签");
        View manager = dialogRoot();
        for (String name : new String[]{"Warm", "Gone"}) {
            first(manager, EditText.class).setText(name);
            click(manager, "添加");
        }
        // Entry 1 of a tag's menu deletes it, and entry 0 renames it. Here Gone is deleted and
        // Warm becomes Warmup.
        click(manager, "Gone");
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        idle();
        click(manager, "Warm");
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        idle();
        confirmAlert("Warmup");
        assertEquals(1, store.tags().size());
        SheetLibrary.Tag warmup = store.tags().get(0);
        assertEquals("Warmup", warmup.name);
        manager.findViewWithTag("sheet.confirm").performClick();
        idle();

        // Selection: batch tag two sheets, filter by the tag, move one and delete the other.
        root.findViewWithTag("sheets.more").performClick();
        idle();
        click(shadowOf(app()).getLatestPopupWindow().getContentView(), "选择");
        root.findViewWithTag("sheets.row.a1").performClick();
        root.findViewWithTag("sheets.row.B2").performClick();
        idle();
        root.findViewWithTag("sheets.batchTag").performClick();
        idle();
        dialogRoot().findViewWithTag("sheets.tag.Warmup").performClick();
        idle();
        dialogRoot().findViewWithTag("sheet.confirm").performClick();
        idle();
        // keys.get(2) is B2 and keys.get(0) is a1, the two rows selected. Both now carry the
        // Warmup tag.
        assertTrue(store.meta(keys.get(2)).tagIds.contains(warmup.id));
        assertTrue(store.meta(keys.get(0)).tagIds.contains(warmup.id));
        root.findViewWithTag("sheets.tagFilter").performClick();
        android.widget.PopupMenu filter = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // Runs the filter menu's item with id 100 through its listener, since Robolectric's popup
        // menu shows nothing to click. Only the tagged rows remain.
        shadowOf(filter).getOnMenuItemClickListener().onMenuItemClick(filter.getMenu().findItem(100));
        idle();
        assertEquals(List.of("a1", "B2"), rows(root));
        root.findViewWithTag("sheets.batchMove").performClick();
        idle();
        dialogRoot().findViewWithTag("books.pick.Other").performClick();
        idle();
        // The move applies to the filtered selection, so both tagged sheets land in Other.
        assertEquals(2, store.sheetCount(other.id));
        root.findViewWithTag("sheets.more").performClick();
        idle();
        click(shadowOf(app()).getLatestPopupWindow().getContentView(), "选择");
        root.findViewWithTag("sheets.row.a1").performClick();
        root.findViewWithTag("sheets.batchDelete").performClick();
        idle();
        confirmAlert(null);
        // Of the three sheets imported, deleting a1 leaves two.
        assertEquals(2, store.sheets().size());
    }

    /** Runs the viewer's more-menu action labelled label. */
    private static void viewerMenu(View root, String label) {
        root.findViewWithTag("sheet.more").performClick();
        idle();
        click(shadowOf(app()).getLatestPopupWindow().getContentView(), label);
    }

    /** Clicks the latest alert dialog's positive button, after typing value into its field if given. */
    private static void confirmAlert(String value) {
        // Works on the latest dialog, which has to be an AlertDialog. When value is given, it goes
        // into the dialog's first text field before the positive button is clicked.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        if (value != null) first(dialog.getWindow().getDecorView(), EditText.class).setText(value);
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void sheetViewerZoomsHighlightsUndoesAndEditsTheSheet() throws Exception {
        SheetStore store = SheetStore.get(app());
        String key = store.importImages(List.of(png(200, 280)), "Viewer");
        String other = store.importImages(List.of(png(200, 280)), "Other");
        SheetLibrary.Book book = store.createBook("Moved");
        SheetViewerActivity viewer = Robolectric.buildActivity(SheetViewerActivity.class,
                new Intent(app(), SheetViewerActivity.class).putStringArrayListExtra("keys", new ArrayList<>(List.of(key, other)))
                        .putExtra("start", key)).setup().visible().get();
        View root = viewer.getWindow().getDecorView();
        settle(() -> root.findViewWithTag("sheet.page.0") != null);
        // Zoom: a two-finger spread scales the page holder past the paper width.
        View page = root.findViewWithTag("sheet.page.0");
        // The holder is the first child of the page's first child. Its layout width is what the
        // pinch changes.
        View holder = ((ViewGroup) ((ViewGroup) page).getChildAt(0)).getChildAt(0);
        // Waits for the page image to load, so the width taken next is the laid-out paper width.
        settle(() -> first(page, android.widget.ImageView.class).getDrawable() != null);
        int width = holder.getWidth();
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        for (int step = 0; step <= 10; step++) {
            MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
            // Pointer 0 moves from x = 100 to 20 and pointer 1 from 140 to 220 in ten steps. Their
            // gap grows from 40 to 200, a fivefold spread.
            a.x = 100 - step * 8; a.y = 200; b.x = 140 + step * 8; b.y = 200; a.pressure = b.pressure = a.size = b.size = 1;
            // Step 0 sends a one-finger ACTION_DOWN first, then the second pointer's POINTER_DOWN
            // at index 1. The later steps are moves of both pointers.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            if (step == 0) page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, new MotionEvent.PointerProperties[]{ids[0]},
                    new MotionEvent.PointerCoords[]{a}, 0, 0, 1, 1, 0, 0, 0, 0));
            page.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20L, action, 2, ids, new MotionEvent.PointerCoords[]{a, b}, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        idle();
        assertTrue(holder.getLayoutParams().width > width);

        // Highlighter in the palette's second colour; a stroke, then undo, then a stroke and clear page.
        click(root, "画笔");
        root.findViewWithTag("sheet.color").performClick();
        idle();
        View brushes = shadowOf(app()).getLatestPopupWindow().getContentView();
        brushes.findViewWithTag("sheet.brush.highlighter").performClick();
        ((ViewGroup) ((ViewGroup) brushes).getChildAt(2)).getChildAt(1).performClick();
        idle();
        View layer = null;
        ArrayList<View> all = new ArrayList<>(); views(page, all);
        for (View v : all) if (v.getClass().getSimpleName().equals("AnnotationView")) layer = v;
        SheetLibrary.Summary sheet = store.sheet(key);
        for (int stroke = 0; stroke < 2; stroke++) {
            t = SystemClock.uptimeMillis();
            // Two strokes, 50 pixels apart in y, so each is stored as its own stroke.
            layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10 + stroke * 50, 0));
            layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 20 + stroke * 50, 0));
            layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 30 + stroke * 50, 0));
            idle();
        }
        List<SheetStore.Stroke> kept = store.strokes(sheet, store.defaultMode(sheet), 0);
        assertEquals(2, kept.size());
        // The second stroke used the highlighter and palette colour 1. The first was drawn before
        // the brush changed.
        assertEquals("highlighter", kept.get(1).tool);
        assertEquals(SheetViewerActivity.Ink.PALETTE[1], kept.get(1).color);
        // Undo removes the last stroke only.
        root.findViewWithTag("sheet.tool.arrow.uturn.backward").performClick();
        idle();
        assertEquals(1, store.strokes(sheet, store.defaultMode(sheet), 0).size());
        viewerMenu(root, "清除当前页标注");
        confirmAlert(null);
        assertTrue(store.strokes(sheet, store.defaultMode(sheet), 0).isEmpty());

        // Note, rename and move to a book through the more menu.
        viewerMenu(root, "备注");
        ((EditText) first(dialogRoot(), EditText.class)).setText("Slow down");
        dialogRoot().findViewWithTag("sheet.confirm").performClick();
        idle();
        assertEquals("Slow down", store.meta(key).note);
        viewerMenu(root, "重命名");
        confirmAlert("Renamed");
        assertEquals("Renamed", store.sheet(key).title);
        viewerMenu(root, "移到歌本…");
        dialogRoot().findViewWithTag("books.pick." + book.name).performClick();
        idle();
        assertEquals(1, store.sheetCount(book.id));
        // Delete: the sheet leaves the store and the reader moves on to the other one.
        viewerMenu(root, "删除");
        confirmAlert(null);
        assertNull(store.sheet(key));
        // After the delete, the viewer stays open, since the other sheet in its key list is still
        // there to show.
        assertFalse(viewer.isFinishing());
    }

    // ---------------------------------------------------------------- job 6: take sheet

    @Test
    public void takeSheetPreviewsAndSaves() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] playing = {false}, saved = {false};
        // Callbacks in order: toggle preview, ask whether it is playing, stop, discard (fails the
        // test), save, and one that does nothing. The preview flag is therefore what both the
        // sheet and the test see.
        Dialog sheet = TakeSheet.show(host, "Take", "♩ = 96", () -> playing[0] = !playing[0],
                () -> playing[0], () -> playing[0] = false, () -> fail("discarded"), () -> saved[0] = true, () -> { });
        View root = sheet.getWindow().getDecorView();
        root.findViewWithTag("take.preview").performClick();
        assertTrue(playing[0]);
        click(root, "保存");
        assertTrue(saved[0]);
        // Saving stops the preview before closing the sheet.
        assertFalse(playing[0]);
        assertFalse(sheet.isShowing());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void pageMessagesAreDispatchedOnlyForTheCurrentBridge() throws Exception {
        ScoreFiles scores = new ScoreFiles(app());
        JSONObject score = scores.createBlank("X:1\nT:Dispatch\n", "");
        ScoreStudioActivity studio = studio(score.getString("id"));
        page(studio, new JSONObject().put("type", "ready"));
        Object[] answer = new Object[1];
        boolean[] failed = {false};
        // Each call gets an id. A reply with that id and a value runs the success callback; a
        // reply with an error runs the failure one.
        studio.call("1+1", value -> answer[0] = value, () -> failed[0] = true);
        int id = lastCall(studio);
        page(studio, new JSONObject().put("type", "reply").put("id", id).put("value", 2));
        assertEquals(2, answer[0]);
        studio.call("x()", value -> fail("answered"), () -> failed[0] = true);
        page(studio, new JSONObject().put("type", "reply").put("id", lastCall(studio)).put("error", "boom"));
        assertTrue(failed[0]);
        page(studio, new JSONObject().put("type", "display").put("font", 14).put("gap", 5));
        // A display message is stored in the activity's preferences under display, so the font of
        // 14 appears there.
        assertTrue(studio.getPreferences(Activity.MODE_PRIVATE).getString("display", "").contains("14"));
        // An unknown message type is dropped without throwing.
        page(studio, new JSONObject().put("type", "unknown"));
        // A bridge of an older WebView generation is ignored once the surface is rebuilt.
        Object old = shadowOf(web(studio)).getJavascriptInterface("TajScore");
        // resetEditor is private and rebuilds the WebView together with a new bridge. The
        // reference kept in old is the previous generation's bridge.
        java.lang.reflect.Method reset = ScoreStudioActivity.class.getDeclaredMethod("resetEditor");
        reset.setAccessible(true); reset.invoke(studio); idle();
        studio.call("late()", value -> fail("stale bridge answered"));
        // The old bridge replies to the id of the new call. The call's callback fails the test if
        // that reply gets through.
        old.getClass().getMethod("postMessage", String.class).invoke(old,
                new JSONObject().put("type", "reply").put("id", lastCall(studio)).put("value", 1).toString());
        idle();
    }

    @Test
    public void scoreFileRules() throws Exception {
        // A ScoreFiles on its own directory reports that it is not production, and the rules below
        // run on that folder only.
        ScoreFiles raw = new ScoreFiles(new File(app().getFilesDir(), "raw-scores"));
        assertFalse(raw.production());
        JSONObject blank = raw.createBlank("X:1\nT: Song \n", "");
        // Spaces around the title line are trimmed.
        assertEquals("Song", blank.getString("title"));
        // A draft needs its preview image.
        try { raw.save(blank, new JSONObject().put("text", "X:1\n"), null); fail(); }
        catch (java.io.IOException expected) { }
        // The draft's title line renames the score. previousRevision keeps the revision being
        // replaced, and the third argument's image is stored as original.jpg.
        JSONObject saved = raw.save(blank, draft("X:1\nT:Renamed\n"), png(10, 10));
        assertEquals("Renamed", saved.getString("title"));
        assertEquals(blank.getString("revision"), saved.getString("previousRevision"));
        assertTrue(raw.hasImage(saved, "original.jpg"));
        JSONObject copy = raw.duplicate(saved);
        assertNotEquals(saved.getString("id"), copy.getString("id"));
        // The copy gets a new id and a title that begins with the original's followed by a
        // separator. Its preview image is copied too.
        assertTrue(copy.getString("title").startsWith("Renamed · "));
        assertTrue(raw.hasImage(copy, "preview.png"));
        // An image-only document counts as a sheet import, not a notation.
        raw.createImageOnly("Sheet", List.of(png(20, 30)));
        // Of the three documents, the image-only one is left out of listNotation.
        assertEquals(2, raw.listNotation().size());
        assertEquals(3, raw.list().size());
        // An id with a parent-folder step is refused instead of being resolved outside the score
        // folder.
        try { raw.load("../x"); fail(); } catch (Exception expected) { }
    }

    @Test
    public void inkStorageRules() throws Exception {
        // A store on test-only folders for sheets and scores, separate from the app's default
        // ones.
        SheetStore store = SheetStore.forTesting(app(), new File(app().getFilesDir(), "sheet-test"),
                new ScoreFiles(new File(app().getFilesDir(), "sheet-test-scores")));
        String key = store.importImages(List.of(png(100, 140)), "Ink rules");
        SheetStore.Stroke stroke = SheetStore.Stroke.parse(new JSONObject().put("tool", "pen").put("color", 0xFF000000)
                .put("width", 10).put("points", new JSONArray().put(1.26).put(2).put(30).put(40)));
        store.saveStrokes(key, "original", 0, List.of(stroke));
        List<SheetStore.Stroke> read = store.strokes(key, "original", 0);
        assertEquals(1, read.size());
        // The first x of 1.26 comes back as 1.3 within 1e-4, so stored coordinates are rounded to
        // one decimal.
        assertEquals(1.3f, read.get(0).points.get(0)[0], 1e-4);
        // Strokes are kept per page, so page 1 has none.
        assertTrue(store.strokes(key, "original", 1).isEmpty());
        File dir = new File(new File(app().getFilesDir(), "sheet-test"), "annotations");
        assertTrue(dir.isDirectory());
        // Clearing the page deletes the file; clearing again writes nothing.
        store.saveStrokes(key, "original", 0, List.of());
        assertTrue(store.strokes(key, "original", 0).isEmpty());
        Bitmap page = Bitmap.createBitmap(100, 140, Bitmap.Config.ARGB_8888);
        // read still holds the stroke loaded before clearing. It is drawn on a 100-pixel-wide
        // bitmap with 100 as the width argument, and one of the two pixels near the stroke's start
        // at (1.3, 2) must be coloured.
        SheetStore.drawStrokes(new Canvas(page), read, 100);
        assertNotEquals(0, page.getPixel(2, 3) | page.getPixel(3, 4));
    }
}
