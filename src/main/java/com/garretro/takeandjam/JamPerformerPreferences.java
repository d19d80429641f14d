/*
 * Keeps the performer's microphone record and monitor switches in their own SharedPreferences,
 * with recording on and monitoring off by default. A one-time migration copies them from the last
 * jam session, but only while neither switch has been stored. Once either switch is written,
 * migration never runs again.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.content.SharedPreferences;

final class JamPerformerPreferences {
    private final SharedPreferences values;

    JamPerformerPreferences(Context context) {
        values = context.getSharedPreferences("jam-performer", Context.MODE_PRIVATE);
    }

    boolean records() {
        return values.getBoolean("records", true);
    }

    boolean monitors() {
        return values.getBoolean("monitors", false);
    }

    /**
     * The project id comes from the JamActivity preferences, falling back to the legacy jam
     * project; a missing id, project or jam ends without writing.
     */
    void migrateLastProject(Context context, ProjectStore projects) {
        if (projects == null || values.contains("records") || values.contains("monitors")) {
            return;
        }
        var preferences = context.getSharedPreferences("JamActivity", Context.MODE_PRIVATE);
        String projectId = preferences.getString("jamProject", null);
        if (projectId == null && projects.legacyJamProject() != null) {
            projectId = projects.legacyJamProject().id();
        }
        if (projectId == null) {
            return;
        }
        ProjectLibrary.Project project = projects.project(projectId);
        if (project == null || project.jam() == null) {
            return;
        }
        try {
            migrate(JamSessionStore.fromJson(ProjectAdapters.json(project.jam())));
        } catch (Exception ignored) {
            // A session that cannot be read is skipped.
        }
    }

    /**
     * Only sessions with a performerPreferenceVersion are copied; both keys are written together,
     * so the guard blocks later migrations.
     */
    void migrate(JamSession session) {
        if (values.contains("records") || values.contains("monitors")
            || session.performerPreferenceVersion == null) {
            return;
        }
        values.edit()
            .putBoolean("records", session.recordMicrophone)
            .putBoolean("monitors", session.monitorMicrophone)
            .apply();
    }

    void records(boolean value) {
        values.edit().putBoolean("records", value).apply();
    }

    void monitors(boolean value) {
        values.edit().putBoolean("monitors", value).apply();
    }

    void readInto(JamSession session) {
        session.recordMicrophone = records();
        session.monitorMicrophone = monitors();
    }
}
