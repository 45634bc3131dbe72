package com.alrilio.voicebook.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import com.alrilio.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** The shelf's database: the first run's bundled book and the upgrade of an old database. */
@RunWith(RobolectricTestRunner.class)
public class ShelfDatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void mountSdCard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
        DBHelper.init(context);
    }

    @After
    public void closeDatabase() {
        DBHelper.destory();
    }

    @Test
    public void firstRunPutsTheBundledBookOnTheShelf() {
        Cursor c = DBHelper.query(DBHelper.TABLE_HISTORY_READING, null, null, null, null, null, null);
        assertTrue(c.moveToNext());
        String name = c.getString(c.getColumnIndex("name"));
        File book = new File(c.getString(c.getColumnIndex("file_path")));
        File cover = new File(c.getString(c.getColumnIndex("image_path")));
        long length = c.getLong(c.getColumnIndex("text_length"));
        assertFalse(c.moveToNext());
        c.close();

        assertEquals("纸风筝", name);
        assertEquals(new File(Utils.getSDcardPath() + "/alrilio/VoiceBook/netbook/纸风筝.txt"), book);
        assertTrue(book.length() > 0);
        assertEquals(book.length(), length);
        assertEquals(new File(Utils.getSDcardPath() + "/alrilio/VoiceBook/cache/img/纸风筝.jpg"), cover);
        assertTrue(cover.isFile());
        assertTrue(Utils.tableExist(context, DBHelper.TABLE_DATABASE_VERSION));
    }

    @Test
    public void oldDatabaseIsRebuiltKeepingItsBooksAndBookmarks() throws Exception {
        // An old schema: no version table, a history table without name and book columns.
        DBHelper.execSQL("drop table " + DBHelper.TABLE_DATABASE_VERSION);
        DBHelper.execSQL("drop table " + DBHelper.TABLE_HISTORY_READING);
        DBHelper.execSQL("create table history_reading (_id integer primary key, file_path text, "
                + "read_chars integer, read_time long, image_path text, old_column text)");
        ContentValues old = new ContentValues();
        old.put("file_path", "/sdcard/old.txt");
        old.put("read_chars", 120);
        old.put("read_time", 5L);
        old.put("old_column", "x");
        DBHelper.insert(DBHelper.TABLE_HISTORY_READING, null, old);
        DBHelper.delete(DBHelper.TABLE_BOOK_MARK, null, null);
        ContentValues mark = new ContentValues();
        mark.put("record_id", 1);
        mark.put("mark_title", "第一章");
        DBHelper.insert(DBHelper.TABLE_BOOK_MARK, null, mark);
        assertFalse(Utils.tableExist(context, DBHelper.TABLE_DATABASE_VERSION));

        assertEquals("ok", new DatabaseUpdateTask(context).execute().get(10, TimeUnit.SECONDS));

        assertTrue(Utils.tableExist(context, DBHelper.TABLE_DATABASE_VERSION));
        // Columns named: a cached "select *" statement would still carry the old table's columns.
        Cursor c = DBHelper.query(DBHelper.TABLE_HISTORY_READING,
                new String[] { "file_path", "read_chars", "book_type" }, null, null, null, null, null);
        assertTrue(c.moveToNext());
        assertEquals("/sdcard/old.txt", c.getString(c.getColumnIndex("file_path")));
        assertEquals(120, c.getLong(c.getColumnIndex("read_chars")));
        assertTrue(c.isNull(c.getColumnIndex("book_type")));
        assertFalse(c.moveToNext());
        c.close();
        c = DBHelper.query(DBHelper.TABLE_BOOK_MARK, new String[] { "mark_title" }, null, null, null,
                null, null);
        assertTrue(c.moveToNext());
        assertEquals("第一章", c.getString(c.getColumnIndex("mark_title")));
        c.close();
    }
}
