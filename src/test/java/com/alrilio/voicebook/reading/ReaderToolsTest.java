/*
 * Drives ReadingActivity under Robolectric on small books written to mounted external storage.
 * Each book gets a history-reading row before the activity opens with BOOK_PATH. Every test opens
 * the reader through open or reopen, which hand the activity a real ReadingService binder. It then
 * works the menu popup through showMenu and click. Results are checked through the bookmark table,
 * shared preferences, dialogs, toasts, and the byte offset page.getFilePosition reports, which
 * textAt decodes so positions are compared as text. The database lives from setUp to
 * closeDatabase, and menu only holds a view after showMenu.
 */
package com.alrilio.voicebook.reading;

import static com.alrilio.MainLooperWait.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alrilio.ToastWithView;
import com.alrilio.voicebook.GuideActivity;
import com.alrilio.voicebook.R;
import com.alrilio.voicebook.utils.DBHelper;
import com.alrilio.voicebook.utils.HistoryReadingSet;
import com.alrilio.widget.CustomProgressDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import standin.StandInServers;

/**
 * The reader's tools, each from the reader's own menu: bookmarks, catalog, full-text search, display
 * settings, the first-run guide; then the page-breaking and offset rules its ReadView rests on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ToastWithView.class)
public class ReaderToolsTest {
    /**
     * chapters follows this line with the chapter digit and then the line number, so each book
     * line is unique and ends in a few ASCII digits.
     */
    private static final String LINE = "\u90a3\u5e74\u51ac\u5929\uff0c\u6211\u4eec\u5728\u6cb3\u8fb9\u653e\u98ce\u7b5d\u3002"; // 那年冬天，我们在河边放风筝。
    /**
     * Set by open; reopen, textAt and the offset checks all read it, so open must run before them.
     */
    private File book;
    private ReadingActivity reader;
    /**
     * Looked up again on every reopen, so it always belongs to the newest activity.
     */
    private ReadView page;
    /**
     * Holds the popup's content view from the latest showMenu; click fails before the first one.
     */
    private View menu;

    @Before
    public void setUp() {
        // The mounted state lets write and the reader use the external storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Paired with DBHelper.destroy in closeDatabase, so each test opens the database itself.
        DBHelper.init(RuntimeEnvironment.getApplication());
        // Marking the guide as seen keeps the first-run guide from starting an activity.
        // firstOpenShowsTheReadingGuideOnce sets it back to false before it opens the book.
        prefs().edit().putBoolean("key_have_guided_reading", true).putInt("LocalVoiceType", 1).commit();
    }

    @After
    public void closeDatabase() {
        DBHelper.destroy();
    }

    /**
     * The preference file the reader keeps its settings in: FontSize, LocalVoiceType and the guide
     * flag are read back from here.
     */
    private static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("VoiceBookSharedData", Context.MODE_PRIVATE);
    }

    /** Three chapters "第一章 风筝" .. "第三章 风筝", each heading followed by 30 short lines. */
    private static String chapters() {
        StringBuilder b = new StringBuilder();
        for (int c = 0; c < 3; c++) {
            // Appends a heading such as "第二章 风筝\n" for c = 1, taking the chapter numeral by index
            // from the three-character string.
            b.append('\u7b2c').append("\u4e00\u4e8c\u4e09".charAt(c)).append("\u7ae0 \u98ce\u7b5d\n");
            for (int i = 0; i < 30; i++) {
                b.append(LINE).append(c).append(i).append('\n');
            }
        }
        return b.toString();
    }

    private File write(String name, String text, String encoding) throws Exception {
        // Every call with the same name overwrites the earlier file, so show reuses one path.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        FileOutputStream out = new FileOutputStream(file);
        // The text is stored in the given charset's bytes, so every file offset the reader reports
        // is counted in that charset.
        out.write(text.getBytes(encoding));
        out.close();
        return file;
    }

    /** Writes the book, gives it its history row as the shelf does, and opens it with BOOK_PATH. */
    private void open(String fileEncoding, String rowEncoding) throws Exception {
        // The book field must be set before reopen, which passes its path as BOOK_PATH.
        book = write("book.txt", chapters(), fileEncoding);
        ContentValues v = new ContentValues();
        v.put("file_path", book.getPath());
        v.put("name", "\u98ce\u7b5d");
        // The row's charset may differ from the file's (the display test opens UTF-8 bytes with a
        // GBK row) or be null, as in the guide test.
        v.put("text_encoding", rowEncoding);
        // Inserted before the activity exists, because the reader finds its book's row by
        // file_path when it opens.
        DBHelper.insert(DBHelper.TABLE_HISTORY_READING, null, v);
        reopen();
    }

    private void reopen() {
        // Robolectric binds no service by itself: the reader gets the real ReadingService's binder.
        ReadingService service = Robolectric.setupService(ReadingService.class);
        // Maps the service's component to the binder from onBind, so the activity's bindService
        // connects to the real service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), ReadingService.class), service.onBind(new Intent()));
        // setup runs create, start and resume. After a finish, this builds a new activity that has
        // to restore everything from preferences and the row.
        reader = Robolectric.buildActivity(ReadingActivity.class,
                new Intent().putExtra("BOOK_PATH", book.getPath())).setup().get();
        page = (ReadView) reader.findViewById(R.id.id_ReadView_CurrentReading);
    }

    private void showMenu() {
        // The MENU key makes the reader show its popup; the latest popup window's content view is
        // that menu.
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private void click(int id) {
        menu.findViewById(id).performClick();
        // Runs the work the click posted, such as toasts, dialogs and started activities, before
        // the test checks them.
        ShadowLooper.idleMainLooper();
    }

    private static String textAt(File file, long offset, String encoding, int chars) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        // The offset must fall on a character start in that encoding, or the first characters
        // decode wrongly. The substring throws if fewer than chars characters remain.
        return new String(bytes, (int) offset, bytes.length - (int) offset, encoding).substring(0, chars);
    }

    /** A swipe: the pager passes the middle on its way to the edge, where the page turns. */
    private void turnPage() {
        // Two scroll steps: the first goes just past one page width, the second reaches two
        // widths, where the page turns forward.
        page.scrollTo(page.getWidth() + 1, 0);
        page.scrollTo(2 * page.getWidth(), 0);
    }

    private void turnBack() {
        // The mirror of turnPage: just under one width, then zero, where the page turns back.
        page.scrollTo(page.getWidth() - 1, 0);
        page.scrollTo(0, 0);
    }

    private static void waitForRows(ListView list, int rows) {
        // Catalog, search and bookmark lists fill after their work finishes, so the test waits
        // until the adapter exists and has at least rows entries.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() >= rows);
    }

    private int marks() {
        // Counts every bookmark row in the table, whatever book it belongs to.
        Cursor c = DBHelper.query(DBHelper.TABLE_BOOK_MARK, null, null, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Covers adding a bookmark twice at one position, ordering by time, jumping, deleting one, and
     * clearing all.
     */
    @Test
    public void bookmarksAreAddedOnceListedNewestFirstJumpedToDeletedAndCleared() throws Exception {
        open("GBK", "GBK");
        showMenu();
        click(R.id.id_btn_add_bookmark);
        assertEquals(reader.getString(R.string.toast_add_mark_success), ShadowToast.getTextOfLatestToast());
        click(R.id.id_btn_add_bookmark);
        // A second add at the same position reports that the mark exists; the count of 2 below
        // shows it was not stored again.
        assertEquals(reader.getString(R.string.toast_mark_existed), ShadowToast.getTextOfLatestToast());
        turnPage();
        // The second mark's position after one page turn; the list's newest row must lead back
        // here.
        long second = page.getFilePosition();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); // the second mark is a second newer
        click(R.id.id_btn_add_bookmark);
        // One mark at the start and one on the second page, with no duplicate.
        assertEquals(2, marks());

        click(R.id.id_btn_list);
        // The list button starts the catalog-and-bookmark tab screen. The test builds its bookmark
        // tab directly from that same intent.
        Intent list = shadowOf(reader).getNextStartedActivity();
        assertEquals(CatalogAndBookmarkActivity.class.getName(), list.getComponent().getClassName());
        Activity marks = Robolectric.buildActivity(BookMarkActivity.class, list).setup().get();
        ListView rows = (ListView) marks.findViewById(R.id.id_List_BookMark);
        assertEquals(2, rows.getAdapter().getCount());
        // Row 0 is the newest mark, the one made a second later at second.
        View newest = rows.getAdapter().getView(0, null, rows);
        // the title is the first five non-blank characters at the mark
        assertEquals(textAt(book, second, "GBK", 5),
                ((TextView) newest.findViewById(R.id.id_FileName_HistoryReading)).getText().toString());
        // The older mark sits at offset 0, so its first five non-blank characters skip the space
        // in "第一章 风筝" and give "第一章风筝".
        assertEquals("\u7b2c\u4e00\u7ae0\u98ce\u7b5d", ((TextView) rows.getAdapter().getView(1, null, rows)
                .findViewById(R.id.id_FileName_HistoryReading)).getText().toString());

        // jump: back at the start, a tap on the newest mark brings the reader to it
        page.setFilePosition(0);
        // The page was reset to 0 first, so landing on second proves the tap moved it.
        rows.performItemClick(newest, 0, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(marks.isFinishing());
        assertEquals(second, page.getFilePosition());

        // delete one, then clear all from the list's own menu
        marks = Robolectric.buildActivity(BookMarkActivity.class, list).setup().get();
        // The first list activity finished with the jump, so a fresh one is built from the same
        // intent.
        rows = (ListView) marks.findViewById(R.id.id_List_BookMark);
        // Deletes row 0, the newest mark.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.id_Delete_HistoryReading).performClick();
        assertEquals(marks.getString(R.string.toast_delete_mark_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows.getAdapter().getCount());
        // Both the adapter and the table drop to one row.
        assertEquals(1, marks());
        marks.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        GridView grid = (GridView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.id_Menu_Grid);
        // Grid item 0 of the list's own menu asks to clear all marks; the dialog's positive button
        // confirms it.
        grid.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, marks());
        // Clearing every mark also closes the list.
        assertTrue(marks.isFinishing());
    }

    @Test
    public void catalogOfALocalBookListsItsChaptersAndATapJumpsThere() throws Exception {
        // The file and the row are both UTF-8, so BookCatalogSearcher below is asked for the same
        // charset the reader uses.
        open("UTF-8", "UTF-8");
        showMenu();
        click(R.id.id_btn_list);
        Activity catalog = catalog(shadowOf(reader).getNextStartedActivity());
        ListView list = (ListView) catalog.findViewById(R.id.listView);
        // One row for each of the three headings.
        waitForRows(list, 3);
        // Search result 1 is the second heading, space included.
        assertEquals("\u7b2c\u4e8c\u7ae0 \u98ce\u7b5d",
                BookCatalogSearcher.getInstance(book.getPath(), "UTF-8").getSearchResult(1).getMatchText());

        // Row 1 is the second chapter.
        list.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertTrue(catalog.isFinishing());
        // The first three characters at the new position are "第二章", so the page starts exactly at
        // that heading's first byte.
        assertEquals("\u7b2c\u4e8c\u7ae0", textAt(book, page.getFilePosition(), "UTF-8", 3));
    }

    /** The catalog tab of the catalog-and-bookmarks screen the reader's list button starts. */
    private static Activity catalog(Intent tabs) {
        // The tab parent is built from the same intent.
        Activity parent = Robolectric.buildActivity(CatalogAndBookmarkActivity.class, tabs).setup().get();
        // controller.get creates the activity without running its lifecycle, so the parent is set
        // before onCreate can look at it. setup then runs the lifecycle.
        org.robolectric.android.controller.ActivityController<CatalogListActivity> controller =
                Robolectric.buildActivity(CatalogListActivity.class, tabs);
        shadowOf(controller.get()).setParent(parent);
        return controller.setup().get();
    }

    @Test
    public void aChargedChapterOfAnOnlineCatalogOffersThePaymentsToAReaderNotSignedInEvenWhenTheCheckGetsAnErrorPage()
            throws Throwable {
        // Started before the catalog asks for its chapters.
        StandInServers.start();
        // Only key_token_public is stored before the catalog opens.
        prefs().edit().putString("key_token_public", "pub-1").commit();
        HistoryReadingSet set = new HistoryReadingSet();
        set.setBookId("1002"); // 雨巷茶馆: its third chapter is charged
        // An empty local chapter file for the set to point at.
        set.setFilePath(write("chapter.txt", "", "UTF-8").getPath());
        set.setTextEncoding("UTF-8");
        // The extra key is spelled "HistoryRedingSet", as the catalog reads it.
        Activity catalog = catalog(new Intent().putExtra("HistoryRedingSet", set));
        ListView list = (ListView) catalog.findViewById(R.id.listView);
        waitForRows(list, 3);
        // While the click's check gets an error page, the test waits until the progress dialog has
        // been replaced by another dialog that is showing.
        StandInServers.whileAnswering(80, "<html>502 Bad Gateway</html>", () -> {
            list.performItemClick(null, 2, 2);
            await(() -> !(ShadowDialog.getLatestDialog() instanceof CustomProgressDialog)
                    && ShadowDialog.getLatestDialog().isShowing());
        });
        // That dialog is the payment-method choice, even though the check failed.
        assertEquals(catalog.getString(R.string.payment_method),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.id_tv_title)).getText().toString());
    }

    @Test
    public void fullTextSearchFromTheMenuReturnsTheReaderToTheMatch() throws Exception {
        open("GBK", "GBK");
        showMenu();
        click(R.id.id_btn_search);
        Intent request = shadowOf(reader).getNextStartedActivity();
        // The search screen is built from the intent the reader started, so its result can be
        // matched to that request.
        Activity search = Robolectric.buildActivity(BookContentSearchActivity.class, request).setup().get();
        ((EditText) search.findViewById(R.id.keyWordInput)).setText("\u3002029"); // "。029": line 29 of chapter one only
        // The search reports its matches through resultListView, so the test waits for one row and
        // taps it.
        search.findViewById(R.id.searchBtn).performClick();
        ListView results = (ListView) search.findViewById(R.id.resultListView);
        waitForRows(results, 1);
        results.performItemClick(null, 0, 0);

        // Robolectric does not deliver the search's result by itself, so the test hands it to the
        // reader with the original request.
        shadowOf(reader).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertEquals(LINE + "029", textAt(book, page.getFilePosition(), "GBK", LINE.length() + 3));
    }

    /**
     * Checks font size, background, brightness, keep-screen-on and charset, then checks they
     * survive finishing and reopening.
     */
    @Test
    public void displaySettingsChangeThePageAndAreKeptForTheNextOpen() throws Exception {
        open("UTF-8", "GBK"); // a row with the wrong charset: the reader's charset choice mends it
        showMenu();
        click(R.id.id_btn_increase_font_size);
        // One increase stores FontSize 7; the loop at the end shows the stored value falling with
        // each increase.
        assertEquals(7, prefs().getInt("FontSize", -1));
        menu.findViewById(R.id.id_btn_bg_options_3).performClick();
        // Child 1 is the current page; its image's bitmap comes from ic_read_bg_3.
        assertTrue(shadowOf(((BitmapDrawable) ((ImageView) page.getChildAt(1)).getDrawable()).getBitmap())
                .getDescription().contains("ic_read_bg_3"));
        SeekBar bright = (SeekBar) menu.findViewById(R.id.id_sb_bright);
        // The listener is called directly with fromUser true. Progress 100 gives a window
        // brightness of 115/255.
        shadowOf(bright).getOnSeekBarChangeListener().onProgressChanged(bright, 100, true);
        assertEquals(115 / 255f, reader.getWindow().getAttributes().screenBrightness, 1e-6);
        // Keep-screen-on is set at first and cleared once the screen saver toggle is unchecked.
        assertTrue((reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        ((ToggleButton) menu.findViewById(R.id.id_btn_screen_saver)).setChecked(false);
        assertEquals(0, reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        click(R.id.id_btn_char_encode);
        // The charset dialog lists its choices in a ListView inside id_layout_custom_view.
        android.app.Dialog charsets = ShadowDialog.getLatestDialog();
        ListView choices = (ListView) ((android.view.ViewGroup) charsets.findViewById(R.id.id_layout_custom_view)).getChildAt(0);
        // Item 1 is UTF-8, which matches the file's real encoding rather than the row's GBK.
        choices.performItemClick(choices.getChildAt(1), 1, 1); // UTF-8
        charsets.findViewById(R.id.id_btn_positive).performClick();
        turnPage();
        assertEquals("\n", textAt(book, page.getFilePosition() - 1, "UTF-8", 1)); // pages break at UTF-8 line ends

        reader.finish();
        // The new activity must restore brightness, the cleared flag and the background from
        // preferences, and the row's text_encoding now reads UTF-8.
        reopen();
        showMenu();
        assertEquals(115 / 255f, reader.getWindow().getAttributes().screenBrightness, 1e-6);
        assertEquals(0, reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertTrue(shadowOf(((BitmapDrawable) ((ImageView) page.getChildAt(1)).getDrawable()).getBitmap())
                .getDescription().contains("ic_read_bg_3"));
        Cursor c = DBHelper.query(DBHelper.TABLE_HISTORY_READING, new String[] { "text_encoding" }, null, null, null, null, null);
        c.moveToFirst();
        assertEquals("UTF-8", c.getString(0));
        c.close();
        // font size: seven more steps reach the largest size, where the increase button stops
        for (int i = 0; i < 7; i++) {
            // After seven more increases the stored value is 0 and the increase button is
            // disabled.
            click(R.id.id_btn_increase_font_size);
        }
        assertEquals(0, prefs().getInt("FontSize", -1));
        assertFalse(menu.findViewById(R.id.id_btn_increase_font_size).isEnabled());
    }

    private void tapMiddle() {
        // Child 1 is the current page. Calling its touch listener directly, with DOWN and UP at
        // the same time and place in the page's middle, makes a plain tap without going through
        // the pager.
        View current = page.getChildAt(1);
        long now = SystemClock.uptimeMillis();
        float x = page.getWidth() / 2f;
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            shadowOf(current).getOnTouchListener().onTouch(current, MotionEvent.obtain(now, now, action, x, 100, 0));
        }
    }

    /**
     * Checks that the guide is started once, that touches wait for it, and that it never starts
     * again.
     */
    @Test
    public void firstOpenShowsTheReadingGuideOnce() throws Exception {
        // Cleared before open so this is the first run.
        prefs().edit().putBoolean("key_have_guided_reading", false).commit();
        open("GBK", null);
        ShadowLooper.idleMainLooper();
        Intent guide = shadowOf(reader).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        // The guide starts at step 0.
        assertEquals(0, guide.getIntExtra("guide_step", -1));
        // touches wait for the guide
        tapMiddle();
        // The tap opened no popup while the guide was pending.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        prefs().edit().putBoolean("key_have_guided_reading", true).commit(); // as the guide's last page does
        // Returning RESULT_OK lets touches through, so the next middle tap opens the menu popup.
        shadowOf(reader).receiveResult(guide, Activity.RESULT_OK, new Intent());
        tapMiddle();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

        reader.finish();
        reopen();
        ShadowLooper.idleMainLooper();
        // With the flag set, a new open starts no activity.
        assertNull(shadowOf(reader).getNextStartedActivity());
    }

    /** Points the open reader's page at another file, as ReadingActivity does after a charset or book change. */
    private File show(String text, String encoding) throws Exception {
        // Each call overwrites rules.txt.
        File file = write("rules.txt", text, encoding);
        HistoryReadingSet set = new HistoryReadingSet();
        set.setBookName("rules");
        set.setTextEncoding(encoding);
        // Calls init on the page directly with the set, bypassing the activity and the history
        // row.
        page.init(file.getPath(), set);
        return file;
    }

    private static String repeat(String s, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append(s);
        }
        return b.toString();
    }

    /**
     * Records each page's start while paging forward, then checks that paging back lands on the
     * same starts. A second part builds a page whose character limit falls inside a long line.
     */
    @Test
    public void pagesEndAtALineEndAndTurningBackReturnsToThePreviousStart() throws Exception {
        open("GBK", "GBK");
        byte[] bytes = Files.readAllBytes(book.toPath());
        java.util.List<Long> starts = new java.util.ArrayList<Long>();
        starts.add(page.getFilePosition());
        while (!page.isLastPage()) {
            turnPage();
            starts.add(page.getFilePosition());
            // The byte before each new page start is '\n', so every page ends at a line end.
            assertEquals('\n', bytes[(int) (long) starts.get(starts.size() - 1) - 1]);
        }
        // At least three pages, so turning back is tested more than once.
        assertTrue(starts.size() > 2);
        // The read rate is exactly 1 on the last page.
        assertEquals(1f, page.getReadedRate(), 0);
        // Goes back from the last page to the first. Each turnBack must land on the start recorded
        // going forward, so breaks found backward match breaks found forward.
        for (int i = starts.size() - 2; i >= 0; i--) {
            turnBack();
            assertEquals((long) starts.get(i), page.getFilePosition());
        }

        // A page of short lines whose first 500 characters end inside a longer line: the page keeps
        // that line whole and the next page starts after it.
        int maxLines = new String(bytes, 0, (int) (long) starts.get(1), "GBK").split("\n").length;
        // Integer division keeps the short lines at 440 characters or fewer. For example, a first
        // page of 12 lines gives shortLength 40 and 11 short lines of 40 characters, newline
        // included, so the 500th character falls 60 into the long line.
        int shortLength = 440 / (maxLines - 1); // the 500th character falls 60 or more into the long line
        String longLine = repeat("\u98ce", 200) + "\n";
        // In UTF-8 each short line is shortLength-1 three-byte characters plus a newline, followed
        // by six 200-character lines.
        show(repeat(repeat("\u7b5d", shortLength - 1) + "\n", maxLines - 1) + repeat(longLine, 6), "UTF-8");
        turnPage();
        assertEquals((maxLines - 1) * (3 * shortLength - 2) + 601, page.getFilePosition());
        turnBack();
        // Turning back from there returns to 0, not to a start inside the short lines.
        assertEquals(0, page.getFilePosition());
    }

    /**
     * Sets odd and even byte offsets in one heading written in each charset and checks where the
     * page snaps.
     */
    @Test
    public void offsetsSnapToCharacterStartsInGbkUtf8AndUtf16() throws Exception {
        open("GBK", "GBK");
        // The same text gives different byte layouts in each encoding.
        String heading = "\u7b2c\u4e00\u7ae0 \u98ce\u7b5d\n" + repeat(LINE + "\n", 3); // 第一章 风筝
        // In GBK, 第 is bytes 0–1, 一 2–3, 章 4–5, the space 6, 风 7–8 and 筝 9–10, so 1→2, 5→6 and 8→9
        // snap forward. In UTF-8, 第 is 0–2, 一 3–5, 章 6–8, the space 9 and 风 10–12, so 1 and 2 snap
        // back to 0 and 11 to 10. In UTF-16 an odd 3 goes up to 4.
        long[][] cases = {
                // GBK: two bytes a character, an ASCII byte restarts the count
                { 1, 2 }, { 5, 6 }, { 6, 6 }, { 8, 9 }, { 9, 9 },
                // UTF-8: back to the lead byte
                { 1, 0 }, { 2, 0 }, { 3, 3 }, { 11, 10 },
                // UTF-16: even offsets
                { 3, 4 }, { 4, 4 } };
        // Matched to cases by index, so both arrays must keep the same order and length.
        String[] encodings = { "GBK", "GBK", "GBK", "GBK", "GBK", "UTF-8", "UTF-8", "UTF-8", "UTF-8", "UTF-16BE", "UTF-16LE" };
        for (int i = 0; i < cases.length; i++) {
            // Re-initialising the page for every case keeps each check independent of the previous
            // one.
            show(heading, encodings[i]);
            page.setFilePosition(cases[i][0]);
            // The message names the encoding and the offset, so a failure shows which case broke.
            assertEquals(encodings[i] + " " + cases[i][0], cases[i][1], page.getFilePosition());
        }
    }
}
