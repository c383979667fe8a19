/*
 * An IntentService that, for each start intent, runs a DownloadContents pass with the application
 * context on its worker thread.
 */
package com.elrevio.sp.browsingapp;

import android.app.IntentService;
import android.content.Intent;

public class DownloadContentsService extends IntentService {

	/**
	 * コンストラクタ
	 */
	public DownloadContentsService() {
		// ワーカースレッド名をつける
		super("DownloadContentsService");

	}

	/**
	 * サービス開始時実行メソッド
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		// コンテンツダウンロード
		DownloadContents downloadContents = new DownloadContents(this.getApplicationContext());
		downloadContents.downloadContents();

	}

	@Override
	public void onDestroy() {	// サービス停止
		super.onDestroy();
	}

}
