/*
 * Keeps the app's SQLite schema as SQL fragments and passes insert, query, update, delete and raw
 * SQL through one lazily created SQLiteOpenHelper held in a static field. Callers run init with a
 * Context before any data call, and destroy to close it. The first data call opens the file and,
 * on a new database, runs onCreate while the class lock is held. onCreate builds five tables by
 * joining SQL_CREATE, a table name and its column fragment, and seeds history_reading with a book
 * unpacked from a bundled zip. DatabaseUpdateTask reuses the same constants to drop and rebuild
 * tables.
 */
package com.alrilio.voicebook.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.alrilio.utils.DefaultBookInfoSAXHandler;
import com.alrilio.utils.SAXHelper;
import com.alrilio.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Static wrapper around one shared SQLiteOpenHelper. Every method is synchronized on the class.
 * Each returns -1, null or does nothing when init has not run or destroy has already run.
 */
public class DBHelper {
	/**
	 * 在线书籍种类信息
	 */
	public static final String TABLE_BOOK_CATEGORY = "text_category";
	/**
	 * 在线书籍列表信息
	 */
	public static final String TABLE_BOOK_LIST = "text_list";
	/**
	 * 历史阅读信息
	 */
	public static final String TABLE_HISTORY_READING = "history_reading";
	/**
	 * 书签
	 */
	public static final String TABLE_BOOK_MARK = "book_mark";
	
	/**
	 * Holds one row with the app version name and code, written when the table is created.
	 */
	public static final String TABLE_DATABASE_VERSION = "database_version";

	/*
	 * 表中列的信息
	 */
	/**
	 * Columns' name in "version" table.
	 */
	public static final String COLUMN_VERSION_NAME = "version_name";
	public static final String COLUMN_VERSION_CODE = "version_code";
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_BOOK_CATEGORY_ID = "category";
	public static final String COLUMN_BOOK_PATH = "path";
	public static final String COLUMN_BOOK_URL = "url";
	public static final String COLUMN_BOOK_DATE = "date";
	public static final String COLUMN_BOOK_READ_POSITION = "position";

	/**
	 * Several constants share a column name: COLUMN_BOOK_NAME and COLUMN_BOOK_CATEGORY_NAME are
	 * both "name", and COLUMN_BOOK_DATE and COLUMN_BOOK_CATEGORY_DATE are both "date". A rename
	 * must check every table that uses them.
	 */
	public static final String COLUMN_BOOK_CATEGORY_NAME = "name";
	public static final String COLUMN_BOOK_CATEGORY_ICON = "icon";
	public static final String COLUMN_BOOK_CATEGORY_DATE = "date";

	public static final String COLUMN_BOOK_ID = "book_id";
	public static final String COLUMN_BOOK_IMAGE_PATH = "book_image";
	public static final String COLUMN_BOOK_TYPE = "book_type";
	public static final String COLUMN_FEE_TYPE = "fee_type";
	public static final String COLUMN_FEE_PRICE = "fee_price";
	public static final String COLUMN_CHAPTER_ID = "chapter_id";
	public static final String COLUMN_CHAPTER_INDEX = "chapter_index";
	public static final String COLUMN_PREVIOUS_CHAPTER_ID = "previous_chapter_id";
	public static final String COLUMN_NEXT_CHAPTER_ID = "next_chapter_id";
	
	public static final String COLUMN_RECORD_ID = "record_id";
	public static final String COLUMN_MARK_TITLE = "mark_title";
	
	
	public static final String COLUMN_BOOK_NAME = "name";
	public static final String COLUMN_IMAGE_PATH = "image_path";
	public static final String COLUMN_FILE_PATH = "file_path";
	public static final String COLUMN_READ_CHARS = "read_chars";
	public static final String COLUMN_TEXT_LENGTH = "text_length";
	public static final String COLUMN_TEXT_ENCODING = "text_encoding";
	public static final String COLUMN_READ_RATE = "read_rate";
	public static final String COLUMN_READ_TIME = "read_time";
	public static final String COLUMN_BOOK_SIZE = "size";

	/*
	 * 创建及删除表的String
	 */
	public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS ";
	/**
	 * Ends with a space so a table name can be appended directly, just as with SQL_CREATE.
	 */
	public static final String SQL_DROP = "drop table if exists ";

