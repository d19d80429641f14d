/*
 * Gates a crash-reporting SDK behind an opt-in stored on disk, and supplies the dialogs and
 * settings switch that record the user's choice. startAtLaunch runs once per launch in the main
 * process only. It reads the consent files and always lets CrashDiagnosticsConsent reconcile the
 * SDK cache directory, then initializes and starts the SDK only when both configuration and
 * consent hold. offerIfNeeded and addPrivacyControls write the choice through
 * saveCrashDiagnostics, which only changes files and never starts or stops the SDK, so a new
 * choice is acted on only by a later startAtLaunch. The static initialOffer field keeps at most
 * one first-run dialog alive across activities.
 */
package com.garretro.takeandjam;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.apm.applog.AppLog;
import com.apm.insight.MonitorCrash;
import com.apm.insight.Npth;

import java.io.IOException;

final class CrashDiagnostics {
    // The stand-in SDK's values (stubs/java/com/apm): it collects and sends nothing.
    private static final String APMPLUS_APP_ID = "10001";
    private static final String APMPLUS_TOKEN = "stand-in-token";
    private static final String DISTRIBUTION = "mainland";

    /**
     * Cleared either by the dialog's own dismiss listener or by dismissOffer, and until then it
     * keeps a reference to the dialog and its owning activity.
     */
    private static AlertDialog initialOffer;

    private CrashDiagnostics() {
    }

    /**
     * Every entry point checks this first, so an app id that is not a positive integer or a blank
     * token disables all prompts, controls and SDK startup.
     */
    static boolean isConfigured() {
        return CrashDiagnosticsConsent.isConfigured(APMPLUS_APP_ID, APMPLUS_TOKEN);
    }

    /**
     * The files live in the no-backup directory, which Android excludes from backups, so a choice
     * is not restored onto another install. Each call builds a new object that reads the files on
     * demand, so no consent state is cached here.
     */
    static CrashDiagnosticsConsent consent(Context context) {
        return new CrashDiagnosticsConsent(
                context.getNoBackupFilesDir().toPath(), DISTRIBUTION);
    }

    static void startAtLaunch(Application application) {
        // Only the main process prepares and starts crash diagnostics.
        if (!application.getPackageName().equals(Application.getProcessName())) {
            return;
        }
        // LinkageError is caught as well, so a missing or mismatched SDK class or native library
        // fails quietly instead of stopping launch.
        try {
            CrashDiagnosticsConsent consent = consent(application);
            boolean enabled = isConfigured() && consent.isEnabled();
            // This runs even when disabled, so a cache left from an earlier opt-in is deleted
            // after the user opts out or when configuration is removed.
            consent.prepareSdkCache(
                    application.getFilesDir().toPath().resolve("apminsight"),
                    APMPLUS_APP_ID,
                    enabled);
            if (!enabled) {
                return;
            }
            // Device identifiers, activity info, display, location, logcat capture, native dumps
            // and the SDK's own logging are all switched off before initSDK is called.
            AppLog.setAndroidIdEnabled(false);
            AppLog.setOAIdEnabled(false);
            AppLog.setGAIdEnabled(false);
            AppLog.setEnableActivityInfo(false);
            AppLog.setEnableDisplay(false);
            AppLog.setEnableLocation(false);
            Npth.disableLogcat();
            Npth.enableNativeDump(false);
            Npth.getConfigManager().setApmPLusLogEnable(false);
            // With autoStart(false), nothing starts until the explicit start() call. Java, ANR and
            // native crash capture are on, while ANR info, looper monitoring and trace dumps stay
            // off.
            MonitorCrash.initSDK(
                    application,
                    MonitorCrash.Config.sdk(APMPLUS_APP_ID)
                            .token(APMPLUS_TOKEN)
                            .channel(DISTRIBUTION)
                            .versionCode(45L)
                            .versionName("0.4.32")
                            .enableJavaCrash(true)
                            .enableAnrMonitor(true)
                            .enableNativeCrash(true)
                            .soList(
                                    "libtaj_score_android.so",
                                    "libonnxruntime.so",
                                    "libonnxruntime4j_jni.so")
                            .disablePageView()
                            .disableSelfMonitor()
                            .enableAnrInfo(false)
                            .looperMonitor(false)
                            .traceDump(false)
                            .debugMode(false)
                            .autoStart(false)
                            .build())
                    .start();
        } catch (IOException | RuntimeException | LinkageError ignored) {
            // Crash diagnostics must never prevent launch.
            Log.w("CrashDiagnostics", "Unable to start crash diagnostics");
        }
    }

