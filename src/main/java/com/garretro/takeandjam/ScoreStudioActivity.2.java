/*
 * Shows a score page that can hold only the original photo of a score, and switches it to
 * recognition and an editor WebView. createImageOnlySurface builds the image view with a local
 * recognition chip, plus an AI chip in production. After a resource-pack check, recognizeImageOnly
 * queues the image through beginRecognition and rebuilds the surface. Editor teardown runs through
 * destroyWeb and retireEditor, which advance bridgeGeneration and deactivate the shared
 * EditorWrites. menuOrCancel makes the menu action first cancel pending recognition or busy work.
 */
package com.garretro.takeandjam;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.IOException;
import org.json.JSONObject;

public final class ScoreStudioActivity extends PageActivity {
    private volatile JSONObject document;
    private ScoreFiles scores;
    private boolean busy, recognitionPending;
    private volatile boolean newRecognition;
    /**
     * Image bytes awaiting recognition; while non-null, menuOrCancel abandons local recognition
     * instead of opening the menu.
     */
    private volatile byte[] importing;
    private View localRecognizeButton;
    private View aiRecognizeButton, aiArrangeButton;
    private TextView aiTime, aiCaption;
    private LinearLayout aiProgress, aiJobHost;
    private ProgressBar aiBar;
    private WebView web;
    private EditorWrites editorWrites;
    private int bridgeGeneration;
    private Runnable navigationAction;
    /**
     * Raised by one on every beginRecognition call, so each recognition start gets a new number.
     */
    private long recognitionRequest;
    private Bitmap imageOnlyBitmap;
    private volatile ProjectLibrary.Input recognitionInput;
    private String sourceImage;
    private String sourceSongId;

    /**
     * Carries the newest editor document and an active flag that retireEditor clears; the volatile
     * fields allow reads from other threads.
     */
    private static final class EditorWrites {
        volatile JSONObject latest;
        volatile boolean active = true;
        String pendingPerformance;
        long savedRecognitionRequest;

        EditorWrites(JSONObject initial) {
            latest = initial;
        }
    }

    private void createImageOnlySurface() {
        try {
            // Yields null when no original image is stored, which leads to the error text below.
            byte[] original = scores.image(document, "original.jpg");
            // When restoring a page, an unreadable image closes the page instead of showing an error.
            if (getIntent().getBooleanExtra("restoringPage", false)) {
                ScoreImageReview.validateReadable(original);
            }
            imageOnlyBitmap = original == null ? null : ScoreImageReview.decode(original);
        } catch (Exception | OutOfMemoryError error) {
            imageOnlyBitmap = null;
            if (getIntent().getBooleanExtra("restoringPage", false)) {
                finish();
                return;
            }
        }
        LinearLayout root = ParityUi.column(this);
        ParityUi.insets(root, true, 14);
        root.setBackgroundColor(ParityUi.paper());
        root.addView(workspaceNavigation(false), new LinearLayout.LayoutParams(-1, dp(56)));
        // Chips from an earlier surface are dropped; only the AI recognition chip is recreated
        // here, and only in production, so the arrange chip stays null.
        aiRecognizeButton = aiArrangeButton = null;
        aiTime = null;
        aiProgress = null;
        aiCaption = null;
        aiBar = null;
        if (imageOnlyBitmap != null) {
            ScoreImageView image = new ScoreImageView(this);
            image.setImageBitmap(imageOnlyBitmap);
            image.setBackgroundColor(Color.WHITE);
            image.setTag("score.imageOnly.original");
            root.addView(image, new LinearLayout.LayoutParams(-1, 0, 1));
        } else {
            TextView error = IosUi.text(this, L10n.t("无法读取谱图"), 17, IosUi.secondary(), false);
            error.setGravity(Gravity.CENTER);
            root.addView(error, new LinearLayout.LayoutParams(-1, 0, 1));
        }
        LinearLayout actions = ParityUi.row(this);
        actions.setGravity(Gravity.CENTER);
        actions.setPadding(dp(12), dp(8), dp(22), dp(12));
        localRecognizeButton = transportChip(actions, "\u8bc6\u522b\u7b80\u8c31",
                "text.viewfinder", true, "score.imageOnly.recognize", () -> {
            // The AI id is captured before the pack prompt. The callback recognizes only if the
            // activity is alive, the id is unchanged, the original image still shows and the chip
            // is enabled.
            String generation = aiId();
            ResourcePackPrompt.require(this, ResourcePacks.Pack.SCORE_OCR, () -> {
                if (!isDestroyed() && !isFinishing() && generation.equals(aiId())
                        && showingOriginalImage() && localRecognizeButton.isEnabled()) {
                    recognizeImageOnly();
                }
            });
        });
        if (scores.production()) {
            aiRecognizeButton = transportChip(actions, "AI\u8bc6\u522b",
                    "sparkles", false, "score.imageOnly.aiRecognize",
                    () -> ScoreAiDialogs.recognize(this));
        }
        // The host is assigned and filled in one step, then added above the action row.
        aiJobCard(aiJobHost = ParityUi.column(this));
        root.addView(aiJobHost, new LinearLayout.LayoutParams(-1, -2));
        root.addView(actions, new LinearLayout.LayoutParams(-1, -2));
        mountWorkspace(root);
        refreshAi();
    }

