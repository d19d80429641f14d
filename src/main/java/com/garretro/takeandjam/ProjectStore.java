/*
 * The project library: one JSON file (files/projects/library.json) holding the projects (maps
 * shaped like ProjectLibrary.projectRecord), the collections, the pocket-band files, the retired
 * content and project ids, aliases and the exchange envelopes that a backup carries through.
 * Every change runs on a copy of the whole document, which is written to a temporary file and
 * moved over the library; only then does the copy become current and revision() move, so a
 * failed change (a throw in the edit or in the write) leaves both the file and the store as they
 * were. Methods synchronise on the store and report failures as unchecked exceptions. Optimistic
 * edits carry a ProjectLibrary.Input and are refused when the project changed since it was read.
 */
package com.garretro.takeandjam;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

final class ProjectStore {
    /** Audio, score and original bindings of one score, as an AI job records them. */
    record ScoreAttachment(String epoch, String audio, String audioProject, String originalRevision,
                           String originalFile) {
    }

    /** Library upkeep run by maintenance(); it may throw. */
    interface Work {
        void run() throws Exception;
    }

    /**
     * The one message for every optimistic conflict: the project is gone, it holds other content
     * now, or its generation moved.
     */
    private static final String STALE = "音乐库已更新，请重新打开后保存。";

    /**
     * The library JSON file; change writes a temporary file beside it and moves it over this path.
     */
    private final Path path;
    /**
     * The current document. Only change replaces it, and only after a successful write. Its lists
     * and maps are read through ProjectLibrary.array and ProjectLibrary.object.
     */
    private Map<String, Object> root;
    /**
     * Starts at 1 and goes up once for each successful change and once for each maintenance run,
     * so pages can tell when to reload.
     */
    private long revision = 1;

    /**
     * With no file the library starts empty; list and map create each key the first time it is
     * used.
     */
    ProjectStore(Path path) {
        this.path = path;
        if (!Files.isRegularFile(path)) {
            root = new LinkedHashMap<>();
            return;
        }
        try {
            // A parse failure and a record that does not decode both end up as
            // ProjectLibrary.invalid(), with the first error kept as its cause.
            root = ProjectLibrary.object(PackJson.parse(Files.readAllBytes(path)));
            // Every record is decoded once, so a damaged library fails here and not on a later
            // page.
            for (Object raw : list(root, "projects")) ProjectLibrary.project(ProjectLibrary.object(raw));
            for (Object raw : list(root, "collections")) ProjectLibrary.collection(ProjectLibrary.object(raw));
        } catch (Exception failure) {
            IllegalStateException invalid = ProjectLibrary.invalid();
            invalid.initCause(failure);
            throw invalid;
        }
    }

    // ---------------------------------------------------------------- open and migrate

    synchronized boolean didMigrate() {
        return Boolean.TRUE.equals(root.get("migrated"));
    }

    /**
     * Builds the projects from the older library once: one project per legacy song, a score joins
     * the song it is linked to (or gets its own project), playlists, score lists and sheet books
     * become collections, sheet tags and notes land on their projects, the trash keeps its
     * playlist positions, and the legacy jam goes to its song's project or to a project of its own.
     */
    synchronized void migrate(ProjectLibrary.Legacy legacy, String untitled) {
        // The migrated flag is written in the same change as the projects, so a failure leaves it
        // unset and the next call tries again from the start.
        if (didMigrate()) return;
        change(next -> {
            List<Object> projects = list(next, "projects");
            // Indexed by ProjectLibrary.key, so legacy collection members and legacy metadata can
            // find the project that took each song or score.
            Map<String, Map<String, Object>> byKey = new LinkedHashMap<>();
            for (ProjectLibrary.LegacyAudio audio : legacy.songs) {
                String key = ProjectLibrary.key("audio", audio.id());
                Map<String, Object> record = audioRecord(audio, ProjectLibrary.stableID(key), untitled);
                String inline = legacy.inlineScores.get(audio.id());
                // A song's inline score text is kept on its audio project, marked as a legacy
                // score.
                if (inline != null && !inline.isEmpty()) {
                    record.put("legacyScore", true);
                    record.put("inlineScoreText", inline);
                }
                projects.add(record);
                byKey.put(key, record);
            }
            for (ProjectLibrary.LegacyScore score : legacy.scores) {
                String key = ProjectLibrary.key("score", score.id());
                String link = legacy.explicitScoreLinks.get(score.id());
                // A score joins its linked song's project only when that project has no score yet;
                // otherwise it gets a project of its own. For example, with two scores linked to
                // one song, the first joins the song and the second stands alone.
                Map<String, Object> record = link == null ? null : byKey.get(ProjectLibrary.key("audio", link));
                if (record == null || record.get("scoreID") != null) {
                    record = ProjectLibrary.projectRecord(ProjectLibrary.stableID(key),
                            ProjectLibrary.title(score.title(), untitled), score.created());
                    record.put("favorite", score.favorite());
                    record.put("opened", score.opened());
                    projects.add(record);
                    if (score.pages() > 0)
                        record.put("original", new ProjectLibrary.Original("score", score.id(), score.format(),
                                score.pages()).encode());
                }
                record.put("scoreID", score.id());
                // Bound audio is recorded only when the score names a source that differs from its
                // project's own audio.
                if (!score.sourceAudio().isEmpty() && !score.sourceAudio().equals(record.get("audioID")))
                    record.put("scoreBoundAudio", score.sourceAudio());
                byKey.put(key, record);
            }
            List<Object> collections = list(next, "collections");
            Set<String> names = new HashSet<>();
            for (ProjectLibrary.LegacyCollection legacyCollection : legacy.collections) {
                String name = ProjectLibrary.title(legacyCollection.name(), untitled);
                // Song lists, score lists and sheet books may share a name; the later one is told
                // apart by its source.
                if (!names.add(name.toLowerCase(Locale.ROOT))) name = name + " · " + legacyCollection.sourceLabel();
                names.add(name.toLowerCase(Locale.ROOT));
                List<Object> members = new ArrayList<>();
                for (String member : legacyCollection.members()) {
                    Map<String, Object> record = byKey.get(member);
                    // A song and its linked score can share a project, so the project id is added
                    // once.
                    if (record != null && !members.contains(record.get("id"))) members.add(record.get("id"));
                }
                collections.add(collectionRecord(ProjectLibrary.stableID(legacyCollection.key()), name, members,
                        System.currentTimeMillis()));
            }
            for (ProjectLibrary.LegacyMetadata metadata : legacy.metadata) {
                Map<String, Object> record = byKey.get(metadata.key());
                if (record == null) continue;
                // Legacy tags are appended after the existing ones without repeats; a blank legacy
                // note leaves the note as it is.
                List<Object> tags = ProjectLibrary.array(record.get("tags"));
                for (String tag : metadata.tags()) if (!tags.contains(tag)) tags.add(tag);
                if (!ProjectLibrary.blank(metadata.note())) record.put("note", ProjectLibrary.clean(metadata.note()));
            }
            // Trashed songs keep the collections and positions they return to.
            Map<String, Object> trash = new LinkedHashMap<>();
            // Each trash entry maps to its positions, keyed through ProjectLibrary.stableID and
            // stored as long values.
            for (Map.Entry<String, Map<String, Integer>> entry : legacy.trash.entrySet()) {
                Map<String, Object> positions = new LinkedHashMap<>();
                for (Map.Entry<String, Integer> position : entry.getValue().entrySet())
                    positions.put(ProjectLibrary.stableID(position.getKey()), (long) position.getValue());
                trash.put(entry.getKey(), positions);
            }
            next.put("trash", trash);
            if (legacy.jam != null) {
                // The legacy jam goes to its song's project, unless there is no such project or
                // that project already holds a jam; then it gets a project of its own.
                Map<String, Object> record = legacy.jam.audioID() == null ? null
                        : byKey.get(ProjectLibrary.key("audio", legacy.jam.audioID()));
                if (record == null || record.get("jam") != null) {
                    record = ProjectLibrary.projectRecord(ProjectLibrary.stableID("jam:legacy"),
                            ProjectLibrary.title(legacy.jamTitle, untitled), System.currentTimeMillis());
                    projects.add(record);
                }
                record.put("jam", ExchangeWire.copy(legacy.jam.data()));
                next.put("legacyJamProjectID", record.get("id"));
            }
            next.put("migrated", true);
        });
    }

