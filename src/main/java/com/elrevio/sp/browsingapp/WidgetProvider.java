/*
 * Handles lifecycle broadcasts for the main home-screen widget. It records in "WidgetPreference"
 * whether the widget is placed (WIDGET_FLAG) and a screen-on marker (SCREEN_ON_FLAG), and starts
 * WidgetService on first placement. On unlock or update broadcasts it restarts the service and
 * re-enqueues both periodic works, but only when the widget is placed and SCREEN_ON_FLAG is "0".
 * WidgetService sets that marker on screen on and off, and this class resets it after each handled
 * broadcast. WidgetProviderSmall keeps its own keys in the same file.
 */
package com.elrevio.sp.browsingapp;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

public class WidgetProvider extends AppWidgetProvider {
	private static final String TAG = WidgetProvider.class.getName();
	private static final String FILE_NAME = "WidgetPreference";
	
	// シェアプリファレンス
	private SharedPreferences preference;

	/**
	 * 初回のウィジェット配置時発生
	 * 
	 * (非 Javadoc)
	 * 
	 * @see android.appwidget.AppWidgetProvider#onEnabled(android.content.Context)
	 */
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);

		// The flags are the strings "1"/"0" in "WidgetPreference", a file that WidgetProviderSmall
		// and WidgetService also read and write.
		preference = context.getSharedPreferences(FILE_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putString("WIDGET_FLAG", "1");
		// Starting at "0" lets the first unlock or update broadcast pass the restart check in
		// onReceive.
		editor.putString("SCREEN_ON_FLAG", "0");
		editor.commit();

		// 値更新用にサービス起動
		try {
			// From API 26 the service must be started with startForegroundService. WidgetService
			// then calls startForeground from onStartCommand, because this intent carries no
			// action.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
				context.startForegroundService(new Intent(context, WidgetService.class));
			} else {
				context.startService(new Intent(context, WidgetService.class));
			}
		} catch (Exception e){
			// A refused start is only logged, and WIDGET_FLAG stays "1" either way.
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * ウィジェットのアップデート時発生
	 * 
	 * (非 Javadoc)
	 * 
	 * @see android.appwidget.AppWidgetProvider#onUpdate(android.content.Context,
	 *      android.appwidget.AppWidgetManager, int[])
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.v(TAG, "onUpdate");
		// Only logs and delegates; no widget views are updated here.
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
	/**
	 * ウィジェット変更時発生
	 * 
	 * (非 Javadoc)
	 * 
	 * @see android.appwidget.AppWidgetProvider#onAppWidgetOptionsChanged(android.content.Context,
	 *      android.appwidget.AppWidgetManager, int, android.os.Bundle)
	 */
	@Override
	public void onAppWidgetOptionsChanged(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId,
			Bundle newOptions) {
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
	}
	
	/**
	 * ブロードキャストを受け取ったときの処理
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// super routes the standard widget broadcasts to onEnabled, onUpdate and the other
		// callbacks before the handling below.
		super.onReceive(context, intent);

		if( intent.getAction().equals(Intent.ACTION_USER_PRESENT)
            || intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) ) {

			preference = context.getSharedPreferences(FILE_NAME, Activity.MODE_PRIVATE);
			String flag = preference.getString("WIDGET_FLAG", "0");
			String on_flag = preference.getString("SCREEN_ON_FLAG", "0");
			// Example: while WidgetService runs, screen-on sets SCREEN_ON_FLAG to "1", so the next
			// unlock skips the restart. If the service is gone, the flag stays "0" and the unlock
			// restarts it.
			if( flag.equals("1") && on_flag.equals("0") ) {
				App.createUserAgent();
				Log.v(TAG, "Restart Service");

				try {
					if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
						context.startForegroundService(new Intent(context, WidgetService.class));
					} else {
						context.startService(new Intent(context, WidgetService.class));
					}
				} catch (Exception e){
					Log.e(TAG, e.getMessage());
				}

				App.createUserAgent();
				// With KEEP, these calls leave works that are already enqueued on their current
				// schedule.
				Utility.scheduleMain(context, WidgetService.class, true);
				Utility.scheduleNews(context, WidgetService.class, true);
			}

			// Reset whether or not a restart happened, so the next broadcast restarts the service
			// unless a screen-on in between sets "1" again.
			preference = context.getSharedPreferences(FILE_NAME, Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = preference.edit();
			editor.putString("SCREEN_ON_FLAG", "0");
			editor.commit();
		}
		
	}

	/**
	 * ウィジェット削除時発生
	 * 
	 * (非 Javadoc)
	 * 
	 * @see android.appwidget.AppWidgetProvider#onDisabled(android.content.Context)
	 */
	@Override
	public void onDisabled(Context context) {
		// Runs when the last widget is removed: clears both flags, stops the service, and, unless
		// the small widget that shares them is placed, cancels both work tags before calling super.
		Log.v(TAG, "onDisabled");
		preference = context.getSharedPreferences(FILE_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putString("WIDGET_FLAG", "0");
		editor.putString("SCREEN_ON_FLAG", "0");
		editor.commit();

		context.stopService(new Intent(context, WidgetService.class));

		if( ! preference.getString("WIDGET_FLAG_SMALL", "0").equals("1") ) {
			Utility.scheduleMain(context, WidgetService.class, false);
			Utility.scheduleNews(context, WidgetService.class, false);
		}

		super.onDisabled(context);
	}

}
