/*
 * Score AI part: recognition, arrangement and cloud free-play jobs started from the score studio,
 * their saved state coming back after a restart, the sound-pack download, plus the config
 * protocol against its stand-in, the job state machine's error paths and the recognition policy.
 * The servers are the stand-ins of stubs/server (AiServers); the page analysis, which runs in a
 * WebView page that can't execute here, is answered by Page below.
 */
package com.garretro.takeandjam;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs under Robolectric with M4aRetriever installed in place of the platform's metadata-retriever
 * shadow. Without it, the M4A that the arrangement export encodes would report no length and no
 * audio track, and the export step could not finish. Each test starts from the state that fresh()
 * builds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScoreAiTest.M4aRetriever.class)
public class ScoreAiTest {
    /**
     * Every helper reaches the application through this method, so the singletons that fresh()
     * clears are rebuilt against the Robolectric application of the current test.
     */
    private static Application app() { return RuntimeEnvironment.getApplication(); }

    /**
     * Nulls the static singletons of MusicStore, ScoreAiJobs and ScoreEnginePack through
     * reflection. The next get() then builds them for this test's application instead of reusing
     * ones bound to an earlier test's application and files. It then starts the servers and sets
     * the relay defaults that the tests rely on. Tests override these per case, for example
     * queueProtocol = 1 in the restart test and each failing outcome in the requeue test.
     */
    @Before public void fresh() throws Exception {
        setStatic(MusicStore.class, "instance", null);
        setStatic(ScoreAiJobs.class, "shared", null);
        setStatic(ScoreEnginePack.class, "shared", null);
        // Starts the server set that the AI client, the sound-pack download and the cloud relay
        // all talk to. It runs before any job or pack is created so that their first requests find
        // a listener.
        stubs.Servers.startAll();
        stubs.AiServers.queueProtocol = 2;
        stubs.AiServers.outcome = "succeeded";
        // The real analysis runs in the score page's WebView, which cannot execute here. This step
        // must come after the resets: jobs() builds the fresh ScoreAiJobs at this point, so Page
        // is installed on the instance the test will actually use.
        jobs().analysis = new Page();
    }

    // ---- jobs ----

    @Test public void recognitionFromTheStudioAsksConsentAndAdoptsTheResult() throws Exception {
        // createImageOnly with one JPEG makes a score that holds only a photo. That is the kind of
        // score whose studio shows the image-only recognize button clicked next.
        ScoreFiles scores = new ScoreFiles(app());
        String id = scores.createImageOnly("Photo", List.of(jpeg())).getString("id");
        ScoreStudioActivity studio = studio(id);
        studio.getWindow().getDecorView().findViewWithTag("score.imageOnly.aiRecognize").performClick();
        // Running the main looper lets the click's posted work open the request sheet, so top()
        // finds that dialog rather than none.
        idle();
        // The request sheet reads the score's own photo; confirming asks for consent first.
        top().findViewWithTag("sheet.confirm").performClick();
        // The consent dialog appears only after work that settle has to drive. One idle() may not
        // be enough, so the check polls until the label is visible.
        settle(() -> text(top(), "同意并继续") != null);
        click(top(), "同意并继续");
        // The status review means recognition finished and the job is waiting for the user to
        // decide. It has not yet written anything to the score, which is why the result is read
        // from the card.
        settle(() -> card(id) != null && card(id).status().equals("review"));
        assertEquals("transcription", card(id).result().getString("kind"));
        assertTrue(card(id).result().getJSONArray("doubts").getString(0).contains("小节"));

        // The job card offers the decision: adopt or keep the current score.
        View adopt = studio.getWindow().getDecorView().findViewWithTag("score.ai.accept");
        // The accept button sits two levels inside the row that the card shows or hides. Clicking
        // it before that row turns visible would test a hidden control.
        settle(() -> ((View) adopt.getParent().getParent()).getVisibility() == View.VISIBLE);
        adopt.performClick();
        // Adopting removes the card and moves the score's revision in ScoreAiJobs to 1. The test
        // takes both together as the sign that the result has been written, before it loads the
        // file.
        settle(() -> card(id) == null && jobs().revision(id) == 1);
        JSONObject saved = scores.load(id);
        // The loaded text has to be notation with an X and a title line; the assertion message
        // prints the text when it isn't. The imageOnly flag must be cleared, and the recognition
        // result is kept on the score under aiRecognition.
        assertTrue(saved.getString("text"), saved.getString("text").startsWith("X:1\nT:图片 "));
        assertFalse(saved.optBoolean("imageOnly"));
        assertEquals("transcription", saved.getJSONObject("aiRecognition").getString("kind"));
        // Consent is remembered per provider: a second start asks no more.
        assertTrue(new ScoreAiClient(app()).granted(jobs().client.configuration(new ScoreAiClient.Cancel()), true, false));
    }