    /**
     * Gives each library song that no project holds, and that was not removed here, an audio
     * project of its own (songs added after the migration).
     */
    synchronized void adoptSongs(List<ProjectLibrary.LegacyAudio> songs, String untitled) {
        // Computed against the current document before any change, so when nothing is missing
        // there is no write and revision stays the same.
        List<ProjectLibrary.LegacyAudio> missing = new ArrayList<>();
        for (ProjectLibrary.LegacyAudio song : songs)
            if (recordByContent(root, "audio", song.id()) == null && !retired("audio", song.id())) missing.add(song);
        if (missing.isEmpty()) return;
        change(next -> {
            for (ProjectLibrary.LegacyAudio song : missing) {
                String id = ProjectLibrary.stableID(ProjectLibrary.key("audio", song.id()));
                // The stable id is used unless a project already has it (including one added
                // earlier in this loop); then a random id is used.
                list(next, "projects").add(audioRecord(song, find(list(next, "projects"), id) == null ? id
                        : UUID.randomUUID().toString(), untitled));
            }
        });
    }

    private static Map<String, Object> audioRecord(ProjectLibrary.LegacyAudio audio, String id, String untitled) {
        Map<String, Object> record = ProjectLibrary.projectRecord(id, ProjectLibrary.title(audio.title(), untitled),
                audio.created());
        record.put("audioID", audio.id());
        record.put("favorite", audio.favorite());
        record.put("opened", audio.opened());
        // A song with an image gets an audio original of format "images" with one page, and the
        // image goes into originalAudioFile.
        if (!audio.image().isEmpty()) {
            record.put("original", new ProjectLibrary.Original("audio", audio.id(), "images", 1).encode());
            record.put("originalAudioFile", audio.image());
        }
        return record;
    }

    synchronized long revision() {
        return revision;
    }

    // ---------------------------------------------------------------- lookups

    /**
     * folder is "all" (by title), "recent" (last activity first), "favorites" or a collection id
     * (in the collection's order; an unknown id gives nothing). The query matches title or note.
     */
    synchronized List<ProjectLibrary.Project> projectsForContent(ProjectLibrary.Content content, String folder,
                                                                 String query) {
        // A null content filter keeps every project.
        List<ProjectLibrary.Project> all = new ArrayList<>();
        for (Object raw : list(root, "projects")) {
            ProjectLibrary.Project project = decode(raw);
            if (content == null || content.includes(project)) all.add(project);
        }
        // The query is cleaned and lowercased; an empty query filters nothing.
        String needle = ProjectLibrary.clean(query).toLowerCase(Locale.ROOT);
        if (!needle.isEmpty()) all.removeIf(project -> !project.title().toLowerCase(Locale.ROOT).contains(needle)
                && !project.note().toLowerCase(Locale.ROOT).contains(needle));
        // Newest first, by last activity or by the update time when there has been no activity;
        // ties fall back to id order so the order stays stable.
        Comparator<ProjectLibrary.Project> recent = Comparator.comparingLong(
                (ProjectLibrary.Project project) -> project.activity() > 0 ? project.activity() : project.updated())
                .reversed().thenComparing(ProjectLibrary.Project::id);
        switch (folder) {
            case ProjectLibrary.ALL -> {
                all.sort((first, second) -> {
                    // Title order with the id as tie-breaker, so projects with the same title keep
                    // a fixed order.
                    int order = SheetLibrary.standardCompare(first.title(), second.title());
                    return order != 0 ? order : first.id().compareTo(second.id());
                });
                return all;
            }
            case ProjectLibrary.RECENT -> {
                all.sort(recent);
                return all;
            }
            case ProjectLibrary.FAVORITES -> {
                all.removeIf(project -> !project.favorite());
                all.sort(recent);
                return all;
            }
            default -> {
                List<ProjectLibrary.Project> result = new ArrayList<>();
                Map<String, Object> collection = find(list(root, "collections"), folder);
                if (collection == null) return result;
                // Follows the stored member order. Members the content filter or the query
                // dropped, and ids with no project, are skipped.
                for (Object id : ProjectLibrary.array(collection.get("projectIDs")))
                    for (ProjectLibrary.Project project : all)
                        if (project.id().equals(id)) result.add(project);
                return result;
            }
        }
    }

    /** The project holding the content: kind "audio" matches audioID, "score" matches scoreID. */
    synchronized ProjectLibrary.Project byContent(String kind, String id) {
        // Gives the first project found; a null id or an unknown kind gives null.
        Map<String, Object> record = recordByContent(root, kind, id);
        return record == null ? null : decode(record);
    }

    synchronized ProjectLibrary.Project project(String id) {
        Map<String, Object> record = find(list(root, "projects"), id);
        return record == null ? null : decode(record);
    }

    synchronized ProjectLibrary.Input input(String id) {
        ProjectLibrary.Project project = project(id);
        return project == null ? null : project.input();
    }

    // ---------------------------------------------------------------- optimistic checks

    synchronized void checkInput(ProjectLibrary.Input input) {
        // checkInput covers the content generation and checkJamInput the jam generation; both also
        // fail when the project is gone or its audio or score ids changed.
        ProjectLibrary.Project project = current(root, input);
        if (project.inputGeneration() != input.generation()) throw new IllegalStateException(STALE);
    }

    synchronized void checkJamInput(ProjectLibrary.Input input) {
        ProjectLibrary.Project project = current(root, input);
        if (project.jamGeneration() != input.jamGeneration()) throw new IllegalStateException(STALE);
    }

