/*
 * Stores small pieces of app state and schedules the periodic background downloads. The version-up
 * and new-install flags go through App's user-setting store as the strings "1" or "0". Push,
 * token, whitelist and review values go into the private SharedPreferences file "pref", and each
 * call opens that file by name and commits synchronously. scheduleMain and scheduleNews enqueue or
 * cancel two unique periodic WorkManager jobs; the widget providers and WidgetService call them
 * when a widget is placed, revived or removed.
 */
package com.elrevio.sp.browsingapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class Utility {
    private static final String TAG = "Utility";

    /**
     * Only the exact string "1" gives true; an absent setting (null) or "0" gives false.
     */
    static public boolean getVersionUp(Context context) {
        String cversion = App.getUserSettingValue("version_up");
        return cversion != null && cversion.equals("1");
    }

    /**
     * Writes "1" or "0" instead of removing the setting, so after any save the getter never sees
     * null.
     */
    static public void saveVersionUp(Context context, boolean value) {
        if( value ) {
            App.setUserSettingValue("version_up", "1");
        } else {
            App.setUserSettingValue("version_up", "0");
        }
    }

    /**
     * Same "1"/"0" encoding as version_up, kept under the separate key "new_install".
     */
    static public boolean getNewInstall(Context context) {
        String cversion = App.getUserSettingValue("new_install");
        return cversion != null && cversion.equals("1");
    }

    static public void saveNewInstall(Context context, boolean value) {
        if( value ) {
            App.setUserSettingValue("new_install", "1");
        } else {
            App.setUserSettingValue("new_install", "0");
        }
    }

    static public void savePushVibrationFlag(Context context, boolean flag) {
        // commit() writes to disk before returning. Each getter must use the same file name and
        // key as its setter, or it silently reads the default.
        SharedPreferences pref = context.getSharedPreferences("pref", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("push_vibration_flag", flag);
        editor.commit();
    }

    static public boolean getPushVibrationFlag(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref", Activity.MODE_PRIVATE);
        // Defaults to true, so vibration stays on until false has been saved.
        return pref.getBoolean("push_vibration_flag", true);
    }

    static public void savePushFlag(Context context, boolean flag) {
        SharedPreferences pref = context.getSharedPreferences("pref", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("push_flag", flag);
        editor.commit();
    }

    static public boolean getPushFlag(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref", Activity.MODE_PRIVATE);
        // Defaults to true when nothing has been saved yet.
        return pref.getBoolean("push_flag", true);
    }

    /**
     * Looks up this app's own package. NameNotFoundException becomes null, so callers must accept
     * a null version name.
     */
    static public String getVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
    
    static public void savePushUrl(Context context, String url) {
        SharedPreferences pref = context.getSharedPreferences("pref", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("push_url", url);
        editor.commit();
    }

    static public String getPushUrl(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref", Activity.MODE_PRIVATE);
        // Returns an empty string, not null, when nothing was saved, unlike the registration id
        // and device token getters.
        return pref.getString("push_url", "");
    }

    static public void savePushId(Context context, int id) {
        SharedPreferences pref = context.getSharedPreferences("pref", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("push_id", id);
        editor.commit();
    }

    static public int getPushId(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref", Activity.MODE_PRIVATE);
        return pref.getInt("push_id", 0);
    }


    static public void saveRegistrationId(Context context, String id) {
        SharedPreferences pref = context.getSharedPreferences("pref", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("registration_id", id);
        editor.commit();
    }

    static public String getRegistrationId(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref", Activity.MODE_PRIVATE);
        // Returns null when never stored, so callers can test for absence.
        return pref.getString("registration_id", null);
    }


    static public void saveDeviceToken(Context context, String device_token) {
        SharedPreferences pref = context.getSharedPreferences("pref", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("sp_key_device_token", device_token);
        editor.commit();
    }

    static public String getDeviceToken(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref", Activity.MODE_PRIVATE);
        return pref.getString("sp_key_device_token", null);
    }


    static public void saveWhiteListUpdate(Context context, Date date) {
        SharedPreferences pref = context.getSharedPreferences("pref", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Stored as epoch milliseconds; date must be non-null because getTime() is called on it.
        editor.putLong("sp_whitelist_update", date.getTime());
        editor.commit();
    }

    static public Date getWhiteListUpdate(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref", Activity.MODE_PRIVATE);
        // With nothing stored this returns new Date(0), the Unix epoch, which is earlier than any
        // real update time.
        return new Date(pref.getLong("sp_whitelist_update", 0));
    }


    /**
     * The lock serialises enqueue and cancel. The work is unique under its tag's name, so a
     * request made while one is enqueued is dropped; the tag is what cancellation uses.
     */
    static public void scheduleMain(Context context, Class<?> service_class, boolean schedule) {
        synchronized(App.Utility_mainSet) {
            if( schedule ) {
                try {
                    // The period is Settings.getUpdateInterval(context) hours. Constraints.NONE
                    // lets the work run whatever the network or charging state.
                    PeriodicWorkRequest downloadContentsWorkerRequest = new PeriodicWorkRequest.Builder(
                            DownloadContentsWorker.class,
                            Settings.getUpdateInterval(context),
                            TimeUnit.HOURS ).setConstraints(Constraints.NONE)
                            .addTag(DownloadContentsWorker.CONTENTS_TAG)
                            .build();

                    // The same CONTENTS_TAG string is both the unique name and the tag. Because of
                    // KEEP, a changed interval only takes effect after the work is cancelled and
                    // enqueued again.
                    WorkManager.getInstance(context).enqueueUniquePeriodicWork(DownloadContentsWorker.CONTENTS_TAG,
                            ExistingPeriodicWorkPolicy.KEEP, downloadContentsWorkerRequest);
                } catch (Exception e){
                    // Any failure to build or enqueue is only logged, and the caller is not told.
                    Log.e(TAG, e.getMessage());
                }

            } else {
                // Cancels every work item carrying this tag, whichever code enqueued it.
                WorkManager.getInstance(context).cancelAllWorkByTag(DownloadContentsWorker.CONTENTS_TAG);
            }
        }
    }

    /**
     * Follows the same pattern as scheduleMain but with its own lock object, a fixed one-hour
     * period, and "DownloadNewsWorkerTAG" as both unique name and tag.
     */
    static public void scheduleNews(Context context, Class<?> service_class, boolean schedule) {
        // A separate lock from scheduleMain's, so a content call and a news call never block each
        // other.
        synchronized(App.Utility_newsSet) {
            if( schedule ) {
                try {
                    PeriodicWorkRequest downloadNewsWorkerRequest = new PeriodicWorkRequest.Builder(
                            DownloadNewsWorker.class,
                            1,
                            TimeUnit.HOURS ).setConstraints(Constraints.NONE)
                            .addTag("DownloadNewsWorkerTAG")
                            .build();

                    WorkManager.getInstance(context).enqueueUniquePeriodicWork("DownloadNewsWorkerTAG",
                            ExistingPeriodicWorkPolicy.KEEP, downloadNewsWorkerRequest);

                } catch (Exception e){
                    Log.e(TAG, e.getMessage());
                }
            } else {
                WorkManager.getInstance(context).cancelAllWorkByTag("DownloadNewsWorkerTAG");
            }
        }
    }

    static public void saveReviewStatus(Context context, int status) {
        SharedPreferences pref = context.getSharedPreferences("pref", Activity.MODE_PRIVATE);
        // Same commit-on-write pattern as the other setters, using a chained editor.
        pref.edit().putInt("review_status", status)
                .commit();
    }
    
    static public int getReviewStatus(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref", Activity.MODE_PRIVATE);
        // When nothing is stored, the default comes from the integer resource
        // review_mode_default_value, so it can differ by resource configuration.
        return pref.getInt("review_status", App.getIntegerResource(R.integer.review_mode_default_value));
    }
}
