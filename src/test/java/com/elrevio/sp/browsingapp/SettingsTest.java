/*
 * Robolectric tests of DatabaseHelper's schema and upgrades, App's user settings, and Utility's
 * stored flags and preferences. tables counts how many names from a space-padded list exist in
 * sqlite_master. oldDatabase writes a contentsdb file by hand with a given user_version and set of
 * tables, so DatabaseHelper's upgrade runs the next time it opens the file.
 */
package com.elrevio.sp.browsingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private int tables(String names) {
        SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
        // The names string must start and end with a space, as every caller passes it, so instr
        // matches whole table names only; tables absent from the string, such as android_metadata,
        // are not counted.
        try (Cursor cursor = db.rawQuery("select name from sqlite_master where type = 'table' and instr(?, ' ' || name || ' ')", new String[] {names})) {
            return cursor.getCount();
        } finally {
            db.close();
        }
    }

    /** A database as an older version of the app left it. */
    private void oldDatabase(int version, String... tables) {
        // This is the file name the tests delete as the app's database, so the next DatabaseHelper
        // open finds this hand-made version.
        File path = app.getDatabasePath("contentsdb");
        path.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        for (String table : tables) {
            // Each table gets only an id column; the tests check only which tables exist.
            db.execSQL("create table " + table + " (id integer primary key)");
        }
        // setVersion writes SQLite's user_version, which SQLiteOpenHelper compares with its own
        // version when deciding whether to call onUpgrade.
        db.setVersion(version);
        db.close();
    }

    @Test
    public void aFreshInstall() {
        // With no database yet, the first open creates every table and counts as a new install,
        // not a version-up.
        assertTrue(Utility.getNewInstall(app));
        assertFalse(Utility.getVersionUp(app));
        assertEquals(8, tables(" newsTable bannerTable countDownTable countDownDetailTable mainImgTable backgroundTable whitelist user_settings "));
    }

    @Test
    public void upgradesFromVersionOneAndTwo() {
        oldDatabase(1, "newsTable");
        assertTrue(Utility.getVersionUp(app));
        assertFalse(Utility.getNewInstall(app));
        // Version 1 had only newsTable, so both of these tables must have been added by the
        // upgrade.
        assertEquals(2, tables(" whitelist user_settings "));

        // The file is deleted so that the second old database starts empty at version 2.
        app.deleteDatabase("contentsdb");
        oldDatabase(2, "newsTable", "whitelist");
        assertTrue(Utility.getVersionUp(app));
        assertFalse(Utility.getNewInstall(app));
    }

    @Test
    public void userSettingsKeepTheLastValueAndOnlyOneReadsTrue() {
        assertNull(App.getUserSettingValue("update_interval"));
        // With nothing stored, the test expects the resource default to be 6.
        assertEquals(6, Settings.getUpdateInterval(app));
        App.setUserSettingValue("update_interval", "3");
        // The second set replaces the first, because key is user_settings' primary key.
        App.setUserSettingValue("update_interval", "12");
        assertEquals(12, Settings.getUpdateInterval(app));

        Utility.saveVersionUp(app, true);
        Utility.saveNewInstall(app, false);
        assertTrue(Utility.getVersionUp(app));
        assertFalse(Utility.getNewInstall(app));
        App.setUserSettingValue("version_up", "true");
        assertFalse(Utility.getVersionUp(app));
    }

    @Test
    public void preferencesAndAppFacts() {
        // The first block checks the defaults with nothing stored; the second saves a non-default
        // value for each and reads it back, so each getter and saver must share its key.
        assertTrue(Utility.getPushFlag(app) && Utility.getPushVibrationFlag(app));
        assertEquals("", Utility.getPushUrl(app));
        assertEquals(0, Utility.getPushId(app));
        assertNull(Utility.getRegistrationId(app));
        assertNull(Utility.getDeviceToken(app));
        // getTime 0 is the epoch, the value the test expects when no whitelist update was saved.
        assertEquals(0, Utility.getWhiteListUpdate(app).getTime());
        assertEquals(app.getResources().getInteger(R.integer.review_mode_default_value), Utility.getReviewStatus(app));
        assertEquals("1.0", Utility.getVersionName(app));

        Utility.savePushFlag(app, false);
        Utility.savePushVibrationFlag(app, false);
        Utility.savePushUrl(app, "http://localhost/push");
        Utility.savePushId(app, 7);
        Utility.saveRegistrationId(app, "registration");
        Utility.saveDeviceToken(app, "token");
        // new Date(1234) is 1234 ms after the epoch; reading the same count back shows the time is
        // kept to the millisecond.
        Utility.saveWhiteListUpdate(app, new Date(1234));
        Utility.saveReviewStatus(app, 2);
        assertFalse(Utility.getPushFlag(app) || Utility.getPushVibrationFlag(app));
        assertEquals("http://localhost/push", Utility.getPushUrl(app));
        assertEquals(7, Utility.getPushId(app));
        assertEquals("registration", Utility.getRegistrationId(app));
        assertEquals("token", Utility.getDeviceToken(app));
        assertEquals(1234, Utility.getWhiteListUpdate(app).getTime());
        assertEquals(2, Utility.getReviewStatus(app));
    }
}
