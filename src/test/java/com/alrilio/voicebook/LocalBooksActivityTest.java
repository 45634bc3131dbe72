/*
 * Drives LocalBooksActivity as the shelf starts it, over external storage holding five .txt files
 * in books and books/sub. The tests browse folders, open a book into ReadingActivity and search by
 * word. They also scan the whole storage, import chosen books into DBHelper's
 * TABLE_HISTORY_READING, and check voice search against the licence flag and the network. Helpers
 * read rows through the adapter after idling the main looper, because task results reach the
 * screen only then.
 */
package com.alrilio.voicebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alrilio.voicebook.reading.ReadingActivity;
import com.alrilio.voicebook.utils.DBHelper;
import com.alrilio.widget.VoiceDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Local books, opened from the shelf: folders and .txt files of the SD card, search, scan and import. */
@RunWith(RobolectricTestRunner.class)
public class LocalBooksActivityTest {
    /**
     * local and list are replaced whenever a test starts the screen again.
     */
    private File sd;
    private LocalBooksActivity local;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        sd = Environment.getExternalStorageDirectory();
        // sd gets 100 blocks in total, free and available, so StatFs queries on it have figures to
        // return.
        ShadowStatFs.registerStats(sd, 100, 100, 100);
        // The search, scan and import tasks run at once; their results reach the screen when the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Two files in sub differ from each other only in the case of "kite", and empty.txt has no
        // bytes at all.
        file("books/a.txt", "甲书");
        file("books/empty.txt", "");
        file("books/sub/Kite.txt", "风筝");
        file("books/sub/kite2.txt", "风筝二");
        file("books/sub/b.txt", "乙书");
    }

    @After
    public void closeDatabase() {
        DBHelper.destroy();
    }

    /**
     * Uses the platform default charset and creates missing folders; an empty string leaves a
     * zero-length file.
     */
    private void file(String path, String text) throws Exception {
        File f = new File(sd, path);
        f.getParentFile().mkdirs();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }

    /** The shelf's local books button, then the screen it starts. */
    private void openFromShelf() {
        VoiceBookMainTabActivity main = Robolectric.setupActivity(VoiceBookMainTabActivity.class);
        ActivityController<VoiceBookActivity> shelf = Robolectric.buildActivity(VoiceBookActivity.class);
        // setParent comes before setup, so the shelf sees the tab activity from its first
        // lifecycle call.
        shadowOf(shelf.get()).setParent(main);
        shelf.setup().get().findViewById(R.id.id_main_local_books).performClick();
        Intent intent = shadowOf(shelf.get()).getNextStartedActivity();
        assertEquals(LocalBooksActivity.class.getName(), intent.getComponent().getClassName());
        // The intent the shelf started, with whatever it carries, builds the screen under test.
        local = Robolectric.buildActivity(LocalBooksActivity.class, intent).setup().get();
        list = (ListView) local.findViewById(R.id.id_search_result_list);
    }

    private View row(int position) {
        // Builds a fresh row view for the position on each call, with no view to recycle.
        return list.getAdapter().getView(position, null, list);
    }

    private List<String> names() {
        ShadowLooper.idleMainLooper();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) row(i).findViewById(R.id.id_search_books_item_name)).getText().toString());
        }
        return names;
    }

    private void tap(String name) {
        // A name not shown gives position -1; the position doubles as the item id.
        int position = names().indexOf(name);
        list.performItemClick(row(position), position, position);
    }

    private void click(int id) {
        local.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private SharedPreferences basicFlag() {
        return local.getSharedPreferences("VoiceBookSharedData", Context.MODE_PRIVATE);
    }

    private String shelfName(String path) {
        // Finds the shelf row by the file's absolute path under sd and returns its name column, or
        // null when there is none; only the first match is read.
        Cursor c = DBHelper.query(DBHelper.TABLE_HISTORY_READING, new String[] { "name" }, "file_path=?",
                new String[] { new File(sd, path).getPath() }, null, null, null);
        String name = c.moveToNext() ? c.getString(0) : null;
        c.close();
        return name;
    }

    @Test
    public void opensABookSearchesScansAndImportsSeveral() throws Exception {
        openFromShelf();
        tap("books");
        // The folder sub lists first, then files by name, shown without .txt.
        assertEquals(Arrays.asList("sub", "a", "empty"), names());

        // An empty file is refused with a toast and never reaches the shelf; a.txt opens with its
        // path in BOOK_PATH and is shelved under its name without extension.
        tap("empty");
        assertEquals(local.getString(R.string.wraning_file_is_empty_info), ShadowToast.getTextOfLatestToast());
        assertNull(shelfName("books/empty.txt"));
        tap("a");
        Intent reader = shadowOf(local).getNextStartedActivity();
        assertEquals(ReadingActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(new File(sd, "books/a.txt").getPath(), reader.getStringExtra("BOOK_PATH"));
        assertEquals("a", shelfName("books/a.txt"));

        ((EditText) local.findViewById(R.id.id_local_input_text)).setText("KITE");
        click(R.id.id_local_input_button);
        // KITE matches Kite and kite2 regardless of case; Back then returns to the folder listing
        // instead of leaving.
        assertEquals(Arrays.asList("Kite", "kite2"), names());
        local.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Arrays.asList("sub", "a", "empty"), names());

        click(R.id.id_local_books_scan);
        // The scan lists every .txt flat, in code-point order, so Kite comes before a.
        assertEquals(Arrays.asList("Kite", "a", "b", "empty", "kite2"), names());
        // The book already on the shelf is marked and cannot be chosen.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.existInfo).getVisibility());
        // Rows 0 and 2 are Kite and b; choosing any row brings up the action bar.
        row(0).findViewById(R.id.chooseIcon).performClick();
        row(2).findViewById(R.id.chooseIcon).performClick();
        assertEquals(View.VISIBLE, local.findViewById(R.id.actionBar).getVisibility());
        // The import runs on the immediate executor and click idles the looper, so the toast and
        // shelf rows can be checked right away.
        click(R.id.importBtn);

        assertEquals("导入完成！", ShadowToast.getTextOfLatestToast());
        assertEquals("Kite", shelfName("books/sub/Kite.txt"));
        assertEquals("b", shelfName("books/sub/b.txt"));
        assertNull(shelfName("books/sub/kite2.txt"));
        assertEquals(View.GONE, local.findViewById(R.id.actionBar).getVisibility());
    }

    @Test
    public void voiceSearchIsRefusedInTheBasicLicenceMode() {
        // The main screen's start meets the refused licence and sets the basic flag (AuthorizationModule).
        openFromShelf();
        assertTrue(basicFlag().getBoolean("is_authorization_basic", false));

        // In basic mode the voice button only toasts the network message and opens no dialog.
        click(R.id.id_local_voice_button);
        assertEquals("语音识别需要联网，请您确保网络通畅！", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
    @Test
    public void upButtonMenuAndBackMoveThroughFoldersAndTheLastFolderIsKept() {
        openFromShelf();
        tap("books");
        tap("sub");
        assertEquals(Arrays.asList("Kite", "b", "kite2"), names());
        click(R.id.id_local_previous_dir);
        assertEquals(Arrays.asList("sub", "a", "empty"), names());
        // Item 1 of the menu grid moves to the storage root, which id_current_path then shows.
        local.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        GridView menu = (GridView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.id_Menu_Grid);
        menu.performItemClick(null, 1, 1);
        assertTrue(names().contains("books"));
        assertEquals(sd.getPath(), ((TextView) local.findViewById(R.id.id_current_path)).getText().toString());

        // Back leaves from the folder shown and the next visit starts there.
        tap("books");
        local.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(local.isFinishing());
        // Built with no intent, the screen reopens in books, so the last folder is kept beyond the
        // finished activity.
        local = Robolectric.buildActivity(LocalBooksActivity.class).setup().get();
        list = (ListView) local.findViewById(R.id.id_search_result_list);
        assertEquals(Arrays.asList("sub", "a", "empty"), names());
        assertEquals(new File(sd, "books").getPath(),
                ((TextView) local.findViewById(R.id.id_current_path)).getText().toString());
        // The exit broadcast finishes the screen once the looper delivers it.
        local.sendBroadcast(new Intent("com.sinovoice.action.EXIT_APP"));
        ShadowLooper.idleMainLooper();
        assertTrue(local.isFinishing());
    }

    @Test
    public void searchNeedsAWordSelectAllTogglesAndVoiceNeedsTheNetwork() {
        openFromShelf();
        // With the input box empty the search is not run; a dialog shows input_empty_tips instead.
        click(R.id.id_local_input_button);
        assertEquals(local.getString(R.string.input_empty_tips),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.id_tv_msg)).getText().toString());

        tap("books");
        row(1).findViewById(R.id.chooseIcon).performClick();
        // With one row chosen, the first press keeps the bar shown and the second clears the
        // choice and hides it.
        click(R.id.selectAllBtn);
        assertEquals(View.VISIBLE, local.findViewById(R.id.actionBar).getVisibility());
        click(R.id.selectAllBtn);
        assertEquals(View.GONE, local.findViewById(R.id.actionBar).getVisibility());

        // With the flag cleared (a licence granted later) the recorder opens; it has no microphone here.
        basicFlag().edit().putBoolean("is_authorization_basic", false).commit();
        click(R.id.id_local_voice_button);
        Dialog recorder = ShadowDialog.getLatestDialog();
        assertTrue(recorder instanceof VoiceDialog && recorder.isShowing());
        recorder.dismiss();
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        // With both Wi-Fi and mobile disconnected the recorder no longer opens, and the latest
        // dialog is still the dismissed one.
        for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
            network.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, false, NetworkInfo.State.DISCONNECTED));
        }
        click(R.id.id_local_voice_button);
        assertEquals("语音识别需要联网，请您确保网络通畅！", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