    /** The project named by the input, refused when it is gone or holds other content now. */
    private static ProjectLibrary.Project current(Map<String, Object> root, ProjectLibrary.Input input) {
        // A null input is treated like a project that is gone.
        Map<String, Object> record = input == null ? null : find(list(root, "projects"), input.projectID());
        if (record == null) throw new IllegalStateException(STALE);
        ProjectLibrary.Project project = decode(record);
        if (!Objects.equals(project.audioID(), input.audioID()) || !Objects.equals(project.scoreID(), input.scoreID()))
            throw new IllegalStateException(STALE);
        return project;
    }

    // ---------------------------------------------------------------- collections

    synchronized List<ProjectLibrary.Collection> collections() {
        List<ProjectLibrary.Collection> result = new ArrayList<>();
        for (Object raw : list(root, "collections")) result.add(ProjectLibrary.collection(ProjectLibrary.object(raw)));
        return result;
    }

    synchronized ProjectLibrary.Collection collectionByID(String id) {
        Map<String, Object> record = find(list(root, "collections"), id);
        return record == null ? null : ProjectLibrary.collection(record);
    }

    synchronized String createCollection(String name, String id) {
        return createCollection(name, id, List.of());
    }

    /** id may be null for a new random one; members that name no project are left out. */
    synchronized String createCollection(String name, String id, List<String> members) {
        // The id is fixed before the change so it can be returned; addCollection refuses with the
        // stale message when a collection already has it.
        String created = id == null ? UUID.randomUUID().toString() : id;
        change(next -> addCollection(next, created, name, members));
        return created;
    }

    synchronized void renameCollection(String id, String name) {
        change(next -> {
            Map<String, Object> collection = requireCollection(next, id);
            collection.put("name", collectionName(name));
            collection.put("updated", System.currentTimeMillis());
        });
    }

    synchronized void deleteCollection(String id) {
        change(next -> {
            // requireCollection throws when the collection is already gone; the AI works pointer
            // is dropped along with the collection it names.
            list(next, "collections").remove(requireCollection(next, id));
            if (id.equals(next.get("aiWorksCollectionID"))) next.remove("aiWorksCollectionID");
        });
    }

    synchronized void addCollectionMembers(String id, List<String> members) {
        change(next -> {
            Map<String, Object> collection = requireCollection(next, id);
            List<Object> ids = ProjectLibrary.array(collection.get("projectIDs"));
            // New members go to the end. Unknown project ids and ids that are already members are
            // skipped, and the update time moves even when nothing was added.
            for (String member : members)
                if (find(list(next, "projects"), member) != null && !ids.contains(member)) ids.add(member);
            collection.put("updated", System.currentTimeMillis());
        });
    }

    /**
     * expected is the member list the caller saw through the content filter; when the stored
     * members no longer give that list the edit is refused. Members the filter hides keep their
     * places, and the shown places take the replacement in order.
     */
    synchronized void replaceCollectionMembers(String id, ProjectLibrary.Content content, List<String> expected,
                                               List<String> replacement) {
        change(next -> replaceMembers(next, requireCollection(next, id), content, expected, replacement));
    }

    /**
     * Applies a whole edited collection list against the base the caller read: collections left
     * out are deleted, new ids are created, and changed names and members are written, each
     * member list refused when it moved since the base. All or nothing.
     */
    synchronized void editCollections(ProjectLibrary.Content content, List<ProjectLibrary.Collection> base,
                                      List<ProjectLibrary.Collection> edited) {
        change(next -> {
            // base is what the caller read. Edited collections missing from it are new, and base
            // collections missing from the edit are deleted.
            Map<String, ProjectLibrary.Collection> before = new LinkedHashMap<>();
            for (ProjectLibrary.Collection collection : base) before.put(collection.id(), collection);
            Set<String> kept = new HashSet<>();
            for (ProjectLibrary.Collection collection : edited) {
                kept.add(collection.id());
                ProjectLibrary.Collection old = before.get(collection.id());
                if (old == null) {
                    // Creating an id that now exists throws STALE, and since everything runs in
                    // one change, nothing in the edit is saved.
                    addCollection(next, collection.id(), collection.name(), collection.projectIDs());
                    continue;
                }
                // A collection from the base that was removed meanwhile throws here.
                Map<String, Object> stored = requireCollection(next, collection.id());
                if (!old.name().equals(collection.name())) {
                    stored.put("name", collectionName(collection.name()));
                    stored.put("updated", System.currentTimeMillis());
                }
                // Only changed member lists are checked and replaced, so an untouched collection
                // can't conflict.
                if (!old.projectIDs().equals(collection.projectIDs()))
                    replaceMembers(next, stored, content, old.projectIDs(), collection.projectIDs());
            }
            for (String id : before.keySet()) {
                if (kept.contains(id)) continue;
                Map<String, Object> stored = find(list(next, "collections"), id);
                // Base collections that are already gone are skipped without an error.
                if (stored != null) list(next, "collections").remove(stored);
                if (id.equals(next.get("aiWorksCollectionID"))) next.remove("aiWorksCollectionID");
            }
        });
    }

    private static void addCollection(Map<String, Object> root, String id, String name, List<String> members) {
        if (find(list(root, "collections"), id) != null) throw new IllegalStateException(STALE);
        List<Object> ids = new ArrayList<>();
        for (String member : members)
            if (find(list(root, "projects"), member) != null && !ids.contains(member)) ids.add(member);
        list(root, "collections").add(collectionRecord(id, collectionName(name), ids, System.currentTimeMillis()));
    }

    private static void replaceMembers(Map<String, Object> root, Map<String, Object> collection,
                                       ProjectLibrary.Content content, List<String> expected, List<String> replacement) {
        // A stored member is visible when its project exists and passes the filter; ids whose
        // project is gone count as hidden.
        List<Object> stored = ProjectLibrary.array(collection.get("projectIDs"));
        List<String> shown = new ArrayList<>();
        List<Boolean> visible = new ArrayList<>();
        for (Object id : stored) {
            Map<String, Object> record = find(list(root, "projects"), (String) id);
            boolean show = record != null && (content == null || content.includes(decode(record)));
            visible.add(show);
            if (show) shown.add((String) id);
        }
        // The visible members must equal expected exactly, order included.
        if (!shown.equals(expected)) throw new IllegalStateException("合集已更新，请重试。");
        // The replacement without repeats or unknown projects.
        List<String> queue = new ArrayList<>();
        for (String id : replacement)
            if (!queue.contains(id) && find(list(root, "projects"), id) != null) queue.add(id);
        List<Object> result = new ArrayList<>();
        int next = 0;
        // Hidden members keep their slots unless the replacement names them, visible slots take
        // the queue in order, leftover visible slots are dropped, and any queue left over is
        // appended. Stored [A, h, B] with replacement [B, C, A] gives [B, h, C, A]; replacement
        // [B] gives [B, h].
        for (int index = 0; index < stored.size(); index++) {
            if (!visible.get(index)) {
                if (!queue.contains(stored.get(index))) result.add(stored.get(index));
            } else if (next < queue.size()) result.add(queue.get(next++));
        }
        while (next < queue.size()) result.add(queue.get(next++));
        collection.put("projectIDs", result);
        collection.put("updated", System.currentTimeMillis());
    }

