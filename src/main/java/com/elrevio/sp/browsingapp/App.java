package com.elrevio.sp.browsingapp;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import java.util.concurrent.ScheduledFuture;

/**
 * The application: reads and writes the user settings in DatabaseHelper's user_settings table,
 * serves the app's resources to the static helpers, keeps the HTTP user agent and the state that
 * the services and Utility share, and hands WorkManager its configuration.
 */
public class App extends Application implements Configuration.Provider {

    // Utility.scheduleMain / scheduleNews のロック
    public static final Object Utility_mainSet = new Object();
    public static final Object Utility_newsSet = new Object();

    // 更新タスクのスケジュール（サービスを作り直しても二重に動かさない）
    public static ScheduledFuture<?> WidgetService_scheduledFuture;
    public static ScheduledFuture<?> WidgetServiceSmall_scheduledFuture;

    private static App instance;

    // ユーザエージェント
    private static String userAgent;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        createUserAgent();
    }

    /**
     * The value stored under key, or null when the key has none.
     */
    public static String getUserSettingValue(String key) {
        SQLiteDatabase db = new DatabaseHelper(instance).getReadableDatabase();
        try (Cursor cursor = db.rawQuery("select value from user_settings where key = ?", new String[] {key})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            db.close();
        }
    }

    /**
     * Key is user_settings' primary key, so an existing value is replaced.
     */
    public static void setUserSettingValue(String key, String value) {
        SQLiteDatabase db = new DatabaseHelper(instance).getWritableDatabase();
        try {
            db.execSQL("insert or replace into user_settings(key, value) values(?, ?)", new Object[] {key, value});
        } finally {
            db.close();
        }
    }

    public static String getStringResource(int id) {
        return instance.getString(id);
    }

    public static int getIntegerResource(int id) {
        return instance.getResources().getInteger(id);
    }

    /**
     * The same agent that DownloadBackground makes: R.string.user_agent + "/" + versionName.
     */
    public static void createUserAgent() {
        userAgent = instance.getString(R.string.user_agent) + "/" + Utility.getVersionName(instance);
    }

    public static String getUserAgent() {
        return userAgent;
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
