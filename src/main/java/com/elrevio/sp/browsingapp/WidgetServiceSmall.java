package com.elrevio.sp.browsingapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Started service that drives the small widget: it runs a WidgetUpdateTask for
 * WidgetProviderSmall every 500 ms and records screen on/off as SCREEN_ON_FLAG_SMALL. The start
 * (the foreground notification) comes from WidgetService; the main widget's battery and clock
 * receivers are not registered here.
 */
public class WidgetServiceSmall extends WidgetService {
    private static final String FILE_NAME = "WidgetPreference";

    // 更新タスクの実行間隔（ミリ秒）
    private static final long REPEAT_INTERVAL_IMG = 500;

    /** スクリーンＯｎ・Ｏｆｆのブロードキャストレシーバ */
    private BroadcastReceiver screenReceiver;

    /**
     * WidgetService.onCreate sets up the main widget, so it is not called.
     */
    @Override
    public void onCreate() {
        ComponentName component = new ComponentName(this, WidgetProviderSmall.class);

        SharedPreferences.Editor graphicEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        graphicEditor.putBoolean(getString(R.string.widget_update_back_small), true);
        graphicEditor.commit();

        executor = new ScheduledThreadPoolExecutor(1);
        WidgetUpdateTask updateTask = new WidgetUpdateTask(this, component, getResources());
        if( App.WidgetServiceSmall_scheduledFuture == null ) {
            App.WidgetServiceSmall_scheduledFuture = executor.scheduleAtFixedRate(updateTask, 0, REPEAT_INTERVAL_IMG, TimeUnit.MILLISECONDS);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences.Editor editor = getSharedPreferences(FILE_NAME, Activity.MODE_PRIVATE).edit();
                editor.putString("SCREEN_ON_FLAG_SMALL", intent.getAction().equals(Intent.ACTION_SCREEN_ON) ? "1" : "0");
                editor.commit();
            }
        };
        getApplicationContext().registerReceiver(screenReceiver, filter);

        Utility.scheduleMain(getApplicationContext(), WidgetServiceSmall.class, true);
        Utility.scheduleNews(getApplicationContext(), WidgetServiceSmall.class, true);
    }

    /**
     * WidgetService.onDestroy unregisters the main widget's receivers, so it is not called.
     */
    @Override
    public void onDestroy() {
        getApplicationContext().unregisterReceiver(screenReceiver);
        if( App.WidgetServiceSmall_scheduledFuture != null ) {
            App.WidgetServiceSmall_scheduledFuture.cancel(true);
            App.WidgetServiceSmall_scheduledFuture = null;
        }
        executor.shutdown();
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            new AsyncTaskDeleteNotification(1000).execute();
        }
    }
}