	/**
	 * Column list for text_list. It is appended after SQL_CREATE and the table name, so it must
	 * open with "(" and close with ")".
	 */
	public static final String ONLINE_BOOK_LIST_ARGS = "("
			+ COLUMN_ID
			+ " integer primary key autoincrement, "
			+ COLUMN_BOOK_CATEGORY_ID
			+ " integer, "
			+ COLUMN_BOOK_NAME
			+ " varchar, "
			+ COLUMN_BOOK_PATH
			+ " varchar, "
			+ COLUMN_BOOK_URL
			+ " varchar, "
			+ COLUMN_BOOK_SIZE
			+ " integer, "
			+ COLUMN_BOOK_DATE
			+ " integer, "
			+ COLUMN_BOOK_READ_POSITION + " integer" + " )";

	public static final String ONLINE_BOOK_CATEGORY_ARGS = "("
			+ COLUMN_ID
			+ " integer primary key autoincrement, "
			+ COLUMN_BOOK_CATEGORY_NAME
			+ " varchar, "
			+ COLUMN_BOOK_CATEGORY_ICON
			+ " blob, "
			+ COLUMN_BOOK_CATEGORY_DATE + " integer )";

	/**
	 * Column list for history_reading. By SQLite's type-name rules "LONG" matches none of INT,
	 * TEXT, REAL/FLOA/DOUB or BLOB, so text_length and read_time get NUMERIC affinity, while FLOAT
	 * gives read_rate REAL affinity.
	 */
	public static final String HISTORY_READING_ARGS = "("
			+ COLUMN_ID
			+ " integer primary key autoincrement, "
			+ COLUMN_BOOK_ID
			+ " TEXT,  "
			+ COLUMN_BOOK_NAME
			+ " TEXT,  "
			+ COLUMN_CHAPTER_ID
			+ " INTEGER,  "
			+ COLUMN_NEXT_CHAPTER_ID
			+ " INTEGER,  "
			+ COLUMN_PREVIOUS_CHAPTER_ID
			+ " INTEGER,  "
			+ COLUMN_CHAPTER_INDEX
			+ " INTEGER,  "
			+ COLUMN_BOOK_TYPE
			+ " INTEGER,  "
			+ COLUMN_FEE_TYPE
			+ " INTEGER,  "
			+ COLUMN_FEE_PRICE
			+ " INTEGER,  "
			+ COLUMN_IMAGE_PATH
			+ " TEXT,  "
			+ COLUMN_FILE_PATH
			+ " TEXT,  "
			+ COLUMN_READ_CHARS
			+ " INTEGER, "
			+ COLUMN_TEXT_LENGTH
			+ " LONG, "
			+ COLUMN_TEXT_ENCODING
			+ " TEXT, "
			+ COLUMN_READ_RATE
			+ " FLOAT, "
			+ COLUMN_READ_TIME
			+ " LONG" + " )";

	/**
	 * Column list for book_mark. DatabaseUpdateTask copies six of these columns across a rebuild,
	 * leaving out _id and chapter_id.
	 */
	public static final String BOOK_MARK_ARGS = "("
			+ COLUMN_ID
			+ " integer primary key autoincrement, "
			+ COLUMN_RECORD_ID
			+ " INTEGER, "
			+ COLUMN_MARK_TITLE
			+ " TEXT,  "
			+ COLUMN_CHAPTER_ID
			+ " INTEGER,  "
			+ COLUMN_FILE_PATH
			+ " TEXT,  "
			+ COLUMN_READ_CHARS
			+ " INTEGER, "
			+ COLUMN_READ_RATE
			+ " FLOAT, "
			+ COLUMN_READ_TIME
			+ " INTEGER" + " )";
	/**
	 * 增加数据库版本表和表头
	 * schema version
	 */
	public static final String TABLE_DATABASE_VERSION_ARGS = " ( "
			+ COLUMN_ID + " integer primary key autoincrement, "
			+ COLUMN_VERSION_NAME + " text, "
			+ COLUMN_VERSION_CODE + " integer) ";
	
	/**
	 * Created by init and cleared by destroy. It is only touched inside the class lock.
	 */
	private static SQLiteHelper dbHelper;

	/**
	 * Changing the file name makes the app open a new, empty database rather than the old file.
	 */
	private final static String DB_NAME = "voicebook_database3";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database instead of
	 * onCreate.
	 */
	private final static int DB_VERSION = 5;

	/**
	 * 释放数据库
	 */
	public static synchronized void destroy() {
		// Clearing the field after close lets a later init build a new helper; without it init
		// would skip creation.
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
	}

	public static synchronized void init(Context context) {
		// A second call is ignored, so the Context of the first caller is the one kept for the
		// helper's lifetime.
		if (dbHelper == null) {
			dbHelper = new SQLiteHelper(context);
		}
	}