    static void offerIfNeeded(LocalizedActivity activity) {
        // The null check stops a second dialog from appearing when another activity calls this
        // while an offer is still showing.
        if (isConfigured() && initialOffer == null) {
            CrashDiagnosticsConsent consent = consent(activity);
            // A saved decline also counts as a choice, so the offer appears only until one of the
            // two files exists.
            if (!consent.hasChoice()) {
                // The dialog cannot be cancelled, so it closes only through a button that saves a
                // choice. If the save fails, no file is written and the offer returns on the next
                // call.
                AlertDialog offer = disclosure(
                        activity,
                        L10n.t("发送崩溃诊断"),
                        "\n\n" + L10n.t("更改将在下次完整启动时生效。")
                                + "\n"
                                + L10n.t("稍后可在「设置 → 隐私与致谢」中更改。"))
                        .setCancelable(false)
                        .setNegativeButton(
                                L10n.t("暂不开启"),
                                (dialog, which) -> saveCrashDiagnostics(activity, consent, false))
                        .setPositiveButton(
                                L10n.t("同意并开启"),
                                (dialog, which) -> saveCrashDiagnostics(activity, consent, true))
                        .create();
                // The owner is recorded so that dismissOffer can tell which activity the dialog
                // belongs to.
                offer.setOwnerActivity(activity);
                // The identity check stops an older dialog that is dismissed late from clearing a
                // newer offer stored in initialOffer.
                offer.setOnDismissListener(released -> {
                    if (initialOffer == released) {
                        initialOffer = null;
                    }
                });
                initialOffer = offer;
                showDisclosure(activity, offer);
            }
        }
    }

    static void dismissOffer(LocalizedActivity activity) {
        // Only the owning activity closes the dialog; a call from any other activity leaves it
        // showing.
        if (initialOffer != null && initialOffer.getOwnerActivity() == activity) {
            initialOffer.dismiss();
            initialOffer = null;
        }
    }

    static void addPrivacyControls(InfoActivity activity, LinearLayout column) {
        if (!isConfigured()) {
            return;
        }
        CrashDiagnosticsConsent consent = consent(activity);
        String title = L10n.t("发送崩溃诊断");
        final Switch toggle = new Switch(activity);
        toggle.setTag("settings.crashDiagnostics");
        toggle.setText(title);
        toggle.setTextSize(17);
        toggle.setTextColor(IosUi.label());
        toggle.setSwitchPadding(IosUi.dp(activity, 12f));
        toggle.setMinHeight(IosUi.dp(activity, 48f));
        toggle.setChecked(consent.isEnabled());
        column.addView(toggle, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        activity.para(
                column,
                L10n.t("更改将在下次完整启动时生效。"),
                14,
                IosUi.secondary(),
                false);
        toggle.setOnCheckedChangeListener((button, enabled) -> {
            // The setChecked calls inside this listener fire it again; this guard ends that loop.
            // For example, the setChecked(false) call further down re-enters with enabled false
            // while consent is still off, so it returns here.
            if (enabled == consent.isEnabled()) {
                return;
            }
            if (!enabled) {
                // Turning the switch off saves at once. The switch is then set from the files, so
                // a failed save puts it back on.
                saveCrashDiagnostics(activity, consent, false);
                toggle.setChecked(consent.isEnabled());
                return;
            }
            // The switch stays off until the user confirms; Cancel leaves it off with nothing
            // saved.
            toggle.setChecked(false);
            AlertDialog confirmation = disclosure(activity, title, "")
                    .setNegativeButton(L10n.t("取消"), null)
                    .setPositiveButton(L10n.t("同意并开启"), (dialog, which) -> {
                        saveCrashDiagnostics(activity, consent, true);
                        // The switch reflects what was actually written, so it stays off if the
                        // save failed.
                        toggle.setChecked(consent.isEnabled());
                    })
                    .create();
            showDisclosure(activity, confirmation);
        });
    }

    private static AlertDialog.Builder disclosure(
            LocalizedActivity activity, String title, String extraDetail) {
        // The neutral button gets a null listener here. Its real handler is set after show() in
        // showDisclosure, which replaces the default handler so opening the policy does not close
        // the dialog.
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(L10n.t("允许向火山引擎 APMPlus 发送崩溃和应用无响应报告，用于定位和修复问题。"
                        + "报告可能包含堆栈、故障时间、应用和系统版本、设备标识、设备与网络环境，"
                        + "以及与故障相关的文件描述符信息。")
                        + "\n\n" + L10n.t("报告发送至中国大陆。") + extraDetail)
                .setNeutralButton(L10n.t("SDK 隐私政策"), null);
    }

    private static void showDisclosure(LocalizedActivity activity, AlertDialog dialog) {
        dialog.show();
        // getButton returns the button only after show(), which is why the handler is attached in
        // this order.
        Button policy = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        policy.setOnClickListener(view -> {
            // Any language setting that starts with "zh" opens the Chinese policy page; every
            // other setting opens the English one.
            String language = AppSettings.language(activity).startsWith("zh") ? "zh" : "en";
            activity.startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://docs.volcengine.com/docs/apmplus/TheSDKprivacypolicy?lang="
                            + language)));
        });
    }

    private static void saveCrashDiagnostics(
            LocalizedActivity activity, CrashDiagnosticsConsent consent, boolean enabled) {
        try {
            // When disabling, the opt-in file is deleted before the decline file is created, so a
            // failure can leave neither file and the user is asked again.
            consent.setEnabled(enabled);
        } catch (IOException | SecurityException failure) {
            new AlertDialog.Builder(activity)
                    .setMessage(L10n.t("设置保存失败，请重试。"))
                    .setPositiveButton(L10n.t("好"), null)
                    .show();
        }
    }
}
