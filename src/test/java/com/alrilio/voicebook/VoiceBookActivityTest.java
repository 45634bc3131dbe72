/*
 * Drives the shelf screen, VoiceBookActivity, under a VoiceBookMainTabActivity parent, using rows
 * written straight into history_reading and files created in the external storage root. setUp
 * mounts storage, registers StatFs figures, initialises DBHelper and empties the history table, so
 * each test sees only the books it adds with book(). openShelf() must run before grid or title()
 * are used, and it replaces main, shelf and grid on every call. The tests cover ordering by
 * read_time, clicks that open the reader or warn, deletion by long press and by menu, missing
 * files, the two reload broadcasts, and the rebuild of an older schema behind a progress dialog.
 */
package com.alrilio.voicebook;

import static com.alrilio.MainLooperWait.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alrilio.utils.Utils;
import com.alrilio.voicebook.reading.ReadingActivity;
import com.alrilio.voicebook.utils.DBHelper;
import com.alrilio.widget.CustomProgressDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

/** The shelf, tab 0 of the main screen (Robolectric's TabHost starts no tab, so it is set up here). */
@RunWith(RobolectricTestRunner.class)
public class VoiceBookActivityTest {
    /**
     * External storage root; book files are created directly in it, and their paths are stored as
     * file_path.
     */
    private File sd;
    private VoiceBookMainTabActivity main;
    private VoiceBookActivity shelf;
    private GridView grid;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        sd = Environment.getExternalStorageDirectory();
        ShadowStatFs.registerStats(sd, 100, 100, 100);
        DBHelper.init(RuntimeEnvironment.getApplication());
        DBHelper.delete(DBHelper.TABLE_HISTORY_READING, null, null);
    }

    @After
    public void closeDatabase() {
        DBHelper.destroy();
    }

    /**
     * Writes text to a file under sd and inserts a history row with its path, name and read_time,
     * returning the row id. A null name is stored as null, and the shelf then titles the book by
     * its file name without the extension, as "old" shows.
     */
    private long book(String file, String text, String name, long readTime) throws Exception {
        FileWriter w = new FileWriter(new File(sd, file));
        w.write(text);
        w.close();
        ContentValues v = new ContentValues();
        v.put("file_path", new File(sd, file).getPath());
        v.put("name", name);
        v.put("read_time", readTime);
        return DBHelper.insert(DBHelper.TABLE_HISTORY_READING, null, v);
    }

    /**
     * The TabHost starts no tab, so the shelf is built by hand with a freshly set-up main tab
     * activity as its parent before its own setup.
     */
    private void openShelf() {
        main = Robolectric.setupActivity(VoiceBookMainTabActivity.class);
        ActivityController<VoiceBookActivity> controller = Robolectric.buildActivity(VoiceBookActivity.class);
        shadowOf(controller.get()).setParent(main);
        shelf = controller.setup().get();
        grid = (GridView) shelf.findViewById(R.id.id_main_grid_view);
    }

    /**
     * A cell the adapter returns as not visible is a padding cell, and title() reports it as null.
     */
    private String title(int position) {
        View cell = grid.getAdapter().getView(position, null, grid);
        return cell.getVisibility() == View.VISIBLE
                ? ((TextView) cell.findViewById(R.id.id_tv_book_title)).getText().toString() : null;
    }

    @Test
    public void listsBooksLastReadFirstAndOpensOneInTheReader() throws Exception {
        // read_time decides the order, newest first: new.txt (2), old.txt (1), then empty.txt (0).
        book("old.txt", "旧书", null, 1);
        book("new.txt", "新书", "新书", 2);
        book("empty.txt", "", "空书", 0);
        openShelf();

        // Whole rows of three: the two books, the empty file and six empty cells.
        assertEquals(9, grid.getAdapter().getCount());
        assertEquals("新书", title(0));
        assertEquals("old", title(1));
        assertEquals("空书", title(2));
        assertNull(title(3));

        // Position 2 is the zero-length file. Clicking it only shows the empty-file toast and
        // starts nothing, so the next started activity comes from the click on position 0.
        grid.performItemClick(null, 2, 2);
        assertEquals(shelf.getString(R.string.toast_empty_file_error), ShadowToast.getTextOfLatestToast());
        grid.performItemClick(null, 0, 0);
        Intent reader = shadowOf(shelf).getNextStartedActivity();
        assertEquals(ReadingActivity.class.getName(), reader.getComponent().getClassName());
        // The reader receives the book's path in the BOOK_PATH extra.
        assertEquals(new File(sd, "new.txt").getPath(), reader.getStringExtra("BOOK_PATH"));
        // Back is left to the tab host.
        assertFalse(shelf.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void longPressDeletesABookWithItsBookmarksAndFileAndTheMenuClearsTheShelf() throws Exception {
        // The bookmark's record_id is the first book's history id, so deleting that book must
        // remove the bookmark too.
        long id = book("a.txt", "书", "甲", 2);
        book("b.txt", "书", "乙", 1);
        ContentValues mark = new ContentValues();
        mark.put("record_id", id);
        DBHelper.insert(DBHelper.TABLE_BOOK_MARK, null, mark);
        openShelf();

        // The listener is called directly with a null view; position 0 is the book with the later
        // read_time.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.id_main_long_click);
        // Choice 1 is delete. It opens a confirm dialog whose checkbox decides whether the source
        // file goes as well.
        choices.performItemClick(null, 1, 1);
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((CheckBox) confirm.findViewById(R.id.id_cb_delete_src_file)).setChecked(true);
        confirm.findViewById(R.id.id_btn_positive).performClick();

        assertFalse(new File(sd, "a.txt").exists());
        assertEquals("乙", title(0));
        assertNull(title(1));
        // Only one bookmark existed, tied to the deleted record, so none may remain.
        Cursor marks = DBHelper.query(DBHelper.TABLE_BOOK_MARK, new String[] { "_id" }, null, null, null, null, null);
        assertEquals(0, marks.getCount());
        marks.close();

        // The menu key opens a popup window holding a grid; item 1 clears the shelf once its
        // confirm is accepted.
        shelf.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        GridView menu = (GridView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.id_Menu_Grid);
        menu.performItemClick(null, 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.id_btn_positive).performClick();

        // Clearing removes records only: b.txt stays, and the empty shelf shows the logo
        // watermark.
        assertNull(title(0));
        assertTrue(new File(sd, "b.txt").exists());
        assertEquals(View.VISIBLE, shelf.findViewById(R.id.id_iv_logo_watermark).getVisibility());
    }

    @Test
    public void aMissingFileOffersToRemoveTheBookAndAnUntickedDeleteKeepsTheFile() throws Exception {
        // The file is deleted after its row is written, so the record with the later read_time
        // points at nothing.
        book("gone.txt", "书", "丢", 2);
        new File(sd, "gone.txt").delete();
        book("kept.txt", "书", "留", 1);
        openShelf();

        grid.performItemClick(null, 0, 0);
        // A missing book starts no reader. A dialog offers to remove it instead, and confirming
        // deletes only that record.
        assertNull(shadowOf(shelf).getNextStartedActivity());
        Dialog missed = ShadowDialog.getLatestDialog();
        assertEquals(shelf.getString(R.string.prompt_book_missed),
                ((TextView) missed.findViewById(R.id.id_tv_msg)).getText().toString());
        missed.findViewById(R.id.id_btn_positive).performClick();
        assertEquals("留", title(0));
        assertNull(title(1));

        // The long press menu's first choice reads the book, its second deletes only the record.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.id_main_long_click)).performItemClick(null, 0, 0);
        // The first long-press choice opens the reader with the book's path, just as a plain click
        // does.
        assertEquals(new File(sd, "kept.txt").getPath(), shadowOf(shelf).getNextStartedActivity().getStringExtra("BOOK_PATH"));
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.id_main_long_click)).performItemClick(null, 1, 1);
        // The checkbox is left unticked here, so only the record goes and kept.txt stays on disk.
        ShadowDialog.getLatestDialog().findViewById(R.id.id_btn_positive).performClick();
        assertNull(title(0));
        assertTrue(new File(sd, "kept.txt").exists());
    }

    @Test
    public void aFinishedDownloadAndTheStoresReturnToShelfReloadTheShelf() throws Exception {
        openShelf();
        assertNull(title(0));
        // The store tab is made current so that the return broadcast has a tab to switch away
        // from.
        main.getTabHost().setCurrentTab(1);

        // The row is added after the shelf has loaded, so it can appear only if the broadcast
        // makes the shelf reload.
        book("store.txt", "书", "书城", 1);
        shelf.sendBroadcast(new Intent("com.alrilio.voicebook.action.ReturnBookselfBroadcast"));
        // Receivers run on the main looper, so it is idled before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, main.getTabHost().getCurrentTab());
        assertEquals("书城", title(0));

        book("download.txt", "书", null, 2);
        // book_path names the downloaded file; the row has no name, so its title comes from the
        // file name, and a read_time of 2 puts it first.
        shelf.sendBroadcast(new Intent("BOOK_DOWNLOAD_OVER_ACTION").putExtra("book_path", new File(sd, "download.txt").getPath()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("download", title(0));
        assertEquals("书城", title(1));
    }

    @Test
    public void anOldDatabaseIsRebuiltWhenTheShelfOpensKeepingItsBooksAndBookmarks() throws Exception {
        // An old schema: no version table, a history table without name and book columns.
        DBHelper.execSQL("drop table " + DBHelper.TABLE_DATABASE_VERSION);
        DBHelper.execSQL("drop table " + DBHelper.TABLE_HISTORY_READING);
        DBHelper.execSQL("create table history_reading (_id integer primary key, file_path text, "
                + "read_chars integer, read_time long, image_path text, old_column text)");
        // The row has no name and its file is never written, yet after the rebuild the shelf still
        // titles it "old" from the path.
        DBHelper.execSQL("insert into history_reading (file_path, read_chars, read_time, old_column) "
                + "values ('" + new File(sd, "old.txt").getPath() + "', 120, 5, 'x')");
        DBHelper.delete(DBHelper.TABLE_BOOK_MARK, null, null);
        ContentValues mark = new ContentValues();
        // 1 is the _id the first row of the freshly created table receives, so the bookmark stays
        // tied to that book through the rebuild.
        mark.put("record_id", 1);
        mark.put("mark_title", "第一章");
        DBHelper.insert(DBHelper.TABLE_BOOK_MARK, null, mark);

        // Opening the shelf finds no version table and rebuilds the database behind a
        // CustomProgressDialog.
        openShelf();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof CustomProgressDialog);
        // The dialog is dismissed when the rebuild ends, so the test waits for that before reading
        // the database.
        await(() -> !progress.isShowing());
        assertFalse(progress.isShowing());

        assertTrue(Utils.tableExist(shelf, DBHelper.TABLE_DATABASE_VERSION));
        assertEquals("old", title(0));
        assertNull(title(1));
        // read_chars keeps its old value of 120, and the added book_type column is null for the
        // copied row.
        Cursor c = DBHelper.query(DBHelper.TABLE_HISTORY_READING, new String[] { "read_chars", "book_type" },
                null, null, null, null, null);
        assertTrue(c.moveToNext());
        assertEquals(120, c.getLong(0));
        assertTrue(c.isNull(1));
        c.close();
        c = DBHelper.query(DBHelper.TABLE_BOOK_MARK, new String[] { "mark_title" }, null, null, null, null, null);
        assertTrue(c.moveToNext());
        assertEquals("第一章", c.getString(0));
        c.close();
    }
}
