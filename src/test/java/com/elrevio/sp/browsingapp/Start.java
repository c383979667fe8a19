/*
 * Runs the whole app under Robolectric against a local ContentsServer that serves the
 * stubs/contents folder. It places the main widget and then the small one, and runs the service
 * that each placement asks for. It then sends a battery change and a NEXT press, and prints both
 * widget views after each step. Each print waits first on a condition read from the widget views
 * through Host, so what is printed is the drawn result and not an earlier state.
 */
package com.elrevio.sp.browsingapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;

import contentsserver.ContentsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.nio.file.Paths;

/**
 * The start (README): the app in Robolectric, with the contents server's stand-in from stubs/. It
 * does the home screen's and the system's part: places both widgets, runs the services they start,
 * sends a battery change and a NEXT press, and prints what the widgets show after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the widget manager; it hands out widget ids and returns the view that a provider
     * last pushed for an id.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * Widget ids from createWidget, assigned inside the test, so main() and show() work only after
     * placement.
     */
    private int main;
    private int small;

    private View main() {
        return widgets.getViewFor(main);
    }

    private void show(String step) {
        System.out.println("\n== " + step);
        System.out.println("main widget:  background " + Host.image(main(), R.id.widget_back)
                + ", main image " + Host.image(main(), R.id.widget_main_img)
                + ", news \"" + Host.text(main(), R.id.widget_news_title) + "\" " + Host.text(main(), R.id.widget_news_date)
                + ", battery " + Host.text(main(), R.id.widget_battery));
        System.out.println("small widget: background " + Host.image(widgets.getViewFor(small), R.id.widget_back));
    }

    private <T extends android.app.Service> ServiceController<T> startService(Class<T> service) {
        // Builds the service from the intent that the app last asked to start, so each call must
        // follow the createWidget whose provider issued that start; with none pending there is no
        // intent to build from. Start id 1 marks the first command.
        return Robolectric.buildService(service, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    @Test
    public void start() throws Exception {
        ContentsServer server = Host.startServer(Paths.get("stubs/contents"));
        main = widgets.createWidget(WidgetProvider.class, R.layout.widget_main);
        // Placing a widget and then starting its service is kept pairwise, because each
        // startService takes the next pending start request.
        ServiceController<WidgetService> service = startService(WidgetService.class);
        small = widgets.createWidget(WidgetProviderSmall.class, R.layout.widget_small);
        ServiceController<WidgetServiceSmall> serviceSmall = startService(WidgetServiceSmall.class);
        // An empty text or image name counts as not drawn yet, so this waits until the news and
        // main image from the server, and both backgrounds, have reached the views.
        Host.waitFor(() -> !Host.text(main(), R.id.widget_news_title).isEmpty()
                && !Host.image(main(), R.id.widget_main_img).isEmpty()
                && !Host.image(main(), R.id.widget_back).isEmpty()
                && !Host.image(widgets.getViewFor(small), R.id.widget_back).isEmpty());
        show("both widgets placed, contents and news downloaded");

        // Level 45 of scale 50 is 45 / 50 = 90 percent, which is the text the next wait expects.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        Host.waitFor(() -> Host.text(main(), R.id.widget_battery).equals("90%"));
        show("battery changed: level 45 of 50");

        // The current title is kept so the wait can tell that NEXT moved to another item; start id
        // 2 follows the first command's id 1.
        String news = Host.text(main(), R.id.widget_news_title);
        service.withIntent(new Intent(app, WidgetService.class).setAction("NEXT_BUTTON_ACTION")).startCommand(0, 2);
        Host.waitFor(() -> !Host.text(main(), R.id.widget_news_title).equals(news));
        show("NEXT pressed");

        // Both services are destroyed before the server stops, so no download is left aimed at a
        // closed port.
        service.destroy();
        serviceSmall.destroy();
        server.stop();
    }
}
