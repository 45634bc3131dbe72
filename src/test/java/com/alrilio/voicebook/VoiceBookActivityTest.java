package com.alrilio.voicebook;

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
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alrilio.voicebook.reading.ReadingActivity;
import com.alrilio.voicebook.utils.DBHelper;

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
    private File sd;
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
        DBHelper.destory();
    }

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

    private void openShelf() {
        VoiceBookMainTabActivity main = Robolectric.setupActivity(VoiceBookMainTabActivity.class);
        ActivityController<VoiceBookActivity> controller = Robolectric.buildActivity(VoiceBookActivity.class);
        shadowOf(controller.get()).setParent(main);
        shelf = controller.setup().get();
        grid = (GridView) shelf.findViewById(R.id.id_main_grid_view);
    }

    private String title(int position) {
        View cell = grid.getAdapter().getView(position, null, grid);
        return cell.getVisibility() == View.VISIBLE
                ? ((TextView) cell.findViewById(R.id.id_tv_book_title)).getText().toString() : null;
    }

    @Test
    public void listsBooksLastReadFirstAndOpensOneInTheReader() throws Exception {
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

        grid.performItemClick(null, 2, 2);
        assertEquals(shelf.getString(R.string.toast_empty_file_error), ShadowToast.getTextOfLatestToast());
        grid.performItemClick(null, 0, 0);
        Intent reader = shadowOf(shelf).getNextStartedActivity();
        assertEquals(ReadingActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(new File(sd, "new.txt").getPath(), reader.getStringExtra("BOOK_PATH"));
        // Back is left to the tab host.
        assertFalse(shelf.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void longPressDeletesABookWithItsBookmarksAndFileAndTheMenuClearsTheShelf() throws Exception {
        long id = book("a.txt", "书", "甲", 2);
        book("b.txt", "书", "乙", 1);
        ContentValues mark = new ContentValues();
        mark.put("record_id", id);
        DBHelper.insert(DBHelper.TABLE_BOOK_MARK, null, mark);
        openShelf();

        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.id_main_long_click);
        choices.performItemClick(null, 1, 1);
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((CheckBox) confirm.findViewById(R.id.id_cb_delete_src_file)).setChecked(true);
        confirm.findViewById(R.id.id_btn_positive).performClick();

        assertFalse(new File(sd, "a.txt").exists());
        assertEquals("乙", title(0));
        assertNull(title(1));
        Cursor marks = DBHelper.query(DBHelper.TABLE_BOOK_MARK, new String[] { "_id" }, null, null, null, null, null);
        assertEquals(0, marks.getCount());
        marks.close();

        shelf.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        GridView menu = (GridView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.id_Menu_Grid);
        menu.performItemClick(null, 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.id_btn_positive).performClick();

        assertNull(title(0));
        assertTrue(new File(sd, "b.txt").exists());
        assertEquals(View.VISIBLE, shelf.findViewById(R.id.id_iv_logo_watermark).getVisibility());
    }
}
