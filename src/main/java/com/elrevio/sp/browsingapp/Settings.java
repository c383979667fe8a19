package com.elrevio.sp.browsingapp;

import android.content.Context;

/**
 * The user's settings that the app reads; they are kept in App's user settings.
 */
public class Settings {

    /**
     * Hours between two contents downloads: the user's update_interval, else
     * R.integer.update_interval_default.
     */
    public static int getUpdateInterval(Context context) {
        String value = App.getUserSettingValue("update_interval");
        if (value == null) {
            return context.getResources().getInteger(R.integer.update_interval_default);
        }
        return Integer.parseInt(value);
    }
}