	/**
	 * 获取写数据库
	 * 
	 * @param table
	 * @param nullColumnHack
	 * @param values
	 * @return
	 */
	public static synchronized long insert(String table, String nullColumnHack,
			ContentValues values) {
		long result = -1;
		if (dbHelper != null) {
			// The first read or write call opens the file and, if it does not exist yet, runs
			// onCreate here while the class lock is held, including the asset unzip.
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			if (db != null && db.isOpen()) {
				// SQLiteDatabase.insert also returns -1 when the row cannot be written, so -1
				// alone does not tell an uninitialized helper from a failed insert.
				result = db.insert(table, nullColumnHack, values);
			}
		}
		return result;
	}

	/**
	 * 获取读数据库
	 * 
	 * @param table
	 * @param columns
	 * @param selection
	 * @param selectionArgs
	 * @param groupBy
	 * @param having
	 * @param orderBy
	 * @return
	 */
	public static synchronized Cursor query(String table, String[] columns,
			String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy) {
		Cursor result = null;
		if (dbHelper != null) {
			// The returned cursor belongs to the caller, who must close it. Null means the helper
			// was not initialized or the database was not open.
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			if (db != null && db.isOpen()) {
				result = db.query(table, columns, selection, selectionArgs,
						groupBy, having, orderBy);
			}
		}

		return result;
	}

