/*
 * Keeps locally stored background images in step with a server list. It fetches a background XML
 * feed, downloads each listed image into app files named with a back_ prefix, replaces the rows of
 * backgroundTable and deletes back_ files no longer listed. downloadContents drives passes that
 * call downloadData, insertDB and deleteFile in that order over shared fields. Any failure sets
 * missFlg, which skips the later steps, is saved to preferences and starts another pass. The
 * stored update string and the saved miss flag decide whether a pass rewrites anything.
 */
package com.elrevio.sp.browsingapp;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DownloadBackground {

	private Context context;
	/**
	 * Names of back_ files written in the current pass; deleteFile keeps exactly these and removes
	 * other back_ files.
	 */
	private List<String> downloadFileNameList;	// ダウンロードした背景画像一覧
	private SharedPreferences sharedPreferences;

	// 背景画像URL
	private String url = "";
	
	// 画像URL
	private String downloadURLImage = "";
	
	// ユーザエージェント
	private String user_agent = "";
	
	// 背景の欠損があればtrue
	private boolean missFlg = false;
	
	// 背景を更新するかどうかフラグ
	private boolean contentUpdateFlg = false;
	
	// 背景画像リスト
	private List<Map<String, String>> insertListBackground;
	
	// xmlパース時の一時保存
	private Map<String, String> insertMapBackground;
	
	/**
	 * Set to 1 once the root background element is seen, which enables list and update handling,
	 * and nothing here resets it.
	 */
	private int dataNo = 0;

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 */
	public DownloadBackground(Context context) {
		this.context = context;
		
		// URL作成用にid取得
		String service_id = this.context.getString(R.string.service_id);
		String artist_id = this.context.getString(R.string.artist_id);

		// Feed img values starting with this prefix are downloaded; any other img value is stored
		// unchanged.
		this.downloadURLImage = WidgettaConstants.WIDGET_BASE_URL + "bgimg/service_id/" + service_id + "/";
		
		url = WidgettaConstants.WIDGET_BACKGROUND_URL + "service_id/" + service_id + "/artist_id/" + artist_id + "/";

		// ユーザエージェントにアプリバージョンを付加
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo;
		String version = "";
		try {
			packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The app's agent string plus /versionName is appended to the client's default agent in
		// downloadData; if the package lookup fails the version is empty and the agent ends in a
		// slash.
		this.user_agent = context.getString(R.string.user_agent) + "/" + version;
	}

	/**
	 * 背景情報のダウンロード
	 */
	public synchronized void downloadContents() {

		this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		// Up to four passes run: loopCnt goes 1 to 4, and after the fourth the test 4 <= 3 ends
		// the loop even if missFlg is still true.
		int loopCnt = 0;
		do {
			loopCnt++;
			this.missFlg = false;
			// Reset every pass so deleteFile spares only files written in the current pass.
			this.downloadFileNameList = new ArrayList<String>();
			if (!this.missFlg) {
				this.downloadData();
			}
			if (!this.missFlg) {
				this.insertDB();
			}
			if (!this.missFlg) {
				this.deleteFile();
			}

			// 欠損フラグ更新
			SharedPreferences.Editor editor = this.sharedPreferences.edit();
			// Committed after every pass, and the next pass's downloadData reads it as
			// contentUpdateDB. A retry therefore rewrites everything even though the failed pass
			// already saved the matching update string.
			editor.putBoolean(context.getString(R.string.background_miss_flg), this.missFlg);
			editor.commit();

		} while (loopCnt <= 3 && this.missFlg);
	}

	/**
	 * 背景xmlを取得する
	 */
	private void downloadData() {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		params.setParameter(CoreProtocolPNames.USER_AGENT, params.getParameter(CoreProtocolPNames.USER_AGENT).toString() + " "	+ user_agent);
		HttpGet get = new HttpGet();

		String value, tag;
		this.insertListBackground = new ArrayList<Map<String, String>>();
		this.insertMapBackground = new HashMap<String, String>();
		// 1 while inside a depth-2 list element, so depth-3 tags are read as that entry's fields.
		int listTag = 0;
		// 前回の欠損フラグ
		boolean contentUpdateDB = sharedPreferences.getBoolean(context.getString(R.string.background_miss_flg), false);

		try {
			URI uri = new URI(this.url);
			uri.getPath();
			get.setURI(uri);
			
			// Basic認証を行う場合
			String auth_user = App.getStringResource(R.string.webview_basic_auth_id); // ユーザ名部分
			String auth_pwd = App.getStringResource(R.string.webview_basic_auth_pass); // パスワード部分
			if ( ! auth_user.equals("") && ! auth_pwd.equals("")) {
				// 認証情報設定とBasic認証スキーマ選択
				UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(auth_user, auth_pwd);
				AuthScope authScope = new AuthScope(get.getURI().getHost(), get.getURI().getPort());
				// 設定された認証情報と認証スキーマをDefaultHttpClientに設定
				client.getCredentialsProvider().setCredentials(authScope, credentials);
			}

			HttpResponse response = client.execute(get);
			HttpEntity httpEntity = response.getEntity();
			// Read whole, so the connection is free for the image requests made while parsing.
			InputStream inputStream = new ByteArrayInputStream(EntityUtils.toByteArray(httpEntity));

			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(inputStream, "UTF-8");
			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {

				switch (eventType) {

				case XmlPullParser.START_TAG:
					// 深さ
					int depth = parser.getDepth();
					// タグ取得
					tag = parser.getName();

					// 背景情報
					if (depth == 1 && tag.equals("background")) {
						this.dataNo = 1;
					}

					if (depth == 2 && this.dataNo == 1 && tag.equals("list")) {
						listTag = 1;
						this.insertMapBackground = new HashMap<String, String>();
					}

					
					if (depth == 2 && this.dataNo == 1 && tag.equals("update")) {
						// The update flag must be decided before list entries are read, so update
						// has to precede the list elements. Entries before it use whatever
						// contentUpdateFlg held already, false on first use.
						String updateStr = parser.nextText();
						if (!updateStr.equals(this.sharedPreferences.getString(context.getString(R.string.background_update), ""))) {
							this.contentUpdateFlg = true;
						} else {
							this.contentUpdateFlg = false;
							if (contentUpdateDB) {
								// 前回欠損があった場合は更新する
								this.contentUpdateFlg = true;
							}
						}

						SharedPreferences.Editor editor = this.sharedPreferences.edit();
						// The new string is saved even if a later image download fails; the saved
						// miss flag then forces the update on the next pass.
						editor.putString(context.getString(R.string.background_update), updateStr);
						editor.commit();
					}

					// Each child of a list entry is stored under its tag name only when an update
					// is due, and img values are replaced by the local back_ file name from
					// downloadImage.
					if (depth == 3 && listTag == 1) {
						value = parser.nextText();
						if (this.contentUpdateFlg) {
							if (value.length() > 0) {
								if (tag.equals("img")) {
									value = downloadImage(value, value, client, get);
								}
							} else {
								// リストは入っていない
								value = "";
							}
							this.insertMapBackground.put(tag, value);
						}
					}

					break;

				case XmlPullParser.END_TAG:
					tag = parser.getName();
					if ((listTag == 1) && (tag.equals("list"))) {
						// 中身のあるデータのみ加える
						if (this.insertMapBackground != null && this.insertMapBackground.size() > 0) {
							this.insertListBackground.add(this.insertMapBackground);
						}
						listTag = 0;
					}
					break;
				}
				// A failed image download stops parsing at once. The partial list is never
				// written, since insertDB is skipped on a miss.
				if (this.missFlg) {
					break;
				}
				eventType = parser.next();
			}

		} catch (URISyntaxException e) {
			this.missFlg = true;
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			this.missFlg = true;
			e.printStackTrace();
		} catch (IOException e) {
			this.missFlg = true;
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			this.missFlg = true;
			e.printStackTrace();
		}
	}

	/**
	 * 画像のダウンロード
	 * 
	 * @param path 画像のパス
	 * @param url 画像用のURL
	 * @param client
	 * @param get
	 * @return	
	 * 
	 * 画像URLであれば「back_」付きの画像名部分を返し、そうでなければ元のurlを返す
	 */
	private String downloadImage(String path, String url, DefaultHttpClient client, HttpGet get) {
		try {
			// baseURLかどうかのチェック
			if (path.startsWith(this.downloadURLImage)) {
				// The last path segment becomes the file name, for example
				// .../bgimg/service_id/7/sky.png gives back_sky.png; url and path are the same
				// string from downloadData.
				String temp[] = url.split("/");
				int index = temp.length;
				if (index >= 0) {
					url = temp[index-1];
					// 背景画像の認識は最初に「back_」から
					url = "back_" + url;
					URI uri = new URI(path);
					uri.getPath();
					get.setURI(uri);
					
					// Basic認証を行う場合
					String auth_user = App.getStringResource(R.string.webview_basic_auth_id); // ユーザ名部分
					String auth_pwd = App.getStringResource(R.string.webview_basic_auth_pass); // パスワード部分
					if ( ! auth_user.equals("") && ! auth_pwd.equals("")) {
						// 認証情報設定とBasic認証スキーマ選択
						UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(auth_user, auth_pwd);
						AuthScope authScope = new AuthScope(get.getURI().getHost(), get.getURI().getPort());
						// 設定された認証情報と認証スキーマをDefaultHttpClientに設定
						client.getCredentialsProvider().setCredentials(authScope, credentials);
					}

					HttpResponse response = client.execute(get);
					HttpEntity httpEntity = response.getEntity();
					InputStream is = httpEntity.getContent();
					try {
						// An error status is a miss, and its body is not saved.
						if (response.getStatusLine().getStatusCode() >= 300) {
							throw new IOException(path + ": " + response.getStatusLine());
						}
						// Written to the app's files directory under the back_ name, replacing any
						// earlier file of that name.
						FileOutputStream fos = context.openFileOutput(url, Context.MODE_WORLD_READABLE);
						try {
							int size = 0;
							byte[] buf = new byte[1024 * 10];
							while ((size = is.read(buf)) != -1) {
								fos.write(buf, 0, size);
							}
						} finally {
							fos.close();
						}
					} finally {
						is.close();
					}
					// Recorded only after a complete write, so deleteFile keeps the file.
					this.downloadFileNameList.add(url);
				}
			}

		} catch (URISyntaxException e) {
			this.missFlg = true;
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			this.missFlg = true;
			e.printStackTrace();
		} catch (IOException e) {

			this.missFlg = true;
			e.printStackTrace();
		}
		// On failure the back_ name is still returned, but missFlg makes downloadData stop
		// parsing.
		return url;
	}

	/**
	 * データベース挿入
	 */
	private void insertDB() {
		DatabaseHelper dbHelper = new DatabaseHelper(this.context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// 更新が必要な場合のみDB更新
		db.beginTransaction();
		// The delete and inserts share one transaction, and an exception leaves it unmarked, so
		// endTransaction rolls back and the old rows remain.
		try {
			if (this.contentUpdateFlg) {
				// 背景情報
				this.insertBackground(db);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			this.missFlg = true;
		} finally {
			db.endTransaction();
			db.close();
			// Both widget refresh flags are set after any pass without a miss, even when no update
			// was due.
			if (!this.missFlg) {
				SharedPreferences.Editor editor = this.sharedPreferences.edit();
				editor.putBoolean(this.context.getString(R.string.widget_update_back), true);
				editor.putBoolean(this.context.getString(R.string.widget_update_back_small), true);
				editor.commit();
			}
		}
	}

	/**
	 * 背景画像をDBに挿入する
	 * 
	 * @param db
	 */
	private void insertBackground(SQLiteDatabase db) {
		try {
			// Rows are cleared first and re-inserted from the parsed list. If the delete throws,
			// the inserts still run, but the exception then reaches insertDB and the transaction
			// is rolled back.
			db.delete("backgroundTable", null, null);
		} finally {
			for (int count = 0; count < this.insertListBackground.size(); count++) {
				Map<String, String> map = insertListBackground.get(count);
				ContentValues init = new ContentValues();
				// Each value is looked up with the same resource string used as the column name,
				// so that string must also equal the XML child tag it came from.
				init.put(context.getString(R.string.background_name), map.get(context.getString(R.string.background_name)));
				init.put(context.getString(R.string.background_img), map.get(context.getString(R.string.background_img)));
				db.insert("backgroundTable", null, init);
			}
		}
	}

	/**
	 * ファイル削除
	 */
	public void deleteFile() {
		// Runs only on an update pass, and downloadContents calls this only after a pass without a
		// miss, so every downloaded image is in downloadFileNameList.
		if (this.contentUpdateFlg) {
			// ファイル削除
			String fileList[] = this.context.fileList();
			// Only back_ files not written in this pass are deleted, and files without that prefix
			// are never touched.
			for (String file : fileList) {
				boolean deleteFlg = true;
				for (String url : this.downloadFileNameList) {
					if (file.equals(url)) {
						deleteFlg = false;
						break;
					}
				}
				// 先頭に背景を指す「back_」が付加されているものが削除対象
				if (deleteFlg && file.startsWith("back_")) {
					this.context.deleteFile(file);
				}
			}
		}
	}
}