    /**
     * Installs the sound pack first, because the strict-score choice arranges on the device with
     * the downloaded sounds. The test then follows one score from arrangement through the cached
     * render to playback and the M4A export.
     */
    @Test public void arrangementFromTheStudioRendersThroughTheNativeLibraryPlaysAndExports() throws Exception {
        installSounds();
        ScoreFiles scores = new ScoreFiles(app());
        // Two bars of numbered notation. Page.melody turns them into eight quarter-note pitches in
        // one section.
        String id = scores.createBlank("X:1\nT:Tune\n1 2 3 4 | 5 6 7 1 |]\n", "").getString("id");
        ScoreStudioActivity studio = studio(id);
        // Reports the page as loaded, as the real page would, before any transport button is used.
        page(studio, new JSONObject().put("type", "ready"));
        View decor = studio.getWindow().getDecorView();
        decor.findViewWithTag("score.transport.aiArrange").performClick();
        idle();
        // Strictly following the score arranges on this device with the downloaded sounds.
        top().findViewWithTag("score.ai.strictScore").performClick();
        top().findViewWithTag("sheet.confirm").performClick();
        idle();
        // Before starting, the studio asks the page to save. navigate is the page's answer that
        // lets it go on, so the consent dialog only appears after this message.
        page(studio, new JSONObject().put("type", "navigate"));
        settle(() -> text(top(), "同意并继续") != null);
        click(top(), "同意并继续");
        // Three things must hold together: no card, revision 1, and the studio switched to the AI
        // version. Together they show that the arrangement finished and was applied, not just
        // rendered.
        settle(() -> card(id) == null && jobs().revision(id) == 1 && studio.aiSelected());
        JSONObject saved = scores.load(id);
        JSONObject work = new JSONObject(saved.getString("aiComposition"));
        // The saved aiComposition is a JSON string, not a nested object, so it is parsed again
        // before its format is read.
        assertEquals("taj.ai-work", work.getString("format"));
        assertEquals(2, work.getJSONObject("score").getJSONArray("tracks").length());

        // The render is cached, so playing the AI version starts without another render.
        File[] renders = new File(app().getCacheDir(), "score-ai").listFiles();
        assertEquals(1, renders.length);
        assertTrue(ScoreAiPlayback.validWav(renders[0]));
        // Robolectric's MediaPlayer only prepares sources that were registered with it. The cached
        // WAV is registered with a 4,000 ms duration and no preparation delay, so the toggle below
        // reaches an active, prepared state.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
                org.robolectric.shadows.util.DataSource.toDataSource(renders[0].getAbsolutePath()),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(4000, 0));
        studio.toggleScorePlayback();
        settle(() -> studio.aiPlayback().active() && !studio.aiPlayback().preparing());
        // Still exactly one file after playback started, so playback reused the cached render and
        // wrote no second one.
        assertEquals(1, new File(app().getCacheDir(), "score-ai").listFiles().length);

        // Export: the sheet encodes the AI version to M4A and hands it to the share chooser.
        studio.aiShare();
        idle();
        top().findViewWithTag("score.ai.export.generate").performClick();
        // A one-element array, because the lambda below can only write to an effectively final
        // holder.
        Intent[] chooser = new Intent[1];
        // Drains every started activity and keeps the last chooser seen. Other activity starts may
        // come first, and they are skipped rather than failing the wait.
        settle(() -> {
            for (Intent next; (next = shadowOf(studio).getNextStartedActivity()) != null; )
                if (Intent.ACTION_CHOOSER.equals(next.getAction())) chooser[0] = next;
            return chooser[0] != null;
        });
        // The chooser wraps the actual send intent. Its stream URI is the exported file.
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        String shared = String.valueOf(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(shared, shared.endsWith(".m4a"));
        // The URI's last path segment has to name a non-empty file in the cache's audio-share
        // folder, which is where the export writes before sharing.
        assertTrue(new File(new File(app().getCacheDir(), "audio-share"), android.net.Uri.parse(shared).getLastPathSegment()).length() > 0);
    }

