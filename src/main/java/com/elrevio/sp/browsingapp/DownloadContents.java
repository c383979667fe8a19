/*
 * Downloads the main image list and every image it names, saves each as a private "main_" file,
 * replaces mainImgTable's rows with the list, removes "main_" files the new list no longer names,
 * and raises the widget_update_main flag that WidgetUpdateTask reads. All images are held in
 * memory before any file is written, so an exception while fetching the list or an image changes
 * neither the files, the table nor the flag. The static helpers build the list URL, the HTTP
 * client and the XML rows, and DownloadNewsWorker uses them too. The background download runs
 * after the main one, whether or not the main one threw.
 */
package com.elrevio.sp.browsingapp;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.xmlpull.v1.XmlPullParser;

/**
 * Downloads the main image list and its images into "main_" files and mainImgTable, then the
 * backgrounds through DownloadBackground. A failed download leaves the table and the files as
 * they were.
 */
public class DownloadContents {

	private Context context;

	// 本画像リストのURL
	private String url;

	/**
	 * コンストラクタ
	 *
	 * @param context
	 */
	public DownloadContents(Context context) {
		this.context = context;
		this.url = listUrl(context, WidgettaConstants.WIDGET_MAIN_IMG_URL);
	}

	/**
	 * 本画像と背景のダウンロード
	 */
	public synchronized void downloadContents() {
		// The method is synchronized on this object, so calls through one instance run one at a
		// time; everything sits in one try, so any failure skips every later write.
		try {
			DefaultHttpClient client = createClient();
			// Each row keeps only entries that have both start_date and img; img holds the full
			// image URL until the loop below renames it.
			List<ContentValues> rows = downloadList(client, this.url, "start_date", "img");
			// 画像はすべて取得できてから保存する
			Map<String, byte[]> images = new HashMap<String, byte[]>();
			for (ContentValues row : rows) {
				// The file name is the URL's last path segment with a main_ prefix, so a URL
				// ending in /spring.png is saved as main_spring.png; two URLs ending in the same
				// name share one map entry and the later download wins.
				String[] temp = row.getAsString("img").split("/");
				String name = "main_" + temp[temp.length - 1];
				images.put(name, read(open(client, row.getAsString("img"))));
				// From here the row stores the local file name, which WidgetUpdateTask resolves
				// through getFileStreamPath.
				row.put("img", name);
			}
			// Writing starts only once every image is in memory, so a failed image download writes
			// no file at all.
			for (Map.Entry<String, byte[]> image : images.entrySet()) {
				FileOutputStream fos = context.openFileOutput(image.getKey(), Context.MODE_WORLD_READABLE);
				fos.write(image.getValue());
				fos.close();
			}
			// The table is replaced only after the files are written, so no new row names a file
			// this run did not save.
			replaceRows(context, "mainImgTable", rows);
			// 一覧にない本画像を削除
			for (String file : context.fileList()) {
				// Only main_ files are candidates, so background files are never removed here; a
				// name in the map is kept even if an earlier run wrote it.
				if (file.startsWith("main_") && !images.containsKey(file)) {
					context.deleteFile(file);
				}
			}
			// The flag is set last, so the widget redraws only after both the table and the files
			// are updated.
			setFlag(context, R.string.widget_update_main);
		} catch (Exception e) {
			// The exception is only logged; if it came before the file writes, the old table,
			// files and flag are untouched.
			e.printStackTrace();
		}

		// Outside the try, so the backgrounds are fetched even after the main download failed.
		new DownloadBackground(context).downloadContents();
	}

	/**
	 * base + "service_id/<id>/artist_id/<id>/", the shape of every list's URL
	 */
	static String listUrl(Context context, String base) {
		return base + "service_id/" + context.getString(R.string.service_id)
				+ "/artist_id/" + context.getString(R.string.artist_id) + "/";
	}

	/**
	 * A client that sends the app's user agent after its default one.
	 */
	static DefaultHttpClient createClient() {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		// The app's agent is added after a space to the client's default agent; it comes from App,
		// which sets it in onCreate.
		params.setParameter(CoreProtocolPNames.USER_AGENT, params.getParameter(CoreProtocolPNames.USER_AGENT).toString() + " " + App.getUserAgent());
		return client;
	}

