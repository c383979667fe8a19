/*
 * Handles the same lifecycle for the small widget as WidgetProvider does for the main one. It uses
 * the same "WidgetPreference" file with _SMALL keys and drives WidgetServiceSmall. It reacts only
 * to unlock broadcasts, not widget update broadcasts. Before cancelling the content and news works
 * it shares with the main widget, it checks the main widget's flag.
 */
package com.elrevio.sp.browsingapp;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

public class WidgetProviderSmall extends AppWidgetProvider {
	private static final String TAG = WidgetProviderSmall.class.getName();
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
		
		// Writes only the _SMALL keys and leaves the main widget's flags alone, so both widgets
		// can be placed at once.
		preference = context.getSharedPreferences(FILE_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putString("WIDGET_FLAG_SMALL", "1");
		editor.putString("SCREEN_ON_FLAG_SMALL", "0");
		editor.commit();

		// 値更新用にサービス起動
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			context.startForegroundService(new Intent(context, WidgetServiceSmall.class));
		} else {
			context.startService(new Intent(context, WidgetServiceSmall.class));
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
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
	/**
	 * ブロードキャストを受け取ったときの処理
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		// Only ACTION_USER_PRESENT is handled here; update broadcasts reach just onUpdate through
		// super.
		if( intent.getAction().equals(Intent.ACTION_USER_PRESENT) ) {
			preference = context.getSharedPreferences(FILE_NAME, Activity.MODE_PRIVATE);
			String flag = preference.getString("WIDGET_FLAG_SMALL", "0");
			String on_flag = preference.getString("SCREEN_ON_FLAG_SMALL", "0");
			// Restarts only when the small widget is placed and SCREEN_ON_FLAG_SMALL reads "0".
			if( flag.equals("1") && on_flag.equals("0") ) {
				Log.v(TAG, "Restart Service");
				App.createUserAgent();
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
					context.startForegroundService(new Intent(context, WidgetServiceSmall.class));
				} else {
					context.startService(new Intent(context, WidgetServiceSmall.class));
				}
				App.createUserAgent();
                // These are the same unique works the main widget enqueues. With KEEP, whichever
                // provider enqueues first sets the schedule, and later calls change nothing.
                Utility.scheduleMain(context, WidgetServiceSmall.class, true);
                Utility.scheduleNews(context, WidgetServiceSmall.class, true);
			}

			// Reset after every unlock, whether or not the service was restarted.
			preference = context.getSharedPreferences(FILE_NAME, Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = preference.edit();
			editor.putString("SCREEN_ON_FLAG_SMALL", "0");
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
		Log.v(TAG, "onDisabled");

		// Cleared before the check below, which then reads only the main widget's WIDGET_FLAG from
		// the same file.
		preference = context.getSharedPreferences(FILE_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putString("WIDGET_FLAG_SMALL", "0");
		editor.putString("SCREEN_ON_FLAG_SMALL", "0");
		editor.commit();
		
		// Stops only the small widget's service; the main widget's WidgetService is left running.
		context.stopService(new Intent(context, WidgetServiceSmall.class));

        // The works are shared with WidgetProvider, so they are cancelled only when the main
        // widget is not placed either.
        if( ! preference.getString("WIDGET_FLAG", "0").equals("1") ) {
            Utility.scheduleMain(context, WidgetServiceSmall.class, false);
            Utility.scheduleNews(context, WidgetServiceSmall.class, false);
        }

		super.onDisabled(context);
	}

}