    /**
     * Follows a cloud free-play job from the studio through queueing, stop, resume and storage of
     * the returned song. An observer records the cloud states passed on the way.
     */
    @Test public void freePlayFromTheStudioQueuesStopsResumesAndStoresTheSong() throws Exception {
        ScoreFiles scores = new ScoreFiles(app());
        String text = "X:1\nT:Cloud\n1 2 3 4 | 5 6 5 3 |]\n";
        String id = scores.createBlank(text, "").getString("id");
        // Registers the song's decoded audio before the job runs. The downloaded file can then be
        // read by the shadow media framework when the job stores the result.
        song(id, text);
        List<String> states = new ArrayList<>();
        // Collects each distinct cloudState in the order it first appears. States that pass faster
        // than settle polls, such as queued, are then still seen by the later containsAll.
        Runnable observer = () -> { ScoreAiJobs.Card c = card(id); if (c != null && !states.contains(c.cloudState())) states.add(c.cloudState()); };
        jobs().observe(observer);
        ScoreStudioActivity studio = studio(id);
        page(studio, new JSONObject().put("type", "ready"));
        View decor = studio.getWindow().getDecorView();
        decor.findViewWithTag("score.transport.aiArrange").performClick();
        idle();
        // The arrangement sheet asks the page for the free-play source, then starts the cloud job.
        page(studio, new JSONObject().put("type", "reply").put("id", lastCall(studio))
                .put("value", new Page().freePlay(text, null)));
        top().findViewWithTag("sheet.confirm").performClick();
        idle();
        page(studio, new JSONObject().put("type", "navigate"));
        settle(() -> text(top(), "同意并继续") != null);
        click(top(), "同意并继续");
        settle(() -> card(id) != null && card(id).cloudState().equals("generating"));
        // relayReady must hold once the job is generating, since stopping it next depends on the
        // relay knowing the job.
        assertTrue(card(id).relayReady());

        // Stopping a queued cloud job cancels it on the relay; resume queues it again.
        decor.findViewWithTag("score.ai.stop").performClick();
        // Stopping pauses the card locally and reports the relay's cancelled state. requeue then
        // says the job may be started again rather than discarded.
        settle(() -> card(id).status().equals("paused") && card(id).cloudState().equals("cancelled"));
        assertTrue(card(id).requeue());
        decor.findViewWithTag("score.ai.resume").performClick();
        // Resuming runs the job to the end: the card goes away and the revision moves to 1.
        settle(() -> card(id) == null && jobs().revision(id) == 1);
        assertTrue(states.toString(), states.containsAll(List.of("queued", "generating")));

        JSONObject saved = scores.load(id);
        // A stored cloud song selects the AI playback version. The composition is kept as
        // taj.ai-audio, and aiAudio points at an existing file.
        assertEquals("ai", saved.getString("playbackVersion"));
        assertEquals("taj.ai-audio", new JSONObject(saved.getString("aiComposition")).getString("format"));
        assertTrue(scores.aiAudio(saved).isFile());
        settle(() -> studio.aiSelected());
    }