    private void recognizeImageOnly() {
        try {
            byte[] image = scores.image(document, "original.jpg");
            // A lost image becomes an exception whose text is shown by message below.
            if (image == null) throw new IOException("原谱图片已丢失");
            recognitionInput = ScoreFiles.viewInput(document);
            beginRecognition(image);
            // The bitmap is released before createSurface rebuilds the page for the recognition
            // that just began.
            imageOnlyBitmap = null;
            createSurface();
        } catch (Exception error) {
            message(error.getMessage());
        }
    }

    private void retireEditor() {
        // Each retirement gives the editor bridge a new generation and detaches the write holder,
        // marking it inactive.
        bridgeGeneration++;
        navigationAction = null;
        if (editorWrites != null) {
            editorWrites.active = false;
            editorWrites = null;
        }
    }

    private void destroyWeb() {
        retireEditor();
        if (web == null) {
            return;
        }
        WebView oldWeb = web;
        // The field is cleared before teardown; the interface is removed and the view detached
        // before destroy.
        web = null;
        oldWeb.removeJavascriptInterface("TajScore");
        oldWeb.stopLoading();
        if (oldWeb.getParent() instanceof ViewGroup) {
            ((ViewGroup) oldWeb.getParent()).removeView(oldWeb);
        }
        oldWeb.destroy();
    }

    private void bindImageOnlySource(JSONObject data) {
        sourceSongId = data.optString("sourceSongId");
        sourceImage = data.optString("sourceImage");
        // optString returns an empty string for a missing key, so empty values are stored as null.
        if (sourceSongId.isEmpty()) sourceSongId = null;
        if (sourceImage.isEmpty()) sourceImage = null;
    }

    private void beginRecognition(byte[] image) {
        recognitionRequest++;
        importing = image;
        recognitionPending = true;
    }

    private void clearSourceBinding() {
        sourceSongId = null;
        sourceImage = null;
        recognitionInput = null;
        newRecognition = false;
    }

    private void showImageOnly(JSONObject state) {
        try {
            openScore(state);
        } catch (Exception error) {
            message(error.getMessage());
        }
    }

    private void menuOrCancel() {
        // Pending local recognition wins first, then busy state, so the menu opens only when idle.
        if (importing != null) { abandonLocalRecognition(); return; }
        if (busy) {
            importing = null;
            busy = recognitionPending = false;
            clearSourceBinding();
            // An image-only document goes back to its image view; anything else resets the editor.
            if (document != null && document.optBoolean("imageOnly")) showImageOnly(document);
            else resetEditor();
            return;
        }
        menu();
    }

}
