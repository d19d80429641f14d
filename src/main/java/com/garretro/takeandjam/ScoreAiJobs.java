/*
 * Runs the score studio's background AI jobs, one per score: recognition of the score image,
 * arrangement ("compose") rendered on this device, and free-play through the cloud queue. Each
 * job's state is saved under files/score-ai-jobs, so a job the process lost comes back paused
 * (or as "recovery" when its saved state cannot be read). Observers hear every change on the main
 * thread; revision(id) moves whenever a job wrote the score, so the studio reloads it.
 * AiJobService keeps the process alive while busy() and posts takeNotice() when the app is away.
 */
package com.garretro.takeandjam;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared state lives in the jobs map and the Job fields, all read and written under this object's
 * monitor. Disk writes, observer posts and launches happen after the lock is released. Every run
 * ends in run(), which sets the final status, saves or erases the files, and calls next() so a
 * free-play job waiting for the cloud can start.
 */
final class ScoreAiJobs {
    /**
     * Created lazily by get() under the class lock, so the whole process shares one instance.
     */
    private static ScoreAiJobs shared;

    final ScoreAiClient client;
    /** The page analysis the pipelines use; ScoreAiAnalyzer runs it in an off-screen WebView. */
    Analysis analysis;
    /**
     * The application context, so the shared instance holds no activity.
     */
    private final Context context;
    /**
     * Used by changed() and by decide() to deliver callbacks on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A cached pool creates threads as they are needed. Every running job, relay cancel and
     * recognition decision gets its own worker, so a long render never holds up another job.
     */
    private final ExecutorService work = Executors.newCachedThreadPool(
            task -> new Thread(task, "score-ai-job"));
    /**
     * Holds <id>.json state and <id>.jpg recognition images, plus the .wav, .song and .m4a
     * temporaries and the diagnostics file used while a job runs.
     */
    private final File directory;
    /** Guarded by this. */
    private final Map<String, Job> jobs = new LinkedHashMap<>();
    /**
     * Counts writes per score id, guarded by this. It is only read through revision(), which gives
     * 0 for an id never written, and only raised through moved().
     */
    private final Map<String, Integer> revisions = new HashMap<>();
    /** Touched on the main thread only. */
    private final Set<Runnable> observers = new LinkedHashSet<>();
    /**
     * Loaded once by prompt(). It stays null after a failed load, so the next call tries again.
     */
    private JSONObject prompts;
    /**
     * Created on first use by files().
     */
    private ScoreFiles files;
    /**
     * Volatile so the lifecycle callback sees the latest value without taking the lock.
     */
    private volatile boolean serviceRunning;
    /**
     * Started activities minus stopped ones, floored at zero. visible() and the hand-off to the
     * service both read it.
     */
    private volatile int started;
    /**
     * Only the latest completion message is kept; a newer one overwrites an unread one.
     */
    private String notice;
    /**
     * Set once under the monitor so bind() does its work only on the first call.
     */
    private boolean bound;

    /**
     * Builds the client and analyzer with the application context only.
     */
    private ScoreAiJobs(Context context) {
        this.context = context.getApplicationContext();
        client = new ScoreAiClient(this.context);
        analysis = new ScoreAiAnalyzer(this.context);
        directory = new File(this.context.getFilesDir(), "score-ai-jobs");
    }

    /**
     * Only the first caller's context is used; later calls return the same instance whatever they
     * pass.
     */
    static synchronized ScoreAiJobs get(Context context) {
        if (shared == null) shared = new ScoreAiJobs(context);
        return shared;
    }

