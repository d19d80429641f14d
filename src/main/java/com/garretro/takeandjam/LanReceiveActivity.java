/*
 * Runs the receiving side of a local-network transfer. A single-thread executor starts the
 * LanShare receiver. Its hooks are called on the receiver's own threads and post all screen
 * changes to the UI thread. For the confirm and choose hooks, the receiver thread publishes a
 * fresh CompletableFuture and blocks on it until a button or onDestroy completes it. The screen
 * goes from spinner to waiting page, then request, selection and progress, and ends on a report or
 * failure page; a "rejected" failure returns to the waiting page.
 */
package com.garretro.takeandjam;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Receiver flow: waits for a sender on the local network, asks the user to
 * confirm the check code, lets the user pick the items to receive, then shows
 * progress and the resulting report.
 */
public final class LanReceiveActivity extends LocalizedActivity {
	private LanShare.Receiver receiver;
	private IosForm form;
	private View bottomBar;
	private TextView bottom;
	private PackModel.Selection selection;
	/**
	 * Volatile because the receiver thread writes it and the UI thread reads it in answer and
	 * onDestroy; it holds only the latest request's future.
	 */
	private volatile CompletableFuture<Boolean> confirm;
	private volatile CompletableFuture<Set<String>> choose;
	/**
	 * Stays empty until the starter thread sets it, which happens before that thread posts
	 * waiting(), so the waiting page always shows the final value.
	 */
	private String address = "";
	/**
	 * Keeps the blocking receiver.start() off the UI thread; onDestroy shuts it down.
	 */
	private final ExecutorService starter = Executors.newSingleThreadExecutor();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The waiting page's steps tell the user the screen will not lock, and this flag is what
		// keeps that true.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		form = IosForm.grouped(this, L10n.t("我来接收"));
		form.neutralBack();
		bottom = BackupUi.bottomBar(this, form, null);
		// The bar is the parent of the button text; it stays hidden until choosing() shows it.
		bottomBar = (View) bottom.getParent();
		bottomBar.setVisibility(View.GONE);
		LanSendActivity.requestNearby(this);

