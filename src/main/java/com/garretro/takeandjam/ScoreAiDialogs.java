/*
 * Builds the score studio's AI dialogs and live status views: the recognition and arrangement
 * request sheet, the consent step before any network call, the sheet for downloading local
 * performance sounds, the playback strip, the background job card and the export sheet. Network
 * work runs on the shared REQUESTS pool, and every result is posted back through MAIN. Each posted
 * callback rechecks a cancel token, a closed flag or the activity state before it touches views.
 * Request, JobCard and ExportSheet each register a refresh observer with ScoreAiJobs,
 * ScoreEnginePack or the activity, and remove it when their dialog or view goes away.
 */
package com.garretro.takeandjam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static entry points and helpers; the nested classes keep the per-dialog state.
 */
final class ScoreAiDialogs {

  /**
   * Shown as the last footer of every request sheet, translated through L10n.t when it is added.
   */
  private static final String EXPERIMENT = "该功能需要联网消耗服务器算力，目前是实验阶段限时免费。";
  /**
   * The order is significant: composition() builds one chip per entry in this order, and
   * Request.refresh() matches chips to styles by list index.
   */
  private static final String[] STYLES = {
      "流行", "民谣", "摇滚", "爵士", "蓝调", "古典", "交响", "电子", "R&B", "乡村",
      "波萨诺瓦", "中国风"
  };

  /**
   * Captions rotated on the job card while a recognition or arrangement runs; JobCard.refresh()
   * picks one from the job id hash plus a four-second time slot.
   */
  private static final String[] WAITING = {
      "正在召集乐队…", "正在讨论怎么演奏…", "正在编曲…", "正在喝啤酒…", "鼓手还堵在路上…",
      "贝斯手在找拨片…", "吉他手正在调音（第 8 次）…", "键盘手在挑音色…", "正在给大家点外卖…",
      "主唱在喝润喉茶…", "指挥在找他的小棒子…", "正在和萨克斯手讨价还价…", "小提琴手在擦松香…",
      "乐队在争论谁来 solo…", "正在抢麦克风…", "正在给鼓手腾点地方…", "正在翻乐谱…",
      "贝斯手打瞌睡，已叫醒…", "正在煮一壶咖啡…", "大家在合影留念…", "正在铺地毯、调灯光…",
      "吉他手说再加一段前奏…", "正在给每个人分零食…", "正在检查谁没带线…", "正在把音量推子推一推…",
      "正在偷偷加点混响…", "正在练习默契的眼神…", "钢琴师在洗手…", "正在数拍子：一二三四…",
      "正在把乐谱贴上墙…", "正在为最后一个和弦感动…", "正在向邻居道歉…", "乐手们在互相击掌…",
      "正在敲定最后的细节…", "鼓手说再来一遍过门…", "鼓手在擦鼓棒上的汗…", "贝斯手说这段太低了，听不见…",
      "吉他手在试第 17 个音箱设置…", "正在对着麦克风吹气：喂，喂…", "键盘手把座椅调高了两格…",
      "主唱在开嗓：啊——", "正在给全队发工作餐…", "乐队在猜今天谁请客…", "小号手在擦他的小号…",
      "长笛手在找丢了的笛盖…", "正在为谁站在中间争论…", "指挥正在深呼吸…", "鼓手偷偷把节拍器调快了…",
      "正在往琴弦上抹点好运…", "吉他手在对着镜子摆造型…", "正在检查谱架高度…", "大提琴手在找地方放大提琴…",
      "贝斯手要求再加一点低频…", "正在给调音器充电…", "全员在集体清嗓子…", "正在用力思考副歌怎么唱…",
      "正在假装很专业地点头…", "正在翻找失踪的拨片，第 3 盒…", "鼓手在数天花板上的灯…", "正在召唤灵感，请稍候…",
      "灵感在路上，预计晚点…", "正在把主旋律推到聚光灯下…", "乐队在互相夸奖：你太棒了…",
      "吉他手想再来一段华丽的连奏…", "正在挑选今天的演出服…", "正在把休止符整整齐齐摆好…",
      "正在挨个检查升降号…", "正在给和弦们排队…", "C 和弦和 G 和弦在握手…", "正在安慰紧张的小提琴手…",
      "键盘手在找延音踏板…", "正在把鼓皮拧紧又拧松…", "正在晾晒刚写好的乐谱…", "主唱在背歌词，背到第二段…",
      "正在摇响铃鼓助兴…", "正在给副歌加点高潮…", "正在给前奏加点悬念…", "贝斯手悄悄藏了个彩蛋…",
      "正在练习谢幕鞠躬…", "乐队在比谁的拍子更稳…", "正在检查每个人的耳机…", "正在给舞台撒点亮片…",
      "鼓手说“我准备好了”，其实没有…", "正在向观众挥手（虽然还没有观众）…", "正在擦干净调音台的推子…",
      "吉他手在偷偷练 solo…", "正在给低音炮预热…", "正在整理一大堆线材…", "小朋友们在门口探头探脑…",
      "正在用最后的力气编完尾奏…", "正在核对每一小节的拍数…", "乐队在齐声喊“一二三走”…",
      "贝斯手把音箱搬了三趟…", "正在给萨克斯手倒杯水…", "正在看窗外的云找灵感…",
      "钢琴师在活动手指…", "正在给每件乐器起外号…", "正在给和弦淋一层蜂蜜…",
      "正在测试今天的幸运音符…", "乐队在排练帅气的入场走位…"
  };

  /**
   * Every view update that starts on a worker thread is posted here, and so is the deferred
   * download offer.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /**
   * The cached pool starts a new thread when none is idle, so a slow configuration fetch never
   * blocks a suggestion request; all its threads share one name.
   */
  private static final ExecutorService REQUESTS = Executors.newCachedThreadPool(
      task -> new Thread(task, "score-ai-ui-request"));

  /**
   * Opens the request sheet in image mode, where confirming starts a "recognize" job.
   */
  static void recognize(ScoreStudioActivity activity) {
    new Request(activity, true).open();
  }

  /**
   * Opens the request sheet in arrangement mode, where confirming starts a "compose" or
   * "free-play" job.
   */
  static void arrange(ScoreStudioActivity activity) {
    new Request(activity, false).open();
  }

  /**
   * Same as the full overload with cloudQueue false, so the consent text omits the cloud queue
   * notice.
   */
  static void authorize(
      Activity activity,
      boolean image,
      ScoreAiClient.Cancel cancel,
      Consumer<ScoreAiProtocol.Configuration> ready,
      Consumer<String> failure,
      Consumer<Dialog> opened) {
    authorize(activity, image, false, cancel, ready, failure, opened);
  }

  /**
   * Fetches the client configuration on a worker thread, then continues on the main thread. If
   * consent is already recorded for this image/cloudQueue combination, ready runs at once;
   * otherwise a consent dialog decides. ready, failure and opened are always called on the main
   * thread, and no callback is made once cancel has been stopped.
   */
  static void authorize(
      Activity activity,
      boolean image,
      boolean cloudQueue,
      ScoreAiClient.Cancel cancel,
      Consumer<ScoreAiProtocol.Configuration> ready,
      Consumer<String> failure,
      Consumer<Dialog> opened) {
    ScoreAiClient client = ScoreAiJobs.get(activity).client;
    REQUESTS.execute(() -> {
      try {
        // This call blocks the worker thread and receives the cancel token so it can be stopped.
        ScoreAiProtocol.Configuration config = client.configuration(cancel);
        MAIN.post(() -> {
          // Drops the result if the caller cancelled or the activity is finishing or destroyed
          // while the fetch ran, so no dialog opens on a dead window.
          if (cancel.stopped() || activity.isFinishing() || activity.isDestroyed()) return;
          if (client.granted(config, image, cloudQueue)) {
            ready.accept(config);
            return;
          }
          // A one-element array lets the confirm lambda set the flag that the dismiss listener
          // reads later, to tell an accepted dialog from a dismissed one.
          boolean[] granted = {false};
          // The message mentions images only for image requests and adds the seven-day cloud
          // retention sentence only when cloudQueue is set.
          Dialog dialog = ScoreDialogs.confirm(
              activity,
              L10n.t("使用 AI 前请确认"),
              L10n.t(image
                  ? "乐谱、歌词和图片将发送给第三方大模型用于识谱和编曲。"
                  : "乐谱和歌词将发送给第三方大模型用于编曲。")
                  + (cloudQueue
                      ? " " + L10n.t("云端排队模式会暂存谱文和歌词，成曲保留 7 天。")
                      : ""),
              L10n.t("取消"),
              L10n.t("同意并继续"),
              false,
              () -> {
                // A confirmation that arrives after cancellation does nothing; the dismiss
                // listener then also sees the stopped token, so the caller hears nothing at all.
                if (cancel.stopped()) return;
                try {
                  // Records consent before ready runs. If grant throws, granted is still set so
                  // the dismiss listener does not report a second, silent failure after the real
                  // message.
                  client.grant(config, image, cloudQueue);
                  granted[0] = true;
                  ready.accept(config);
                } catch (Exception error) {
                  granted[0] = true;
                  failure.accept(ScoreAiJobs.message(error));
                }
              }
          );
          // Closing the consent dialog without a decision reports a silent failure.
          dialog.setOnDismissListener(item -> {
            // A null message means the user closed the dialog; suggestionFailed() then stops
            // without showing any error text.
            if (!granted[0] && !cancel.stopped()) failure.accept(null);
          });
          // Hands the dialog to the caller so it can dismiss the dialog on cancel; Request keeps
          // it in its privacy field.
          if (opened != null) opened.accept(dialog);
        });
      } catch (Exception error) {
        // A configuration failure is reported only if the request still matters and the activity
        // has not been destroyed.
        MAIN.post(() -> {
          if (!cancel.stopped() && !activity.isDestroyed()) {
            failure.accept(ScoreAiJobs.message(error));
          }
        });
      }
    });
  }

