/*
 * Rebuilds the database's tables to DBHelper's current schema on a background thread while keeping
 * reading history and bookmarks. doInBackground checks sqlite_master for history_reading and
 * book_mark and copies chosen columns of each row into memory. It then drops all five tables,
 * recreates history_reading, book_mark and database_version, reinserts the saved rows and records
 * the current app version. Every step goes through DBHelper's static methods, so DBHelper.init
 * must have run; otherwise each call does nothing and the task still returns "ok".
 */
package com.alrilio.voicebook.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.alrilio.utils.Utils;

import java.util.ArrayList;

/**
 * 更新数据库工作，含转表和数据
 */
public class DatabaseUpdateTask extends AsyncTask<String, Integer, String> {

	private final String TAG = "DBHelperUpdateTask";
	
	/**
	 * Returned by doInBackground whenever it reaches the end; there is no other result value.
	 */
	private final String RESULT_OK = "ok";
	
	private Context mContext;
	
	public DatabaseUpdateTask(Context context){
		this.mContext = context;
	}
	
	@Override
	protected String doInBackground(String... params) {
		String result = null;

		// Each entry holds only the columns that exist in the old table, so an older table lacking
		// some columns still copies what it has. Rows with none of the four columns are dropped.
		ArrayList<ContentValues> valuesList_history_reading_3_5 = new ArrayList<ContentValues>();
		// 查询history_reading表是否存在，存在则保存其数据
		Cursor cursor_history_master = DBHelper.query("sqlite_master", null,
				"type = 'table' and name = 'history_reading'", null, null,
				null, null);
		// sqlite_master has one row per table, so moveToNext succeeds only when history_reading
		// exists; otherwise the list stays empty.
		if (cursor_history_master != null
				&& cursor_history_master.moveToNext()) {
			// _id is not read, so reinserted rows get new autoincrement ids.
			Cursor cursor_history_table = DBHelper.query("history_reading", null, null, null, null, null, null);
			while (cursor_history_table != null && cursor_history_table.moveToNext()) {
				ContentValues values = new ContentValues();
				
				int index1 = cursor_history_table.getColumnIndex("file_path");
				if (index1 != -1) {
					values.put("file_path", cursor_history_table.getString(index1));
				}
				int index2 = cursor_history_table.getColumnIndex("read_chars");
				if (index2 != -1) {
					values.put("read_chars", cursor_history_table.getLong(index2));
				}
				int index3 = cursor_history_table.getColumnIndex("read_time");
				if (index3 != -1) {
					values.put("read_time", cursor_history_table.getLong(index3));
				}
				int index4 = cursor_history_table.getColumnIndex("image_path");
				if (index4 != -1) {
					values.put("image_path", cursor_history_table.getString(index4));
				}
				if (values.size() > 0) {
					valuesList_history_reading_3_5.add(values);
				}
			}
			if (cursor_history_table != null) {
				cursor_history_table.close();
			}
		}
		if (cursor_history_master != null) {
			cursor_history_master.close();
		}
		
		
		// record_id is copied as stored, while _id and chapter_id are not copied.
		ArrayList<ContentValues> valuesList_book_mark_3_5 = new ArrayList<ContentValues>();
		// 查询book_mark表是否存在，存在则保存其数据
		Cursor cursor_bookmark_master = DBHelper.query("sqlite_master", null,
				"type = 'table' and name = 'book_mark'", null, null,
				null, null);
		if (cursor_bookmark_master != null
				&& cursor_bookmark_master.moveToNext()) {
			Cursor cursor_bookmark_table = DBHelper.query("book_mark", null, null, null, null, null, null);
			while (cursor_bookmark_table != null && cursor_bookmark_table.moveToNext()) {
				ContentValues values = new ContentValues();
						
				int index1 = cursor_bookmark_table.getColumnIndex("record_id");
				if (index1 != -1) {
					values.put("record_id", cursor_bookmark_table.getLong(index1));
				}
				int index2 = cursor_bookmark_table.getColumnIndex("mark_title");
				if (index2 != -1) {
					values.put("mark_title", cursor_bookmark_table.getString(index2));
				}
				int index3 = cursor_bookmark_table.getColumnIndex("file_path");
				if (index3 != -1) {
					values.put("file_path", cursor_bookmark_table.getString(index3));
				}
				int index4 = cursor_bookmark_table.getColumnIndex("read_chars");
				if (index4 != -1) {
					values.put("read_chars", cursor_bookmark_table.getLong(index4));
				}
				int index5 = cursor_bookmark_table.getColumnIndex("read_rate");
				if (index5 != -1) {
					values.put("read_rate", cursor_bookmark_table.getFloat(index5));
				}
				int index6 = cursor_bookmark_table.getColumnIndex("read_time");
				if (index6 != -1) {
					values.put("read_time", cursor_bookmark_table.getLong(index6));
				}
				if (values.size() > 0) {
					valuesList_book_mark_3_5.add(values);
				}
			}
			if (cursor_bookmark_table != null) {
				cursor_bookmark_table.close();
			}
		}
		if (cursor_bookmark_master != null) {
			cursor_bookmark_master.close();
		}
		
		// The drops run only after both lists are filled. The saved rows then exist only in
		// memory, so a failure before the inserts below loses them.
		DBHelper.execSQL("drop table if exists " + DBHelper.TABLE_HISTORY_READING);
		DBHelper.execSQL("drop table if exists " + DBHelper.TABLE_BOOK_MARK);
		// text_category and text_list are dropped and not recreated by this task.
		DBHelper.execSQL("drop table if exists " + DBHelper.TABLE_BOOK_CATEGORY);
		DBHelper.execSQL("drop table if exists " + DBHelper.TABLE_BOOK_LIST);
		DBHelper.execSQL("drop table if exists " + DBHelper.TABLE_DATABASE_VERSION);
		
		// Recreated from DBHelper's current column fragments. A saved key with no matching column
		// makes that row's insert fail and return -1.
		DBHelper.execSQL(DBHelper.SQL_CREATE + DBHelper.TABLE_HISTORY_READING + DBHelper.HISTORY_READING_ARGS);
		for (ContentValues values : valuesList_history_reading_3_5) {
			long rowId = DBHelper.insert(DBHelper.TABLE_HISTORY_READING, null, values);
			// Logs each new row id at error level; -1 marks a row that was not written.
			Log.e("insert db history", "the _id is:" + rowId);
		}
		
		DBHelper.execSQL(DBHelper.SQL_CREATE + DBHelper.TABLE_BOOK_MARK + DBHelper.BOOK_MARK_ARGS);
		for(ContentValues values : valuesList_book_mark_3_5) {
			long rowId = DBHelper.insert(DBHelper.TABLE_BOOK_MARK, null, values);
			Log.e("insert db mark", "the _id is:" + rowId);
		}
		
		// Recreated empty after the drop, then seeded with one row for the running app version.
		DBHelper.execSQL(DBHelper.SQL_CREATE + DBHelper.TABLE_DATABASE_VERSION + DBHelper.TABLE_DATABASE_VERSION_ARGS);
		
		String versionName = Utils.getAppVersionName(mContext);
		int versionCode = Utils.getAppVersionCode(mContext);
		
		ContentValues values = new ContentValues();
		values.put(DBHelper.COLUMN_VERSION_NAME, versionName);
		values.put(DBHelper.COLUMN_VERSION_CODE, versionCode);
		DBHelper.insert(DBHelper.TABLE_DATABASE_VERSION, null, values);
		 
		result = RESULT_OK;
		 
		return result;
	}

}
