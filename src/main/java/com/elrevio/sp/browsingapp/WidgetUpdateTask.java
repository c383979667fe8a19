/*
 * Each run reads the redraw flags for one widget kind and returns at once if none is set.
 * Otherwise it builds a complete RemoteViews from the database and pushes it to every placed
 * instance of the component, then writes those flags back to false. The views show the background
 * and main image files, the news item at newsIndex and the stored battery level. For the main
 * widget, widget_update_main_way stays true for the length of the redraw. newsIndex and newsCount
 * persist between runs and are moved by the prev/next methods, which share the object's lock with
 * run.
 */
package com.elrevio.sp.browsingapp;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Draws the widget of one component when a flag in the default SharedPreferences asks for it, and
 * clears each flag it handled. An absent flag reads true, so a new task draws everything once.
 * The small widget (WidgetProviderSmall) shows the background alone.
 */
public class WidgetUpdateTask implements Runnable {

    private final Context context;
    private final ComponentName component;
    private final Resources resources;
    /**
     * True selects the small layout and the single back-small flag; it is fixed at construction
     * from the component's class name.
     */
    private final boolean small;

    // 表示中のお知らせ（新しい順の位置）と件数
    private int newsIndex = 0;
    /**
     * Refreshed from newsTable on each main redraw, so the next button cannot step past the last
     * item counted at that redraw.
     */
    private int newsCount = 0;

    public WidgetUpdateTask(Context context, ComponentName component, Resources resources) {
        this.context = context;
        this.component = component;
        this.resources = resources;
        this.small = component.getClassName().equals(WidgetProviderSmall.class.getName());
    }

    @Override
    public synchronized void run() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The main widget watches four flags and the small one only its own background flag, so
        // neither task clears the other's flags.
        String[] keys = small
                ? new String[] {resources.getString(R.string.widget_update_back_small)}
                : new String[] {resources.getString(R.string.widget_update_back),
                        resources.getString(R.string.widget_update_main),
                        resources.getString(R.string.widget_update_news),
                        resources.getString(R.string.battery_change)};
        boolean update = false;
        for (String key : keys) {
            // getBoolean defaults to true, so a key never written counts as a request, and any one
            // true flag redraws everything.
            update |= pref.getBoolean(key, true);
        }
        if (!update) {
            return;
        }
        // true while the main image is drawn, so the clock receiver leaves widget_update_main alone
        String mainWay = resources.getString(R.string.widget_update_main_way);
        if (!small) {
            // commit, not apply, so the flag is stored before drawing begins.
            pref.edit().putBoolean(mainWay, true).commit();
        }

        // RemoteViews replaces the whole widget, so every view is set on each redraw
        RemoteViews views = new RemoteViews(context.getPackageName(), small ? R.layout.widget_small : R.layout.widget_main);
        SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
        try {
            // With no background row, or with a row whose file is missing, fileUri returns null
            // and the view gets no image.
            views.setImageViewUri(R.id.widget_back, fileUri(db, "select img from backgroundTable order by id limit 1"));
            if (!small) {
                // start_date is stored in the same yyyy-MM-dd HH:mm:ss text, so comparing strings
                // compares times: the newest row already started is shown, and a row with a future
                // start_date waits until its time is reached.
                String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
                views.setImageViewUri(R.id.widget_main_img, fileUri(db,
                        "select img from mainImgTable where start_date <= ? order by start_date desc limit 1", now));
                setNews(db, views);
                // -1 marks a level that was never stored, and it shows as empty text.
                int battery = pref.getInt(resources.getString(R.string.battery), -1);
                views.setTextViewText(R.id.widget_battery, battery < 0 ? "" : battery + "%");
                // Both buttons use request code 0 for WidgetService; their different actions keep
                // the two PendingIntents distinct.
                views.setOnClickPendingIntent(R.id.widget_news_prev, buttonIntent("PREV_BUTTON_ACTION"));
                views.setOnClickPendingIntent(R.id.widget_news_next, buttonIntent("NEXT_BUTTON_ACTION"));
            }
        } finally {
            // The database is closed before the widget update, which needs only the built views.
            db.close();
        }
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(manager.getAppWidgetIds(component), views);

        // Only the keys read above are cleared, each to false.
        SharedPreferences.Editor editor = pref.edit();
        for (String key : keys) {
            editor.putBoolean(key, false);
        }
        if (!small) {
            editor.putBoolean(mainWay, false);
        }
        editor.commit();
    }

    /**
     * The file named by the query's first column, or null while there is none.
     */
    private Uri fileUri(SQLiteDatabase db, String query, String... args) {
        // args may be empty for a query without placeholders.
        try (Cursor cursor = db.rawQuery(query, args)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // The column holds a bare file name in the app's files directory, as DownloadContents
            // and the tests store it.
            File file = context.getFileStreamPath(cursor.getString(0));
            // A row whose file was deleted also yields null.
            return file.exists() ? Uri.fromFile(file) : null;
        }
    }

    private void setNews(SQLiteDatabase db, RemoteViews views) {
        // Newest date first, with id breaking ties, so each position matches the item the
        // prev/next buttons step through.
        try (Cursor cursor = db.rawQuery("select title, date from newsTable order by date desc, id", null)) {
            newsCount = cursor.getCount();
            // Clamps the saved position: with 3 rows an index of 5 becomes 2; with 0 rows min
            // gives -1 and max makes it 0, so moveToPosition fails and both texts are blank.
            newsIndex = Math.max(0, Math.min(newsIndex, newsCount - 1));
            boolean found = cursor.moveToPosition(newsIndex);
            views.setTextViewText(R.id.widget_news_title, found ? cursor.getString(0) : "");
            views.setTextViewText(R.id.widget_news_date, found ? cursor.getString(1) : "");
        }
    }

    private PendingIntent buttonIntent(String action) {
        Intent intent = new Intent(context, WidgetService.class).setAction(action);
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // 前のお知らせ
    public synchronized void setNewsTopButton() {
        // The index never goes below 0; the change appears only at the next redraw, because no
        // flag is set here.
        if (newsIndex > 0) {
            newsIndex--;
        }
    }

    // 次のお知らせ
    public synchronized void setNewsBottomButton() {
        // newsCount comes from the last redraw; with 0 rows the index stays at 0.
        if (newsIndex < newsCount - 1) {
            newsIndex++;
        }
    }
}