  /**
   * Cancel just closes the dialog; the positive button runs resources, which callers use to open
   * showResources.
   */
  static void downloadNotice(Activity activity, Runnable resources) {
    ScoreDialogs.confirm(
        activity,
        L10n.t("需要下载 AI 演奏音色"),
        L10n.t("AI 只使用已下载的音色在本机演奏。"),
        L10n.t("取消"),
        L10n.t("查看音色"),
        false,
        resources);
  }

  /**
   * Shows a sheet with the sound pack's state, a progress bar and a download/pause button. A
   * single refresh Runnable is registered with the pack, removed again on dismiss, and run once at
   * the end so the first state appears without waiting for a pack event.
   */
  static void showResources(Activity activity) {
    ScoreEnginePack pack = ScoreEnginePack.get(activity);
    LinearLayout content = ScoreDialogs.content(activity);
    LinearLayout card = ScoreDialogs.card(activity);
    content.addView(card);
    card.addView(label(activity, "AI 演奏音色", 17, IosUi.label()));
    TextView status = label(activity, "", 15, IosUi.secondary());
    card.addView(status);

    ProgressBar bar = new ProgressBar(
        activity, null, android.R.attr.progressBarStyleHorizontal);
    // A maximum of 1000 makes the progress per-mille; for example 30 of 120 units done gives 250.
    bar.setMax(1000);
    bar.setProgressTintList(ColorStateList.valueOf(IosUi.accent()));
    LinearLayout.LayoutParams barLayout = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        activity.getResources().getDisplayMetrics().densityDpi / 32);
    barLayout.setMargins(18, 0, 18, 0);
    card.addView(bar, barLayout);

    // One button does both jobs: while downloading or verifying it pauses, and in every other
    // state, including PAUSED and ERROR, it calls download().
    TextView download = action(activity, "下载", () -> {
      if (pack.snapshot().state() == ScoreEnginePack.State.DOWNLOADING
          || pack.snapshot().state() == ScoreEnginePack.State.VERIFYING) {
        pack.pause();
      } else {
        pack.download();
      }
    });
    card.addView(download);