	/**
	 * 获取写数据库
	 * 
	 * @param table
	 * @param values
	 * @param whereClause
	 * @param whereArgs
	 * @return
	 */
	public static synchronized int update(String table, ContentValues values,
			String whereClause, String[] whereArgs) {
		int result = -1;
		if (dbHelper != null) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			if (db != null && db.isOpen()) {
				// Returns the number of rows changed, which is 0 when nothing matches, so -1 is
				// the only sign that no update was attempted.
				result = db.update(table, values, whereClause, whereArgs);
			}
		}
		return result;
	}

	/**
	 * 获取写数据库
	 * 
	 * @param table
	 * @param whereClause
	 * @param whereArgs
	 * @return
	 */
	public static synchronized int delete(String table, String whereClause,
			String[] whereArgs) {
		int result = -1;
		if (dbHelper != null) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			if (db != null && db.isOpen()) {
				// A null whereClause removes every row of the table, yet the returned count is
				// then 0.
				result = db.delete(table, whereClause, whereArgs);
			}
		}
		return result;
	}

	/**
	 * 获取写数据库
	 * 
	 * @param sql
	 */
	public static synchronized void execSQL(String sql) {
		if (dbHelper != null) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			if (db != null && db.isOpen()) {
				// No result reaches the caller; SQL errors surface as an SQLException.
				db.execSQL(sql);
			}
		}
	}

	/**
	 * SQLite helper class
	 * 
	 */
	private static class SQLiteHelper extends SQLiteOpenHelper {

		/**
		 * Kept for onCreate, which needs it for the asset unzip and the app version lookup, since
		 * SQLiteOpenHelper passes only the database there.
		 */
		private Context context;

		public SQLiteHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
			this.context = context;
		}

		/**
		 * 从asset中获取默认生成的书，并存入历史阅读数据库
		 * 
		 * @param db
		 */
		private void importAssetBook(Context context, SQLiteDatabase db,
				String fileName) {
			// Without external storage the book is skipped and history_reading starts empty.
			if (!Utils.isSDcardEnable()) {
				return;
			}
			// Unzips into cache/. Any IOException is only printed, and the later info.xml read
			// then decides whether the import goes on.
			String cachePath = Utils.getSDcardPath() + "/alrilio/VoiceBook/cache/";
			try {
				Utils.unZip(context, fileName, cachePath, false);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The folder is the zip name minus ".zip"; for "Book.zip" it is cache/Book. replace
			// removes every ".zip" in the name, not just the suffix.
			String bookTempPath = cachePath + fileName.replace(".zip", "");
			// Fills bookPath, imagePath and bookLength from the unpacked tree before they are used
			// below.
			searchForBookAndCover(new File(bookTempPath));
			DefaultBookInfoSAXHandler.BookInfo bookInfo = readBookInfo(context, bookTempPath);
			// A missing or unreadable info.xml stops the import here, before any file is moved or
			// any row is inserted.
			if (bookInfo == null) {
				return;
			}
			String bookName = bookInfo.name;
			// The title from info.xml names both moved files: title "T" gives netbook/T.txt and
			// cache/img/T.jpg. mkdirs makes the target folders first.
			String bookNewPath = Utils.getSDcardPath() + "/alrilio/VoiceBook/netbook/" + bookName + ".txt";
			new File(bookNewPath).getParentFile().mkdirs();
			Utils.renameFile(bookPath, bookNewPath);
			String imgNewPath = Utils.getSDcardPath() + "/alrilio/VoiceBook/cache/img/" + bookName + ".jpg";
			new File(imgNewPath).getParentFile().mkdirs();
			Utils.renameFile(imagePath, imgNewPath);
			ContentValues values = new ContentValues();
			values.put("file_path", bookNewPath);
			values.put("image_path", imgNewPath);
			values.put("name", bookName);
			values.put("text_length", bookLength);
			// Only four columns are set, so the other history_reading columns stay NULL, and the
			// insert result is not checked.
			db.insert("history_reading", null, values);
			
		}
		
		/**
		 * Parses info.xml in the unpacked folder with DefaultBookInfoSAXHandler and returns its
		 * BookInfo. If the file is missing or reading fails, the exception is printed and null is
		 * returned.
		 */
		public static DefaultBookInfoSAXHandler.BookInfo readBookInfo(Context context, String bookTempPath) {
			DefaultBookInfoSAXHandler.BookInfo bookInfo = null;
			try {
				FileInputStream fileInputStream = new FileInputStream(bookTempPath + File.separator + "info.xml");
				DefaultBookInfoSAXHandler bookInfoHandler = new DefaultBookInfoSAXHandler();
				SAXHelper.getInstance().parse(fileInputStream,
						bookInfoHandler);
				bookInfo = bookInfoHandler.getBookInfo();
				fileInputStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return bookInfo;
		}
		
		/**
		 * Set by searchForBookAndCover and read by importAssetBook. They keep their last values,
		 * so a later search that finds no match leaves the earlier ones in place.
		 */
		private String bookPath;
		private String imagePath;
		private long bookLength;
		/**
		 * Walks the tree depth first. For each file Utils.isTxtFile accepts, it records the path
		 * and the size in bytes; for each file Utils.isJpgFile accepts, it records the path. When
		 * several match, the last one visited wins. A folder whose listFiles returns null simply
		 * ends that branch.
		 */
		private void searchForBookAndCover(File file) {
			if (file == null || !file.exists()) {
				return;
			}
			if (file.isDirectory()) {
				File[] list = file.listFiles();
				if (list != null) {
					for (File fd : list) {
						searchForBookAndCover(fd);
					}
				}
			} else {
				if (Utils.isTxtFile(file)) {
					bookPath = file.getAbsolutePath();
					bookLength = file.length();
				} else if (Utils.isJpgFile(file)) {
					imagePath = file.getAbsolutePath();
				}
			}
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			// 创建"历史阅读"表
			db.execSQL(SQL_CREATE + TABLE_HISTORY_READING + HISTORY_READING_ARGS);
			// Runs after history_reading is created and before the other tables, because it
			// inserts into history_reading through this same db.
			importAssetBook(context, db, "The_Kite_Runner.zip");
			db.execSQL(SQL_CREATE + TABLE_BOOK_MARK + BOOK_MARK_ARGS);
			// 创建"在线书种类"表
			db.execSQL(SQL_CREATE + TABLE_BOOK_CATEGORY + ONLINE_BOOK_CATEGORY_ARGS);
			// 创建"在线书列表"表
			db.execSQL(SQL_CREATE + TABLE_BOOK_LIST + ONLINE_BOOK_LIST_ARGS);
			// 创建“数据库版本”表
			db.execSQL(SQL_CREATE + TABLE_DATABASE_VERSION + TABLE_DATABASE_VERSION_ARGS);
			// The version table was just created, so it is normally empty here. The check inserts
			// a row, from the installed app's version name and code, only when none exists.
			Cursor cur = db.query(TABLE_DATABASE_VERSION, null, null, null, null, null, null);
			if (cur == null || !cur.moveToNext()) {
				String versionName = Utils.getAppVersionName(context);
				int versionCode = Utils.getAppVersionCode(context);
				
				ContentValues values = new ContentValues();
				values.put(COLUMN_VERSION_NAME, versionName);
				values.put(COLUMN_VERSION_CODE, versionCode);
				db.insert(TABLE_DATABASE_VERSION, null, values);
			}
			if (cur != null) {
				cur.close();
			}
		}
		
		/**
		 * 删除原来的声音文件包
		 */
		private void clearVoiceTypeLibFiles() {
			// When external storage is mounted, deletes the entries directly inside
			// /alrilio/voicebook/lib. Non-empty subfolders stay, because File.delete does not
			// remove a folder with contents.
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				return;
			}
			File sdcardDir = Environment.getExternalStorageDirectory();
			File libDir = new File(sdcardDir, "/alrilio/voicebook/lib/");
			if (libDir.exists()) {
				File[] files = libDir.listFiles();
				if (files != null) {
					for (File file : files) {
						file.delete();
					}
				}
			}
		}
		
		/**
		 * Leaves existing tables and rows untouched when DB_VERSION rises.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
		}

	}
	
}
