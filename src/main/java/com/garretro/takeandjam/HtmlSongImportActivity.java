/*
 * Starts an import session for one link passed from HtmlDocumentActivity and, on finish, sets
 * RESULT_OK when any item was committed, which that activity records as a successful import.
 */
package com.garretro.takeandjam;

import android.os.Bundle;

import java.io.IOException;
import java.util.Collections;

/** Imports a song from a link opened in an HTML document. */
public final class HtmlSongImportActivity extends ImportActivity {
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Runs only on a first creation without an input error; a restored instance starts no new
        // session.
        if (state != null || isFinishing() || !incoming.error.isEmpty()) return;
        try {
            ImportSession.validate(incoming.text);
            if (incoming.text.startsWith("content://")) throw new IOException();
            // An empty playlistTarget uses create; otherwise the link goes through
            // createPlaylistURLs with that target.
            if (playlistTarget.isEmpty()) {
                session = ImportSession.create(this, Collections.singletonList(incoming.text), "");
            } else {
                session = ImportSession.createPlaylistURLs(
                        this, Collections.singletonList(incoming.text), playlistTarget);
            }
            session.start(false); refresh();
        } catch (Exception error) { status.setText(L10n.t("无法打开此链接。")); }
    }

    @Override public void finish() {
        if (session != null) for (ImportSession.Item item : session.snapshot())
            if (item.state.equals("committed")) {
                setResult(RESULT_OK);
                break;
            }
        super.finish();
    }
}