		BackupService backups = new BackupService(this);
		receiver = new LanShare.Receiver(this, backups, new LanShare.ReceiverHooks() {
			public boolean confirm(LanShare.Request request) throws InterruptedException {
				CompletableFuture<Boolean> future = new CompletableFuture<>();
				confirm = future;
				runOnUiThread(() -> request(request));
				// Blocks the receiver thread until answer() or onDestroy completes the future. An
				// exceptional completion is treated as a refusal, while InterruptedException is
				// passed on to the receiver.
				try { return future.get(); } catch (ExecutionException error) { return false; }
			}
			public Set<String> choose(PackModel.Manifest manifest, List<PackModel.Item> items,
					Map<String, BackupService.Status> status) throws InterruptedException {
				CompletableFuture<Set<String>> future = new CompletableFuture<>();
				choose = future;
				runOnUiThread(() -> choosing(items, status));
				// Returns null when onDestroy completes the future, so the receiver gets no
				// selection.
				try { return future.get(); } catch (ExecutionException error) { return null; }
			}
			public void progress(LanShare.Progress progress) {
				runOnUiThread(() -> receiving(progress));
			}
			public void state(String value, BackupService.Report report, Throwable error) {
				runOnUiThread(() -> {
					// The callback can arrive after the activity is gone, so it must not touch the
					// form.
					if (isDestroyed()) return;
					if (value.equals("finished")) done(report);
					else if (value.equals("failed")) {
						// A "rejected" error sends the screen back to waiting for the next sender;
						// any other error is shown through LanShare.describe.
						if (error instanceof LanCrypto.LanException && ((LanCrypto.LanException) error).code.equals("rejected"))
							waiting();
						else failed(LanShare.describe(error));
					}
				});
			}
		});
		starter.submit(() -> {
			try {
				int port = receiver.start();
				address = (LanShare.localAddress() == null ? "?" : LanShare.localAddress()) + ":" + port;
				runOnUiThread(this::waiting);
			} catch (Exception error) {
				// String.valueOf turns a null message into the text "null" rather than throwing.
				runOnUiThread(() -> failed(String.valueOf(error.getMessage())));
			}
		});
		// The spinner shows until waiting() or failed() clears the list.
		form.list.addView(spinner());
	}

	private View spinner() {
		ProgressBar view = new ProgressBar(this);
		view.setPadding(0, IosUi.dp(this, 80), 0, 0);
		return view;
	}

	private void waiting() {
		// The post from the starter thread can land after finish() has been called.
		if (isDestroyed() || isFinishing()) return;
		bottomBar.setVisibility(View.GONE);
		form.list.removeAllViews();
		form.root.setBackground(AppBackground.get(this).drawable(
				IosUi.dark() ? Color.BLACK : Color.WHITE));
		LinearLayout body = ParityUi.column(this);
		body.setGravity(Gravity.CENTER_HORIZONTAL);
		body.setPadding(0, IosUi.dp(this, 16), 0, 0);
		body.addView(new IosUi.Sym(this, "wifi", IosUi.accent()),
				new LinearLayout.LayoutParams(IosUi.dp(this, 50), IosUi.dp(this, 44)));
		TextView title = IosUi.weighted(this, L10n.t("等待对方发来内容…"), 17, IosUi.label(), 600);
		title.setGravity(Gravity.CENTER);
		body.addView(title, IosUi.lp(this, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 0, 3, 0, 0));
		TextView name = IosUi.text(this, LanShare.deviceName(this),
				17, IosUi.secondary(), false);
		name.setGravity(Gravity.CENTER);
		body.addView(name, IosUi.lp(this, -1, -2, 0, 6, 0, 0));
		TextView manual = IosUi.text(this, L10n.t("手动连接地址：{0}").replace("{0}", address),
				13, IosUi.secondary(), false);
		manual.setGravity(Gravity.CENTER);
		manual.setTypeface(Typeface.MONOSPACE);
		manual.setTextIsSelectable(true);
		manual.setTag("lan.receive.address");
		body.addView(manual, IosUi.lp(this, -1, -2, 0, 6, 0, 0));
		form.list.addView(body);
		// Puts the receiver's discovery failure text as a note under the body.
		if (receiver.discoveryFailure() != null)
			form.note(body, receiver.discoveryFailure(), IosUi.secondary());
		LanSendActivity.steps(this, form, new String[]{
				L10n.t("让两台设备连接同一个 Wi-Fi。"),
				L10n.t("保持此页面打开，屏幕不会自动锁定。"),
				L10n.t("在对方设备上点“我来发送”，选好内容，再选择本机。"),
				L10n.t("核对两台设备上显示的 4 位数字一致，再点“接受”。")
		});
		LanSendActivity.troubleshooting(this, form);
	}

	private void request(LanShare.Request request) {
		bottomBar.setVisibility(View.GONE);
		form.list.removeAllViews();
		LinearLayout section = form.section(null, null);
		TextView sender = IosUi.text(this, L10n.t("“{0}”想发送内容给您").replace("{0}", request.senderName),
				20, IosUi.label(), true);
		sender.setPadding(IosUi.dp(this, 16), IosUi.dp(this, 20), IosUi.dp(this, 16), 0);
		section.addView(sender);
		String size = Formatter.formatFileSize(this, request.bytes);
		TextView meta = IosUi.text(this, L10n.t("{0} 项 · {1}")
				.replace("{0}", String.valueOf(request.items)).replace("{1}", size),
				15, IosUi.secondary(), false);
		meta.setPadding(IosUi.dp(this, 16), 0, IosUi.dp(this, 16), 0);
		section.addView(meta);
		TextView code = IosUi.text(this, request.checkCode, 52, IosUi.label(), true);
		code.setGravity(Gravity.CENTER);
		code.setTag("lan.receive.code");
		code.setPadding(0, IosUi.dp(this, 12), 0, IosUi.dp(this, 4));
		section.addView(code);
		TextView guide = IosUi.text(this,
				L10n.t("请确认对方屏幕上的数字与这里一致；不一致请点“拒绝”。"),
				13, IosUi.secondary(), false);
		guide.setPadding(IosUi.dp(this, 16), 0, IosUi.dp(this, 16), IosUi.dp(this, 12));
		section.addView(guide);
		LinearLayout actions = form.section(null, null);
		form.action(actions, L10n.t("接受"), IosUi.accent(), () -> answer(true))
				.setTag("lan.receive.accept");
		form.action(actions, L10n.t("拒绝"), -50384, () -> answer(false));
	}

	private void answer(boolean accepted) {
		// Reads the volatile field once, so the null check and complete() act on the same future.
		// complete() does nothing on an already finished future, so a second tap or a later
		// onDestroy has no effect.
		CompletableFuture<Boolean> target = confirm;
		if (target != null) target.complete(accepted);
	}

	private void choosing(List<PackModel.Item> items, Map<String, BackupService.Status> status) {
		// Collects the keys whose status is SAME, for example {"a"} from {a: SAME, b: other}, and
		// passes them to the Selection as its second argument.
		Set<String> clean = new HashSet<>();
		for (Map.Entry<String, BackupService.Status> entry : status.entrySet())
			if (entry.getValue() == BackupService.Status.SAME) clean.add(entry.getKey());
		selection = new PackModel.Selection(items, clean);
		form.list.removeAllViews();
		// The selector's change callback enables the start button only while selectedCount() is
		// above zero.
		form.list.addView(new PackSelectorView(this, selection, status,
				() -> BackupUi.enable(bottom, selection.selectedCount() > 0,
						L10n.t("开始接收"), () -> {
					CompletableFuture<Set<String>> target = choose;
					// Completes the future with a copy of the selection, so later edits in the
					// selector cannot change what the receiver gets.
					if (target != null)
						target.complete(new HashSet<>(selection.selected));
				})));
		bottomBar.setVisibility(View.VISIBLE);
	}

	private void receiving(LanShare.Progress progress) {
		if (isDestroyed()) return;
		bottomBar.setVisibility(View.GONE);
		LanSendActivity.progressPage(this, form, L10n.t("正在接收…"),
				progress.current, progress.fraction());
	}

	private void done(BackupService.Report report) {
		bottomBar.setVisibility(View.GONE);
		// Closing the report finishes the activity.
		BackupUi.report(this, form, report, this::finish);
	}

	private void failed(String message) {
		bottomBar.setVisibility(View.GONE);
		LanSendActivity.failedPage(this, form, message);
	}

	@Override
	protected void onDestroy() {
		// Completes both pending futures, confirm with false and choose with null, so any receiver
		// thread blocked in get() returns before the receiver stops. shutdownNow then interrupts
		// start() if it is still running.
		CompletableFuture<Boolean> accepted = confirm;
		if (accepted != null) accepted.complete(false);
		CompletableFuture<Set<String>> selected = choose;
		if (selected != null) selected.complete(null);
		if (receiver != null) receiver.stop();
		starter.shutdownNow();
		super.onDestroy();
	}
}
