/*
 * Robolectric tests of the download paths against a local ContentsServer that serves a copy of
 * stubs/contents. They cover the scheduled and on-demand contents downloads, the hourly news work,
 * when the background is refreshed, and what happens when one image or the whole server fails.
 * setUp resets WorkManager and copies the served files into a fresh temp directory, so a test can
 * edit them. It then starts the server and seeds each table, plus back_old.png and main_old.png,
 * as an earlier download would have left them. Each test checks the rows, the files in
 * getFileStreamPath and the preference flags.
 */
package com.elrevio.sp.browsingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import contentsserver.ContentsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private Application app;
    private SharedPreferences pref;
    private Path contents;
    private ContentsServer server;

    @Before
    public void setUp() throws Exception {
        Host.resetWorkManager();
        app = RuntimeEnvironment.getApplication();
        pref = PreferenceManager.getDefaultSharedPreferences(app);
        // A new temp directory for each test, so the list edits made in one test never reach
        // stubs/contents or another test.
        contents = Files.createTempDirectory("contents").resolve("served");
        Path from = Paths.get("stubs/contents");
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk yields each directory before its contents and copying a directory creates
            // an empty one, so the tree is rebuilt in order, starting with the served root itself.
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, contents.resolve(from.relativize(file).toString()));
            }
        }
        // The server listens on widget_base_url's port, so the app's own URLs reach it unchanged.
        server = Host.startServer(contents);

        // what an earlier download left
        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
        db.execSQL("insert into backgroundTable(name, img) values('old', 'back_old.png')");
        db.execSQL("insert into mainImgTable(start_date, img) values('2020-01-01 00:00:00', 'main_old.png')");
        db.execSQL("insert into newsTable(title, date, category, link) values('old news', '2020-01-01', 'info', 'link')");
        db.close();
        // The seeded rows name real files, so a test can tell whether a download deleted or kept
        // them.
        Host.file(app, "back_old.png");
        Host.file(app, "main_old.png");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Each result is the first two columns joined by a space, for example "old back_old.png", so
     * every query must select at least two columns.
     */
    private List<String> rows(String query) {
        List<String> rows = new ArrayList<>();
        SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
        try (Cursor cursor = db.rawQuery(query, null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + " " + cursor.getString(1));
            }
        }
        db.close();
        return rows;
    }

    private boolean saved(String name) {
        return app.getFileStreamPath(name).exists();
    }

    private boolean flag(int key) {
        // Unlike WidgetUpdateTask, an unset flag reads false here, so only an explicit true
        // passes.
        return pref.getBoolean(app.getString(key), false);
    }

    private void assertContentsDownloaded() {
        // Rows appear in served order, and the seeded row is gone because the table is replaced,
        // not appended to.
        assertEquals(Arrays.asList("2026-01-01 00:00:00 main_spring.png", "2099-01-01 00:00:00 main_later.png"),
                rows("select start_date, img from mainImgTable order by id"));
        assertEquals(Arrays.asList("day back_day.png", "night back_night.png"),
                rows("select name, img from backgroundTable order by id"));
        for (String name : new String[] {"main_spring.png", "main_later.png", "back_day.png", "back_night.png"}) {
            assertTrue(name, saved(name));
        }
        // All three redraw flags must be true after a full run; background_miss_flg staying false
        // means no image failed.
        assertTrue(flag(R.string.widget_update_main) && flag(R.string.widget_update_back) && flag(R.string.widget_update_back_small));
        assertFalse(flag(R.string.background_miss_flg));
    }

    @Test
    public void periodicContentsDownload() {
        // No wait for the period is needed; waitFor pumps the looper until back_old.png is
        // deleted, which the test treats as the end of the run.
        Utility.scheduleMain(app, WidgetService.class, true);
        Host.waitFor(() -> !saved("back_old.png"));
        // main_old.png is removed because it has the main_ prefix and the new list does not name
        // it.
        assertFalse(saved("main_old.png"));
        assertContentsDownloaded();
    }

    @Test
    public void onDemandContentsDownload() {
        // The service is created and started directly with startId 1, with no scheduling involved.
        Robolectric.buildService(DownloadContentsService.class, new Intent(app, DownloadContentsService.class))
                .create().startCommand(0, 1);
        Host.waitFor(() -> !saved("back_old.png"));
        assertContentsDownloaded();
    }

    @Test
    public void hourlyNewsDownload() {
        Utility.scheduleNews(app, WidgetService.class, true);
        // The news flag is set only after newsTable is replaced, so it marks the end of the
        // worker's run.
        Host.waitFor(() -> flag(R.string.widget_update_news));
        // The rows are in served order by id; WidgetUpdateTask sorts by date on its own.
        assertEquals(Arrays.asList("Winter live tour announced 2026-12-10", "New single out now 2026-11-20",
                "Fan club site renewed 2026-10-01"), rows("select title, date from newsTable order by id"));
    }

    @Test
    public void anUnchangedUpdateSkipsTheRefreshUnlessTheLastRunMissed() {
        new DownloadBackground(app).downloadContents();
        // The first run stored the list; deleting one of its files shows whether a later run
        // downloads it again.
        app.deleteFile("back_day.png");

        // An identical list skips the refresh, so the deleted file stays missing.
        new DownloadBackground(app).downloadContents();
        assertFalse(saved("back_day.png"));

        // With background_miss_flg raised, the same list is fetched again, the file comes back and
        // the flag is cleared.
        pref.edit().putBoolean(app.getString(R.string.background_miss_flg), true).commit();
        new DownloadBackground(app).downloadContents();
        assertTrue(saved("back_day.png"));
        assertFalse(flag(R.string.background_miss_flg));
    }

    @Test
    public void aFailedImageRewritesAndDeletesNothing() throws Exception {
        Path list = contents.resolve("background/service_id/1/artist_id/1/index.xml");
        // Renaming the image to a name with a space makes its download fail, so the table keeps
        // only the seeded row and back_old.png survives.
        Files.writeString(list, Files.readString(list).replace("night.png", "night 2.png"));

        new DownloadBackground(app).downloadContents();
        assertTrue(flag(R.string.background_miss_flg));
        assertEquals(Arrays.asList("old back_old.png"), rows("select name, img from backgroundTable"));
        assertTrue(saved("back_old.png"));

        // an image that the server lacks
        Files.writeString(list, Files.readString(list).replace("night 2.png", "gone.png"));
        // A second failure: the list names an image the server lacks, so back_gone.png is never
        // created and the flag stays raised.
        new DownloadBackground(app).downloadContents();
        assertTrue(flag(R.string.background_miss_flg));
        assertEquals(Arrays.asList("old back_old.png"), rows("select name, img from backgroundTable"));
        assertFalse(saved("back_gone.png"));
    }

    @Test
    public void aServerThatDoesNotAnswerLeavesTheDataAsItWas() {
        // With the server stopped, the list requests fail, so neither the main nor the background
        // download changes anything and widget_update_main stays unset.
        server.stop();
        new DownloadContents(app).downloadContents();
        assertEquals(Arrays.asList("2020-01-01 00:00:00 main_old.png"), rows("select start_date, img from mainImgTable"));
        assertEquals(Arrays.asList("old back_old.png"), rows("select name, img from backgroundTable"));
        assertTrue(saved("main_old.png") && saved("back_old.png"));
        assertFalse(flag(R.string.widget_update_main));
    }
}