    /**
     * Checks that a job survives a restart of the job list and that a broken saved file still
     * shows up. It then checks that a resumed job runs to completion while AiJobService runs and
     * posts the finishing notice.
     */
    @Test public void jobsComeBackAfterARestartAndTheServiceRunsWhileBusy() throws Exception {
        ScoreFiles scores = new ScoreFiles(app());
        String text = "X:1\nT:Again\n1 1 5 5 |]\n";
        String id = scores.createBlank(text, "").getString("id");
        song(id, text);
        // The job is started directly rather than through the studio, so consent is recorded
        // first; otherwise start could not proceed without the dialog.
        grant();
        // Protocol 1 sends the job through the older relay route, whose submit path the log check
        // below looks for.
        stubs.AiServers.queueProtocol = 1;
        // Arguments are the score id, the kind, an empty third argument, no image, and false. The
        // callback fails the test if start reports a problem.
        assertTrue(jobs().start(id, "free-play", "", null, false, message -> fail(message)));
        assertTrue(jobs().busy(id));
        // Starting a busy job must start AiJobService. Robolectric only records the intent, so the
        // service is built by hand further down.
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(AiJobService.class.getName(), service.getComponent().getClassName());
        jobs().stop(id);
        // The test waits until the job is both paused and no longer running. Only then is the
        // saved state final before the job list is rebuilt.
        settle(() -> card(id).status().equals("paused") && !card(id).running());

        // A new process reads the saved jobs back; an unreadable saved job shows as recovery.
        File broken = new File(new File(app().getFilesDir(), "score-ai-jobs"), "0b0e6b2e-0000-4000-8000-000000000001.json");
        java.nio.file.Files.writeString(broken.toPath(), "{broken");
        // Clearing the shared instance imitates a new process. Page has to be installed again on
        // the new instance before bind reads the saved jobs from disk.
        setStatic(ScoreAiJobs.class, "shared", null);
        jobs().analysis = new Page();
        jobs().bind(app());
        assertEquals("paused", card(id).status());
        assertEquals("free-play", card(id).kind());
        assertEquals("recovery", card("0b0e6b2e-0000-4000-8000-000000000001").status());

        // Resumed, it runs through the older relay while the service keeps the app alive, and the
        // service posts the finishing notice since the app is not in view.
        shadowOf(app()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(jobs().resume(id, message -> fail(message)));
        // Robolectric does not run a service from startService. The service is therefore created
        // and handed a start command directly, which makes it run while the job is busy.
        AiJobService running = Robolectric.buildService(AiJobService.class).create().get();
        running.onStartCommand(new Intent(), 0, 1);
        settle(() -> card(id) == null && jobs().revision(id) == 1);
        // The server log must contain a submit on the yue2 route. That shows the resumed job used
        // the protocol-1 relay.
        assertTrue(stubs.Servers.startAll().log().stream().anyMatch(line -> line.contains("/taj/v1/yue2/submit")));
        // Moves the main looper's clock on by three seconds, so work the service posts with a
        // delay, such as the notice, gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        android.app.NotificationManager manager = app().getSystemService(android.app.NotificationManager.class);
        // The title is compared through L10n.t, so the check holds in whichever language the app
        // resolves.
        assertTrue(shadowOf(manager).getAllNotifications().stream().anyMatch(n -> L10n.t("AI 自由发挥完成")
                .equals(n.extras.getString(android.app.Notification.EXTRA_TITLE))));
    }

    /**
     * Opens the sound-pack sheet from a studio, downloads the pack from the server, and checks
     * what the install left behind.
     */
    @Test public void soundPackSheetDownloadsFromTheCdnAndInstalls() throws Exception {
        String id = new ScoreFiles(app()).createBlank("X:1\nT:Sounds\n1 2 3 4 |]\n", "").getString("id");
        ScoreStudioActivity studio = studio(id);
        ScoreEnginePack pack = ScoreEnginePack.get(app());
        ScoreAiDialogs.showResources(studio);
        // Waits for the size label that formats the snapshot's total through
        // AiResources.formatSize. This makes sure the sheet has read the pack's size before the
        // download button is pressed.
        settle(() -> text(top(), "需要下载 · " + AiResources.formatSize(pack.snapshot().total())) != null);
        click(top(), "下载");
        settle(() -> text(top(), "已下载") != null);
        // After install, the pack root holds engine-keys/catalog.json, and the native catalog
        // prompt built from the installed pack refers to it.
        assertTrue(new File(pack.installed().root(), "engine-keys/catalog.json").isFile());
        assertTrue(ScoreAiNative.catalogPrompt(pack.installed()).contains("engine-keys"));
    }

    // ---- rules ----

    @Test public void configurationIsSignedAndOnlyOpensForItsOwnRequest() throws Exception {
        // A new Cancel token per call, so nothing cancels the fetch. The endpoint and model
        // asserted next come from the configuration the server returns.
        ScoreAiProtocol.Configuration config = jobs().client.configuration(new ScoreAiClient.Cancel());
        assertEquals("https://llm.example/v1/chat/completions", config.endpoint.toString());
        assertEquals("standin-chat", config.model);

        // try-with-resources closes the credential and both requests when the block ends. The two
        // requests come from one credential but are separate fresh requests, which is what lets
        // one of them be rejected.
        try (ScoreAiProtocol.Credential credential = ScoreAiProtocol.Credential.load(app());
             ScoreAiProtocol.Request asked = ScoreAiProtocol.Request.fresh(credential);
             ScoreAiProtocol.Request other = ScoreAiProtocol.Request.fresh(credential)) {
            // Arguments are the endpoint, method GET, the request's own headers, no body, a 20,000
            // ms timeout, a token and a reader that returns the raw sealed bytes.
            byte[] sealed = ScoreAiClient.request(ScoreAiProtocol.CONFIG, "GET", asked.headers, null, 20_000,
                    new ScoreAiClient.Cancel(), (stream, type) -> stream.readAllBytes());
            assertEquals("standin-chat", ScoreAiProtocol.open(asked, sealed).model);
            // The same sealed bytes must not open for the other request. A response is tied to the
            // request that asked for it.
            assertThrows(ScoreAiProtocol.InvalidResponse.class, () -> ScoreAiProtocol.open(other, sealed));
            // A signature that doesn't match is refused by the server.
            java.util.Map<String, String> forged = new java.util.LinkedHashMap<>(asked.headers);
            // Keeps every other header the same and replaces only the signature with 64 zeros, so
            // the server's refusal can only come from the signature.
            forged.put("X-TAJ-Signature", "0".repeat(64));
            Exception refused = assertThrows(ScoreAiClient.Network.class, () -> ScoreAiClient.request(
                    ScoreAiProtocol.CONFIG, "GET", forged, null, 20_000, new ScoreAiClient.Cancel(),
                    (stream, type) -> stream.readAllBytes()));
            // The refusal surfaces as ScoreAiClient.Network, with the HTTP status 401 in its
            // message.
            assertTrue(refused.getMessage().contains("401"));
        }
        // The model streams an answer built from the request.
        String answer = jobs().client.complete(config, new JSONArray().put(ScoreAiClient.user(new JSONObject()
                .put("title", "歌").put("original_lyrics", "").put("style", "爵士").toString())),
                new ScoreAiClient.Cancel(), partial -> { });
        assertTrue(answer, answer.startsWith("以爵士风格"));
    }

    @Test public void cloudJobsEndingFailedExpiredOrCancelledCanBeQueuedAgain() throws Exception {
        ScoreFiles scores = new ScoreFiles(app());
        grant();
        // Runs once for each cloud outcome that ends a job badly. Each pass sets the outcome
        // before its job starts.
        for (String outcome : new String[]{"failed", "expired", "cancelled"}) {
            stubs.AiServers.outcome = outcome;
            // A new score per outcome keeps each pass's job separate, and its title carries the
            // outcome.
            String id = scores.createBlank("X:1\nT:" + outcome + "\n1 2 3 4 |]\n", "").getString("id");
            assertTrue(jobs().start(id, "free-play", "", null, false, message -> fail(message)));
            // All three outcomes give the local status failed, while cloudState keeps which
            // outcome it was.
            settle(() -> card(id) != null && card(id).status().equals("failed"));
            assertEquals(outcome, card(id).cloudState());
            assertTrue(card(id).requeue());
            // The label ScoreAiDialogs shows for the card must equal its reason translated by
            // L10n.t.
            assertEquals(ScoreAiDialogs.cloudLabel(card(id)), L10n.t(card(id).reason()));
            // Another job for a score with an unfinished one is refused.
            assertFalse(jobs().start(id, "free-play", "", null, false, message -> { }));
            // Discarding removes the card, so the next outcome's check does not see this one.
            jobs().discard(id, message -> fail(message));
            assertNull(card(id));
        }
        // Failures are also written to a diagnostics file under score-ai-jobs. The expired pass
        // must leave a cloud_expired entry there.
        File failures = new File(new File(app().getFilesDir(), "score-ai-jobs/diagnostics"), "yue2-failures.json");
        assertTrue(java.nio.file.Files.readString(failures.toPath()).contains("cloud_expired"));
    }

    @Test public void recognitionAnswersFailingTheChecksAreAskedForOnceMore() throws Exception {
        String id = new ScoreFiles(app()).createBlank("X:1\nT:Retry\n1 1 1 1 |]\n", "").getString("id");
        grant();
        // A one-element array, so the anonymous Page subclass can count its calls.
        int[] checks = {0};
        jobs().analysis = new Page() {
            // Only the first check reports a problem; later calls fall through to Page's normal
            // facts. checks ending at 2 therefore shows exactly one extra request, and it passed.
            @Override public JSONObject recognitionFacts(String text, ScoreAiClient.Cancel cancel) throws Exception {
                return ++checks[0] == 1 ? new JSONObject().put("problem", "第 1 小节拍数不对") : super.recognitionFacts(text, cancel);
            }
        };
        assertTrue(jobs().start(id, "recognize", "", jpeg(), false, message -> fail(message)));
        settle(() -> card(id) != null && card(id).status().equals("review"));
        assertEquals(2, checks[0]);
        // A second failure ends the job with the problem as its reason.
        jobs().discard(id, message -> fail(message));
        checks[0] = 0;
        // Every check now reports a problem naming the bar of its call number, so the reason shows
        // which attempt's problem was kept.
        jobs().analysis = new Page() {
            @Override public JSONObject recognitionFacts(String text, ScoreAiClient.Cancel cancel) throws Exception {
                return new JSONObject().put("problem", "第 " + ++checks[0] + " 小节拍数不对");
            }
        };
        assertTrue(jobs().start(id, "recognize", "", jpeg(), false, message -> fail(message)));
        settle(() -> card(id) != null && card(id).status().equals("failed"));
        // The reason names bar 2, so the job stopped after the second failed check and kept the
        // latest problem.
        assertEquals("第 2 小节拍数不对", card(id).reason());
    }

    /**
     * The first two messages are meter refusals, one in English and one using full-width digits
     * and slash. A 3/4 in a message about bar count or a blurry image does not count. repair turns
     * the meter refusal into a request that contains [M:2/4], and it carries any other problem
     * text through unchanged.
     */
    @Test public void recognitionPolicyTellsMeterRefusalsFromOtherRefusals() {
        assertTrue(ScoreAiRecognitionPolicy.isMeterRefusal("This piece is in 3/4, only 4/4 is supported"));
        assertTrue(ScoreAiRecognitionPolicy.isMeterRefusal("乐谱为 ３／４ 拍"));
        assertFalse(ScoreAiRecognitionPolicy.isMeterRefusal("too many bars in 3/4"));
        assertFalse(ScoreAiRecognitionPolicy.isMeterRefusal("图片模糊，3/4 拍看不清"));
        assertTrue(ScoreAiRecognitionPolicy.repair(ScoreAiRecognitionPolicy.METER_REFUSAL_PROBLEM).contains("[M:2/4]"));
        assertTrue(ScoreAiRecognitionPolicy.repair("第 3 小节拍数不对").contains("第 3 小节拍数不对"));
    }

    // ---- helpers ----

    /**
     * Robolectric's retriever knows only registered sources: an M4A the app encoded reports a
     * length and an audio track, as a device's retriever would.
     */
    @Implements(android.media.MediaMetadataRetriever.class)
    public static class M4aRetriever extends ShadowMediaMetadataRetriever {
        /**
         * For a path ending in .m4a whose file is not empty, it registers a duration of the file
         * length divided by 16, at least 1, plus an audio flag. For example, a 32,000-byte file
         * reports 2000. Registration comes before super.setDataSource because the base shadow
         * looks the path up among registered sources. Other paths keep the default behaviour.
         */
        @Implementation @Override protected void setDataSource(String path) {
            File file = new File(path);
            if (path.endsWith(".m4a") && file.length() > 0) {
                addMetadata(path, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(Math.max(1, file.length() / 16)));
                addMetadata(path, android.media.MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
            }
            super.setDataSource(path);
        }
    }

    /** Answers the score page's analysis the way the page does, from the score text. */
    static class Page implements ScoreAiJobs.Analysis {
        /**
         * Returns the text unchanged, so recognition results go on with the meter they came with.
         */
        @Override public String normalizeRecognitionMeter(String text, ScoreAiClient.Cancel cancel) { return text; }

        /**
         * Removes every header line of a letter and a colon, splits what is left on bar lines, and
         * skips pieces that hold only whitespace or a closing bracket. For example, X:1, T:Retry
         * and "1 1 1 1 |]" leave the pieces "1 1 1 1 " and "]", and only the first becomes a bar,
         * with empty chord and lyric lists.
         */
        @Override public JSONObject recognitionFacts(String text, ScoreAiClient.Cancel cancel) throws Exception {
            JSONArray bars = new JSONArray();
            for (String bar : text.replaceAll("(?m)^[A-Za-z]:.*$", "").split("\\|")) {
                if (bar.replaceAll("[\\s\\]]", "").isEmpty()) continue;
                bars.put(new JSONObject().put("chords", new JSONArray()).put("lyrics", new JSONArray()));
            }
            return new JSONObject().put("bars", bars);
        }

        /**
         * Header lines are removed first, so the 1 in X:1 is not read as a note. Each digit 1 to 7
         * maps to a major-scale step above MIDI 60, on the next beat with a length of 1. For
         * example, "5 6 7 1" gives 67, 69, 71, 60.
         */
        @Override public JSONObject melody(String text, ScoreAiClient.Cancel cancel) throws Exception {
            JSONArray notes = new JSONArray();
            int[] steps = {0, 2, 4, 5, 7, 9, 11};
            for (char c : text.replaceAll("(?m)^[A-Za-z]:.*$", "").toCharArray()) {
                if (c >= '1' && c <= '7')
                    notes.put(new JSONObject().put("pitch", 60 + steps[c - '1']).put("beat", notes.length()).put("duration", 1));
            }
            // One section A at 120 bpm whose beat count equals the number of notes, so the section
            // ends exactly after the last note.
            return new JSONObject().put("bpm", 120).put("sections", new JSONArray().put(new JSONObject()
                    .put("name", "A").put("beats", notes.length()).put("notes", notes)));
        }

        /**
         * Gives the same text as both the sung and the instrumental notation. The lyrics are two
         * empty section markers with hasLyrics false, and the tempo is 96 bpm.
         */
        @Override public JSONObject freePlay(String text, ScoreAiClient.Cancel cancel) throws Exception {
            return new JSONObject().put("abc", text).put("instrumentalABC", text)
                    .put("lyrics", "[Verse]\n\n[Chorus]").put("hasLyrics", false).put("bpm", 96);
        }

        /**
         * The preview is a PNG encoded in Base64 without line breaks. The performance is an empty
         * JSON object string, and the text is passed back as given.
         */
        @Override public JSONObject preview(String text, ScoreAiClient.Cancel cancel) throws Exception {
            return new JSONObject().put("preview", Base64.encodeToString(image(Bitmap.CompressFormat.PNG), Base64.NO_WRAP))
                    .put("performance", "{}").put("text", text);
        }
    }

    /**
     * ScoreAiJobs.get builds the shared instance for the application the first time it is called
     * after fresh() cleared it.
     */
    private static ScoreAiJobs jobs() { return ScoreAiJobs.get(app()); }

    private static ScoreAiJobs.Card card(String id) { return jobs().card(id); }

    /** Records consent for the stand-in provider, as the consent dialog does. */
    private static void grant() throws Exception {
        // Fetches the configuration first, since consent is recorded for a particular
        // configuration, and records the same flags that the consent check in the recognition test
        // reads back.
        ScoreAiClient client = jobs().client;
        client.grant(client.configuration(new ScoreAiClient.Cancel()), true, false);
    }

    /**
     * Tells the shadow media framework what the downloaded song of a score's job holds (the
     * relay's tones for its notation), as a device's extractor and decoder would.
     */
    private static void song(String id, String text) {
        // The tones are the relay's audio for this notation, written as 16-bit little-endian
        // samples. That is the layout a raw decoder passes through.
        short[] tones = stubs.AiServers.tones(text);
        java.nio.ByteBuffer pcm = java.nio.ByteBuffer.allocate(tones.length * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        for (short value : tones) pcm.putShort(value);
        android.media.MediaFormat format = android.media.MediaFormat.createAudioFormat("audio/raw", 22_050, 1);
        // The duration is in microseconds. For example, 44,100 samples at 22,050 Hz gives
        // 2,000,000.
        format.setLong(android.media.MediaFormat.KEY_DURATION, tones.length * 1_000_000L / 22_050);
        // Registers the track at the path where the job keeps the downloaded song,
        // score-ai-jobs/<id>.song. The registration has to exist before the job reads that file.
        org.robolectric.shadows.ShadowMediaExtractor.addTrack(org.robolectric.shadows.util.DataSource.toDataSource(
                new File(new File(app().getFilesDir(), "score-ai-jobs"), id + ".song").getPath()), format, pcm.array());
        // A raw-audio decoder with 16,384-byte buffers that copies input straight to output, so
        // the decoded PCM equals the registered bytes.
        org.robolectric.shadows.ShadowMediaCodec.addDecoder("audio/raw",
                new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
    }

    private static void installSounds() throws Exception {
        // Waits for any pack activity to end before calling download, then waits until the pack
        // reports an installed copy.
        ScoreEnginePack pack = ScoreEnginePack.get(app());
        settle(() -> !pack.snapshot().active());
        pack.download();
        settle(() -> pack.installed() != null);
    }

    private static ScoreStudioActivity studio(String scoreId) {
        // The score extra selects which score the studio opens; setup() runs the activity through
        // create, start and resume.
        Intent intent = new Intent(app(), ScoreStudioActivity.class).putExtra("score", scoreId);
        return Robolectric.buildActivity(ScoreStudioActivity.class, intent).setup().get();
    }

    private static byte[] jpeg() { return image(Bitmap.CompressFormat.JPEG); }

    private static byte[] image(Bitmap.CompressFormat format) {
        // A 120 by 80 white image with one black bar, so the encoded file has real content to
        // recognize.
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint ink = new Paint();
        ink.setColor(Color.BLACK);
        canvas.drawRect(10, 30, 110, 34, ink);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The quality of 90 affects only JPEG; Android ignores quality for PNG.
        bitmap.compress(format, 90, out);
        return out.toByteArray();
    }

    /**
     * Runs only the main-looper tasks that are due now, without moving the clock. Background
     * executors are left to run on their own threads.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static void settle(BooleanSupplier done) throws Exception {
        // Polls up to 1,500 times with a 10 ms sleep, about fifteen seconds plus looper time. A
        // final idle() follows, so callbacks posted just as the condition became true have run.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) { idle(); Thread.sleep(10); }
        idle();
        // On failure, the message lists every job card, which shows where a job stopped.
        assertTrue("condition not reached: " + state(), done.getAsBoolean());
    }

    /** The jobs' cards, for failure messages. */
    private static String state() throws Exception {
        // Reads the private jobs map of ScoreAiJobs through reflection. Its keys are the ids that
        // card() looks up.
        Field field = ScoreAiJobs.class.getDeclaredField("jobs");
        field.setAccessible(true);
        StringBuilder out = new StringBuilder();
        // Iterates while holding the ScoreAiJobs instance's monitor, so background job threads
        // that lock it cannot change the map during the loop.
        synchronized (jobs()) {
            for (Object id : ((java.util.Map<?, ?>) field.get(jobs())).keySet()) out.append(card((String) id)).append('\n');
        }
        return out.toString();
    }

    /** Delivers one message the way the score page does: through its TajScore bridge. */
    private static void page(ScoreStudioActivity studio, JSONObject message) throws Exception {
        // Finds the studio's WebView and the object it registered under the TajScore name. It
        // calls postMessage through reflection, because that object's class is not visible here.
        android.webkit.WebView web = first(studio.getWindow().getDecorView(), android.webkit.WebView.class);
        Object bridge = shadowOf(web).getJavascriptInterface("TajScore");
        bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, message.toString());
        // Runs the main looper so the studio's handling of the message, posted from the bridge,
        // has happened before the caller goes on.
        idle();
    }

    /** The id of the last call the studio sent to its page. */
    private static int lastCall(ScoreStudioActivity studio) {
        // Reads the last script the studio ran on the page. Assertions that follow a call only
        // work if it was an androidScoreCall.
        String script = shadowOf(first(studio.getWindow().getDecorView(), android.webkit.WebView.class)).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("window.androidScoreCall("));
        // The id is the text between the opening parenthesis and the first comma. For example,
        // "window.androidScoreCall(7,…" gives 7.
        return Integer.parseInt(script.substring("window.androidScoreCall(".length(), script.indexOf(',')));
    }

    private static <T> T first(View root, Class<T> type) {
        // The walk is depth-first and visits the root first, so the result is the first match in
        // that order, or null if none matches.
        ArrayList<View> all = new ArrayList<>();
        views(root, all);
        for (View v : all) if (type.isInstance(v)) return type.cast(v);
        return null;
    }

    private static View top() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // When no dialog exists, it returns a detached empty View instead of null. Tag and text
        // searches then simply find nothing, so settle conditions can poll before a dialog opens
        // without failing.
        return dialog == null ? new View(app()) : dialog.getWindow().getDecorView();
    }

    private static void views(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) views(group.getChildAt(i), out);
    }

    private static View text(View root, String label) {
        ArrayList<View> all = new ArrayList<>();
        views(root, all);
        String wanted = L10n.t(label);
        // Matches only the whole translated label, and only on a view that isShown reports. That
        // means the view and all its ancestors are visible, so labels in hidden rows are skipped.
        for (View v : all) if (v instanceof TextView t && t.getText().toString().equals(wanted) && v.isShown()) return v;
        return null;
    }

    private static void click(View root, String label) {
        View v = text(root, label);
        assertNotNull("no view " + label, v);
        while (!v.isClickable() && v.getParent() instanceof View p) v = p;
        v.performClick();
        idle();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // Writes a static field by name through reflection, including private ones. Passing null
        // lets the owning class's get() build a new instance.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