    private static Map<String, Object> collectionRecord(String id, String name, List<Object> members, long updated) {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("id", id);
        record.put("name", name);
        record.put("projectIDs", members);
        record.put("updated", updated);
        return record;
    }

    private static String collectionName(String name) {
        // A blank name is an argument error and not a conflict; other names are stored cleaned.
        if (ProjectLibrary.blank(name)) throw new IllegalArgumentException("请输入名称");
        return ProjectLibrary.clean(name);
    }

    private static Map<String, Object> requireCollection(Map<String, Object> root, String id) {
        Map<String, Object> collection = find(list(root, "collections"), id);
        if (collection == null) throw new IllegalStateException("合集已移除");
        return collection;
    }

    // ---------------------------------------------------------------- edits

    /** A blank name leaves the title as it is. */
    synchronized void rename(ProjectLibrary.Input input, String name) {
        change(next -> {
            // The input is checked before the blank test, so a stale input throws even for a blank
            // name. A blank name still ends in a write, and revision still moves.
            current(next, input);
            if (ProjectLibrary.blank(name)) return;
            Map<String, Object> record = requireProject(next, input.projectID());
            // The content generation must match too, as in checkInput.
            if (decode(record).inputGeneration() != input.generation()) throw new IllegalStateException(STALE);
            record.put("title", ProjectLibrary.clean(name));
            record.put("updated", System.currentTimeMillis());
        });
    }

    synchronized void favorite(String id, boolean favorite) {
        // No optimistic check; it throws only when the project is gone.
        change(next -> requireProject(next, id).put("favorite", favorite));
    }

    /** Opening a project that is gone meanwhile is no change. */
    synchronized void opened(String id, long when) {
        // This check on the current document avoids both the requireProject error and a write when
        // the project is gone.
        if (find(list(root, "projects"), id) == null) return;
        change(next -> requireProject(next, id).put("opened", when));
    }

    synchronized void recordActivity(String id) {
        if (find(list(root, "projects"), id) == null) return;
        change(next -> requireProject(next, id).put("activity", System.currentTimeMillis()));
    }

    synchronized void metadata(String id, List<String> tags, String note) {
        change(next -> {
            Map<String, Object> record = requireProject(next, id);
            // Tags lose repeats and keep their first order; the note is stored cleaned.
            record.put("tags", new ArrayList<Object>(new LinkedHashSet<>(tags)));
            record.put("note", ProjectLibrary.clean(note));
        });
    }

    synchronized void removeProject(ProjectLibrary.Input input) {
        change(next -> {
            checkRemovable(next, input);
            retire(next, input.projectID());
        });
    }

    synchronized void removeProjects(Set<String> ids) {
        change(next -> {
            // Unknown ids are skipped, and every removal goes into a single write.
            for (String id : ids) if (find(list(next, "projects"), id) != null) retire(next, id);
        });
    }

    /**
     * The same checks as checkInput, run against the working copy inside a change.
     */
    private static void checkRemovable(Map<String, Object> root, ProjectLibrary.Input input) {
        ProjectLibrary.Project project = current(root, input);
        if (project.inputGeneration() != input.generation()) throw new IllegalStateException(STALE);
    }

    /**
     * Drops the project and its collection memberships, and remembers its id and content ids, so
     * a restore or a bundled example does not bring it back.
     */
    private static void retire(Map<String, Object> root, String id) {
        // The project leaves every collection as well. Its id, audio id and score id each go once
        // onto the retired lists, and it stops being the legacy jam project.
        Map<String, Object> record = requireProject(root, id);
        ProjectLibrary.Project project = decode(record);
        list(root, "projects").remove(record);
        for (Object raw : list(root, "collections"))
            ProjectLibrary.array(ProjectLibrary.object(raw).get("projectIDs")).remove(id);
        Map<String, Object> retired = map(root, "retired");
        addUnique(listIn(retired, "projects"), id);
        if (project.audioID() != null) addUnique(listIn(retired, "audio"), project.audioID());
        if (project.scoreID() != null) addUnique(listIn(retired, "score"), project.scoreID());
        if (id.equals(root.get("legacyJamProjectID"))) root.remove("legacyJamProjectID");
    }

    /**
     * Binds the score project of current to the audio of replacement, or to none. The binding
     * epoch changes, and so does the input generation, so open editors reload first.
     */
    synchronized void changeOriginal(ProjectLibrary.Input current, ProjectLibrary.Input replacement) {
        // current must still match; a replacement must name a current project that holds audio.
        change(next -> {
            checkRemovable(next, current);
            if (replacement != null) {
                ProjectLibrary.Project audio = current(next, replacement);
                if (audio.audioID() == null) throw new IllegalStateException(STALE);
            }
            Map<String, Object> record = requireProject(next, current.projectID());
            if (replacement == null) {
                record.remove("scoreBoundAudio");
                record.remove("scoreBoundProject");
            } else {
                record.put("scoreBoundAudio", replacement.audioID());
                record.put("scoreBoundProject", replacement.projectID());
            }
            // A fresh binding epoch and a higher generation make editors that hold the old input
            // fail their checks and reload.
            record.put("bindingEpoch", UUID.randomUUID().toString());
            record.put("inputGeneration", decode(record).inputGeneration() + 1);
            record.put("updated", System.currentTimeMillis());
        });
    }

    // ---------------------------------------------------------------- scores

    synchronized boolean retired(String kind, String id) {
        // On an empty library this creates the retired map in memory; it reaches the file with the
        // next change.
        return listIn(map(root, "retired"), kind).contains(id);
    }

    /** The local id that stands for an outside id of the kind, or null. */
    synchronized String alias(String kind, String externalId) {
        // Aliases are stored per kind as maps from the outside id to the local id; a missing map
        // or a non-text value gives null.
        Object value = map(root, "aliases").get(kind) instanceof Map<?, ?> aliases ? aliases.get(externalId) : null;
        return value instanceof String text ? text : null;
    }

    /**
     * Records an adopted AI archive (MusicStore.adoptAiArchive): the publication stands for the
     * library song, and the view's project takes the staged score pointer.
     */
    synchronized void aiArchive(ProjectLibrary.Input view, String publication, String songId, String pointer) {
        change(next -> {
            ProjectLibrary.Project project = current(next, view);
            if (project.inputGeneration() != view.generation()) throw new IllegalStateException(STALE);
            // Records that the publication stands for the library song; the staged pointer is then
            // set on the view's project.
            map(map(next, "aliases"), "audio").put(publication, songId);
            Map<String, Object> record = requireProject(next, project.id());
            record.put("scorePointer", pointer);
            record.put("updated", System.currentTimeMillis());
        });
    }

