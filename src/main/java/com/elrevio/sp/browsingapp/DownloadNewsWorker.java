package com.elrevio.sp.browsingapp;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Hourly work: replaces newsTable's rows with the news list and asks the widget to redraw its
 * news. A failed download leaves the rows as they were.
 */
public class DownloadNewsWorker extends Worker {

    public DownloadNewsWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        Log.d("ContentValues", "doWork news");
        Context context = getApplicationContext();
        try {
            String url = DownloadContents.listUrl(context, WidgettaConstants.WIDGET_NEWS_URL);
            DownloadContents.replaceRows(context, "newsTable", DownloadContents.downloadList(
                    DownloadContents.createClient(), url, "title", "date", "category", "link"));
            DownloadContents.setFlag(context, R.string.widget_update_news);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // DownloadContentsWorker と同じく常に成功を返す
        return ListenableWorker.Result.success();
    }
}
