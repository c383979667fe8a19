/*
 * A WorkManager Worker whose doWork runs one DownloadContents pass with the application context,
 * off the main thread.
 */
package com.elrevio.sp.browsingapp;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class DownloadContentsWorker extends Worker {

    public static final String CONTENTS_TAG = "DownloadContentsWorkerTAG";

    /**
     * @param appContext The application {@link Context}
     * @param workerParams Parameters to setup the internal state of this worker
     */
    public DownloadContentsWorker( @NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        Log.d("ContentValues", "doWork");
        // コンテンツダウンロード
        DownloadContents downloadContents = new DownloadContents(this.getApplicationContext());
        downloadContents.downloadContents();
        // Success is reported whenever downloadContents returns, so WorkManager does not retry
        // this work for a failed download; only a thrown exception ends it otherwise.
        return ListenableWorker.Result.success();
    }

}