    /**
     * What the score is bound to now. Without a project (or without bound audio) the publication
     * stands for the audio.
     */
    synchronized ScoreAttachment scoreAttachment(String scoreId, String revision, String publication) {
        // With no project for the score, only the publication is known.
        Map<String, Object> record = recordByContent(root, "score", scoreId);
        if (record == null) return new ScoreAttachment(null, publication, null, null, null);
        ProjectLibrary.Project project = decode(record);
        // Bound audio wins over the project's own audio; audioProject is the project that holds
        // that audio, if any.
        String audio = project.scoreBoundAudio() != null ? project.scoreBoundAudio() : project.audioID();
        Map<String, Object> owner = audio == null ? null : recordByContent(root, "audio", audio);
        return new ScoreAttachment(PackJson.str(record, "bindingEpoch"), audio == null ? publication : audio,
                owner == null ? null : (String) owner.get("id"), project.originalRevision(),
                project.originalAudioFile());
    }

    /**
     * Records a committed score. A score without a project joins the input's project (an audio
     * project without a score) or gets a new one, unless it was retired. renamed and
     * favoriteChanged carry the editor's title and favourite over, contentChanged moves the input
     * generation, and a new pointer replaces the current one.
     */
    synchronized void scoreCommitted(ProjectLibrary.LegacyScore score, ProjectLibrary.Input input, boolean renamed,
                                     boolean favoriteChanged, boolean contentChanged, String untitled,
                                     String newPointer) {
        change(next -> {
            long now = System.currentTimeMillis();
            // A score first seen here joins the input's project or a new one. A score that already
            // has a project only updates that project.
            Map<String, Object> record = recordByContent(next, "score", score.id());
            if (record == null) {
                if (input != null) {
                    ProjectLibrary.Project target = current(next, input);
                    // The input's project must not hold a score already, otherwise the commit
                    // would replace it.
                    if (target.scoreID() != null) throw new IllegalStateException(STALE);
                    record = requireProject(next, target.id());
                } else {
                    // A score the user removed is not brought back by a commit made without a
                    // project.
                    if (listIn(map(next, "retired"), "score").contains(score.id()))
                        throw new IllegalStateException("乐谱已移除");
                    String id = ProjectLibrary.stableID(ProjectLibrary.key("score", score.id()));
                    // Falls back to a random id when a project already has the stable id.
                    if (find(list(next, "projects"), id) != null) id = UUID.randomUUID().toString();
                    record = ProjectLibrary.projectRecord(id, ProjectLibrary.title(score.title(), untitled), now);
                    record.put("favorite", score.favorite());
                    list(next, "projects").add(record);
                }
                record.put("scoreID", score.id());
                // An existing original is kept.
                if (score.pages() > 0 && record.get("original") == null)
                    record.put("original", new ProjectLibrary.Original("score", score.id(), score.format(),
                            score.pages()).encode());
            } else {
                // When the score's title is empty, the stored title is kept.
                if (renamed) record.put("title", ProjectLibrary.title(score.title(), (String) record.get("title")));
                if (favoriteChanged) record.put("favorite", score.favorite());
                ProjectLibrary.Original original = ProjectLibrary.Original.decode(record.get("original"));
                // Replaces only a missing original or a score original, so an audio original, such
                // as a song image, stays.
                if (score.pages() > 0 && (original == null || "score".equals(original.kind())))
                    record.put("original", new ProjectLibrary.Original("score", score.id(), score.format(),
                            score.pages()).encode());
            }
            if (contentChanged) record.put("inputGeneration", ProjectLibrary.integer(record, "inputGeneration") + 1);
            if (newPointer != null) record.put("scorePointer", newPointer);
            // Bound audio is set only when there is none yet, and never to the project's own
            // audio.
            if (!score.sourceAudio().isEmpty() && record.get("scoreBoundAudio") == null
                    && !score.sourceAudio().equals(record.get("audioID")))
                record.put("scoreBoundAudio", score.sourceAudio());
            // The opened time only moves forward.
            if (score.opened() > ProjectLibrary.integer(record, "opened")) record.put("opened", score.opened());
            // The update time moves only for changes the user made, not for an opened time alone.
            if (renamed || favoriteChanged || contentChanged || newPointer != null) record.put("updated", now);
        });
    }

    // ---------------------------------------------------------------- jam

    /**
     * Stores the session on the input's project (or on a new project when input is null) after
     * checking its jam generation, and returns the project's new input.
     */
    synchronized ProjectLibrary.Input saveJam(ProjectLibrary.Input input, Map<String, Object> session) {
        // A new project's id is fixed before the change, so its input can be read back after the
        // write.
        String[] id = {input == null ? UUID.randomUUID().toString() : input.projectID()};
        change(next -> {
            Map<String, Object> record;
            if (input == null) {
                record = ProjectLibrary.projectRecord(id[0], "Jam", System.currentTimeMillis());
                list(next, "projects").add(record);
            } else {
                ProjectLibrary.Project project = current(next, input);
                // The jam generation must match, so two editors can't overwrite each other's
                // session.
                if (project.jamGeneration() != input.jamGeneration()) throw new IllegalStateException(STALE);
                record = requireProject(next, project.id());
            }
            record.put("jam", ExchangeWire.copy(session));
            record.put("jamGeneration", ProjectLibrary.jamGeneration(record) + 1);
            record.put("updated", System.currentTimeMillis());
        });
        // Read after change, so the returned input carries the new jam generation.
        return input(id[0]);
    }

    synchronized ProjectLibrary.Project legacyJamProject() {
        Object id = root.get("legacyJamProjectID");
        return id instanceof String text ? project(text) : null;
    }

    /**
     * Once per library: each project that carries a jam gets a pocket-band file holding a copy of
     * the session, named after the project and pointing back at it.
     */
    synchronized void importProjectJams() {
        // Runs once per library; the flag is set in the same change as the files.
        if (Boolean.TRUE.equals(root.get("projectJamsImported"))) return;
        change(next -> {
            List<Object> files = list(next, "pocketBandFiles");
            Set<String> names = new HashSet<>();
            // Existing file names, lowercased, so new names do not clash without regard to case.
            for (Object raw : files) names.add(String.valueOf(ProjectLibrary.object(raw).get("name")).toLowerCase(Locale.ROOT));
            for (Object raw : list(next, "projects")) {
                Map<String, Object> project = ProjectLibrary.object(raw);
                if (project.get("jam") == null) continue;
                boolean present = false;
                // A project that already has a file pointing back at it gets no second file.
                for (Object file : files)
                    present |= project.get("id").equals(ProjectLibrary.object(file).get("sourceProjectID"));
                if (present) continue;
                String name = ProjectLibrary.title((String) project.get("title"), "Jam");
                // Clashing names get a number from 2 up: "Song", then "Song2", then "Song3".
                for (int serial = 2; names.contains(name.toLowerCase(Locale.ROOT)); serial++)
                    name = ProjectLibrary.title((String) project.get("title"), "Jam") + serial;
                names.add(name.toLowerCase(Locale.ROOT));
                long now = System.currentTimeMillis();
                Map<String, Object> file = new LinkedHashMap<>();
                file.put("id", UUID.randomUUID().toString());
                file.put("name", name);
                file.put("createdAt", now);
                file.put("updatedAt", now);
                file.put("lastOpenedAt", ProjectLibrary.integer(project, "opened"));
                Map<String, Object> session = ExchangeWire.copy(ProjectLibrary.object(project.get("jam")));
                // The copied session is stored with a null originalID.
                session.put("originalID", null);
                file.put("session", session);
                file.put("sourceProjectID", project.get("id"));
                files.add(file);
            }
            next.put("projectJamsImported", true);
        });
    }

