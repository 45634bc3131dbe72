/*
 * SQLite helper for download.db4, which holds the single download_list table of download records.
 * The column constants name the columns used by queries elsewhere, such as those in
 * DownloadControlActivity. onCreate builds the table at version 1. getInstance returns one lazily
 * created shared helper, but the public constructor also lets callers open their own instance, as
 * DownloadControlActivity does. update writes through the writable database and is synchronized on
 * this helper.
 */
package com.alrilio.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloadDBHelper extends SQLiteOpenHelper {

	public static final String REQUEST_TYPE_POST = "POST";

	public static final String REQUEST_TYPE_GET = "GET";
	
	public static final String TABLE_DOWNLOAD_LIST = "download_list";
	
	/**
	 * CursorAdapter subclasses such as SimpleCursorAdapter need a column named exactly "_id".
	 */
	public static final String COLUMN_ID = "_id"; 
	
	public static final String COLUMN_CATEGORY = "category";
	
	public static final String COLUMN_NAME = "name";
	
	public static final String COLUMN_PATH = "path";
	
	public static final String COLUMN_IMAGE_PATH = "img_path";
	
	public static final String COLUMN_URL = "url";
	
	public static final String COLUMN_SIZE = "size";
	
	public static final String COLUMN_DATE = "date";
	
	public static final String COLUMN_POSITION = "position";
	
	public static final String COLUMN_REQUEST_TYPE = "request_type";
	
	public static final String COLUMN_GOODS_ID = "goods_id";
	
	public static final String COLUMN_POST_DATA = "post_data";
	
	private static final String DATABASE_NAME = "download.db4";
	
	private static final int VERSION = 1;	
	
	private static DownloadDBHelper instance;
	
	/**
	 * Created on the first call and kept afterwards; the context passed on that first call is the
	 * one the helper keeps.
	 */
	public static DownloadDBHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DownloadDBHelper(context);
		}
		return instance;
	}

	/**
	 * 构造函数
	 * 
	 * @param context
	 */
	public DownloadDBHelper(Context context) {
		super(context, DATABASE_NAME, null, VERSION);
	}

	/**
	 * 创建数据库表
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id is created as the first column, which DownloadControlActivity relies on when it
		// reads the id with getInt(0).
		db.execSQL("CREATE TABLE download_list ( _id integer primary key autoincrement, category integer, name varchar, path varchar, img_path varchar, url varchar, size integer, date integer, position integer, request_type varchar, goods_id integer, post_data blob )");
	}

	/**
	 * 数据库升级
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (newVersion > oldVersion) {
			for (int i = 0; i < 2; i++) {
			}
		}
	}
	
    /**
     * Calls through this method are serialized on the helper; the database is left open and the
     * affected-row count is discarded.
     */
    public synchronized void update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = getWritableDatabase();
        db.update(table, values, whereClause, whereArgs);
    }
    
}
