/*
 * Defines the SQLite schema for the contents database. On a fresh install onCreate builds every
 * table at the current version. onUpgrade brings older databases forward by adding only the tables
 * they lack. The user_settings rows written by each path tell a new install apart from an update.
 */
package com.elrevio.sp.browsingapp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper
{
	// DB名とDBバージョン
	private static final String DB_NAME = "contentsdb";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion, so
	 * onCreate and onUpgrade must end up with the same tables for this number.
	 */
	private static final int DB_VER = 3;
	
	/**
	 * コンストラクタ
	 * 
	 * @param context	コンテキスト
	 */
	public DatabaseHelper(Context context)
	{
		// 端末にDBがない場合は自動的にonCreateメソッドが呼ばれる
		super(context, DB_NAME, null, DB_VER);
	}
	
	/**
	 * DBがない場合に呼ばれるメソッド
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		String query;
		
		// お知らせ更新
		query = "create table newsTable (";
		query += " id integer primary key autoincrement";
		query += ",title text not null";
		query += ",date text not null";
		query += ",category text not null";
		query += ",link text not null";
		query += ")";
		db.execSQL(query);
		
		// バナー画像・バナーURL更新
		query = "create table bannerTable (";
		query += " id integer primary key autoincrement";
		query += ",img text not null";
		query += ",url text not null";
		query += ")";
		db.execSQL(query);
		
		// カウントダウン画像・カウントダウンxml更新#1
		query = "create table countDownTable (";
		query += " id integer primary key autoincrement";
		query += ",title text not null";
		query += ",event_date text not null";
		query += ",file text not null";
		query += ",position text not null";
		query += ",start_date text not null";
		query += ",end_date text not null";
		query += ")";
		db.execSQL(query);
		
		// カウントダウン画像・カウントダウンxml#2
		query = "create table countDownDetailTable (";
		query += " id integer primary key autoincrement";
		query += ",position text not null";
		query += ",img text not null";
		query += ",url text not null";
		query += ",start_date text not null";
		query += ",w_start_date text not null";
		query += ",w_end_date text not null";
		query += ")";
		db.execSQL(query);
		
		// 本画像・次画像の入替
		query = "create table mainImgTable (";
		query += " id integer primary key autoincrement";
		query += ",start_date text not null";
		query += ",img text not null";
		query += ")";
		db.execSQL(query);
		
		// 背景画像更新
		query = "create table backgroundTable (";
		query += " id integer primary key autoincrement";
		query += ",name text not null";
		query += ",img text not null";
		query += ")";
		db.execSQL(query);

		// WhiteListテーブル
		query = "create table whitelist (";
		// The whitelist columns here match the ones onUpgrade creates for version 1 databases, and
		// both definitions must stay in step.
		query += " id INTEGER PRIMARY KEY AUTOINCREMENT";
		query += ",url TEXT";
		query += ",type INTEGER";
		query += ");";
		db.execSQL(query);

		// user_settingsテーブル
		query = "create table user_settings (";
		query += " key text primary key not null"; // キー
		query += ",value text not null)";  // 値
		db.execSQL(query);

		// Fresh installs store version_up 0 and new_install 1, while onUpgrade writes the opposite
		// pair, so these two rows tell the two paths apart.
		query = "insert into user_settings(key, value) values('version_up', '0');";    // 初回起動はアップデートが無いものとする
		db.execSQL(query);
		query = "insert into user_settings(key, value) values('new_install', '1');";   // 初回起動は新規インストールとする
		db.execSQL(query);
	}

	/**
	 * DB更新時に呼ばれるメソッド
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		
		// Steps are cumulative by oldVersion: from 1 both blocks run, whitelist and then
		// user_settings; from 2 only the user_settings block runs, since version 2 already has
		// whitelist.
		String query;
		
		// DB Ver1からの更新
		if (oldVersion == 1) {
			// WhiteListテーブル追加
			query = "create table whitelist (";
			query += " id INTEGER PRIMARY KEY AUTOINCREMENT";
			query += ",url TEXT";
			query += ",type INTEGER";
			query += ");";
			db.execSQL(query);
		}

		// user_settingsテーブル追加
		if (2 >= oldVersion && newVersion >= 3) {
			query = "create table user_settings (";
			query += " key text primary key not null"; // キー
			query += ",value text not null)";  // 値
			db.execSQL(query);

			query = "insert into user_settings(key, value) values('version_up', '1');";    // アップデート時は1にする
			db.execSQL(query);
			query = "insert into user_settings(key, value) values('new_install', '0');";   // アップデート時は0にする
			db.execSQL(query);
		}
	}
}