    synchronized List<Map<String, Object>> pocketBandFiles() {
        List<Map<String, Object>> result = new ArrayList<>();
        // Each file is a copy, so callers can't change the stored list.
        for (Object raw : list(root, "pocketBandFiles")) result.add(ExchangeWire.copy(ProjectLibrary.object(raw)));
        return result;
    }

    /** The files the pocket-band list shows: a restored file still waiting for its session is not. */
    synchronized List<Map<String, Object>> visiblePocketBandFiles() {
        List<Map<String, Object>> result = pocketBandFiles();
        // A file still carrying exchangePendingSession is kept in the library but left out of the
        // list.
        result.removeIf(file -> file.get("exchangePendingSession") != null);
        return result;
    }

    /** Edits the stored file list in place; a throw in the edit saves nothing. */
    @SuppressWarnings("unchecked")
    synchronized void editPocketBandFiles(Consumer<List<Map<String, Object>>> edit) {
        // The edit works on the working copy's list, so a throw discards it along with everything
        // else.
        change(next -> edit.accept((List<Map<String, Object>>) (List<?>) list(next, "pocketBandFiles")));
    }

    /** Runs library upkeep (such as the bundled examples); pages see its changes as a new revision. */
    void maintenance(Work work) throws Exception {
        // Not synchronised while the work runs; revision moves even when the work throws, so pages
        // reload either way.
        try {
            work.run();
        } finally {
            synchronized (this) { revision++; }
        }
    }

    // ---------------------------------------------------------------- backup exchange

    synchronized Map<String, Object> exchangeSnapshot() {
        Map<String, Object> snapshot = new LinkedHashMap<>();
        // Each list is wrapped in a map because ExchangeWire.copy takes a map; the snapshot shares
        // nothing with the document.
        snapshot.put("projects", ExchangeWire.copy(Map.of("v", list(root, "projects"))).get("v"));
        snapshot.put("collections", ExchangeWire.copy(Map.of("v", list(root, "collections"))).get("v"));
        snapshot.put("pocketBandFiles", ExchangeWire.copy(Map.of("v", list(root, "pocketBandFiles"))).get("v"));
        snapshot.put("exchangeWire", root.get("exchangeWire") == null ? null
                : ExchangeWire.copy(ProjectLibrary.object(root.get("exchangeWire"))));
        snapshot.put("aiWorksCollectionID", root.get("aiWorksCollectionID"));
        return snapshot;
    }

    /**
     * Content hashes of the graph that belong to projects or content removed here, so a restore
     * skips them. A null graph gives none.
     */
    synchronized Set<String> exchangeRetiredHashes(Map<String, Object> graph) {
        // Project ids and content ids are compared lowercased, and the graph's hash pairs are
        // looked up with lowercased ids.
        Set<String> hashes = new HashSet<>();
        if (graph == null) return hashes;
        Map<String, Object> retired = map(root, "retired");
        Map<String, String> audio = ExchangeWire.hashPairs(graph.get("audioHashes"));
        Map<String, String> scores = ExchangeWire.hashPairs(graph.get("scoreHashes"));
        Set<String> projects = new HashSet<>();
        for (Object id : listIn(retired, "projects")) projects.add(String.valueOf(id).toLowerCase(Locale.ROOT));
        List<Object> graphProjects = PackJson.list(graph.get("projects"));
        // A project of the graph whose id is retired here gives up its audio and score hashes.
        if (graphProjects != null) for (Object raw : graphProjects) {
            Map<String, Object> project = PackJson.map(raw);
            String id = PackJson.str(project, "id");
            if (id == null || !projects.contains(id.toLowerCase(Locale.ROOT))) continue;
            String audioID = PackJson.str(project, "audioID"), scoreID = PackJson.str(project, "scoreID");
            if (audioID != null && audio.containsKey(audioID.toLowerCase(Locale.ROOT)))
                hashes.add(audio.get(audioID.toLowerCase(Locale.ROOT)));
            if (scoreID != null && scores.containsKey(scoreID.toLowerCase(Locale.ROOT)))
                hashes.add(scores.get(scoreID.toLowerCase(Locale.ROOT)));
        }
        // Content retired here is skipped by its own id too, even when its project is not in the
        // graph.
        for (Object id : listIn(retired, "audio")) {
            String hash = audio.get(String.valueOf(id).toLowerCase(Locale.ROOT));
            if (hash != null) hashes.add(hash);
        }
        for (Object id : listIn(retired, "score")) {
            String hash = scores.get(String.valueOf(id).toLowerCase(Locale.ROOT));
            if (hash != null) hashes.add(hash);
        }
        return hashes;
    }

    /** Notes content a restore just added, so the graph's projects may take it over. */
    synchronized void markExchangeStaged(String kind, String localId) {
        // The staged lists live only until restoreExchange removes them at its end.
        change(next -> addUnique(listIn(map(next, "exchangeStaged"), kind), localId));
    }

