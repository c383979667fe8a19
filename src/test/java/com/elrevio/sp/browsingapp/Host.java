package com.elrevio.sp.browsingapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.work.impl.WorkManagerImpl;

import contentsserver.ContentsServer;

import org.robolectric.util.ReflectionHelpers;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

/**
 * What the tests and the start run do in Android's place: wait as the system would, start the
 * contents server's stand-in, and read what a widget shows.
 */
public class Host {

    /** WorkManager's singleton outlives an Application in the same sandbox. */
    public static void resetWorkManager() {
        WorkManagerImpl.setDelegate(null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
    }

    /** Lets the main looper, WorkManager and the services' threads run until condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The stand-in, at the port that the app's widget_base_url names. */
    public static ContentsServer startServer(Path root) throws Exception {
        return new ContentsServer(root, URI.create(WidgettaConstants.WIDGET_BASE_URL).getPort());
    }

    public static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /** The name of the file that an ImageView shows, "" for none. */
    public static String image(View widget, int id) {
        Uri uri = ReflectionHelpers.getField(widget.findViewById(id), "mUri");
        return uri == null ? "" : uri.getLastPathSegment();
    }

    /** Puts an image where DownloadBackground and DownloadContents keep theirs. */
    public static void file(Context context, String name) throws Exception {
        Files.copy(Paths.get("stubs/contents/bgimg/service_id/1/day.png"), context.getFileStreamPath(name).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }
}