    content.addView(note(activity, "AI 只使用已下载的音色在本机演奏。"));
    Dialog dialog = IosSheet.showAtHeight(
        activity, L10n.t("AI 演奏音色"), null, L10n.t("完成"), content, 0.50f, null);
    Runnable refresh = () -> {
      ScoreEnginePack.Snapshot snapshot = pack.snapshot();
      // CHECKING counts as not busy, so the bar stays hidden and the button is not labelled as
      // pause while the pack is only checking.
      boolean busy = snapshot.active() && snapshot.state() != ScoreEnginePack.State.CHECKING;
      String message;
      switch (snapshot.state()) {
        case CHECKING: message = "正在检查资源…"; break;
        case DOWNLOADING: message = "正在下载…"; break;
        case VERIFYING: message = "正在验证…"; break;
        case READY: message = "已下载"; break;
        case PAUSED: message = "已暂停"; break;
        // The error text goes through L10n.t like the fixed messages below.
        case ERROR: message = snapshot.error(); break;
        case MISSING:
        default: message = "需要下载";
      }
      // The size suffix appears only when a total is known and the pack is not yet ready.
      status.setText(L10n.t(message) + (snapshot.total() > 0
          && snapshot.state() != ScoreEnginePack.State.READY
          ? " · " + AiResources.formatSize(snapshot.total()) : ""));
      show(bar, busy);
      // Verification has no byte count to show, so the bar turns indeterminate.
      bar.setIndeterminate(snapshot.state() == ScoreEnginePack.State.VERIFYING);
      // Guards the division: with an unknown (zero) total, the bar keeps its last progress value.
      if (snapshot.total() > 0) {
        bar.setProgress((int) (snapshot.done() * 1000d / snapshot.total()));
      }
      download.setText(L10n.t(busy ? "暂停" : snapshot.state() == ScoreEnginePack.State.PAUSED
          ? "继续" : "下载"));
      // The button is hidden while checking, when no action is valid yet, and once the pack is
      // ready.
      download.setVisibility(snapshot.state() == ScoreEnginePack.State.CHECKING
          || snapshot.state() == ScoreEnginePack.State.READY
          ? View.GONE : View.VISIBLE);
    };
    // The observer must be removed on dismiss, or the pack would keep updating views of a closed
    // sheet.
    pack.observe(refresh);
    dialog.setOnDismissListener(item -> pack.remove(refresh));
    refresh.run();
  }

  /**
   * Opens the export sheet for one document id and its AI work JSON.
   */
  static void share(ScoreStudioActivity activity, String id, String work) {
    new ExportSheet(activity, id, work).open();
  }

  /**
   * Builds the AI playback strip: a progress bar, phase and time texts, and a play/stop row. The
   * callback passed to observeAiPlayback rebuilds every label from activity.aiPlayback(). The
   * string tags let other code find these views.
   */
  static View playback(ScoreStudioActivity activity) {
    LinearLayout container = ParityUi.column(activity);
    container.setPadding(activity.dp(16), activity.dp(8), activity.dp(16), 0);

    ProgressBar progress = new ProgressBar(
        activity, null, android.R.attr.progressBarStyleHorizontal);
    // Per-mille scale, like the other bars in this class.
    progress.setMax(1000);
    progress.setTag("score.ai.progress");
    progress.setContentDescription(L10n.t("AI 播放进度"));
    progress.setProgressTintList(ColorStateList.valueOf(IosUi.accent()));
    container.addView(progress, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(5)));

    LinearLayout timeRow = ParityUi.row(activity);
    TextView phase = note(activity, "");
    phase.setPadding(0, 0, 0, 0);
    TextView time = note(activity, "");
    time.setPadding(0, 0, 0, 0);
    time.setTag("score.ai.time");
    phase.setTypeface(Typeface.MONOSPACE);
    time.setTypeface(Typeface.MONOSPACE);
    // The weighted phase text takes the free width, which pushes the clock to the right edge.
    timeRow.addView(phase, new LinearLayout.LayoutParams(0, -2, 1));
    timeRow.addView(time);
    container.addView(timeRow);

    LinearLayout playRow = ParityUi.row(activity);
    playRow.setGravity(Gravity.CENTER_VERTICAL);
    IosUi.Sym icon = new IosUi.Sym(activity, "play.circle", IosUi.accent());
    playRow.addView(icon, new LinearLayout.LayoutParams(
        activity.dp(22), activity.dp(22)));
    TextView text = label(activity, "试听", 17, IosUi.accent());
    playRow.addView(text);
    playRow.setMinimumHeight(activity.dp(44));
    playRow.setTag("score.ai.play");
    // Play and stop share one handler; the activity's playback state decides which one happens.
    IosUi.press(playRow, activity::toggleScorePlayback);
    container.addView(playRow);

    activity.observeAiPlayback(container, () -> {
      ScoreAiPlayback.State state = activity.aiPlayback();
      String message = L10n.t(state.active() ? "停止" : "试听");
      set(text, message);
      playRow.setContentDescription(message);
      icon.set(state.active() ? "stop.circle" : "play.circle", IosUi.accent());

      // While preparing, the value is the local render progress; otherwise it is position over
      // duration. For example 30000 of 120000 gives 0.25 and a bar value of 250, and a zero
      // duration gives 0 instead of dividing.
      double value = state.preparing() ? state.progress()
          : state.duration() > 0
          ? state.position() / (double) state.duration()
          : 0d;
      // The value is clamped to 0..1 before scaling so the bar never goes past its ends.
      progress.setProgress((int) (Math.max(0d, Math.min(1d, value)) * 1000));
      set(phase, state.preparing()
          ? L10n.t("正在本机演奏") + " " + Math.round(value * 100d) + "%"
          : L10n.t("AI 版本"));
      set(time, state.clock());
      // State descriptions exist only from API 30; older versions rely on the content description
      // alone.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        progress.setStateDescription(state.preparing() ? phase.getText() : time.getText());
      }
    });
    return container;
  }

  /**
   * Attaches a JobCard under parent. The card observes jobs only while attached; a parent that is
   * already attached gets no attach event, so the method calls the hook directly, and the card's
   * attached flag keeps this from registering twice.
   */
  static void mountJobCard(ScoreStudioActivity activity, LinearLayout parent) {
    JobCard card = new JobCard(activity, parent);
    parent.addOnAttachStateChangeListener(card);
    if (parent.isAttachedToWindow()) card.onViewAttachedToWindow(parent);
  }

  /**
   * Picks the free-play status line in priority order: a relay notice first, then the reading or
   * composing stage, then the cloud state. For example, a queued card with three songs ahead shows
   * the queue text with 3 filled in.
   */
  static String cloudLabel(ScoreAiJobs.Card card) {
    if (!card.relayNotice().isEmpty()) return L10n.t(card.relayNotice());
    if (card.stage().equals("reading")) return L10n.t("第一阶段 · AI 识读图片");
    if (card.stage().equals("composing")) return L10n.t("正在生成风格提示词");
    if (card.cloudState().equals("queued")) {
      if (card.servicePaused()) return L10n.t("云端服务暂不可用，排队位置已保留。");
      // The placeholder is replaced after translation, so translated strings must keep {0}.
      return L10n.t("排队中，前面还有 {0} 首").replace("{0}", Integer.toString(card.ahead()));
    }
    // Unknown or empty cloud states fall back to the connecting message.
    return L10n.t(switch (card.cloudState()) {
      case "submitting", "generating" -> "正在生成音乐";
      case "storing", "succeeded" -> "正在保存作品";
      case "failed" -> "云端生成未完成，请稍后重新排队。";
      case "expired" -> "云端任务已过期，请重新排队。";
      case "cancelled" -> "已取消云端任务。";
      case "needs_attention" -> "云端正在核对任务，请稍后查看。";
      default -> "正在连接云端队列…";
    });
  }

  /**
   * Estimates job progress from 0 to 1 from the time spent in the current stage, because the
   * server reports no percentage. The curve 1 - exp(-t/90) is about 0.63 at 90 s and 0.86 at 180
   * s. Stage bands follow each other: an arrangement's reading tops out at 0.40 where composing
   * starts, composing ends near 0.85 where rendering starts, and so on. For example, composing at
   * 90 s gives 0.40 + 0.45 × 0.63 ≈ 0.68.
   */
  static double estimated(ScoreAiJobs.Card card, long now) {
    // A start later than now is clamped to zero elapsed. now and stageStart must use the same
    // clock; JobCard passes SystemClock.elapsedRealtime().
    double elapsed = Math.max(0, now - card.stageStart()) / 1000d;
    boolean recognition = card.kind().equals("recognize");
    double curve = 1d - Math.exp(-elapsed / 90d);
    return switch (card.stage()) {
      // Recognition has only the reading stage, so reading may fill nearly the whole bar; for an
      // arrangement, reading is only the first 40%.
      case "reading" -> (recognition ? 0.97d : 0.40d) * curve;
      case "composing" -> 0.40d + 0.45d * curve;
      // Rendering uses whichever is larger, the time curve or the reported render progress capped
      // at 1, so real progress can move the bar ahead of the estimate.
      case "rendering" -> 0.85d + 0.10d * Math.max(curve, Math.min(1d, card.renderProgress()));
      case "saving" -> 0.95d + 0.03d * curve;
      default -> 0d;
    };
  }

  /**
   * Gives the stage caption shown on a stopped or failed job; unknown stages give an empty string.
   */
  private static String stageTitle(String stage) {
    return switch (stage) {
      case "reading" -> "第一阶段 · AI 识读图片";
      case "composing" -> "第二阶段 · 编写演奏谱";
      case "rendering" -> "第二阶段 · 本机试演奏";
      case "saving" -> "第二阶段 · 保存作品";
      default -> "";
    };
  }

  private static void show(View view, boolean shown) {
    view.setVisibility(shown ? View.VISIBLE : View.GONE);
  }

  /**
   * Skips setText when the text is unchanged, because the job card and playback strip reassign
   * every label on each refresh.
   */
  private static void set(TextView view, CharSequence text) {
    if (!TextUtils.equals(view.getText(), text)) view.setText(text);
  }

  /**
   * The composition is stored as a JSON string inside the score. A null score, a missing field
   * (optString returns an empty string, which does not parse) or malformed JSON all give an empty
   * object, so callers can use optString freely.
   */
  static JSONObject work(JSONObject score) {
    try {
      return score == null
          ? new JSONObject()
          : new JSONObject(score.optString("aiComposition"));
    } catch (JSONException ignored) {
      return new JSONObject();
    }
  }

  /**
   * Holds the state of one request sheet, from open() to dismissal. All fields are read and
   * written on the main thread; worker results reach them only through MAIN posts that first check
   * closed and the current suggestion token.
   */
  private static final class Request {
    final ScoreStudioActivity activity;
    final boolean imageRequest;
    final JSONObject score;
    final ScoreAiJobs jobs;
    final ScoreEnginePack pack;
    final boolean hasSource;

    /**
     * Filled in STYLES order, skipping only the blank padding cells, so chips.get(i) belongs to
     * STYLES[i].
     */
    final ArrayList<TextView> chips = new ArrayList<>();
    ImageView image;
    TextView source;
    TextView stop;
    TextView error;
    TextView random;
    EditText prompt;
    Dialog sheet;
    Dialog privacy;
    /**
     * Token of the running suggestion. Callbacks compare it by identity so results from a
     * superseded request are dropped.
     */
    ScoreAiClient.Cancel suggestion;
    boolean suggesting;
    /**
     * Counts loadSource() calls; each reply carries the number it was issued under, and only the
     * newest one is applied.
     */
    int freeSource;
    /**
     * Starts true to match the strict-score toggle, which starts off.
     */
    boolean freePlay = true;
    boolean vocal;
    TextView singing;
    TextView instrumental;
    View resource;
    TextView freeNote;
    View modes;
    boolean hasLyrics;
    /**
     * Bytes of the picked or captured image, passed unchanged to aiStart on submit.
     */
    byte[] crop;
    /**
     * Style of the chip to highlight; empty means none, and the random key matches no chip.
     */
    String style = "";

    /**
     * The score document and hasSource are captured once here; submit() compares against the
     * activity's current document again before starting.
     */
    Request(ScoreStudioActivity host, boolean recognize) {
      activity = host;
      imageRequest = recognize;
      score = host.aiDocument();
      jobs = ScoreAiJobs.get(host);
      pack = ScoreEnginePack.get(host);
      hasSource = host.hasOriginal();
    }

    /**
     * Refuses to open while a job for this score is busy or while its saved job cannot be read; a
     * null score is also refused. Otherwise it builds the form, shows the sheet with submit() as
     * the confirm action, starts the source check for arrangements and registers the pack
     * observer.
     */
    void open() {
      if (score == null || jobs.busy(score.optString("id"))) {
        activity.message("请先处理当前 AI 任务");
        return;
      }
      ScoreAiJobs.Card card = jobs.card(score.optString("id"));
      if (card != null && card.status().equals("recovery")) {
        activity.message("无法读取已保存的 AI 任务。");
        return;
      }

      LinearLayout content = ScoreDialogs.content(activity);
      content.setPadding(
          activity.dp(20), activity.dp(4), activity.dp(20), activity.dp(24));
      if (imageRequest) recognition(content); else composition(content);
      content.addView(formHeader(activity, "需求（可选）"));
      LinearLayout promptCard = ScoreDialogs.card(activity);
      content.addView(promptCard, new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT));
      prompt = new EditText(activity);
      prompt.setTextSize(17);
      prompt.setGravity(Gravity.TOP | Gravity.START);
      prompt.setTextColor(IosUi.label());
      prompt.setBackground(null);
      prompt.setMinHeight(activity.dp(imageRequest ? 100 : 120));
      prompt.setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(12));
      // Caps the request at 8,000 characters; a suggestion reads only the first 2,000 as
      // previous_suggestion.
      prompt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8_000) });
      prompt.setTag("score.ai.request");
      // An arrangement starts from the prompt saved with the previous AI composition, if there is
      // one.
      if (!imageRequest) prompt.setText(work(score).optString("prompt"));
      promptCard.addView(prompt, new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT));
      if (!imageRequest) {
        LinearLayout suggestRow = ParityUi.row(activity);
        suggestRow.setGravity(Gravity.CENTER_VERTICAL);
        suggestRow.setPadding(activity.dp(16), 0, 0, 0);
        suggestRow.addView(
            new ProgressBar(activity), new LinearLayout.LayoutParams(
                activity.dp(20), activity.dp(20)));
        TextView waiting = IosUi.text(
            activity, L10n.t("正在生成提示词…"), 13, IosUi.label(), false);
        waiting.setPadding(activity.dp(8), 0, 0, 0);
        suggestRow.addView(waiting, new LinearLayout.LayoutParams(
            0, -2, 1));
        stop = action(activity, "停止", () -> stopSuggestion(false));
        suggestRow.addView(stop, new LinearLayout.LayoutParams(
            -2, activity.dp(44)));
        // Hidden until a suggestion runs; refresh() toggles it through the stop button's parent.
        suggestRow.setVisibility(View.GONE);
        ScoreDialogs.addRow(promptCard, suggestRow);
        // The error label exists only for arrangements, which is why loadSource() checks it for
        // null.
        error = label(activity, "", 13, 0xffff3b30);
        error.setVisibility(View.GONE);
        promptCard.addView(error);
      }
      content.addView(formFooter(activity, L10n.t(imageRequest
          ? "例如：只要旋律和和弦；根据这张照片写一首轻快的民谣。结果出来后由你决定是否替换当前乐谱。"
          : "例如：无鼓室内乐、史诗交响，或自由发展主题。")));

      // Explains which path the arrangement will take: already recognized, recognize the original
      // image first, or no original image at all.
      if (!imageRequest) content.addView(formFooter(activity, L10n.t(score.has("aiRecognition")
          ? "这份乐谱已经过 AI 识谱，直接编曲。"
          : hasSource
              ? "这份乐谱尚未经过 AI 识谱：先用 AI 识读原图，再按识谱结果编曲；结果与当前不同时，你可以随时决定是否采用，不影响编曲。"
              : "这份乐谱没有原图，直接按当前谱编曲。")), sectionGap(activity));
      content.addView(formFooter(activity, L10n.t(EXPERIMENT)), sectionGap(activity));

      // Giving focus to the container keeps the prompt field from taking focus, which together
      // with SOFT_INPUT_STATE_ALWAYS_HIDDEN stops the keyboard from opening with the sheet.
      content.setFocusableInTouchMode(true);
      content.requestFocus();
      sheet = IosSheet.showEditableAtHeight(
          activity,
          L10n.t(imageRequest ? "AI识谱" : "AI编曲"),
          L10n.t("取消"),
          L10n.t("确定"),
          content,
          0.57f,
          this::submit);
      sheet.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
          | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

      // Runs after the sheet exists, because refresh() returns early while sheet is null and so
      // could not update the confirm button.
      if (!imageRequest) loadSource();

      // The same Runnable instance is kept for both observe and remove, so the remove call gets
      // exactly the registered object.
      Runnable refresh = this::refresh;
      pack.observe(refresh);
      // Setting closed first makes every pending callback bail out; stopSuggestion() then stops
      // any running request and closes an open consent dialog.
      sheet.setOnDismissListener(item -> {
        closed = true;
        pack.remove(refresh);
        stopSuggestion(false);
      });
      refresh();
    }

    /**
     * With an original image there is nothing to choose; otherwise the rows for the gallery and
     * camera pickers are added, and both deliver bytes to picked().
     */
    void recognition(LinearLayout content) {
      content.addView(formHeader(activity, "图片"));
      LinearLayout media = ScoreDialogs.card(activity);
      content.addView(media, new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT));
      if (hasSource) {
        ScoreDialogs.addRow(media, labeled(
            activity, "图片", L10n.t("乐谱原图")));
      } else {
        View row = labeled(activity, "图片", L10n.t("未选择"));
        // Keeps the value text (the second child of the labeled row) so picked() can change it or
        // hide its row.
        source = (TextView) ((LinearLayout) row).getChildAt(1);
        image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setVisibility(View.GONE);
        image.setPadding(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(8));
        ScoreDialogs.addRow(media, row);
        media.addView(image, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(112)));
        ScoreDialogs.addRow(media, iconAction(
            activity, "从相册选择", "photo.on.rectangle", () ->
                activity.aiChooseImage(false, this::picked), "score.aiRecognize.pick"));
        ScoreDialogs.addRow(media, iconAction(
            activity, "拍照", "camera", () ->
                activity.aiChooseImage(true, this::picked), null));
      }
      content.addView(formFooter(activity, L10n.t(hasSource
          ? "将识读这份乐谱的原图。"
          : "可以是简谱、五线谱、和弦谱，也可以是任意照片：真实乐谱会尽量忠实识读；其他图片会据此即兴创作一首至少 32 小节、带和弦与歌词的简谱。")));
    }

    /**
     * Stores the bytes even when they cannot be decoded; the request stays valid and only the
     * preview is skipped. A decodable image replaces the "not selected" row with the preview.
     */
    void picked(byte[] bytes) {
      if (closed) return;
      crop = bytes;
      Bitmap item = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
      if (item == null || image == null) {
        source.setText(L10n.t("已选择图片"));
      } else {
        image.setImageBitmap(item);
        image.setVisibility(View.VISIBLE);
        ((View) source.getParent()).setVisibility(View.GONE);
      }
      refresh();
    }

    /**
     * Builds the arrangement controls: the strict-score toggle, the instrumental/vocal segment,
     * the sound pack row, the style chips and the random action. Every control ends by calling
     * refresh() so readiness and captions follow it.
     */
    void composition(LinearLayout content) {
      LinearLayout mode = ScoreDialogs.card(activity);
      LinearLayout.LayoutParams modeLayout = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
      modeLayout.topMargin = activity.dp(34);
      content.addView(mode, modeLayout);
      LinearLayout strict = ParityUi.row(activity);
      strict.setGravity(Gravity.CENTER_VERTICAL);
      strict.setPadding(activity.dp(16), 0, activity.dp(12), 0);
      strict.addView(
          IosUi.text(activity, L10n.t("严格遵循乐谱"), 17, IosUi.label(), false),
          new LinearLayout.LayoutParams(0, -2, 1));
      ScoreDialogs.Toggle toggle = new ScoreDialogs.Toggle(
          activity, false, L10n.t("严格遵循乐谱"));
      toggle.setTag("score.ai.strictScore");
      strict.addView(toggle, new LinearLayout.LayoutParams(
          activity.dp(68), activity.dp(52)));
      ScoreDialogs.addRow(mode, strict);

      LinearLayout formatRow = ParityUi.row(activity);
      formatRow.setTag("score.ai.freePlay.vocal");
      formatRow.setPadding(activity.dp(2), activity.dp(2), activity.dp(2), activity.dp(2));
      formatRow.setBackground(IosUi.shape(
          activity, IosUi.tertiaryFill(), 9));
      instrumental = segment(activity, "纯音乐", () -> {
        vocal = false;
        refresh();
      });
      singing = segment(activity, "AI演唱", () -> {
        vocal = true;
        refresh();
      });
      for (TextView option : List.of(instrumental, singing)) {
        formatRow.addView(option, new LinearLayout.LayoutParams(
            0, -1, 1));
      }
      instrumental.setTag("score.ai.freePlay.instrumental");
      singing.setTag("score.ai.freePlay.singing");
      modes = new FrameLayout(activity);
      ((FrameLayout) modes).setPadding(
          activity.dp(16), activity.dp(10), activity.dp(16), activity.dp(10));
      ((FrameLayout) modes).addView(formatRow, new FrameLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(32)));
      ScoreDialogs.addRow(mode, modes);

      resource = labeled(activity, "AI 演奏音色", "");
      ((TextView) ((LinearLayout) resource).getChildAt(0)).setTextColor(IosUi.accent());
      IosUi.press(resource, () -> showResources(activity));
      resource.setTag("score.ai.sounds");
      ScoreDialogs.addRow(mode, resource);

      freeNote = formFooter(activity, L10n.t("由语言模型根据乐谱生成编曲，使用 AI 演奏音色播放。"));
      content.addView(freeNote);
      // Turning strict on disables free play. loadSource() always cancels a running suggestion,
      // and when free play is back on it also reloads the source that free play needs.
      toggle.onChange(on -> {
        freePlay = !on;
        loadSource();
        refresh();
      });

      content.addView(formHeader(activity, "风格灵感"), sectionGap(activity));
      LinearLayout stylesCard = ScoreDialogs.card(activity);
      stylesCard.setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(4));
      content.addView(stylesCard, new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT));
      // Font scale is floored at 1 so small system fonts never add extra columns.
      float fontScale = Math.max(
          1f, activity.getResources().getConfiguration().fontScale);
      // Fits chips of about 83 dp each, scaled by font size, into the width minus 64 dp. For
      // example a 411 dp screen at scale 1 gives (411 - 64) / 83 ≈ 4.18, so 4 columns and 3 rows
      // for 12 styles; the result is never below 1.
      int columns = Math.max(1, (int) (
          (activity.getResources().getConfiguration().screenWidthDp - 64)
              / (83 * fontScale)));
      for (int offset = 0; offset < STYLES.length; offset += columns) {
        LinearLayout rowLayout = ParityUi.row(activity);
        stylesCard.addView(rowLayout);
        for (int column = 0; column < columns; column++) {
          int index = offset + column;
          // Cells past the end of STYLES get empty weighted placeholders.
          String item = index < STYLES.length ? STYLES[index] : "";
          if (item.isEmpty()) {
            // Keep the last row's chips aligned with the full rows above.
            rowLayout.addView(new View(activity),
                new LinearLayout.LayoutParams(
                    0, 1, 1));
            continue;
          }
          TextView chip = IosUi.text(activity, L10n.t(item), 15, IosUi.label(), false);
          chip.setGravity(Gravity.CENTER);
          chip.setMinHeight(activity.dp(36));
          chip.setPadding(activity.dp(3), activity.dp(4), activity.dp(3), activity.dp(4));
          IosUi.press(chip, () -> suggest(item));
          IosUi.describe(chip, L10n.t(item));
          chip.setBackground(IosUi.shape(
              activity, IosUi.tertiaryFill(), 10));
          chip.setTag("score.ai.style." + item);
          LinearLayout.LayoutParams chipLayout = new LinearLayout.LayoutParams(
              0, -2, 1);
          // The last column gets no right margin, so every row ends flush with the card padding.
          chipLayout.setMargins(
              0, 0, column == columns - 1 ? 0 : activity.dp(8), activity.dp(8));
          rowLayout.addView(chip, chipLayout);
          chips.add(chip);
        }
      }
      // The random action passes its own key, which the input builder turns into a creative
      // mixed-style request; it matches no STYLES entry, so no chip is highlighted.
      random = iconAction(activity, "随机", "shuffle", () -> suggest("随机"), "score.ai.style.random");
      random.setGravity(Gravity.CENTER);
      stylesCard.addView(random, new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          activity.dp(44)));
      content.addView(formFooter(activity, L10n.t("点选风格，让 AI 根据原谱歌词写一段编曲需求；也可以随机探索。")));
    }

    /**
     * Set on dismiss; posted callbacks check it before touching the sheet's views.
     */
    boolean closed;
    /**
     * Makes the download notice appear at most once per sheet.
     */
    boolean offered;
    /**
     * True only after the newest free-play source reply held all three required fields.
     */
    boolean sourceReady;

    /**
     * Bumps the request counter and stops any suggestion first, so an older source reply or
     * suggestion cannot change the form afterwards. In strict mode it stops there and leaves
     * sourceReady as it was, since readiness then depends only on the sound pack.
     */
    void loadSource() {
      int request = ++freeSource;
      stopSuggestion(false);
      if (!freePlay) return;
      sourceReady = false;
      activity.aiFreeSource(value -> {
        // Ignore answers for an older request or after the mode changed.
        if (closed || !freePlay || freeSource != request) return;
        // The source counts as usable only when the ABC, instrumental ABC and lyrics fields are
        // all present.
        sourceReady = value.has("abc")
            && value.has("instrumentalABC")
            && value.has("lyrics");
        hasLyrics = value.optBoolean("hasLyrics");
        if (error != null && !sourceReady) {
          error.setText(L10n.t("本机谱面检查失败。"));
          error.setVisibility(View.VISIBLE);
        }
        refresh();
      });
    }

    /**
     * Builds one option of the vocal/instrumental segment; the selection look is applied later in
     * refresh().
     */
    TextView segment(Activity host, String text, Runnable action) {
      TextView view = IosUi.text(host, L10n.t(text), 13, IosUi.label(), false);
      view.setGravity(Gravity.CENTER);
      IosUi.press(view, action);
      IosUi.describe(view, L10n.t(text));
      return view;
    }

    /**
     * Recomputes everything that depends on the mode, source, suggestion and pack state, and is
     * called after each of those changes. The confirm button is enabled for image requests once
     * there is an original image or a picked one. For arrangements it is enabled only when no
     * suggestion is running, and then either free play has a ready source (plus lyrics if vocal is
     * chosen) or strict mode has installed sounds.
     */
    void refresh() {
      if (closed || sheet == null) return;
      // The confirm button is found by its tag in the sheet window, so this depends on IosSheet
      // tagging it.
      TextView confirm = sheet.getWindow().getDecorView().findViewWithTag("sheet.confirm");
      boolean ready = imageRequest
          ? hasSource || crop != null
          : !suggesting
              && (freePlay ? sourceReady && (!vocal || hasLyrics) : pack.installed() != null);
      if (modes != null) {
        show(modes, freePlay);
        show(resource, !freePlay);
        instrumental.setSelected(!vocal);
        singing.setSelected(vocal);
        for (TextView option : List.of(instrumental, singing)) {
          boolean selected = option.isSelected();
          option.setBackground(selected
              ? IosUi.shape(activity,
                  IosUi.dark() ? 0xff636366 : 0xffffffff, 7)
              : null);
          option.setElevation(selected ? activity.dp(1) : 0);
          option.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        }
        // Turns red only after the source has loaded and shows no lyrics while vocal is selected,
        // which is the case where confirm stays disabled.
        freeNote.setTextColor(freePlay && vocal && sourceReady && !hasLyrics
            ? 0xffff3b30
            : IosUi.secondary());
        set(freeNote, !freePlay
            ? L10n.t("由语言模型根据乐谱生成编曲，使用 AI 演奏音色播放。")
            : vocal && sourceReady && !hasLyrics
            ? L10n.t("这份乐谱没有歌词，不能选择 AI演唱。")
            : L10n.t(vocal
                ? "把旋律和歌词交给 AI 音乐模型，由它编曲并演唱，生成一段音频。"
                : "把旋律交给 AI 音乐模型，由它自由编曲演奏，生成一段纯音乐音频。")
                + " " + L10n.t("需要排队使用云端算力，可能等待数分钟。")
                + " " + L10n.t("云端排队模式会暂存谱文和歌词，成曲保留 7 天。"));
      }
      if (confirm != null) {
        confirm.setEnabled(ready);
        confirm.setAlpha(ready ? 1f : 0.45f);
      }
      // Offer the sound download once when local arrangement lacks installed sounds.
      if (!imageRequest && !freePlay && !offered && pack.installed() == null
          && pack.snapshot().state() != ScoreEnginePack.State.CHECKING) {
        // The flag is set before posting so repeated refreshes queue only one notice; the posted
        // check runs again in case the sheet closed, the mode changed or the sounds arrived
        // meanwhile.
        offered = true;
        MAIN.post(() -> {
          if (!closed && !freePlay && pack.installed() == null) {
            downloadNotice(activity, () -> showResources(activity));
          }
        });
      }
      if (resource != null) {
        ((TextView) ((LinearLayout) resource).getChildAt(1)).setText(L10n.t(pack.installed()
            != null ? "已下载" : "需要下载"));
      }
      // The stop button's parent is the whole suggestion row, so this shows the spinner and
      // caption as well.
      if (stop != null) ((View) stop.getParent()).setVisibility(
          suggesting ? View.VISIBLE : View.GONE);
      if (prompt != null) prompt.setEnabled(!suggesting);
      // Relies on chips and STYLES sharing an index, as composition() builds them.
      for (int offset = 0; offset < chips.size(); offset++) {
        TextView chip = chips.get(offset);
        boolean selected = STYLES[offset].equals(style);
        chip.setSelected(selected);
        chip.setBackground(IosUi.shape(
            activity,
            selected ? IosUi.accentSoft(0.20f) : IosUi.tertiaryFill(),
            10));
      }
    }

    /**
     * Starts the job, or quietly closes the sheet if this image-only recognition no longer matches
     * the activity's current document. Readiness is recomputed with the same rule as refresh(), so
     * a confirm that is not ready leaves the sheet open. The prompt and image are read before
     * dismiss(), because dismissing runs the close handler.
     */
    void submit() {
      if (imageRequest && score.optBoolean("imageOnly")
          && (!score.optString("id").equals(activity.aiId())
              || !activity.aiDocument().optBoolean("imageOnly"))) {
        sheet.dismiss();
        return;
      }
      boolean ready = imageRequest
          ? hasSource || crop != null
          : !suggesting
              && (freePlay ? sourceReady && (!vocal || hasLyrics) : pack.installed() != null);
      if (!ready) return;
      String value = prompt.getText().toString();
      byte[] bytes = crop;
      sheet.dismiss();
      // The kind is "recognize" for image mode and "free-play" or "compose" for arrangements;
      // vocal is passed in every case.
      activity.aiStart(
          imageRequest
              ? "recognize"
              : freePlay ? "free-play" : "compose",
          value,
          bytes,
          vocal);
    }

    /**
     * Asks the language model for a prompt in the chosen style. It cancels the previous
     * suggestion, marks a new token as current and disables the prompt, then gets live score text,
     * passes consent, and streams the completion into the prompt field. Every later step checks
     * that this token is still current.
     */
    void suggest(String item) {
      stopSuggestion(false);
      style = item;
      ScoreAiClient.Cancel cancel = new ScoreAiClient.Cancel();
      suggestion = cancel;
      suggesting = true;
      if (error != null) error.setVisibility(View.GONE);
      refresh();
      // The existing prompt is read before streaming starts overwriting it and is sent capped at
      // 2,000 characters.
      String previous = ScoreAiInput.limit(prompt.getText().toString(), 2_000);
      // Captured now so the consent text matches the mode at the moment of the tap, even if the
      // toggle changes later.
      boolean cloudQueue = freePlay;
      activity.aiLiveText(live -> authorize(
          activity,
          false,
          cloudQueue,
          cancel,
          config -> REQUESTS.execute(() -> {
            try {
              ArrayList<String> lyrics = new ArrayList<>();
              // Collects the lyric lines, which start with "w:" after trimming, and drops that
              // prefix; for example "  w: la la" becomes " la la".
              for (String line : live.split("\\r?\\n")) {
                if (line.trim().startsWith("w:")) lyrics.add(line.trim().substring(2));
              }
              JSONObject input = new JSONObject()
                  .put("title", ScoreAiInput.limit(score.optString("title"), 500))
                  .put("original_lyrics", ScoreAiInput.limit(String.join("\n", lyrics), 10_000))
                  .put("style", item.equals("随机") ? "随机，富有创意的跨风格组合" : item)
                  .put("language", AppSettings.language(activity))
                  .put("previous_suggestion", previous)
                  .put("variation", UUID.randomUUID().toString());
              JSONArray messages = new JSONArray()
                  .put(ScoreAiClient.system(jobs.prompt("suggestion")))
                  .put(ScoreAiClient.user(input.toString()));
              String result = jobs.client.complete(
                  config,
                  messages,
                  cancel,
                  partial -> MAIN.post(() -> {
                    // Partial text is shown only while the sheet is open and this token is
                    // current, so a superseded stream cannot overwrite newer text.
                    if (!closed && suggestion == cancel) prompt.setText(partial);
                  }));
              MAIN.post(() -> {
                if (!closed && suggestion == cancel) {
                  prompt.setText(result);
                  // Clears the running state, which re-enables the prompt and the confirm button
                  // through refresh().
                  stopSuggestion(false);
                }
              });
            } catch (Exception error) {
              MAIN.post(() -> suggestionFailed(cancel, ScoreAiJobs.message(error)));
            }
          }),
          message -> suggestionFailed(cancel, message),
          dialog -> privacy = dialog));
    }

    /**
     * Failures of a superseded or closed request are ignored. A null message, from a dismissed
     * consent dialog, stops the spinner without showing any text.
     */
    void suggestionFailed(ScoreAiClient.Cancel cancel, String message) {
      if (closed || suggestion != cancel) return;
      if (message != null) {
        error.setText(L10n.t(message));
        error.setVisibility(View.VISIBLE);
      }
      stopSuggestion(false);
    }

    /**
     * The token is stopped before the consent dialog is dismissed; authorize()'s dismiss listener
     * then sees a stopped token and reports no failure. Safe to call when nothing is running.
     */
    void stopSuggestion(boolean silent) {
      ScoreAiClient.Cancel cancel = suggestion;
      if (cancel != null) {
        cancel.stop();
        suggestion = null;
      }
      suggesting = false;
      if (privacy != null) {
        privacy.dismiss();
        privacy = null;
      }
      refresh();
    }
  }

  /**
   * Shows the current document's background AI job: status, progress, stop/resume/discard actions,
   * failure details, and the adopt-or-keep decision for a recognition result. It observes
   * ScoreAiJobs only while attached to a window, and runs itself through MAIN as a ticking timer
   * while a job is live.
   */
  private static final class JobCard implements View.OnAttachStateChangeListener, Runnable {
    private final ScoreStudioActivity activity;
    private final LinearLayout root;
    private final TextView adopt;
    private final TextView decisionKind;
    private final TextView doubts;
    private final LinearLayout decisions;
    private final TextView detail;
    private final TextView discard;
    private final TextView failureDetails;
    private final TextView keep;
    private final TextView progressLabel;
    private final ProgressBar progress;
    private final Runnable refresh = this::refresh;
    private final TextView resume;
    private final TextView stage;
    private final TextView stop;
    private final TextView title;
    private final TextView wait;
    private final LinearLayout host;

    private boolean attached;
    private Dialog failureDialog;
    private String doubtText = "";
    private String failureText = "";
    private ScoreAiJobs observed;
    /**
     * Together with displayedRun, this records which caption slot is already showing, so the
     * caption changes only on a new slot or a new run.
     */
    private long displayedSlot = -1;
    private String displayedRun = "";

    /**
     * Builds every view up front and hides the card; refresh() decides what is visible.
     */
    JobCard(ScoreStudioActivity host, LinearLayout parent) {
      activity = host;
      this.host = parent;
      root = ScoreDialogs.card(host);
      root.setTag("score.ai.job");
      parent.addView(root);

      LinearLayout titleRow = ParityUi.row(host);
      title = label(host, "", 15, IosUi.label());
      title.setTypeface(null, Typeface.BOLD);
      titleRow.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
      // The document id is read at tap time, so the button acts on whichever document is current.
      stop = action(host, "停止", () -> host.aiJobs().stop(host.aiId()));
      stop.setTag("score.ai.stop");
      titleRow.addView(stop);
      root.addView(titleRow);

      wait = note(host, "该过程需要 5–10 分钟，请耐心等待。");
      root.addView(wait);

      progress = new ProgressBar(host, null, android.R.attr.progressBarStyleHorizontal);
      progress.setMax(1000);
      progress.setTag("score.ai.background.progress");
      progress.setContentDescription(L10n.t("AI 任务进度"));
      progress.setProgressTintList(ColorStateList.valueOf(IosUi.accent()));
      LinearLayout.LayoutParams progressLayout = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, host.dp(4));
      progressLayout.setMargins(host.dp(16), 0, host.dp(16), 0);
      root.addView(progress, progressLayout);

      progressLabel = note(host, "");
      progressLabel.setTag("score.ai.background.status");
      progressLabel.setMaxLines(1);
      progressLabel.setEllipsize(TextUtils.TruncateAt.END);
      root.addView(progressLabel);
      stage = note(host, "");
      stage.setTag("score.ai.stage");
      root.addView(stage);
      detail = label(host, "", 13, 0xffff453a);
      detail.setMaxLines(3);
      detail.setEllipsize(TextUtils.TruncateAt.END);
      root.addView(detail);

      failureDetails = action(host, "错误详情", this::showFailureDetails);
      failureDetails.setTag("score.ai.failure.details");
      root.addView(failureDetails);

      LinearLayout actions = ParityUi.row(host);
      root.addView(actions);
      resume = action(host, "继续", host::aiResume);
      resume.setTag("score.ai.resume");
      actions.addView(resume);
      discard = action(host, "放弃", () -> host.aiJobs().discard(host.aiId(), host::message));
      discard.setTag("score.ai.discard");
      actions.addView(discard);

      decisions = ParityUi.column(host);
      root.addView(decisions);
      decisions.addView(label(host, "AI 识谱结果与当前不同", 15, IosUi.label()));
      decisionKind = note(host, "");
      decisions.addView(decisionKind);
      doubts = action(host, "疑点", () -> ScoreDialogs.notice(host, doubtText));
      decisions.addView(doubts);
      LinearLayout choices = ParityUi.row(host);
      decisions.addView(choices);
      adopt = action(host, "采用", () -> host.aiDecide(true));
      adopt.setTag("score.ai.accept");
      choices.addView(adopt, new LinearLayout.LayoutParams(0, -2, 1));
      keep = action(host, "保留当前谱", () -> host.aiDecide(false));
      keep.setTag("score.ai.keep");
      choices.addView(keep, new LinearLayout.LayoutParams(0, -2, 1));
      root.setVisibility(View.GONE);
    }

    @Override
    public void onViewAttachedToWindow(View view) {
      // Guards against registering twice when mountJobCard calls this directly and the window also
      // reports an attach.
      if (attached) return;
      attached = true;
      // The instance is kept so detach removes the observer from the same object it was registered
      // with.
      observed = activity.aiJobs();
      observed.observe(refresh);
      refresh();
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
      attached = false;
      if (observed != null) observed.remove(refresh);
      observed = null;
      // Cancels any pending tick so a detached card stops refreshing itself.
      MAIN.removeCallbacks(this);
      if (failureDialog != null) {
        failureDialog.dismiss();
        failureDialog = null;
      }
    }

    /**
     * Shows the full failure text in a selectable, scrollable dialog; the inline detail label
     * shows at most three lines.
     */
    private void showFailureDetails() {
      if (failureText.isEmpty() || activity.isFinishing() || activity.isDestroyed()) return;
      TextView text = label(activity, failureText, 16, IosUi.label());
      text.setTextIsSelectable(true);
      int padding = IosUi.dp(activity, 20);
      text.setPadding(padding, padding, padding, padding);
      ScrollView scroll = new ScrollView(activity);
      scroll.addView(text);
      failureDialog = new AlertDialog.Builder(activity)
          .setTitle(L10n.t("错误详情"))
          .setView(scroll)
          .setPositiveButton(L10n.t("关闭"), null)
          .create();
      failureDialog.show();
    }

    @Override
    public void run() {
      refresh();
    }

    /**
     * Removes the pending tick first, so at most one tick is queued no matter how often observers
     * trigger a refresh.
     */
    private void refresh() {
      MAIN.removeCallbacks(this);
      ScoreAiJobs.Card card = activity.aiJobs().card(activity.aiId());
      show(root, card != null);
      // Reports a visible task when there is a card that is not done, or is done but still
      // running.
      activity.aiTaskShown(card != null && (!card.status().equals("done") || card.running()));
      if (card == null) return;

      boolean live = card.running();
      // These statuses only count once the job is no longer running, so a live job is always shown
      // as running.
      boolean paused = card.status().equals("paused") && !live;
      boolean failed = card.status().equals("failed") && !live;
      boolean recovery = card.status().equals("recovery");
      boolean done = card.status().equals("done") && !live;
      boolean imageTask = card.kind().equals("recognize");
      boolean freeTask = card.kind().equals("free-play");
      // Waiting means paused behind another free-play job; it then reuses the progress bar as an
      // indeterminate waiting indicator.
      boolean waiting = card.waiting() && paused;
      String statusTitle = recovery
          ? "AI 任务已保留"
          : paused
          ? imageTask ? "AI 识谱已停止" : "AI 编曲已停止"
          : failed
          ? imageTask ? "AI 识谱失败" : "AI 编曲失败"
          : imageTask ? "AI识谱" : "AI编曲";
      set(title, L10n.t(freeTask ? "AI 自由发挥" : statusTitle));
      show(title, !done);
      set(stop, L10n.t(freeTask && card.relayReady() && !card.legacy()
          ? card.cloudState().equals("queued") ? "取消排队" : "放弃结果"
          : "停止"));
      stop.setContentDescription(stop.getText());
      set(wait, L10n.t(waiting
          ? "等前一首 AI自由发挥 完成后自动提交。"
          : freeTask
              ? card.legacy()
                  ? "当前使用连接生成，返回前台后可继续。"
                  : "需要排队使用云端算力，可能等待数分钟，请耐心等待。"
              : "该过程需要 5–10 分钟，请耐心等待。"));
      show(stop, live);
      // Reads as (live and not an image task) or waiting; recognition jobs show no duration hint
      // while running.
      show(wait, live && !imageTask || waiting);
      show(progress, live || waiting);
      show(progressLabel, (live || freeTask && !done) && !waiting);
      show(stage, (paused || failed) && !waiting);
      set(stage, L10n.t(freeTask && card.stage().equals("composing")
          ? "正在生成风格提示词"
          : stageTitle(card.stage())));

      // The reason is hidden while the job runs and while a cloud cancellation is in progress.
      boolean showDetail = !live
          && !card.reason().isEmpty()
          && !card.relayNotice().equals("正在取消云端任务…");
      failureText = L10n.t(card.reason());
      show(detail, showDetail);
      show(failureDetails, showDetail);
      set(detail, failureText);
      // Resume needs a paused job that is not waiting and not cancelling; an older-format job also
      // needs a requeue flag or a cloud state.
      show(resume, paused && !waiting && !card.relayNotice().equals("正在取消云端任务…")
          && (!card.legacy()
              || card.requeue()
              || !card.cloudState().isEmpty()));
      set(resume, L10n.t(card.requeue() ? "重新排队" : "继续"));
      resume.setContentDescription(resume.getText());
      // Disabled while the job service is busy with this document, so resume cannot be started
      // twice.
      resume.setEnabled(!activity.aiJobs().busy(activity.aiId()));
      show(discard, (paused || failed) && (!card.legacy() || card.requeue()));
      set(discard, L10n.t(failed ? "关闭" : waiting ? "取消" : "放弃"));
      discard.setContentDescription(discard.getText());

      // Free-play jobs show the cloud status text instead of an estimate, since queue time cannot
      // be predicted.
      if (freeTask && !done) {
        set(progressLabel, cloudLabel(card));
        progress.setIndeterminate(live || waiting);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          progress.setStateDescription(progressLabel.getText());
        }
      } else if (live) {
        progress.setIndeterminate(false);
        // The estimate uses elapsedRealtime, the clock estimated() expects.
        long now = SystemClock.elapsedRealtime();
        progress.setProgress((int) (estimated(card, now) * 1000));
        // The waiting caption changes every four seconds of a run.
        long slot = Math.max(0L, (now - card.runStart()) / 4_000);
        String run = card.id() + ":" + card.runStart();
        if (!run.equals(displayedRun) || slot != displayedSlot) {
          displayedRun = run;
          displayedSlot = slot;
          // The id hash offsets the starting caption per job and each slot steps forward by one;
          // floorMod keeps the index non-negative when the hash is negative.
          int phrase = (int) Math.floorMod(card.id().hashCode() + slot, (long) WAITING.length);
          set(progressLabel, L10n.t(WAITING[phrase]));
        }
        // Ticks every second while the window is visible and every four seconds otherwise, only
        // while attached.
        if (attached) MAIN.postDelayed(this, host.getWindowVisibility() == View.VISIBLE
            ? 1_000
            : 4_000);
      }

      // A result means recognition finished with a score that differs from the current one and
      // waits for the user to choose.
      JSONObject composition = card.result();
      show(decisions, composition != null);
      if (composition != null) {
        set(decisionKind, L10n.t(composition.optString("kind").equals("improvisation")
            ? "即兴创作" : "识谱"));
        JSONArray values = composition.optJSONArray("doubts");
        StringBuilder builder = new StringBuilder();
        if (values != null) {
          for (int index = 0; index < values.length(); index++) {
            if (index > 0) builder.append('\n');
            builder.append("• ").append(L10n.t(values.optString(index)));
          }
        }
        doubtText = builder.toString();
        show(doubts, !doubtText.isEmpty());
        adopt.setEnabled(!card.decisionBusy());
        keep.setEnabled(!card.decisionBusy());
      }
    }
  }

  /**
   * Renders the AI work into a shareable file. One export may run at a time, tracked by the active
   * token. The sheet closes itself as soon as the activity's current document or work no longer
   * matches the ones it was opened for.
   */
  private static final class ExportSheet {
    final ScoreStudioActivity activity;
    final String document;
    final String work;
    Dialog sheet;
    ScoreAiClient.Cancel active;
    TextView generate;
    TextView error;
    ProgressBar progress;

    ExportSheet(ScoreStudioActivity host, String id, String value) {
      activity = host;
      document = id;
      work = value;
    }

    void open() {
      LinearLayout layout = ScoreDialogs.content(activity);
      layout.setGravity(Gravity.CENTER_HORIZONTAL);
      layout.setPadding(
          activity.dp(24), activity.dp(28), activity.dp(24), activity.dp(24));
      layout.addView(
          new IosUi.Sym(activity, "waveform", IosUi.label()),
          new LinearLayout.LayoutParams(
              activity.dp(48), activity.dp(48)));
      String title;
      try {
        // Falls back to "AI" when the work has no title or is not valid JSON.
        title = new JSONObject(work).optString("title", "AI");
      } catch (JSONException ignored) {
        title = "AI";
      }
      TextView name = label(activity, "", 20, IosUi.label());
      name.setText(title);
      name.setGravity(Gravity.CENTER);
      LinearLayout.LayoutParams nameLayout = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
      nameLayout.topMargin = activity.dp(16);
      layout.addView(name, nameLayout);
      TextView producer = note(activity, "AI 作品可独立演奏与导出。");
      producer.setGravity(Gravity.CENTER);
      layout.addView(producer);

      progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
      progress.setMax(1000);
      progress.setProgressTintList(ColorStateList.valueOf(IosUi.accent()));
      progress.setContentDescription(L10n.t("导出进度"));
      progress.setTag("score.ai.export.progress");
      LinearLayout.LayoutParams progressLayout = new LinearLayout.LayoutParams(
          activity.dp(240), activity.dp(8));
      progressLayout.topMargin = activity.dp(24);
      layout.addView(progress, progressLayout);
      show(progress, false);

      generate = action(activity, "生成并分享", this::generate);
      generate.setGravity(Gravity.CENTER);
      generate.setTextColor(0xffffffff);
      generate.setBackground(IosUi.shape(
          activity, IosUi.accent(), 12));
      generate.setTag("score.ai.export.generate");
      LinearLayout.LayoutParams generateLayout = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
      generateLayout.topMargin = activity.dp(24);
      layout.addView(generate, generateLayout);
      error = label(activity, "", 13, 0xffff453a);
      layout.addView(error);
      show(error, false);
      sheet = IosSheet.show(
          activity, L10n.t("AI 版本"), null, L10n.t("关闭"), layout, true, null);
      layout.setTag("score.ai.export.sheet");
      // Lets the activity stop a running export through cancel().
      activity.trackAiExport(sheet, this::cancel);
      // closeIfStale returns true after closing, which presumably tells the observer it can stop.
      activity.observeAiDocument(layout, this::closeIfStale);
    }

    /**
     * Returns true after cancelling and dismissing if the document id or work has changed; callers
     * then abandon what they were doing.
     */
    private boolean closeIfStale() {
      if (document.equals(activity.aiId()) && work.equals(activity.aiWork())) return false;
      cancel();
      sheet.dismiss();
      return true;
    }

    /**
     * Ignores the tap if the sheet is stale or an export is already running. Without a cloud audio
     * file the export renders locally, so it first requires installed sounds and otherwise offers
     * the download.
     */
    void generate() {
      if (closeIfStale() || active != null) return;
      if (activity.aiCloudFile() == null
          && ScoreEnginePack.get(activity).installed() == null) {
        downloadNotice(activity, () -> showResources(activity));
        return;
      }
      ScoreAiClient.Cancel cancel = new ScoreAiClient.Cancel();
      active = cancel;
      show(error, false);
      show(generate, false);
      show(progress, true);
      progress.setProgress(0);
      ScoreAiPlayback.export(
          activity,
          work,
          activity.aiCloudFile(),
          cancel,
          value -> {
            // Progress from an export that is no longer current is ignored; values are fractions
            // scaled to per-mille.
            if (active == cancel) progress.setProgress((int) (value * 1000));
          },
          file -> {
            // A finished file that nobody will share (the export was cancelled, the sheet closed
            // or the work changed) is deleted so it does not pile up.
            if (active != cancel || !sheet.isShowing() || closeIfStale()) {
              file.delete();
              return;
            }
            active = null;
            show(progress, false);
            show(generate, true);
            activity.aiShareFile(file);
          },
          message -> {
            // An error from a superseded or stale export is dropped without touching the sheet.
            if (active != cancel || !sheet.isShowing() || closeIfStale()) return;
            active = null;
            show(progress, false);
            show(generate, true);
            show(error, true);
            error.setText(L10n.t(message));
          });
    }

    /**
     * Stops the running export and restores the generate button; later callbacks from it see a
     * different active token and do nothing.
     */
    void cancel() {
      if (active == null) return;
      active.stop();
      active = null;
      show(progress, false);
      show(generate, true);
    }
  }

  /**
   * A tappable accent label at least 44 dp tall; the text is translated by label().
   */
  static TextView action(Activity activity, String text, Runnable action) {
    TextView view = label(activity, text, 17, IosUi.accent());
    view.setGravity(Gravity.CENTER_VERTICAL);
    view.setMinHeight(IosUi.dp(activity, 44));
    IosUi.press(view, action);
    return view;
  }

  /**
   * Translates its text. Callers that build text themselves must pass strings that translate as
   * themselves.
   */
  static TextView label(Activity activity, String text, int sp, int color) {
    TextView view = IosUi.text(activity, L10n.t(text), sp, color, false);
    view.setPadding(
        IosUi.dp(activity, 16), IosUi.dp(activity, 6),
        IosUi.dp(activity, 16), IosUi.dp(activity, 6));
    return view;
  }

  /**
   * Secondary 13 sp label, translated like label().
   */
  static TextView note(Activity activity, String text) {
    return label(activity, text, 13, IosUi.secondary());
  }

  static TextView formHeader(Activity activity, String text) {
    TextView view = IosUi.weighted(
        activity, L10n.t(text), 17, IosUi.secondary(), 500);
    view.setPadding(
        IosUi.dp(activity, 16), IosUi.dp(activity, 4),
        IosUi.dp(activity, 16), IosUi.dp(activity, 9));
    return view;
  }

  /**
   * Unlike label() this does not translate, so every caller passes text that already went through
   * L10n.t.
   */
  static TextView formFooter(Activity activity, String text) {
    TextView view = IosUi.text(
        activity, text, 13, IosUi.secondary(), false);
    view.setPadding(
        IosUi.dp(activity, 16), IosUi.dp(activity, 8),
        IosUi.dp(activity, 16), 0);
    return view;
  }

  /**
   * Returns a new object each call, since one layout object should not be shared between views.
   */
  static LinearLayout.LayoutParams sectionGap(Activity activity) {
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    layout.topMargin = IosUi.dp(activity, 14);
    return layout;
  }

  /**
   * A two-text row: the name at child 0 is translated and the value at child 1 is not. Request
   * reads child 1 to update the image and sounds values and child 0 to recolor the sounds name, so
   * this child order must stay.
   */
  static View labeled(Activity activity, String name, String value) {
    LinearLayout row = ParityUi.row(activity);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setMinimumHeight(IosUi.dp(activity, 52));
    row.setPadding(IosUi.dp(activity, 16), 0, IosUi.dp(activity, 16), 0);
    row.addView(IosUi.text(
        activity, L10n.t(name), 17, IosUi.label(), false),
        new LinearLayout.LayoutParams(
            0, -2, 1));
    row.addView(IosUi.text(
        activity, value, 17, IosUi.secondary(), false),
        new LinearLayout.LayoutParams(
            -2, -2));
    return row;
  }

  /**
   * An accent action with a 20-size symbol drawn at the start; the tag is optional and is skipped
   * when null.
   */
  static TextView iconAction(
      Activity activity, String text, String icon, Runnable action, String tag) {
    TextView view = IosUi.text(activity, L10n.t(text), 17, IosUi.accent(), false);
    view.setCompoundDrawablesRelativeWithIntrinsicBounds(
        new BitmapDrawable(activity.getResources(), IosUi.symbolBitmap(
            activity, icon, IosUi.accent(), 20)), null, null, null);
    view.setCompoundDrawablePadding(IosUi.dp(activity, 10));
    view.setGravity(Gravity.CENTER_VERTICAL);
    view.setMinHeight(IosUi.dp(activity, 52));
    view.setPadding(
        IosUi.dp(activity, 16), 0, IosUi.dp(activity, 16), 0);
    IosUi.press(view, action);
    IosUi.describe(view, L10n.t(text));
    if (tag != null) view.setTag(tag);
    return view;
  }

}
