/*
 * Keeps the main widget updated while it is placed. onCreate runs WidgetUpdateTask every 500 ms on
 * a thread pool and keeps its future in App.WidgetService_scheduledFuture so only one loop is
 * scheduled. It also registers screen, battery and clock receivers on the application context and
 * enqueues the two periodic works. The receivers reach the update task only through flags in the
 * default shared preferences, and screen state is written to SCREEN_ON_FLAG for WidgetProvider's
 * restart check. onStartCommand handles the news buttons, or briefly goes foreground on API 26+;
 * onDestroy undoes the registrations and the schedule.
 */
package com.elrevio.sp.browsingapp;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WidgetService extends Service {
	private static final String TAG = WidgetProvider.class.getName();
    private static final String FILE_NAME = "WidgetPreference";

    // ウィジェット用ＵＩコンポーネント
    private ComponentName component;

    // スレッド・プール
    ScheduledThreadPoolExecutor executor;

    // ウィジェット更新タスク
    private WidgetUpdateTask updateTask;

    // シェアプリファレンス
    private SharedPreferences preference;

    /** スクリーンＯｎ・Ｏｆｆのブロードキャストレシーバ */
    private BroadcastReceiver screenReceiver;

    /** 電池残量のブロードキャストレシーバ */
    private static BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        // Hold the last reported level and scale between broadcasts. The receiver is static, so a
        // single instance is registered and unregistered across service instances.
        int scale = 100;
        int level = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Locks on the receiver itself, so two deliveries cannot interleave their updates of
            // level and scale.
            synchronized (this) {
                if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                    level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                    SharedPreferences.Editor graphicEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    // Stores a percentage; for example, level 45 on scale 200 gives 45*100/200 =
                    // 22 after integer division. battery_change marks that a new value is waiting.
                    graphicEditor.putInt(context.getString(R.string.battery), level*100/scale);
                    graphicEditor.putBoolean(context.getString(R.string.battery_change), true);
                    graphicEditor.commit();
                }
            }
        }
    };

    /** 時計の変化のブロードキャストレシーバ */
    private static BroadcastReceiver clockReceiver = new BroadcastReceiver() {
        // Runs on each ACTION_TIME_TICK. It sets widget_update_main to true only when
        // widget_update_main_way and widget_update_main both read false; a missing key counts as
        // true and leaves everything unchanged.
        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPreferences graphicPref = PreferenceManager.getDefaultSharedPreferences(context);
            if( graphicPref.getBoolean(context.getString(R.string.widget_update_main_way), true)
                || graphicPref.getBoolean(context.getString(R.string.widget_update_main), true) ) {
            } else {
                SharedPreferences.Editor graphicEditor = graphicPref.edit();
                graphicEditor.putBoolean(context.getString(R.string.widget_update_main), true);
                graphicEditor.commit();
            }
        }
    };

    // 更新タスクの実行間隔（ミリ秒）
    private final long REPEAT_INTERVAL_IMG = 500;
    /**
     * Only intents whose action equals one of these strings move the news selection in
     * onStartCommand.
     */
    private String PREV_BUTTON_ACTION = "PREV_BUTTON_ACTION";
    private String NEXT_BUTTON_ACTION = "NEXT_BUTTON_ACTION";

    public WidgetService() {
    }

    /**
     * (非 Javadoc)
     *
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // KEY・コンポーネント
        component = new ComponentName(this, WidgetProvider.class);

        // Sets widget_update_back before the update task is scheduled, so its first run already
        // sees the flag.
        SharedPreferences allPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor graphicEditor = allPref.edit();
        graphicEditor.putBoolean(getString(R.string.widget_update_back), true);
        graphicEditor.commit();

        // サービスのスレッド・プール
        executor = new ScheduledThreadPoolExecutor(2);
        Resources resources = getResources();
        updateTask = new WidgetUpdateTask(this, component, resources);
        // The future is kept in App, not in this instance, so a second onCreate while a loop
        // exists schedules nothing new. onDestroy clears it so a later onCreate can schedule
        // again.
        if( App.WidgetService_scheduledFuture == null && executor != null ) {
            // The first run starts at once and then every 500 ms. At a fixed rate, an overrunning
            // run delays the next one instead of overlapping it.
            App.WidgetService_scheduledFuture = executor.scheduleAtFixedRate(updateTask, 0, REPEAT_INTERVAL_IMG, TimeUnit.MILLISECONDS);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                Log.v("ScreenReceiver", "onReceive: "+action);
                if (action.equals(Intent.ACTION_SCREEN_ON)) {
                    preference = getSharedPreferences(FILE_NAME, Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preference.edit();
                    // "1" marks this service as alive, so WidgetProvider skips its restart on the
                    // unlock that follows.
                    editor.putString("SCREEN_ON_FLAG", "1");
                    editor.commit();
                } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                    preference = getSharedPreferences(FILE_NAME, Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preference.edit();
                    editor.putString("SCREEN_ON_FLAG", "0");
                    editor.commit();
                }
            }
        };
        // Registered on the application context, so onDestroy unregisters on that same context.
        getApplicationContext().registerReceiver(screenReceiver, filter);

        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current battery state
        // right away.
        getApplicationContext().registerReceiver(batteryReceiver, filter);

        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        // ACTION_TIME_TICK fires every minute and reaches only receivers registered at runtime, as
        // here.
        getApplicationContext().registerReceiver(clockReceiver, filter);

        // Enqueued from the service as well, so the works exist even when only onEnabled started
        // it. KEEP leaves an existing schedule as it is.
        Utility.scheduleMain(getApplicationContext(), WidgetService.class, true);
        Utility.scheduleNews(getApplicationContext(), WidgetService.class, true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        String action = intent.getAction();

        // An action means a widget button press. No action means a plain start from a provider,
        // which on API 26+ must be followed quickly by startForeground.
        if( action != null ) {
            // ニュースの前・次ボタン
            if (action.equals(PREV_BUTTON_ACTION)) {
                updateTask.setNewsTopButton();
            }
            else if (action.equals(NEXT_BUTTON_ACTION)){
                updateTask.setNewsBottomButton();
            }
            if (action.equals(PREV_BUTTON_ACTION) || action.equals(NEXT_BUTTON_ACTION)) {
                SharedPreferences graphicPref = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor graphicEditor = graphicPref.edit();
                // Set for both buttons, so the update task sees that the news area changed.
                graphicEditor.putBoolean(getString(R.string.widget_update_news), true);
                graphicEditor.commit();
            }
        }
        else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            setNotificate();
        }
        // If the process is killed, the system recreates the service and redelivers the last
        // intent.
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * (非 Javadoc)
     *
     * @see android.app.Service#onDestroy()
     */
    @Override
	public void onDestroy() {
		Log.v(TAG, "onDestory");
        Context context = getApplicationContext();
        if(screenReceiver != null)
            context.unregisterReceiver(screenReceiver);
        if(batteryReceiver != null)
            context.unregisterReceiver(batteryReceiver);
        if(clockReceiver != null)
            context.unregisterReceiver(clockReceiver);
        if(App.WidgetService_scheduledFuture != null) {
            // Cancelling with interrupt and nulling the shared future lets the next onCreate
            // schedule a fresh loop.
            App.WidgetService_scheduledFuture.cancel(true);
            App.WidgetService_scheduledFuture = null;
        }
        // Stops the pool from accepting new tasks once the periodic task has been cancelled.
        executor.shutdown();

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            // After about one second in the background, the service leaves foreground state while
            // its notification stays posted.
            new AsyncTaskDeleteNotification(1000).execute();
        }
	}

    /**
     * Sleeps sleepTime ms on a background thread, then calls stopForeground with
     * STOP_FOREGROUND_DETACH, which leaves the notification shown but detached from the service.
     */
    class AsyncTaskDeleteNotification extends AsyncTask<Void, Void, Void> {
        private int sleepTime;

        public AsyncTaskDeleteNotification(int sleepTime) {
            this.sleepTime = sleepTime;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... progress) {
            Log.d(TAG, "doInBackground start. [WidgetService]");

            try {
                // If interrupted, it only prints the stack trace and still calls stopForeground,
                // just sooner.
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            stopForeground(Service.STOP_FOREGROUND_DETACH);

            Log.d(TAG, "doInBackground end. [WidgetService]");

            return null;
        }

    }

    /**
     * The channel is created first because on API 26+ a notification must name a channel that
     * already exists.
     */
    private void setNotificate() {
        // Oreo以降で通知チャンネルを作成
        createNotificationChannel();

        // 通知の作成
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "widget_sampleartist");
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(getString(R.string.msg_appwidget_update));
        builder.setSmallIcon(R.drawable.icon);
        builder.setAutoCancel(true);

        // 一定時間後にフォアグラウンドを解除
        new AsyncTaskDeleteNotification(3000).execute();

        // startForeground runs now on the calling thread, and the task started above detaches it
        // about 3000 ms later. nextInt(8999)+1000 gives an id from 1000 to 9998, never 0.
        startForeground(new Random().nextInt(8999) + 1000, builder.build());
    }

    private void createNotificationChannel() {
        // Oreo以降のみ実施
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            // 通知チャンネル設定
            NotificationChannel channel = new NotificationChannel("widget_sampleartist", "Sample Artist", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Sample Artist Widget");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // Creating a channel whose id already exists only refreshes its name and description,
            // so repeating this call each time is harmless.
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * 初回接続時その他（必須メソッド）
     *
     * (非 Javadoc)
     *
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only ever started, never bound; returning null refuses any bind request.
        return null;
    }
}
