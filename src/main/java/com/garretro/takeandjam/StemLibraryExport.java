/*
 * Saves a mix of chosen stems as a new library song, guarding against duplicates and against the
 * source or stem cache changing during the export. identity yields a deterministic id. save
 * renders to a randomly named WAV and checks the stems before and after rendering. It then adopts
 * the WAV inside AnalysisWork.withSource, but only if the source file is unchanged and no song has
 * that id. Any WAV that was not adopted is deleted.
 */
package com.garretro.takeandjam;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

final class StemLibraryExport {
    private StemLibraryExport() {}

    static String identity(MusicStore.Song source, ProjectLibrary.Input project,
                           StemStore.Result stems, List<String> sounds) {
        // nameUUIDFromBytes returns the same id for the same scope, stem directory name and sound
        // order. Reordering the sounds gives a different id.
        String scope = project == null ? source.id : project.projectID();
        return UUID.nameUUIDFromBytes((scope + "|" + stems.directory.getName()
                + "|" + String.join(",", sounds)).getBytes(StandardCharsets.UTF_8)).toString();
    }

    static void save(MusicStore music, MusicStore.Song source, ProjectLibrary.Input project,
                     StemStore.Result stems, List<String> sounds, String sourceName)
            throws Exception {
        save(music, source, project, stems, sounds, sourceName, null);
    }

    static void save(MusicStore music, MusicStore.Song source, ProjectLibrary.Input project,
                     StemStore.Result stems, List<String> sounds, String sourceName, Runnable afterAdd)
            throws Exception {
        File sourceFile = music.file(source);
        // Size and modification time are captured before rendering and compared again inside
        // withSource.
        long size = sourceFile.length(), modified = sourceFile.lastModified();
        String id = identity(source, project, stems, sounds);
        String title = sourceName + " \u00b7 " + String.join("+", sounds.stream()
                .map(sound -> L10n.t(JamStems.title(sound)))
                .toArray(String[]::new));
        File output = new File(music.directory, UUID.randomUUID() + ".wav");
        boolean[] adopted = {false};
        try {
            verify(sourceFile, stems);
            // If the song already exists, rendering is skipped and output is never created.
            // deleteIfExists then finds nothing.
            if (music.song(id) == null) StemMixExport.render(stems, sounds, output);
            // The second check catches stems that changed while the mix was being rendered.
            verify(sourceFile, stems);
            AnalysisWork.withSource(music, source, project, () -> {
                if (sourceFile.length() != size || sourceFile.lastModified() != modified
                        || !stems.stillOnDisk())
                    throw new IOException("音频已变化，请重新分析");
                if (music.song(id) == null) {
                    music.adoptStemMix(output, title, project, id);
                    adopted[0] = true;
                }
            });
            // Runs after a successful pass even when the song already existed and nothing was
            // adopted.
            if (afterAdd != null) afterAdd.run();
        } finally {
            if (!adopted[0]) Files.deleteIfExists(output.toPath());
        }
    }

    static void verify(File sourceFile, StemStore.Result stems) throws Exception {
        StemsPlayback.verify(sourceFile, stems.directory.getName(), () -> {});
        // Compares the given stems against a cache freshly restored from disk for the same
        // directory name.
        if (!stems.sameCache(StemStore.restore(sourceFile, stems.directory.getName())))
            throw new IOException("声部文件不完整，请重新生成。");
    }
}