    /**
     * Adds the graph's projects, collections and pocket-band files that are not here yet, with
     * their content ids mapped through the restored hashes and their jam sessions converted to
     * the local form; projects known before the restore and retired ones are left alone. A project
     * made meanwhile for staged content gives way to the graph's project holding it. Returns what
     * could not be linked.
     */
    synchronized List<String> restoreExchange(Map<String, Object> graph, Map<String, String> songIdsByHash,
                                              Map<String, String> scoreIdsByHash, Map<String, String> phraseIdsByHash,
                                              Set<String> previousProjects, String label) {
        List<String> unlinked = new ArrayList<>();
        change(next -> {
            // Graph ids map through their hashes to local ids; content whose hash was not restored
            // drops out, so references to it stay unresolved.
            Map<String, String> audio = resolved(ExchangeWire.hashPairs(graph.get("audioHashes")), songIdsByHash);
            Map<String, String> scores = resolved(ExchangeWire.hashPairs(graph.get("scoreHashes")), scoreIdsByHash);
            Map<String, String> phrases = resolved(ExchangeWire.hashPairs(graph.get("phraseHashes")), phraseIdsByHash);
            // Each local id is mapped to itself for ExchangeJam.toLocal.
            Map<String, String> audioPatterns = identity(audio.values());
            Map<String, String> scorePatterns = identity(scores.values());
            Map<String, String> phrasePatterns = identity(phrases.values());
            Map<String, Object> staged = map(next, "exchangeStaged");
            Set<String> retiredProjects = new HashSet<>();
            for (Object id : listIn(map(next, "retired"), "projects")) retiredProjects.add(String.valueOf(id));
            Set<String> previous = new HashSet<>();
            // previousProjects are the ids known before the restore, compared lowercased.
            for (String id : previousProjects) previous.add(id.toLowerCase(Locale.ROOT));
            List<Object> projects = list(next, "projects");
            Set<String> restored = new HashSet<>();
            for (Object raw : ProjectLibrary.array(graph.get("projects"))) {
                Map<String, Object> wire = ProjectLibrary.object(raw);
                String id = ExchangeWire.uuid(PackJson.str(wire, "id"));
                // Projects known before the restore, retired projects and projects already present
                // are left as they are.
                if (previous.contains(id) || retiredProjects.contains(id) || find(projects, id) != null) continue;
                String title = ProjectLibrary.title(PackJson.str(wire, "title"), label);
                Map<String, Object> record = ProjectLibrary.projectRecord(id, title,
                        ExchangeWire.appleMillis(PackJson.dbl(wire, "createdAt", 0)));
                record.put("updated", ExchangeWire.appleMillis(PackJson.dbl(wire, "updatedAt", 0)));
                // The opened and activity times are set only when the wire carries them.
                if (wire.get("lastOpenedAt") != null)
                    record.put("opened", ExchangeWire.appleMillis(PackJson.dbl(wire, "lastOpenedAt", 0)));
                if (wire.get("lastActivityAt") != null)
                    record.put("activity", ExchangeWire.appleMillis(PackJson.dbl(wire, "lastActivityAt", 0)));
                record.put("favorite", PackJson.bool(wire, "isFavorite", false));
                record.put("note", PackJson.str(wire, "note", ""));
                List<Object> tags = new ArrayList<>();
                List<Object> wireTags = PackJson.list(wire.get("tagIDs"));
                if (wireTags != null) for (Object tag : wireTags) if (tag instanceof String text) tags.add(text);
                record.put("tags", tags);
                boolean missing = false;
                // For both audio and score: content that was not restored, or that another project
                // keeps, leaves the field unset and marks the project as not fully linked.
                for (String[] field : new String[][]{{"audioID", "audio"}, {"scoreID", "score"}}) {
                    String wireId = PackJson.str(wire, field[0]);
                    if (wireId == null) continue;
                    String local = (field[1].equals("audio") ? audio : scores).get(ExchangeWire.uuid(wireId));
                    if (local == null || !claim(next, field[1], local, staged, previous, record)) { missing = true; continue; }
                    record.put(field[0], local);
                }
                Map<String, Object> original = PackJson.map(wire.get("original"));
                if (original != null) {
                    boolean usesAudio = PackJson.bool(original, "usesAudioAttachment", false);
                    String content = PackJson.str(original, "contentID");
                    // The content id is looked up lowercased; failing that, the project's own
                    // audio or score id is used.
                    String local = content == null ? null : (usesAudio ? audio : scores).get(content.toLowerCase(Locale.ROOT));
                    if (local == null) local = content != null && content.equals(record.get(usesAudio ? "audioID" : "scoreID"))
                            ? content : (String) record.get(usesAudio ? "audioID" : "scoreID");
                    // An original that ProjectLibrary.Original rejects is left out and counts as
                    // unlinked.
                    if (local != null) try {
                        record.put("original", new ProjectLibrary.Original(usesAudio ? "audio" : "score", local,
                                PackJson.str(original, "format"), (int) PackJson.num(original, "pageCount", 0)).encode());
                    } catch (IllegalArgumentException invalid) { missing = true; }
                }
                if (wire.get("sourceProjectID") != null)
                    record.put("sourceProjectID", ExchangeWire.uuid(PackJson.str(wire, "sourceProjectID")));
                // References in the jam that have no local match are collected and mark the
                // project as unlinked.
                if (wire.get("jam") != null) {
                    List<String> unresolved = new ArrayList<>();
                    record.put("jam", ExchangeJam.toLocal(ProjectLibrary.object(wire.get("jam")), audio, scores, phrases,
                            audioPatterns, scorePatterns, phrasePatterns, unresolved));
                    missing |= !unresolved.isEmpty();
                }
                // The wire record, minus the jam stored above, is kept so a later backup can carry
                // its fields through.
                Map<String, Object> envelope = ExchangeWire.copy(wire);
                envelope.remove("jam");
                record.put("exchangeWire", envelope);
                projects.add(record);
                restored.add(id);
                if (missing) unlinked.add(title);
            }
            for (Object raw : ProjectLibrary.array(graph.get("collections"))) {
                Map<String, Object> wire = ProjectLibrary.object(raw);
                String id = ExchangeWire.uuid(PackJson.str(wire, "id"));
                // Members are limited to projects present now, including those restored above.
                if (find(list(next, "collections"), id) != null) continue;
                List<Object> members = new ArrayList<>();
                for (Object member : ProjectLibrary.array(wire.get("projectIDs"))) {
                    String project = ExchangeWire.uuid((String) member);
                    if (find(projects, project) != null && !members.contains(project)) members.add(project);
                }
                String name = ProjectLibrary.clean(PackJson.str(wire, "name", ""));
                // An exact name clash gets the label once: "Live" becomes "Live (" plus the label
                // plus ")".
                for (Object existing : list(next, "collections"))
                    if (name.equals(ProjectLibrary.object(existing).get("name"))) { name = name + " (" + label + ")"; break; }
                Map<String, Object> record = collectionRecord(id, name, members,
                        ExchangeWire.appleMillis(PackJson.dbl(wire, "updatedAt", 0)));
                record.put("exchangeWire", ExchangeWire.copy(wire));
                list(next, "collections").add(record);
            }
            List<Object> files = PackJson.list(graph.get("pocketBandFiles"));
            // Pocket-band files follow the same rules: existing ids are skipped, the session is
            // converted, and unresolved references add the file's name to the result.
            if (files != null) for (Object raw : files) {
                Map<String, Object> wire = ProjectLibrary.object(raw);
                String id = ExchangeWire.uuid(PackJson.str(wire, "id"));
                if (find(list(next, "pocketBandFiles"), id) != null) continue;
                Map<String, Object> file = new LinkedHashMap<>();
                file.put("id", id);
                file.put("name", ProjectLibrary.clean(PackJson.str(wire, "name", "")));
                for (String key : new String[]{"createdAt", "updatedAt", "lastOpenedAt"})
                    file.put(key, ExchangeWire.appleMillis(PackJson.dbl(wire, key, 0)));
                List<String> unresolved = new ArrayList<>();
                Map<String, Object> session = ExchangeJam.toLocal(ProjectLibrary.object(wire.get("session")), audio,
                        scores, phrases, audioPatterns, scorePatterns, phrasePatterns, unresolved);
                session.put("originalID", null);
                file.put("session", session);
                Map<String, Object> envelope = ExchangeWire.copy(wire);
                envelope.remove("session");
                file.put("exchangeWire", envelope);
                list(next, "pocketBandFiles").add(file);
                if (!unresolved.isEmpty()) unlinked.add((String) file.get("name"));
            }
            // Taken only when this library has no AI works collection and the graph's collection
            // now exists here.
            String ai = PackJson.str(graph, "aiWorksCollectionID");
            if (ai != null && next.get("aiWorksCollectionID") == null
                    && find(list(next, "collections"), ExchangeWire.uuid(ai)) != null)
                next.put("aiWorksCollectionID", ExchangeWire.uuid(ai));
            next.put("exchangeWire", ExchangeWire.preservingRootExtensions(graph,
                    next.get("exchangeWire") == null ? new LinkedHashMap<>() : ProjectLibrary.object(next.get("exchangeWire"))));
            // The staged marks serve only this restore.
            next.remove("exchangeStaged");
        });
        return unlinked;
    }