	/**
	 * The body of url, with basic auth when webview_basic_auth_id and _pass are set; a status
	 * of 300 or more fails.
	 */
	static InputStream open(DefaultHttpClient client, String url) throws Exception {
		HttpGet get = new HttpGet(new URI(url));
		String auth_user = App.getStringResource(R.string.webview_basic_auth_id);
		String auth_pwd = App.getStringResource(R.string.webview_basic_auth_pass);
		// Credentials are set only when both resource strings are non-empty, and they are scoped
		// to this URL's host and port.
		if ( ! auth_user.equals("") && ! auth_pwd.equals("")) {
			AuthScope authScope = new AuthScope(get.getURI().getHost(), get.getURI().getPort());
			client.getCredentialsProvider().setCredentials(authScope, new UsernamePasswordCredentials(auth_user, auth_pwd));
		}
		HttpResponse response = client.execute(get);
		// The IOException carries the URL and the status line, and it makes each caller skip all
		// of its writes.
		if (response.getStatusLine().getStatusCode() >= 300) {
			throw new IOException(url + ": " + response.getStatusLine());
		}
		return response.getEntity().getContent();
	}

	/**
	 * Reads the stream in 10 KB chunks into a single array, then closes the stream.
	 */
	private static byte[] read(InputStream is) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[1024 * 10];
		int size;
		while ((size = is.read(buf)) != -1) {
			bytes.write(buf, 0, size);
		}
		is.close();
		return bytes.toByteArray();
	}

	/**
	 * The rows of a list: each depth-2 <list> element, with the text of its children named in
	 * columns; a list element without them is left out.
	 */
	static List<ContentValues> downloadList(DefaultHttpClient client, String url, String... columns) throws Exception {
		List<ContentValues> rows = new ArrayList<ContentValues>();
		List<String> names = Arrays.asList(columns);
		XmlPullParser parser = Xml.newPullParser();
		// The whole body is read into memory before parsing, and it is decoded as UTF-8.
		parser.setInput(new ByteArrayInputStream(read(open(client, url))), "UTF-8");
		ContentValues row = null;
		for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
			if (eventType == XmlPullParser.START_TAG) {
				// Depth 2 means a direct child of the root element, so each <list> under the root
				// starts a new row; a list element at any other depth is ignored.
				if (parser.getDepth() == 2 && parser.getName().equals("list")) {
					row = new ContentValues();
				} else if (parser.getDepth() == 3 && row != null && names.contains(parser.getName())) {
					// Only direct children of a list whose names appear in columns are kept;
					// nextText moves to the child's end tag, and a repeated child overwrites the
					// earlier value.
					row.put(parser.getName(), parser.nextText());
				}
			} else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == 2 && row != null) {
				// 中身のそろったデータのみ加える
				if (row.size() == columns.length) {
					// With columns start_date and img, an entry lacking img has size 1, not 2, so
					// it is dropped rather than inserted with a missing value.
					rows.add(row);
				}
				// Cleared so that children of a later non-list element at depth 2 never reach a
				// finished row.
				row = null;
			}
		}
		return rows;
	}

	/**
	 * Replaces the rows of table in one transaction.
	 */
	static void replaceRows(Context context, String table, List<ContentValues> rows) {
		SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
		// The delete and the inserts share one transaction: if an insert throws, endTransaction
		// runs without setTransactionSuccessful and the old rows come back; an empty list leaves
		// the table empty.
		db.beginTransaction();
		try {
			db.delete(table, null, null);
			for (ContentValues row : rows) {
				// insertOrThrow turns a failed insert into an exception, so the transaction is
				// rolled back.
				db.insertOrThrow(table, null, row);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	static void setFlag(Context context, int key) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// Only true is written here; WidgetUpdateTask writes false back after it redraws, and
		// commit stores the value before returning.
		editor.putBoolean(context.getString(key), true);
		editor.commit();
	}
}
