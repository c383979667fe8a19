/*
 * Checks how the two widget providers react to system broadcasts: enabling and disabling, the
 * screen-on and unlock sequence, and a widget update. Each check reads the provider's string flags
 * in the "WidgetPreference" file, the service start and stop requests recorded by Robolectric, and
 * the unfinished WorkManager jobs under the two download tags. Services are built from the
 * provider's own start request, so each enable step has to come before the matching startedService
 * call. WorkManager is reset before each test, so job counts begin at zero.
 */
package com.elrevio.sp.browsingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {
    private Application app;
    private SharedPreferences pref;

    @Before
    public void setUp() {
        Host.resetWorkManager();
        app = RuntimeEnvironment.getApplication();
        // Mode 0 is the private mode; the providers keep their flags here, apart from the default
        // preferences.
        pref = app.getSharedPreferences("WidgetPreference", 0);
    }

    private void broadcast(String action, Class<?> provider) {
        // The explicit component sends the broadcast only to the named provider, so the main and
        // small providers can be driven one at a time.
        app.sendBroadcast(new Intent(action).setComponent(new ComponentName(app, provider)));
        // The condition already holds, so this step waits on no particular state.
        Host.waitFor(() -> true);
    }

    private String flag(String name) {
        return pref.getString(name, null);
    }

    /** Runs the service that the provider started, as Android would, and checks its notification. */
    private <T extends Service> ServiceController<T> startedService(Class<T> serviceClass) {
        // Consumes the pending start request, so a second call needs a new start from a provider.
        // The class check fails if the provider started a different service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), started.getComponent().getClassName());
        ServiceController<T> service = Robolectric.buildService(serviceClass, started).create().startCommand(0, 1);
        // The service is expected to go to the foreground with a notification titled with the app
        // name and carrying the widget update message.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.msg_appwidget_update), notification.extras.getString(Notification.EXTRA_TEXT));
        return service;
    }

    private int works(String tag) throws Exception {
        int enqueued = 0;
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosByTag(tag).get()) {
            // Enqueued, running and blocked jobs count; succeeded, failed and cancelled ones do
            // not. The get() blocks until the query completes.
            enqueued += info.getState().isFinished() ? 0 : 1;
        }
        return enqueued;
    }

    private void assertWorks(int count) throws Exception {
        // Both download jobs are expected to move together: one each while a widget is placed,
        // none after the last one is removed.
        assertEquals(count, works("DownloadContentsWorkerTAG"));
        assertEquals(count, works("DownloadNewsWorkerTAG"));
    }

    @Test
    public void placingAndRemovingTheMainWidget() throws Exception {
        // Enabling sets WIDGET_FLAG to "1", starts WidgetService and enqueues one job per tag;
        // disabling reverses all three.
        broadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED, WidgetProvider.class);
        assertEquals("1", flag("WIDGET_FLAG"));
        ServiceController<WidgetService> service = startedService(WidgetService.class);
        assertWorks(1);

        broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED, WidgetProvider.class);
        assertEquals("0", flag("WIDGET_FLAG"));
        assertEquals(WidgetService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertWorks(0);
        service.destroy();
    }

    @Test
    public void unlockRestartsOnlyAPlacedWidgetWithNoScreenOnRecorded() throws Exception {
        broadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED, WidgetProvider.class);
        ServiceController<WidgetService> service = startedService(WidgetService.class);

        // Screen-on is a plain broadcast, so it reaches whatever receiver records SCREEN_ON_FLAG;
        // the unlock that follows then starts nothing and clears the flag to "0".
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.waitFor(() -> "1".equals(flag("SCREEN_ON_FLAG")));
        broadcast(Intent.ACTION_USER_PRESENT, WidgetProvider.class);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("0", flag("SCREEN_ON_FLAG"));

        // An update broadcast starts the service again and leaves one job per tag, with no
        // duplicates.
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, WidgetProvider.class);
        assertEquals(WidgetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertWorks(1);

        // Screen-on followed by screen-off leaves the flag at "0".
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.waitFor(() -> "0".equals(flag("SCREEN_ON_FLAG")));

        broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED, WidgetProvider.class);
        // After disabling, an unlock starts no service even with the flag at "0".
        broadcast(Intent.ACTION_USER_PRESENT, WidgetProvider.class);
        assertNull(shadowOf(app).getNextStartedService());
        service.destroy();
    }

    @Test
    public void theSmallWidget() throws Exception {
        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
        // One background row, plus a file of the same name, gives the small service an image to
        // draw.
        db.execSQL("insert into backgroundTable(name, img) values('day', 'back_day.png')");
        db.close();
        Host.file(app, "back_day.png");
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // placing the first widget enables its provider
        int widgetId = shadowOf(manager).createWidget(WidgetProviderSmall.class, R.layout.widget_small);

        // Placing the widget alone is enough to set the small provider's flag and start its
        // service.
        assertEquals("1", flag("WIDGET_FLAG_SMALL"));
        ServiceController<WidgetServiceSmall> service = startedService(WidgetServiceSmall.class);
        Host.waitFor(() -> Host.image(shadowOf(manager).getViewFor(widgetId), R.id.widget_back).equals("back_day.png"));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.waitFor(() -> "1".equals(flag("SCREEN_ON_FLAG_SMALL")));
        // With the screen-on flag at "1", the first unlock starts nothing; the second, with no new
        // screen-on in between, starts WidgetServiceSmall again.
        broadcast(Intent.ACTION_USER_PRESENT, WidgetProviderSmall.class);
        assertNull(shadowOf(app).getNextStartedService());
        broadcast(Intent.ACTION_USER_PRESENT, WidgetProviderSmall.class);
        assertEquals(WidgetServiceSmall.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // the main widget, still placed, keeps the works
        broadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED, WidgetProvider.class);
        // The main provider is enabled first, so disabling the small one stops only its own
        // service, and the download jobs stay at one each.
        broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED, WidgetProviderSmall.class);
        assertEquals("0", flag("WIDGET_FLAG_SMALL"));
        assertEquals(WidgetServiceSmall.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertWorks(1);
        service.destroy();
    }
}
