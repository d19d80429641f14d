/*
 * Tests of the projects part's jobs: the project drawer of the sheet viewer and of the score
 * studio changing projects/library.json (favourite, rename, duplicate, collections, search,
 * delete, the collection manager), the one-time migration of the older library, and pocket-band
 * files kept through PocketBandLibrary. Then the rules they rest on: stale edits refused, and
 * PackJson's round trip, key order, numbers and error path.
 */
package com.garretro.takeandjam;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public final class ProjectsTest {
    private static final String SCORE_A = "0b9c5e42-64a2-4a8e-9d0e-3f1f6a1c2d01";
    private static final String SCORE_B = "0b9c5e42-64a2-4a8e-9d0e-3f1f6a1c2d02";
    private Application app;
    private File files;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        files = app.getFilesDir();
        // The app's singletons outlive a test in Robolectric's shared class loader.
        setStatic(MusicStore.class, "instance", null);
        setStatic(SheetStore.class, "shared", null);
    }

    // ---- jobs ----

    @Test public void drawerInTheSheetViewerChangesTheLibrary() throws Exception {
        olderLibrary();
        SheetViewerActivity page = Robolectric.buildActivity(SheetViewerActivity.class,
                new Intent(app, SheetViewerActivity.class).putStringArrayListExtra("keys",
                        new ArrayList<>(List.of(SheetLibrary.scoreKey(SCORE_A))))).setup().get();
        View root = page.getWindow().getDecorView();
        idle();
        root.findViewWithTag("sheets.viewer.drawer").performClick();
        ProjectStore store = MusicStore.get(app).requireProjects();
        String song = store.byContent("audio", "s1").id(), score = store.byContent("score", SCORE_A).id();
        assertTrue(root.findViewWithTag("projects.drawer.item." + score) != null);

        rowMenu(root, song, "收藏");
        assertEquals(true, project(song).get("favorite"));
        rowMenu(root, song, "重命名");
        answer("晴天（现场）");
        assertEquals("晴天（现场）", project(song).get("title"));
        // The collection manager makes a collection; the row menu adds the song to it.
        root.findViewWithTag("projects.drawer.collections").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        answer("练习");
        rowMenu(root, song, "加入合集");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        Map<String, Object> practice = collection("练习");
        assertEquals(List.of(song), practice.get("projectIDs"));
        // Add music, then move the added one up.
        root.findViewWithTag("projects.drawer.collections").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(add).clickOnItem(0);
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        List<?> members = (List<?>) collection("练习").get("projectIDs");
        assertEquals(2, members.size());
        root.findViewWithTag("projects.drawer.collections").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals(List.of(members.get(1), song), collection("练习").get("projectIDs"));

        // Showing the collection offers removal from it.
        root.findViewWithTag("projects.drawer.folder").performClick();
        root.findViewWithTag("projects.drawer.folder." + practice.get("id")).performClick();
        rowMenu(root, song, "从合集中移除");
        assertFalse(((List<?>) collection("练习").get("projectIDs")).contains(song));

        // Search narrows the rows.
        root.findViewWithTag("projects.drawer.folder").performClick();
        root.findViewWithTag("projects.drawer.folder.all").performClick();
        ((EditText) root.findViewWithTag("projects.drawer.search")).setText("小星");
        assertTrue(root.findViewWithTag("projects.drawer.item." + song) == null);
        assertTrue(root.findViewWithTag("projects.drawer.item." + score) != null);
        ((EditText) root.findViewWithTag("projects.drawer.search")).setText("");

        rowMenu(root, song, "删除音乐");
        tapText(ShadowDialog.getLatestDialog(), "删除音乐");
        assertNull(project(song));
        assertTrue(((List<?>) ((Map<?, ?>) library().get("retired")).get("audio")).contains("s1"));
        assertTrue(root.findViewWithTag("projects.drawer.item." + song) == null);

        root.findViewWithTag("projects.drawer.collections").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        answer("周末");
        assertEquals(practice.get("id"), collection("周末").get("id"));
        root.findViewWithTag("projects.drawer.collections").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        tapText(ShadowDialog.getLatestDialog(), "删除合集");
        assertEquals(1, ((List<?>) library().get("collections")).size());
    }

    @Test public void drawerInTheScoreStudioDuplicatesAndFavourites() throws Exception {
        olderLibrary();
        ScoreStudioActivity page = Robolectric.buildActivity(ScoreStudioActivity.class,
                new Intent(app, ScoreStudioActivity.class).putExtra("score", SCORE_A)).setup().get();
        View root = page.getWindow().getDecorView();
        idle();
        root.findViewWithTag("score.editor.drawer").performClick();
        ProjectStore store = MusicStore.get(app).requireProjects();
        String score = store.byContent("score", SCORE_A).id();
        rowMenu(root, score, "收藏");
        assertEquals(true, project(score).get("favorite"));
        int before = PackJson.list(library().get("projects")).size();
        rowMenu(root, score, "创建副本");
        List<Object> projects = PackJson.list(library().get("projects"));
        assertEquals(before + 1, projects.size());
        assertEquals("小星星 · 副本", PackJson.map(projects.get(before)).get("title"));
        assertTrue(root.findViewWithTag("projects.drawer.item." + PackJson.map(projects.get(before)).get("id")) != null);
    }

    @Test public void olderLibraryMigratesOnceWithABackup() throws Exception {
        olderLibrary();
        ProjectStore store = MusicStore.get(app).requireProjects();
        assertTrue(store.didMigrate());
        List<ProjectLibrary.Project> all = store.projectsForContent(null, "all", "");
        // Song s2 and the score linked to it share one project.
        assertEquals(3, all.size());
        ProjectLibrary.Project linked = store.byContent("audio", "s2");
        assertEquals(SCORE_B, linked.scoreID());
        assertEquals("audio", store.byContent("audio", "s1").original().kind());
        ProjectLibrary.Collection list = store.collections().get(0);
        assertEquals("我的歌", list.name());
        assertEquals(List.of(store.byContent("audio", "s1").id()), list.projectIDs());
        assertTrue(new File(files, "projects/legacy-backup/music.json").isFile());
        assertTrue(new File(files, "projects/legacy-backup/score-" + SCORE_A + ".json").isFile());

        store.removeProjects(Set.of(linked.id()));
        // A song added later gets its own project; the removed one stays removed.
        File index = new File(files, "music/index.json");
        JSONObject music = new JSONObject(new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8));
        music.getJSONArray("songs").put(new JSONObject().put("id", "s3").put("name", "新歌").put("file", "s3.m4a")
                .put("duration", 1000).put("added", 3000));
        Files.write(index.toPath(), music.toString().getBytes(StandardCharsets.UTF_8));
        setStatic(MusicStore.class, "instance", null);
        ProjectStore reopened = MusicStore.get(app).requireProjects();
        assertEquals(3, reopened.projectsForContent(null, "all", "").size());
        assertNull(reopened.byContent("audio", "s2"));
        assertEquals("新歌", reopened.byContent("audio", "s3").title());
    }

    @Test public void pocketBandFilesListSaveRenameDelete() throws Exception {
        ProjectStore store = new ProjectStore(new File(files, "projects/library.json").toPath());
        PocketBandLibrary library = new PocketBandLibrary(store);
        Map<String, Object> session = new LinkedHashMap<>();
        session.put("version", 1L);
        session.put("bpm", 100.0);
        session.put("tracks", new ArrayList<>(List.of(new LinkedHashMap<>(Map.of("role", "drums", "volume", 0.5)))));
        String id = library.create(session, "  我的编曲 ");
        String twin = library.create(session, "我的编曲");
        assertEquals("我的编曲2", library.entry(twin).name());

        Map<String, Object> louder = new LinkedHashMap<>();
        louder.put("tracks", new ArrayList<>(List.of(new LinkedHashMap<>(Map.of("role", "drums", "pan", 1L)))));
        library.save(id, louder, 0);
        PocketBandLibrary.Entry saved = library.entry(id);
        assertEquals(1, saved.sessionGeneration());
        Map<?, ?> drums = (Map<?, ?>) ((List<?>) saved.session().get("tracks")).get(0);
        assertEquals(0.5, drums.get("volume"));
        assertEquals(1L, drums.get("pan"));
        // A save against the older generation is refused and changes nothing.
        assertThrows(IllegalStateException.class, () -> library.save(id, session, 0));
        assertEquals(saved, library.entry(id));

        library.rename(id, "周末排练");
        assertEquals(List.of("周末排练", "我的编曲2"), library.entries("").stream()
                .map(PocketBandLibrary.Entry::name).sorted().toList());
        library.delete(twin);
        List<?> stored = (List<?>) library().get("pocketBandFiles");
        assertEquals(1, stored.size());
        assertEquals("周末排练", ((Map<?, ?>) stored.get(0)).get("name"));
    }

    // ---- rules ----

    @Test public void staleEditsAreRefusedAndLeaveTheFileAlone() throws Exception {
        olderLibrary();
        ProjectStore store = MusicStore.get(app).requireProjects();
        ProjectLibrary.Project song = store.byContent("audio", "s1");
        ProjectLibrary.Project score = store.byContent("score", SCORE_A);
        String collection = store.createCollection("练习", null, List.of(song.id()));
        byte[] before = Files.readAllBytes(new File(files, "projects/library.json").toPath());
        // Someone else's view of the members is out of date.
        assertThrows(IllegalStateException.class, () -> store.replaceCollectionMembers(collection,
                ProjectLibrary.Content.SCORE, List.of(), List.of(score.id())));
        ProjectLibrary.Input stale = new ProjectLibrary.Input(score.id(), null, SCORE_A,
                score.inputGeneration() - 1, 0, score.title(), false);
        assertThrows(IllegalStateException.class, () -> store.rename(stale, "别的名字"));
        assertThrows(IllegalStateException.class, () -> store.removeProject(stale));
        assertThrows(IllegalStateException.class, () -> store.editPocketBandFiles(list -> {
            list.add(new LinkedHashMap<>(Map.of("id", "x")));
            throw new IllegalStateException("stop");
        }));
        assertArrayEquals(before, Files.readAllBytes(new File(files, "projects/library.json").toPath()));
        long revision = store.revision();
        store.replaceCollectionMembers(collection, ProjectLibrary.Content.SCORE, List.of(song.id()),
                List.of(score.id(), song.id()));
        assertEquals(List.of(score.id(), song.id()), store.collectionByID(collection).projectIDs());
        assertTrue(store.revision() > revision);
    }

    @Test public void packJsonKeepsOrderTypesAndEscapes() throws Exception {
        String text = "{\"z\":1,\"a\":[2.5,-0,9223372036854775808,true,null],\"n\":null,"
                + "\"s\":\"a/b\\u0008\\f\\n\\u00e9\u4e50\"}";
        Map<String, Object> value = PackJson.map(PackJson.parse(text.getBytes(StandardCharsets.UTF_8)));
        assertEquals(List.of("z", "a", "n", "s"), new ArrayList<>(value.keySet()));
        assertEquals(1L, value.get("z"));
        List<Object> array = PackJson.list(value.get("a"));
        assertEquals(2.5, array.get(0));
        assertEquals(0L, array.get(1));
        assertEquals(9.223372036854776E18, array.get(2));
        assertTrue(value.containsKey("n") && value.get("n") == null);
        assertEquals("{\"z\":1,\"a\":[2.5,0,9.223372036854776E18,true,null],\"n\":null,"
                + "\"s\":\"a/b\\u0008\\u000c\\né\u4e50\"}", new String(PackJson.write(value), StandardCharsets.UTF_8));
        assertEquals(value, PackJson.parse(PackJson.write(value)));
        // Unordered maps are written by key, so the same content gives the same bytes.
        assertEquals("{\"a\":1,\"b\":2}", new String(PackJson.write(Map.of("b", 2, "a", 1)), StandardCharsets.UTF_8));
        assertEquals(7L, PackJson.num(value, "missing", 7));
        assertEquals("x", PackJson.str(null, "s", "x"));
        assertNull(PackJson.str(value, "z"));
    }

    @Test public void packJsonRefusesBadInput() {
        for (String bad : new String[]{"", "{", "[1,]", "{\"a\":1} x", "01", "\"\\q\"", "{a:1}", "nul"})
            assertThrows(bad, PackJson.ParseException.class, () -> PackJson.parse(bad.getBytes(StandardCharsets.UTF_8)));
        assertThrows(PackJson.ParseException.class, () -> PackJson.parse(new byte[]{'"', (byte) 0xC3, '"'}));
        assertThrows(PackJson.ParseException.class, () -> PackJson.parseStrict("{\"a\":1,\"a\":2}"));
        assertThrows(IllegalArgumentException.class, () -> PackJson.write(List.of(Double.NaN)));
    }

    // ---- helpers ----

    /** Two songs with sheet images, a playlist, and two scores (the second linked to song s2). */
    private void olderLibrary() throws Exception {
        File music = new File(files, "music"), scores = new File(files, "scores");
        music.mkdirs();
        scores.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        JSONArray songs = new JSONArray();
        String[][] rows = {{"s1", "晴天", ""}, {"s2", "稻香", SCORE_B}};
        for (String[] row : rows) {
            Files.write(new File(music, row[0] + ".jpg").toPath(), jpeg.toByteArray());
            songs.put(new JSONObject().put("id", row[0]).put("name", row[1]).put("file", row[0] + ".m4a")
                    .put("duration", 1000).put("added", 1000).put("image", row[0] + ".jpg")
                    .put("scoreDocumentId", row[2]));
        }
        JSONObject index = new JSONObject().put("songs", songs).put("lists", new JSONArray().put(
                new JSONObject().put("id", "l1").put("name", "我的歌").put("updated", 1).put("ids", new JSONArray().put("s1"))));
        Files.write(new File(music, "index.json").toPath(), index.toString().getBytes(StandardCharsets.UTF_8));
        String[][] documents = {{SCORE_A, "小星星", ""}, {SCORE_B, "稻香简谱", "s2"}};
        for (String[] row : documents)
            Files.write(new File(scores, row[0] + ".json").toPath(), new JSONObject().put("id", row[0])
                    .put("revision", "1d2e3f40-0000-4000-8000-00000000000" + row[0].charAt(35))
                    .put("title", row[1]).put("text", "T:" + row[1] + "\n1 1 5 5").put("initialText", "")
                    .put("sourceMap", "").put("sourceSongId", row[2]).put("sourceImage", "")
                    .put("performance", "").put("updated", 2000).put("opened", 2000)
                    .toString().getBytes(StandardCharsets.UTF_8));
    }

    private void rowMenu(View root, String project, String label) {
        root.findViewWithTag("projects.drawer.menu." + project).performClick();
        tapText(ShadowDialog.getLatestDialog(), label);
    }

    /** Types the name into the open name prompt and saves it. */
    private void answer(String name) {
        idle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) find(prompt.getWindow().getDecorView(), EditText.class, null);
        field.setText(name);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void tapText(Dialog dialog, String text) {
        View view = find(dialog.getWindow().getDecorView(), TextView.class, text);
        while (!view.isClickable() && view.getParent() instanceof View parent) view = parent;
        view.performClick();
        idle();
    }

    private static View find(View view, Class<?> type, String text) {
        if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))) return view;
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), type, text);
                if (found != null) return found;
            }
        return null;
    }

    private Map<String, Object> library() throws Exception {
        return PackJson.map(PackJson.parse(Files.readAllBytes(new File(files, "projects/library.json").toPath())));
    }

    private Map<String, Object> project(String id) throws Exception {
        for (Object raw : PackJson.list(library().get("projects")))
            if (id.equals(PackJson.map(raw).get("id"))) return PackJson.map(raw);
        return null;
    }

    private Map<String, Object> collection(String name) throws Exception {
        for (Object raw : PackJson.list(library().get("collections")))
            if (name.equals(PackJson.map(raw).get("name"))) return PackJson.map(raw);
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