    /**
     * Called once at app start: counts started activities to know whether the app is in view, and
     * brings back the saved jobs. A job that was running when the process ended comes back paused.
     */
    void bind(Context context) {
        // Checking and setting under the lock means two concurrent calls cannot both register
        // callbacks or restore the jobs twice.
        synchronized (this) {
            if (bound) return;
            bound = true;
        }
        // If the application context is not an Application, no counting happens, started stays 0
        // and visible() reports false.
        if (context.getApplicationContext() instanceof Application application) {
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityStarted(Activity activity) { started++; }
                @Override public void onActivityStopped(Activity activity) {
                    // The floor keeps a stray stop event from driving the count negative.
                    started = Math.max(0, started - 1);
                    // Leaving the app while a job runs hands it to the foreground service.
                    if (started == 0 && busy() && !serviceRunning) AiJobService.start(ScoreAiJobs.this.context);
                }
                @Override public void onActivityCreated(Activity activity, Bundle state) { }
                @Override public void onActivityResumed(Activity activity) { }
                @Override public void onActivityPaused(Activity activity) { }
                @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
                @Override public void onActivityDestroyed(Activity activity) { }
            });
        }
        // listFiles gives null when the directory does not exist yet. Nothing is restored then,
        // and changed() is skipped.
        File[] saved = directory.listFiles((parent, name) -> name.endsWith(".json"));
        if (saved == null) return;
        synchronized (this) {
            for (File file : saved) {
                // Strips the five characters of ".json", so "<id>.json" gives "<id>".
                String id = file.getName().substring(0, file.getName().length() - 5);
                // Skips any name that is not a lowercase hyphenated UUID.
                if (!uuid(id)) continue;
                Job job;
                try {
                    // Job.read throws for an unknown kind or any missing key, and such a file
                    // falls through to the recovery job below.
                    job = Job.read(new JSONObject(ScoreAiProtocol.decode(Files.readAllBytes(file.toPath()))));
                    // A file whose stored id differs from its name counts as unreadable.
                    if (!job.id.equals(id)) throw new IOException("Mismatched AI job");
                    // No thread runs the job after a restart, so it shows as paused and the user
                    // can resume it.
                    if (job.status.equals("running")) job.status = "paused";
                } catch (Exception unreadable) {
                    // The replacement has status "recovery". resume() accepts only paused or
                    // failed jobs, and start() refuses while the id has a job that is not done.
                    // The only way out is discard().
                    job = new Job(id, "recognize", "", false);
                    job.status = "recovery";
                    job.reason = "无法读取已保存的 AI 任务。";
                }
                jobs.put(id, job);
            }
        }
        // Posted once after restoring. An observer added after this post does not receive it.
        changed();
    }

    /** Text for the user: the app's own (Chinese) messages pass through, others get a plain one. */
    static String message(Throwable error) {
        // Stops, out-of-memory errors and cloud failures get fixed texts before the message is
        // inspected.
        if (error instanceof CancellationException) return "AI 任务已停止。";
        if (error instanceof OutOfMemoryError) return "内存不足，无法完成 AI 任务。";
        if (error instanceof YuE2Queue.Failure) return "云端服务暂不可用，请稍后重试。";
        String text = error.getMessage();
        // Any code point at or above U+2E80, where the CJK blocks begin, makes the message count
        // as the app's own, so it is returned as is.
        if (text != null && text.codePoints().anyMatch(c -> c >= 0x2E80)) return text;
        // A cause that is the error itself is not followed, so that case cannot recurse.
        if (error.getCause() != null && error.getCause() != error) return message(error.getCause());
        return error instanceof IOException ? "AI 网络请求失败，请重试。" : "AI 任务失败，请重试。";
    }

    /**
     * Accepts only lowercase hex in 8-4-4-4-12 groups. Uppercase UUIDs and null give false.
     */
    static boolean uuid(String value) {
        return value != null && value.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    }

    /** The system prompt of one job step, from assets/ai-score/prompts.json. */
    synchronized String prompt(String name) {
        try {
            if (prompts == null) {
                try (java.io.InputStream input = context.getAssets().open("ai-score/prompts.json")) {
                    // The asset is read with a limit of 1 << 20, which is 1,048,576 bytes.
                    prompts = new JSONObject(ScoreAiProtocol.decode(ScoreStudioActivity.bounded(input, 1 << 20)));
                }
            }
            return prompts.getString(name);
        } catch (Exception missing) {
            // A missing asset, bad JSON or unknown name all give an empty string, and the step
            // then runs with an empty system prompt.
            return "";
        }
    }

    /**
     * A set, so adding the same observer twice registers it once.
     */
    void observe(Runnable observer) { observers.add(observer); }

    void remove(Runnable observer) { observers.remove(observer); }

    synchronized int revision(String scoreId) {
        Integer value = revisions.get(scoreId);
        return value == null ? 0 : value;
    }

    /**
     * A job waiting on a recognition decision counts as busy too, which keeps the foreground
     * service alive for it.
     */
    synchronized boolean busy() {
        for (Job job : jobs.values()) if (job.running || job.decisionBusy) return true;
        return false;
    }

    synchronized boolean busy(String id) {
        Job job = jobs.get(id);
        return job != null && (job.running || job.decisionBusy);
    }

    /**
     * The Card is a snapshot of the fields, but its result is the same JSONObject reference the
     * job holds.
     */
    synchronized Card card(String id) {
        Job job = jobs.get(id);
        return job == null ? null : job.card();
    }

    boolean visible() { return started > 0; }

    void setBackgroundServiceRunning(boolean running) { serviceRunning = running; }

    /**
     * Returns null when nothing finished since the last call. Clearing the field means each notice
     * is taken once.
     */
    synchronized String takeNotice() {
        String value = notice;
        notice = null;
        return value;
    }

    /**
     * Starts a new job unless this score already has one that is not finished. The image bytes
     * of a recognition are kept beside the saved state until the job ends.
     */
    boolean start(String id, String action, String prompt, byte[] jpeg, boolean vocal,
                  Consumer<String> failure) {
        Job job;
        synchronized (this) {
            Job existing = jobs.get(id);
            // A finished ("done") job may be replaced. One in review, failed, paused, running or
            // recovery blocks a new start.
            if (existing != null && !existing.status.equals("done")) return false;
            job = new Job(id, action, prompt == null ? "" : prompt, vocal);
            try {
                Files.createDirectories(directory.toPath());
                // The image is written before the job enters the map. On failure the callback runs
                // on the caller's thread and no job is added.
                if (jpeg != null) ScoreFiles.write(image(id), jpeg);
            } catch (IOException error) {
                failure.accept(message(error));
                return false;
            }
            jobs.put(id, job);
        }
        // Launched outside the lock because launch() takes it again and also saves and posts.
        launch(job);
        return true;
    }

    /** Resumes a paused or failed job; a cloud job that ended is queued again. */
    boolean resume(String id, Consumer<String> failure) {
        Job job;
        synchronized (this) {
            job = jobs.get(id);
            // Review, done and recovery jobs cannot be resumed, and neither can one that is
            // running or whose decision is still being written.
            if (job == null || job.running || job.decisionBusy
                    || !(job.status.equals("paused") || job.status.equals("failed"))) return false;
            // Clearing intent and eventId makes freePlay create a fresh relay job, or submit again
            // on the legacy path, instead of polling one that ended.
            if (job.requeue) {
                job.intent = "";
                job.eventId = "";
                job.cloudState = "";
                job.ahead = 0;
                job.requeue = false;
            }
            // Cleared so the slot list no longer shows it as waiting. freePlay sets it again if
            // the cloud is still taken.
            job.waiting = false;
        }
        launch(job);
        return true;
    }

    /**
     * Stops a running job, which then shows as paused. A queued cloud job is cancelled on the
     * relay as well, so its place or result is given up and a resume queues it again.
     */
    void stop(String id) {
        Job job;
        ScoreAiClient.Cancel cancel;
        boolean cloud;
        synchronized (this) {
            job = jobs.get(id);
            // Only a running job can be stopped; for any other state this does nothing.
            if (job == null || !job.running) return;
            cancel = job.cancel;
            // The relay is told to cancel only for a queue job (protocol 2) that already has an
            // intent. A legacy or local job just stops its thread.
            cloud = job.kind.equals("free-play") && job.relayReady && !job.legacy && !job.intent.isEmpty();
            if (cloud) job.relayNotice = "正在取消云端任务…";
        }
        // Stopping the Cancel makes the worker throw CancellationException or see stopped(), and
        // run() then records the job as paused.
        cancel.stop();
        changed();
        if (!cloud) return;
        // The relay cancel gets its own fresh Cancel so that the stop just issued does not abort
        // it.
        work.execute(() -> {
            try {
                YuE2Queue.Intent intent = YuE2Queue.Intent.read(YuE2Queue.parse(ScoreAiProtocol.utf8(job.intent)));
                new YuE2Queue(new YuE2Client(context, new ScoreAiClient.Cancel())).cancel(intent);
                synchronized (this) {
                    job.cloudState = "cancelled";
                    // With requeue set, a later resume clears the intent and queues the job anew.
                    job.requeue = true;
                    job.reason = "已取消云端任务。";
                }
            } catch (Exception error) {
                // If the relay cancel fails, the intent is kept and only the reason shows the
                // failure.
                synchronized (this) { job.reason = message(error); }
            }
            synchronized (this) { job.relayNotice = ""; }
            save(job);
            changed();
            // Cancelling may free the cloud, so a waiting job can start.
            next();
        });
    }

    /** Drops a job that is not running, with its saved state; a held cloud job is cancelled. */
    void discard(String id, Consumer<String> failure) {
        Job job;
        synchronized (this) {
            job = jobs.get(id);
            if (job == null) return;
            // The callback is invoked on the caller's thread while the monitor is held.
            if (job.running || job.decisionBusy) {
                failure.accept("请先处理当前 AI 任务");
                return;
            }
            jobs.remove(id);
        }
        erase(job);
        changed();
        // Cancelling a held relay job is best effort and its failures are ignored. A requeued job
        // has already ended on the relay, so it is not cancelled again.
        if (!job.intent.isEmpty() && !job.requeue) work.execute(() -> {
            try {
                YuE2Queue.Intent intent = YuE2Queue.Intent.read(YuE2Queue.parse(ScoreAiProtocol.utf8(job.intent)));
                new YuE2Queue(new YuE2Client(context, new ScoreAiClient.Cancel())).cancel(intent);
            } catch (Exception ignored) { }
        });
        // Removing a free-play job may free the cloud for another.
        next();
    }

    /**
     * Records the user's choice on a recognition result: adopt writes the recognized score over
     * the current one, keep records the recognition without changing the notation.
     */
    void decide(String id, boolean adopt, Consumer<String> failure) {
        Job job;
        synchronized (this) {
            job = jobs.get(id);
            // Returns silently when there is no pending result or a decision is already being
            // written, so a second tap does nothing.
            if (job == null || job.result == null || job.decisionBusy) return;
            // decisionBusy blocks resume, discard and another decide until the finally below
            // clears it.
            job.decisionBusy = true;
        }
        changed();
        work.execute(() -> {
            try {
                // Uses its own Cancel, so stop() on the job does not interrupt the decision.
                commitRecognition(job, adopt, false, new ScoreAiClient.Cancel());
                synchronized (this) {
                    job.result = null;
                    // A compose job that paused for this decision is still running its
                    // arrangement. It is saved without the result instead of being dropped.
                    if (!job.running) {
                        jobs.remove(id);
                        erase(job);
                    } else save(job);
                }
            } catch (Exception error) {
                // On failure the result stays on the job, so the user can decide again. The
                // message is delivered on the main thread.
                main.post(() -> failure.accept(message(error)));
            } finally {
                synchronized (this) { job.decisionBusy = false; }
                changed();
            }
        });
    }

    /** True while the rest of the job still sends the score to the language model. */
    synchronized boolean requiresModel(String id) {
        Job job = jobs.get(id);
        if (job == null) return false;
        // Recognize needs the model until a result exists, compose until its arrangement exists,
        // and free-play until its frozen request exists.
        return switch (job.kind) {
            case "recognize" -> job.result == null;
            case "compose" -> job.work.isEmpty();
            default -> job.request.isEmpty();
        };
    }

    /** True while the rest of the job still sends score images. */
    synchronized boolean wantsImage(String id) {
        Job job = jobs.get(id);
        // Compose needs images only until its reading step has run.
        return job != null && (job.kind.equals("recognize") && job.result == null
                || job.kind.equals("compose") && !job.read);
    }

    private void launch(Job job) {
        // Every launch gets a fresh Cancel. run() compares against it so that an older run
        // finishing late changes nothing.
        ScoreAiClient.Cancel cancel = new ScoreAiClient.Cancel();
        synchronized (this) {
            job.cancel = cancel;
            job.running = true;
            job.status = "running";
            job.reason = "";
            job.relayNotice = "";
            // elapsedRealtime counts from boot and ignores wall-clock changes, so elapsed time
            // shown from these stays correct.
            job.runStart = SystemClock.elapsedRealtime();
            job.stageStart = job.runStart;
        }
        save(job);
        changed();
        // Started on every launch; it keeps the process alive while busy().
        AiJobService.start(context);
        work.execute(() -> run(job, cancel));
    }

    private void run(Job job, ScoreAiClient.Cancel cancel) {
        String status;
        String reason = "";
        try {
            switch (job.kind) {
                case "recognize" -> recognize(job, cancel);
                case "compose" -> compose(job, cancel);
                default -> freePlay(job, cancel);
            }
            // Only a recognize job with a pending result goes to review. A compose job that left a
            // recognition result ends "done", but finished below is false, so the job stays for
            // the user to decide.
            status = job.result != null && job.kind.equals("recognize") ? "review" : "done";
        } catch (Waiting waiting) {
            status = "paused";
        } catch (CancellationException stopped) {
            status = "paused";
        } catch (CloudEnded ended) {
            status = "failed";
            reason = ended.getMessage();
        } catch (Exception | OutOfMemoryError error) {
            // An error raised after a stop is treated as the stop, so it shows paused with no
            // failure reason.
            status = cancel.stopped() ? "paused" : "failed";
            if (!cancel.stopped()) reason = message(error);
            if (job.kind.equals("free-play") && !cancel.stopped()) diagnose(job, error);
        }
        boolean finished;
        synchronized (this) {
            // The job was relaunched with a newer Cancel meanwhile, so this run leaves status,
            // files and the queue to the newer one.
            if (job.cancel != cancel) return;
            job.running = false;
            job.status = status;
            if (!reason.isEmpty()) job.reason = reason;
            // Done with no pending decision means nothing is left to show, so the job and its
            // files are dropped.
            finished = status.equals("done") && job.result == null;
            if (finished) jobs.remove(job.id);
            // Paused runs leave no notice. Done, review and failed runs each set one for
            // takeNotice().
            if (!status.equals("paused")) notice = L10n.t(status.equals("failed") ? "AI 任务未完成"
                    : switch (job.kind) {
                        case "recognize" -> "AI 识谱完成";
                        case "compose" -> "AI 编曲完成";
                        default -> "AI 自由发挥完成";
                    });
        }
        if (finished) erase(job); else save(job);
        changed();
        // Every run end may free the cloud, so a waiting job is offered the slot.
        next();
    }

    private void recognize(Job job, ScoreAiClient.Cancel cancel) throws Exception {
        stage(job, "reading");
        JSONObject item = files().load(job.id);
        // The image saved by start() is used if present; otherwise candidate is null.
        byte[] candidate = image(job.id).isFile() ? Files.readAllBytes(image(job.id).toPath()) : null;
        ScoreAiInput.Identity identity = ScoreAiInput.identity(files(), item, cancel);
        // The score's current text is sent only when no new image came with the job and the score
        // is not image-only.
        String local = candidate == null && !item.optBoolean("imageOnly") ? item.optString("text") : "";
        JSONObject result = recognition(job, item, identity, candidate, local, cancel);
        synchronized (this) {
            job.identity = identity.json().toString();
            // A new id per recognition, handed to aiDecision with the result.
            job.jobId = UUID.randomUUID().toString();
            job.result = result;
            job.read = true;
        }
        // A result that reads the same as the current score is recorded without asking.
        if (!item.optBoolean("imageOnly")
                && ScoreAiInput.equivalent(item.optString("text"), result.getString("score"))) {
            stage(job, "saving");
            commitRecognition(job, false, true, cancel);
            synchronized (this) { job.result = null; }
        }
        save(job);
    }

    /** Asks the model, and once more with the problem named when its answer fails the checks. */
    private JSONObject recognition(Job job, JSONObject item, ScoreAiInput.Identity identity,
                                   byte[] candidate, String local, ScoreAiClient.Cancel cancel)
            throws Exception {
        ScoreAiProtocol.Configuration config = client.configuration(cancel);
        JSONArray messages = ScoreAiInput.recognitionMessages(prompt("recognize"), files(), item,
                identity, candidate, local, job.prompt, cancel);
        // At most two model calls: attempt 0, then one retry with the repair request.
        for (int attempt = 0; ; attempt++) {
            String raw = client.complete(config, messages, cancel, null);
            try {
                return ScoreAiInput.recognition(raw,
                        score -> analysis.normalizeRecognitionMeter(score, cancel),
                        score -> analysis.recognitionFacts(score, cancel));
            } catch (ScoreAiInput.Invalid invalid) {
                if (attempt >= 1) throw invalid;
                // The model's own answer goes back into the conversation with the repair note, so
                // the retry can see what it got wrong. messages grows by two entries.
                messages.put(ScoreAiClient.assistant(raw))
                        .put(ScoreAiClient.user(ScoreAiRecognitionPolicy.repair(invalid.getMessage())));
            }
        }
    }

    /** Writes a recognition decision, checking first that the score still is what was read. */
    private void commitRecognition(Job job, boolean adopt, boolean same, ScoreAiClient.Cancel cancel)
            throws Exception {
        JSONObject result = job.result;
        // The attachment identity stored when the score was read.
        ScoreAiInput.Identity identity = ScoreAiInput.Identity.read(new JSONObject(job.identity));
        JSONObject edited = null;
        byte[] original = null;
        // Only adopting needs the rendered preview and the original image bytes.
        if (adopt) {
            edited = analysis.preview(result.getString("score"), cancel);
            if (image(job.id).isFile()) original = Files.readAllBytes(image(job.id).toPath());
        }
        files().aiDecision(() -> {
            JSONObject current = files().load(job.id);
            // Rechecked at write time: if the score's attachment changed since reading, Changed
            // aborts the decision rather than overwrite a different score.
            if (!ScoreAiInput.identity(files(), current, cancel).sameAttachment(identity))
                throw new ScoreAiInput.Changed();
            return current;
        }, result, edited, original, job.jobId, adopt, same, () -> !cancel.stopped());
        // Raises the revision so the studio reloads the score.
        moved(job.id);
    }

    private void compose(Job job, ScoreAiClient.Cancel cancel) throws Exception {
        JSONObject item = files().load(job.id);
        String text = item.optString("text");
        // A score read from a photo that the AI has not read yet is read first; the arrangement
        // then follows the reading, and the user decides on it separately.
        if (!job.read && files().hasImage(item, "original.jpg") && !item.has("aiRecognition")) {
            stage(job, "reading");
            ScoreAiInput.Identity identity = ScoreAiInput.identity(files(), item, cancel);
            // No candidate image here; the score's own text is sent as local text.
            JSONObject result = recognition(job, item, identity, null, text, cancel);
            synchronized (this) {
                job.identity = identity.json().toString();
                job.jobId = UUID.randomUUID().toString();
                job.result = result;
            }
            if (ScoreAiInput.equivalent(text, result.getString("score"))) {
                commitRecognition(job, false, true, cancel);
                synchronized (this) { job.result = null; }
            }
        }
        // Set even when no reading was needed, so a resume skips this check.
        synchronized (this) { job.read = true; }
        // A pending recognition the user has not decided on still drives the arrangement.
        if (job.result != null) text = job.result.getString("score");
        ScoreEnginePack.Installed pack = ScoreEnginePack.get(context).installed();
        // Thrown as an IOException, so run() marks the job failed with this message.
        if (pack == null) throw new IOException("请先下载 AI 演奏音色。");
        // An arrangement saved by an earlier run is reused, so a resume after a stop goes straight
        // to rendering.
        if (job.work.isEmpty()) {
            stage(job, "composing");
            String title = item.optString("title");
            JSONObject flat = ScoreAiInput.flatten(title, ScoreAiInput.key(text), analysis.melody(text, cancel));
            ScoreAiProtocol.Configuration config = client.configuration(cancel);
            JSONArray messages = new JSONArray()
                    .put(ScoreAiClient.system(prompt("compose") + "\n\n" + ScoreAiNative.catalogPrompt(pack)))
                    .put(ScoreAiClient.user(new JSONObject().put("request", job.prompt)
                            .put("source", flat.getJSONObject("source"))
                            .put("sections", flat.getJSONArray("sections")).toString()));
            String raw = client.complete(config, messages, cancel, null);
            String value = ScoreAiInput.work(title, job.prompt, flat.getJSONObject("source"), raw,
                    System.currentTimeMillis());
            synchronized (this) {
                job.work = value;
                job.answer = raw;
            }
            // Saved before rendering so a stop or process end resumes at rendering, without
            // another model call.
            save(job);
        }
        stage(job, "rendering");
        File wav = new File(directory, job.id + ".wav");
        try {
            try (ScoreAiNative.Control control = new ScoreAiNative.Control()) {
                // A stop during rendering cancels the native render; the hook is cleared
                // afterwards so a later stop does not touch a closed control.
                cancel.hook(control::cancel);
                try {
                    control.render(pack, job.work, new JSONArray().put(job.answer).toString(), wav, value -> {
                        // Each progress value also posts a change, so the card shows render
                        // progress live.
                        synchronized (this) { job.renderProgress = value; }
                        changed();
                    });
                } finally {
                    cancel.clear();
                }
            }
            // A render cut short by a stop raises CancellationException here rather than storing a
            // partial file.
            cancel.check();
            ScoreAiPlayback.remember(context, pack, job.work, wav);
        } finally {
            // The wav is only a temporary; it is deleted after remember() on success and also on
            // failure.
            wav.delete();
        }
        stage(job, "saving");
        JSONObject current = files().load(job.id);
        // Sets playbackVersion to "ai" along with the arrangement.
        current.put("aiComposition", job.work).put("playbackVersion", "ai");
        files().commit(current);
        moved(job.id);
    }

    private void freePlay(Job job, ScoreAiClient.Cancel cancel) throws Exception {
        JSONObject item = files().load(job.id);
        String title = item.optString("title");
        // The frozen request is built once. Later runs reuse the saved one, so the style is not
        // asked for again.
        if (job.request.isEmpty()) {
            stage(job, "composing");
            String text = item.optString("text");
            JSONObject source = analysis.freePlay(text, cancel);
            // Lyrics are used only for a vocal job whose source has them.
            boolean lyrics = job.vocal && ScoreAiFreePlay.hasLyrics(source);
            ScoreAiProtocol.Configuration config = client.configuration(cancel);
            String style = ScoreAiFreePlay.style(client.complete(config, ScoreAiFreePlay.styleMessages(
                    prompt("free-play"), source, source, title, job.prompt, ScoreAiInput.key(text),
                    lyrics, ""), cancel, null), lyrics);
            // The request is stored as UTF-8 JSON text so the same request survives restarts and
            // resubmits.
            String request = new String(PackJson.write(ScoreAiFreePlay.freeze(source, source, style, lyrics)),
                    StandardCharsets.UTF_8);
            synchronized (this) {
                job.request = request;
                job.style = style;
            }
            save(job);
        }
        // The stage is cleared here, so cloud progress shows through cloudState. entry() falls
        // back to cloudState when stage is empty.
        stage(job, "");
        Map<String, Object> request = YuE2Queue.parse(ScoreAiProtocol.utf8(job.request));
        YuE2Queue queue = new YuE2Queue(new YuE2Client(context, cancel));
        // The relay protocol is probed only before any relay job exists. Protocol 2 marks the
        // relay ready, 1 selects the legacy path, and other values set neither.
        if (job.eventId.isEmpty() && !job.legacy) {
            int protocol = queue.protocol();
            synchronized (this) {
                job.relayReady = protocol == 2;
                job.legacy = protocol == 1;
            }
        }
        // One cloud job at a time across scores: the others wait and start in turn.
        synchronized (this) {
            // Checked under the lock against every free-play job, so two scores cannot both take
            // the cloud.
            if (ScoreAiConcurrency.taken(slots(), job.id)) {
                job.waiting = true;
                throw new Waiting();
            }
            job.waiting = false;
        }
        changed();
        File song = new File(directory, job.id + ".song");
        if (job.legacy) {
            YuE2Legacy legacy = new YuE2Legacy(new YuE2Client(context, cancel), YuE2Client.keyID(context));
            // Submitted once; the saved eventId makes a resume fetch the same event's result.
            if (job.eventId.isEmpty()) {
                cloud(job, "submitting", 0, false);
                String event = legacy.submit(request);
                synchronized (this) { job.eventId = event; }
                save(job);
            }
            cloud(job, "generating", 0, false);
            legacy.download(legacy.result(job.eventId), song.toPath(), cancel::check);
        } else {
            // The intent is created and saved before the first lookup, so a restart looks up the
            // same relay job instead of creating another.
            if (job.intent.isEmpty()) {
                YuE2Queue.Intent intent = new YuE2Queue.Intent(YuE2Queue.random(16), YuE2Queue.random(32),
                        installation(), System.currentTimeMillis() / 1000L, YuE2Client.keyID(context));
                synchronized (this) {
                    job.intent = new String(PackJson.write(intent.stored()), StandardCharsets.UTF_8);
                }
                save(job);
            }
            YuE2Queue.Intent intent = YuE2Queue.Intent.read(YuE2Queue.parse(ScoreAiProtocol.utf8(job.intent)));
            while (true) {
                YuE2Queue.Status status;
                try {
                    // Each poll either finds the relay job this intent names or creates it.
                    status = queue.lookupOrCreate(intent, request, false, System.currentTimeMillis() / 1000L);
                } catch (YuE2Queue.Failure failure) {
                    // A 410 reply means the relay job expired; any other failure propagates to
                    // run().
                    if (failure.status != 410) throw failure;
                    throw ended(job, "expired", failure.code);
                }
                cloud(job, status.state(), status.ahead(), status.paused());
                if (status.state().equals("succeeded")) break;
                if (status.terminal()) throw ended(job, status.state(), status.error());
                // retryAfter is taken in seconds with a floor of one: 0 waits 1,000 ms and 5 waits
                // 5,000 ms.
                pause(Math.max(1, status.retryAfter()) * 1_000L, cancel);
            }
            queue.download(intent, song.toPath(), cancel::check);
        }
        try {
            cloud(job, "storing", 0, false);
            // The random id names the archived file, "ai-audio-<uuid>.m4a", and is passed to
            // publishAi.
            String publication = UUID.randomUUID().toString();
            File staged = new File(directory, job.id + ".m4a");
            // Converts the downloaded song into the staged m4a and gives its duration.
            double duration = ScoreAiCloudAudio.prepare(song, staged, cancel);
            stage(job, "saving");
            String archive = new JSONObject().put("format", "taj.ai-audio").put("version", 1)
                    .put("file", "ai-audio-" + publication + ".m4a").put("duration", duration)
                    .put("title", title).put("prompt", job.prompt).put("style", job.style).toString();
            try {
                files().publishAi(() -> files().load(job.id), archive, staged, publication, title,
                        () -> !cancel.stopped());
            } finally {
                // The nested finally blocks delete the staged m4a and the downloaded song whether
                // publishing succeeds or fails.
                staged.delete();
            }
        } finally {
            song.delete();
        }
        cloud(job, "succeeded", 0, false);
        // Raises the revision so the studio reloads the score with the new audio.
        moved(job.id);
    }

    /** Marks a cloud job that ended on the relay; resuming it queues it again. */
    private CloudEnded ended(Job job, String state, String code) {
        synchronized (this) {
            job.cloudState = state;
            // With requeue set, resume() clears the relay identity and queues the job again.
            job.requeue = true;
        }
        ScoreAiDiagnostics.record(new File(directory, "diagnostics"), entry(job,
                ScoreAiDiagnostics.terminal(state, code), code));
        // The returned exception carries the user text. run() catches it and stores that text as
        // the failure reason.
        return new CloudEnded(switch (state) {
            case "expired" -> "云端任务已过期，请重新排队。";
            case "cancelled" -> "已取消云端任务。";
            default -> "云端生成未完成，请稍后重新排队。";
        });
    }

    private void diagnose(Job job, Throwable error) {
        // Whether any cloud state exists yet is passed to the classifier along with the error.
        ScoreAiDiagnostics.record(new File(directory, "diagnostics"),
                entry(job, ScoreAiDiagnostics.classify(error, job.cloudState.isEmpty()), null));
    }

    private Map<String, Object> entry(Job job, ScoreAiDiagnostics.Failure failure, String code) {
        String abc = "";
        String lyrics = "";
        String cloudJob = null;
        String token = null;
        // Parsing is best effort. A job with no request, or one that fails to parse, is recorded
        // with empty abc and lyrics and no relay id or token.
        try {
            Map<String, Object> request = YuE2Queue.parse(ScoreAiProtocol.utf8(job.request));
            abc = String.valueOf(request.get("abc"));
            lyrics = String.valueOf(request.get("lyrics"));
            if (!job.intent.isEmpty()) {
                Map<String, Object> intent = YuE2Queue.parse(ScoreAiProtocol.utf8(job.intent));
                cloudJob = String.valueOf(intent.get("id"));
                token = String.valueOf(intent.get("token"));
            }
        } catch (Exception ignored) { }
        // Falls back to cloudState when no stage is set, as during the cloud phase.
        return ScoreAiDiagnostics.entry(job.id, "0.4.32", job.stage.isEmpty() ? job.cloudState : job.stage,
                job.eventId.isEmpty() ? null : job.eventId, cloudJob,
                job.legacy ? "legacy" : "queue", code, job.vocal, failure, abc, lyrics, job.prompt, token);
    }

    /** The per-installation id the relay groups this device's jobs by. */
    private String installation() {
        android.content.SharedPreferences prefs =
                context.getSharedPreferences("score-ai-jobs", Context.MODE_PRIVATE);
        String value = prefs.getString("installation", "");
        // A missing or malformed value (anything but 32 lowercase hex characters) is replaced and
        // stored. apply() writes in the background.
        if (!value.matches("[a-f0-9]{32}")) {
            value = YuE2Queue.random(16);
            prefs.edit().putString("installation", value).apply();
        }
        return value;
    }

    /**
     * Not synchronized itself and reads the jobs map, so callers must hold the monitor, as
     * freePlay and next() do.
     */
    private List<ScoreAiConcurrency.Slot> slots() {
        List<ScoreAiConcurrency.Slot> slots = new ArrayList<>();
        for (Job job : jobs.values()) {
            if (!job.kind.equals("free-play")) continue;
            // Only free-play jobs take part; creation time is passed along with each job's waiting
            // and running flags.
            slots.add(new ScoreAiConcurrency.Slot(job.id,
                    ScoreAiConcurrency.holdsCloud(!job.intent.isEmpty() || !job.eventId.isEmpty(), false,
                            false, false, job.status, job.cloudState, job.requeue),
                    job.waiting, job.running, !job.running, job.createdAt));
        }
        return slots;
    }

    /** Starts the oldest free-play job that waits for the cloud once the cloud is free. */
    private void next() {
        Job waiting;
        synchronized (this) {
            String id = ScoreAiConcurrency.next(slots());
            waiting = id == null ? null : jobs.get(id);
            if (waiting == null) return;
            // Cleared under the lock so a second next() call cannot pick the same job before it
            // launches.
            waiting.waiting = false;
        }
        launch(waiting);
    }

    private static void pause(long millis, ScoreAiClient.Cancel cancel) {
        // Sleeps in 100 ms steps so a stop is seen within about 100 ms. 2,000 ms is 20 steps, and
        // 150 ms rounds up to two steps.
        for (long waited = 0; waited < millis; waited += 100) {
            cancel.check();
            // An interrupt is treated like a stop, so run() records the job as paused.
            try { Thread.sleep(100); } catch (InterruptedException stopped) { throw new CancellationException(); }
        }
        cancel.check();
    }

    private void stage(Job job, String stage) {
        synchronized (this) {
            job.stage = stage;
            job.stageStart = SystemClock.elapsedRealtime();
            // Each stage starts its clock and its render progress from zero.
            job.renderProgress = 0;
        }
        save(job);
        changed();
    }

    private void cloud(Job job, String state, int ahead, boolean paused) {
        synchronized (this) {
            job.cloudState = state;
            job.ahead = ahead;
            job.servicePaused = paused;
        }
        save(job);
        changed();
    }

    private void moved(String id) {
        // revision() is synchronized too; the monitor is reentrant, so calling it here is fine.
        synchronized (this) { revisions.put(id, revision(id) + 1); }
        changed();
    }

    /**
     * If the ScoreFiles constructor throws, files stays null and the next call tries again.
     */
    private synchronized ScoreFiles files() throws IOException {
        if (files == null) files = new ScoreFiles(context);
        return files;
    }

    private File image(String id) { return new File(directory, id + ".jpg"); }

    /**
     * Failures are ignored, so a job can run on while its saved state is out of date.
     */
    private void save(Job job) {
        try {
            Files.createDirectories(directory.toPath());
            String text;
            // The JSON text is taken under the lock so the file is written from one consistent
            // moment.
            synchronized (this) { text = job.json().toString(); }
            ScoreFiles.write(new File(directory, job.id + ".json"), ScoreAiProtocol.utf8(text));
        } catch (Exception ignored) { }
    }

    /**
     * Deletion results are ignored; a missing file is not an error.
     */
    private void erase(Job job) {
        new File(directory, job.id + ".json").delete();
        image(job.id).delete();
    }

    /** Observers run on the main thread, after the change is in place. */
    private void changed() {
        // A copy is iterated so an observer can remove itself while the loop runs.
        main.post(() -> { for (Runnable observer : new ArrayList<>(observers)) observer.run(); });
    }

    /** The page analysis each pipeline needs (see ScoreAiAnalyzer). */
    interface Analysis {
        String normalizeRecognitionMeter(String text, ScoreAiClient.Cancel cancel) throws Exception;
        JSONObject recognitionFacts(String text, ScoreAiClient.Cancel cancel) throws Exception;
        JSONObject melody(String text, ScoreAiClient.Cancel cancel) throws Exception;
        JSONObject freePlay(String text, ScoreAiClient.Cancel cancel) throws Exception;
        JSONObject preview(String text, ScoreAiClient.Cancel cancel) throws Exception;
    }

    /** What the studio shows of one job, taken at one moment. */
    record Card(String id, String kind, String status, boolean running, boolean waiting, String reason,
                boolean decisionBusy, String stage, long stageStart, long runStart, double renderProgress,
                JSONObject result, String cloudState, int ahead, boolean servicePaused,
                String relayNotice, boolean relayReady, boolean legacy, boolean requeue) {}

    /**
     * Thrown when another score holds the cloud; run() records the job as paused.
     */
    private static final class Waiting extends Exception { }

    /**
     * Its message is user text and is kept as the failure reason.
     */
    private static final class CloudEnded extends IOException {
        CloudEnded(String message) { super(message); }
    }

    /** One score's job; fields are guarded by the ScoreAiJobs monitor. */
    private static final class Job {
        final String id;
        final String kind;
        final String prompt;
        final boolean vocal;
        /**
         * Replaced by the saved value on restore, so the slot order stays the original creation
         * order.
         */
        long createdAt = System.currentTimeMillis();
        /**
         * Values used here: running, paused, failed, review, done and recovery.
         */
        String status = "running";
        String stage = "";
        String reason = "";
        /**
         * Id of the last recognition, passed to aiDecision.
         */
        String jobId = "";
        /**
         * Attachment identity JSON from reading, checked again before a decision is written.
         */
        String identity = "";
        /**
         * The arrangement and the raw model answer that rendering uses, kept so a resume can
         * render without asking again.
         */
        String work = "";
        String answer = "";
        /**
         * Frozen free-play request as UTF-8 JSON text.
         */
        String request = "";
        String style = "";
        /**
         * Stored relay intent as JSON text; empty until the first queue submission.
         */
        String intent = "";
        String eventId = "";
        String cloudState = "";
        String relayNotice = "";
        /**
         * A recognition waiting for the user's decision; null when there is none.
         */
        JSONObject result;
        boolean read;
        boolean running;
        boolean waiting;
        boolean decisionBusy;
        boolean relayReady;
        boolean legacy;
        boolean requeue;
        boolean servicePaused;
        int ahead;
        long stageStart;
        long runStart;
        double renderProgress;
        /**
         * Not persisted; launch() gives each run a fresh one.
         */
        ScoreAiClient.Cancel cancel;

        Job(String id, String kind, String prompt, boolean vocal) {
            this.id = id;
            this.kind = kind;
            this.prompt = prompt;
            this.vocal = vocal;
        }

        Card card() {
            return new Card(id, kind, status, running, waiting, reason, decisionBusy, stage, stageStart,
                    runStart, renderProgress, result, cloudState, ahead, servicePaused, relayNotice,
                    relayReady, legacy, requeue);
        }

        /**
         * Timing, progress, queue position, relay notice, running, decisionBusy and the Cancel are
         * not saved, so a restored job starts these afresh.
         */
        JSONObject json() throws Exception {
            return new JSONObject().put("id", id).put("kind", kind).put("prompt", prompt)
                    .put("vocal", vocal).put("createdAt", createdAt).put("status", status)
                    .put("stage", stage).put("reason", reason).put("jobId", jobId)
                    .put("identity", identity).put("work", work).put("answer", answer)
                    .put("request", request).put("style", style).put("intent", intent)
                    .put("eventId", eventId).put("cloudState", cloudState).put("read", read)
                    .put("waiting", waiting).put("relayReady", relayReady).put("legacy", legacy)
                    .put("requeue", requeue).put("result", result == null ? JSONObject.NULL : result);
        }

        static Job read(JSONObject value) throws Exception {
            String kind = value.getString("kind");
            // An unknown kind throws, and bind() turns the job into a recovery entry.
            if (!List.of("recognize", "compose", "free-play").contains(kind)) throw new IOException("Unknown AI job");
            // Every key except result is required, so a file lacking any of them goes to recovery
            // too.
            Job job = new Job(value.getString("id"), kind, value.getString("prompt"), value.getBoolean("vocal"));
            job.createdAt = value.getLong("createdAt");
            job.status = value.getString("status");
            job.stage = value.getString("stage");
            job.reason = value.getString("reason");
            job.jobId = value.getString("jobId");
            job.identity = value.getString("identity");
            job.work = value.getString("work");
            job.answer = value.getString("answer");
            job.request = value.getString("request");
            job.style = value.getString("style");
            job.intent = value.getString("intent");
            job.eventId = value.getString("eventId");
            job.cloudState = value.getString("cloudState");
            job.read = value.getBoolean("read");
            job.waiting = value.getBoolean("waiting");
            job.relayReady = value.getBoolean("relayReady");
            job.legacy = value.getBoolean("legacy");
            job.requeue = value.getBoolean("requeue");
            // optJSONObject gives null for JSONObject.NULL, so a job saved with no result restores
            // with none.
            job.result = value.optJSONObject("result");
            return job;
        }
    }
}