    /**
     * Whether the graph's project may hold the content: it may when no project has it, or when
     * the project holding it was made during this restore for staged content (that project then
     * gives the content, with a score's pointer and bound audio, up to record and goes when nothing
     * else is left in it).
     */
    private static boolean claim(Map<String, Object> root, String kind, String local, Map<String, Object> staged,
                                 Set<String> previous, Map<String, Object> record) {
        // Content that no project holds can be taken.
        Map<String, Object> holder = recordByContent(root, kind, local);
        if (holder == null) return true;
        // A project known before the restore keeps its content, and so does content that was not
        // staged during this restore.
        if (previous.contains(String.valueOf(holder.get("id")).toLowerCase(Locale.ROOT))
                || !listIn(staged, kind).contains(local)) return false;
        String field = kind.equals("audio") ? "audioID" : "scoreID";
        holder.remove(field);
        if (kind.equals("score")) for (String key : new String[]{"scorePointer", "scoreBoundAudio"})
            if (holder.get(key) != null) record.put(key, holder.remove(key));
        // The generation moves so editors holding the old input reload.
        holder.put("inputGeneration", ProjectLibrary.integer(holder, "inputGeneration") + 1);
        ProjectLibrary.Project rest = decode(holder);
        // A project left with no audio, no score and no jam is removed, and it leaves every
        // collection too.
        if (rest.audioID() == null && rest.scoreID() == null && rest.jam() == null) {
            list(root, "projects").remove(holder);
            for (Object raw : list(root, "collections"))
                ProjectLibrary.array(ProjectLibrary.object(raw).get("projectIDs")).remove(rest.id());
        }
        return true;
    }

    /**
     * A graph id whose hash has no local content is left out.
     */
    private static Map<String, String> resolved(Map<String, String> hashes, Map<String, String> localByHash) {
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : hashes.entrySet()) {
            String local = localByHash.get(entry.getValue());
            if (local != null) result.put(entry.getKey(), local);
        }
        return result;
    }

    private static Map<String, String> identity(Collection<String> ids) {
        Map<String, String> result = new LinkedHashMap<>();
        for (String id : ids) result.put(id, id);
        return result;
    }

    // ---------------------------------------------------------------- storage

    private interface Change {
        void apply(Map<String, Object> next) throws Exception;
    }

    /** Applies the change to a copy, writes the copy over the library, and only then keeps it. */
    private void change(Change change) {
        // Works on a deep copy, so a throw in the change or in the write leaves root untouched.
        Map<String, Object> next = ExchangeWire.copy(root);
        try {
            change.apply(next);
            byte[] data = PackJson.write(next);
            File target = path.toFile();
            Files.createDirectories(path.getParent());
            // The temporary file is created in the library's own directory, next to the file it
            // replaces.
            File temporary = File.createTempFile("library-", ".commit", target.getParentFile());
            // The finally removes the temporary file if it still exists after the write or the
            // replacement.
            try {
                MusicStore.CommitIO io = new MusicStore.CommitIO();
                io.write(temporary, data);
                io.replace(temporary, target);
            } finally {
                //noinspection ResultOfMethodCallIgnored
                temporary.delete();
            }
        } catch (RuntimeException failure) {
            // Unchecked errors such as STALE or a blank name keep their own message; checked ones
            // become the storage error.
            throw failure;
        } catch (Exception failure) {
            throw new IllegalStateException("无法保存音乐库，请检查存储空间", failure);
        }
        // The copy becomes current only after the file has been replaced.
        root = next;
        revision++;
    }

    private static ProjectLibrary.Project decode(Object raw) {
        // The project gets its own copy of the jam, so callers can't change the stored one.
        Map<String, Object> record = ProjectLibrary.object(raw);
        // Only records with a jam are copied; records without one are decoded as stored.
        return ProjectLibrary.project(record.get("jam") == null ? record : ExchangeWire.copy(record));
    }

    private static Map<String, Object> recordByContent(Map<String, Object> root, String kind, String id) {
        if (id == null) return null;
        // Any kind other than "audio" or "score" gives null.
        String field = "audio".equals(kind) ? "audioID" : "score".equals(kind) ? "scoreID" : null;
        if (field == null) return null;
        for (Object raw : list(root, "projects")) {
            Map<String, Object> record = ProjectLibrary.object(raw);
            if (id.equals(record.get(field))) return record;
        }
        return null;
    }

    private static Map<String, Object> requireProject(Map<String, Object> root, String id) {
        Map<String, Object> record = find(list(root, "projects"), id);
        if (record == null) throw new IllegalStateException("音乐已移除");
        return record;
    }

    /**
     * Linear search by "id"; a null id gives null.
     */
    private static Map<String, Object> find(List<Object> records, String id) {
        if (id == null) return null;
        for (Object raw : records) {
            Map<String, Object> record = ProjectLibrary.object(raw);
            if (id.equals(record.get("id"))) return record;
        }
        return null;
    }

    /** The list under key, created empty when absent. */
    private static List<Object> list(Map<String, Object> root, String key) {
        // On the current document this also adds an empty list in memory; it reaches the file with
        // the next change.
        if (root.get(key) == null) root.put(key, new ArrayList<>());
        return ProjectLibrary.array(root.get(key));
    }

    private static Map<String, Object> map(Map<String, Object> root, String key) {
        if (root.get(key) == null) root.put(key, new LinkedHashMap<>());
        return ProjectLibrary.object(root.get(key));
    }

    private static List<Object> listIn(Map<String, Object> map, String key) {
        return list(map, key);
    }

    /**
     * Keeps the list free of repeats.
     */
    private static void addUnique(List<Object> values, String value) {
        if (!values.contains(value)) values.add(value);
    }
}
