/*
 * Checks what WidgetService draws into a placed main widget from rows seeded into the database:
 * background, main image by start date, news paging, battery and the time-tick image swap. Setup
 * places the widget, inserts the rows and creates their image files, then starts the service
 * directly and waits until it has drawn. Drawing is tracked through three booleans in the default
 * preferences, which the wait treats as done only when all three are false. Each test drives the
 * same service instance, which tearDown destroys.
 */
package com.elrevio.sp.browsingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class WidgetServiceTest {
    private Application app;
    private SharedPreferences pref;
    private ShadowAppWidgetManager widgets;
    private int widgetId;
    private ServiceController<WidgetService> service;

    @Before
    public void setUp() throws Exception {
        // WorkManager is reset so that jobs from earlier tests cannot change what is drawn.
        Host.resetWorkManager();
        app = RuntimeEnvironment.getApplication();
        pref = PreferenceManager.getDefaultSharedPreferences(app);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget_main);

        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
        db.execSQL("insert into backgroundTable(name, img) values('day', 'back_day.png')");
        // One image starts in the past and one far in the future, so only main_old.png is due when
        // the widget is first drawn.
        db.execSQL("insert into mainImgTable(start_date, img) values('2020-01-01 00:00:00', 'main_old.png')");
        db.execSQL("insert into mainImgTable(start_date, img) values('2099-01-01 00:00:00', 'main_later.png')");
        for (int i = 1; i <= 3; i++) {
            // Titles "news 1" to "news 3" get dates 2026-12-01 to 2026-12-03.
            db.execSQL("insert into newsTable(title, date, category, link) values(?, ?, 'info', 'link')",
                    new Object[] {"news " + i, "2026-12-0" + i});
        }
        db.close();
        for (String name : new String[] {"back_day.png", "main_old.png", "main_later.png", "main_now.png"}) {
            Host.file(app, name);
        }
        // Built from a plain intent rather than a provider's start request, so no pending start is
        // needed.
        service = Robolectric.buildService(WidgetService.class, new Intent(app, WidgetService.class)).create().startCommand(0, 1);

        waitForDrawn();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    private void waitForDrawn() {
        // Each flag defaults to true, so a key that has not been written yet counts as still
        // updating.
        Host.waitFor(() -> !pref.getBoolean(app.getString(R.string.widget_update_news), true)
                && !pref.getBoolean(app.getString(R.string.widget_update_main), true)
                && !pref.getBoolean(app.getString(R.string.battery_change), true));
    }

    private View shown() {
        return widgets.getViewFor(widgetId);
    }

    private void press(String action) {
        // Every press reuses start id 2 and then waits until the redraw is done, so the next
        // assertion sees the new item.
        service.withIntent(new Intent(app, WidgetService.class).setAction(action)).startCommand(0, 2);
        waitForDrawn();
    }

    @Test
    public void theWidgetShowsItsContents() {
        assertEquals("back_day.png", Host.image(shown(), R.id.widget_back));
        assertEquals("main_old.png", Host.image(shown(), R.id.widget_main_img));
        // News 3, the one with the latest date, is shown first.
        assertEquals("news 3", Host.text(shown(), R.id.widget_news_title));
        assertEquals("2026-12-03", Host.text(shown(), R.id.widget_news_date));
    }

    @Test
    public void newsButtonsMoveWithinTheList() {
        // The list reads 3, 2, 1, and movement stops at both ends: PREV at news 3 and NEXT at news
        // 1 change nothing.
        press("PREV_BUTTON_ACTION");
        assertEquals("news 3", Host.text(shown(), R.id.widget_news_title));
        press("NEXT_BUTTON_ACTION");
        press("NEXT_BUTTON_ACTION");
        assertEquals("news 1", Host.text(shown(), R.id.widget_news_title));
        press("NEXT_BUTTON_ACTION");
        assertEquals("news 1", Host.text(shown(), R.id.widget_news_title));
        press("PREV_BUTTON_ACTION");
        assertEquals("news 2", Host.text(shown(), R.id.widget_news_title));
    }

    @Test
    public void batteryChangeIsShown() {
        // 45 of 50 is 45 / 50 = 90 percent.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        waitForDrawn();
        assertEquals("90%", Host.text(shown(), R.id.widget_battery));
    }

    @Test
    public void mainImageSwapsOnTheTickAfterItsStartDate() throws Exception {
        // The new image's start date is one second from now, in the same format as the seeded
        // rows.
        String soon = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + 1000));
        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
        db.execSQL("insert into mainImgTable(start_date, img) values(?, 'main_now.png')", new Object[] {soon});
        db.close();

        // a tick while the main image is being drawn leaves it alone
        pref.edit().putBoolean(app.getString(R.string.widget_update_main_way), true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        Host.waitFor(() -> true);
        assertFalse(pref.getBoolean(app.getString(R.string.widget_update_main), true));

        // A two-second sleep puts the one-second start date in the past, so the next tick finds
        // main_now.png due.
        Thread.sleep(2000);
        pref.edit().putBoolean(app.getString(R.string.widget_update_main_way), false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // The tick first sets widget_update_main to true; waitForDrawn then waits for it to fall
        // back to false once the new image is drawn.
        Host.waitFor(() -> pref.getBoolean(app.getString(R.string.widget_update_main), true));
        waitForDrawn();
        assertEquals("main_now.png", Host.image(shown(), R.id.widget_main_img));
    }
}
