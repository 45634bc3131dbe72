/*
 * Keeps the shelf grid in step with the history_reading table. loadBooks is the one refresh path,
 * called from onResume, from the broadcast receiver, after a delete or clear, and when a database
 * conversion ends. The grid's adapter holds mBookList itself, so clicks look up books by position
 * in that list and skip the blank padding entries, which have a null file path. isUpdatingDatabase
 * is the only gate: while DatabaseUpdateTask runs, every reload returns early. Dialogs are built
 * on getParent(), the tab host this activity runs in.
 */
package com.alrilio.voicebook;

import android.app.Activity;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alrilio.utils.Utils;
import com.alrilio.voicebook.reading.ReadingActivity;
import com.alrilio.voicebook.utils.DBHelper;
import com.alrilio.voicebook.utils.DatabaseUpdateTask;
import com.alrilio.voicebook.utils.HistoryReadingSet;
import com.alrilio.voicebook.utils.MenuGridAdapter;
import com.alrilio.widget.CustomDialog;
import com.alrilio.widget.CustomMessageDialog;
import com.alrilio.widget.CustomProgressDialog;
import com.alrilio.widget.TextToast;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

/**
 * The book shelf, tab 0 of VoiceBookMainTabActivity. Shows every history_reading row as a book,
 * the last read first, opens a book in the reader, deletes books and clears the shelf. It reloads
 * on every resume, so books added by the reader, the local books screen or a download show on
 * return.
 */
public class VoiceBookActivity extends Activity implements OnClickListener,
        OnItemClickListener, OnItemLongClickListener {
    /** Must match android:numColumns of id_main_grid_view in main.xml. */
    private static final int SHELF_COLUMNS = 3;
    /** The shelf always shows at least this many rows, empty cells filling them. */
    private static final int SHELF_MIN_ROWS = 3;

    /** Positions in R.array.main_long_click_dialog. */
    private static final int LONG_CLICK_READ = 0;
    /**
     * Leads to the delete confirmation, where a checkbox decides whether the book's file goes too.
     */
    private static final int LONG_CLICK_DELETE = 1;

    /** Menu按钮图片和文字，位置0导入本地书籍，位置1清空书架 */
    private final int[] MENU_ICONS = { R.drawable.btn_import, R.drawable.menu_clear_bookself };
    /**
     * Paired by index with MENU_ICONS. The menu's click handler treats position 0 as local books
     * and any other position as clearing the shelf.
     */
    private final int[] MENU_LABELS = { R.string.label_local_books, R.string.menu_clear_bookself };

    private GridView mGridView;
    private View mLogoWatermark;
    /**
     * Built on mBookList itself, so the adapter and the click handlers see the same padded list.
     */
    private BookselfAdapter mAdapter;
    /** The adapter's own list: books first, then the empty cells that fill the last row. */
    private ArrayList<HistoryReadingSet> mBookList = new ArrayList<HistoryReadingSet>();
    /**
     * Null until the menu key is first pressed. A new window replaces it on each press, and
     * onDestroy dismisses it.
     */
    private PopupWindow mMenuWindow;
    private TextToast toast;

    /** Set while DatabaseUpdateTask rebuilds the tables; the shelf is reloaded when it ends. */
    private boolean isUpdatingDatabase;

    /**
     * Any action it is registered for reloads the shelf. Only the return-to-shelf action also
     * switches tabs, and that cast works only while the parent is a TabActivity.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 书城的“回到书架”菜单：切换到书架标签页
            if ("com.alrilio.voicebook.action.ReturnBookselfBroadcast".equals(intent.getAction())) {
                ((TabActivity) getParent()).getTabHost().setCurrentTab(0);
            }
            // 下载完成的书已写入阅读历史
            loadBooks();
        }
    };

    /**
     * DBHelper.init runs before the onResume that follows calls loadBooks. The version check comes
     * last, so updateDatabase sets isUpdatingDatabase before that first reload.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; Android rejects a window feature requested after the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        DBHelper.init(getApplicationContext());
        toast = new TextToast(this);

        findViewById(R.id.id_main_local_books).setOnClickListener(this);
        mLogoWatermark = findViewById(R.id.id_iv_logo_watermark);
        mGridView = (GridView) findViewById(R.id.id_main_grid_view);
        // The adapter keeps this list, so later loads change it in place and then call
        // setBookList.
        mAdapter = new BookselfAdapter(this, mBookList);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnItemLongClickListener(this);

        // Sent when a download has finished; the receiver then reloads.
        IntentFilter filter = new IntentFilter("BOOK_DOWNLOAD_OVER_ACTION");
        filter.addAction("com.alrilio.voicebook.action.ReturnBookselfBroadcast");
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(mReceiver, filter);

        // 新建的数据库都有版本表，没有则是旧版本的数据库，需转换表和数据
        if (!Utils.tableExist(this, DBHelper.TABLE_DATABASE_VERSION)) {
            updateDatabase();
        }
    }

    @Override
    protected void onResume() {
        // The shelf is rebuilt on every return to the front, so changes made by other screens show
        // up. While a conversion runs, loadBooks returns at once.
        super.onResume();
        // Starts the analytics session that onPause ends.
        MobclickAgent.onResume(this);
        loadBooks();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        // Dismissed here so the popup does not outlive this activity's window.
        if (mMenuWindow != null) {
            mMenuWindow.dismiss();
            mMenuWindow = null;
        }
        // DBHelper stays open: DownloadService may still use it.
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Left to VoiceBookMainTabActivity, which exits on a second press. Finishing this
            // child would close the tab host without its releases.
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Returning true consumes the menu key, so the system's own options menu does not
            // open.
            showMenuWindow();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        // The local books button is the only view that uses this listener.
        if (v.getId() == R.id.id_main_local_books) {
            toLocalBooksActivity();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's getItem returns the position, so the book comes from the list. Empty
        // cells have no file path.
        HistoryReadingSet book = mBookList.get(position);
        // Padding cells have no path, so tapping an empty slot does nothing.
        if (book.getFilePath() != null) {
            openBook(book);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Final because the dialog's click listener below uses it.
        final HistoryReadingSet book = mBookList.get(position);
        // Empty cells return false: the long press is not handled and no dialog opens.
        if (book.getFilePath() == null) {
            return false;
        }
        // Built on the parent tab activity, like every dialog here.
        final CustomDialog dialog = new CustomDialog(getParent(),
                CustomDialog.DialogType.TYPE_NO_BUTTON);
        View dialogView = getLayoutInflater().inflate(R.layout.main_long_click_dialog, null);
        ListView listView = (ListView) dialogView.findViewById(R.id.id_main_long_click);
        listView.setAdapter(new LongClickDialogAdapter(this,
                getResources().getStringArray(R.array.main_long_click_dialog)));
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The choice dialog closes before the reader or the delete dialog opens, so the
                // two are never shown together.
                dialog.dismiss();
                if (position == LONG_CLICK_READ) {
                    openBook(book);
                } else if (position == LONG_CLICK_DELETE) {
                    showDeleteDialog(book);
                }
            }
        });
        dialog.setTitle(R.string.dialog_book_manage_title);
        dialog.setCustomView(dialogView);
        dialog.show();
        return true;
    }

    /**
     * Opens the reader on the book. A local book whose file is missing or empty gets a message
     * instead. Serial books keep their chapters in a cache the reader fills, so they are not
     * checked.
     */
    private void openBook(final HistoryReadingSet book) {
        // The File is built before the type check, so callers must pass a book whose path is
        // non-null; new File(null) throws NullPointerException.
        File file = new File(book.getFilePath());
        // Only local books are checked; serial books go straight to the reader.
        if (book.isTypeNormal()) {
            if (!file.exists()) {
                new CustomMessageDialog(getParent()).setMessage(R.string.prompt_book_missed)
                        .setTitle(R.string.dialog_title_tips)
                        .setPositiveButton(R.string.dialog_delete,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only the history row and bookmarks are removed, since
                                        // there is no file left to delete.
                                        deleteBook(book, false);
                                    }
                                }).setNegativeButton(R.string.dialog_return, null).show();
                return;
            }
            // An existing file of 0 bytes gets a toast and does not open.
            if (file.length() == 0) {
                toast.showToast(getString(R.string.toast_empty_file_error));
                return;
            }
        }
        // ReadingActivity finds the book's history row by this path.
        Intent intent = new Intent(this, ReadingActivity.class);
        intent.putExtra("BOOK_PATH", book.getFilePath());
        startActivity(intent);
    }

    private void showDeleteDialog(final HistoryReadingSet book) {
        // The checkbox starts as the layout sets it. Cancel closes the dialog without deleting
        // anything.
        View view = getLayoutInflater().inflate(R.layout.view_delete_book, null);
        final CheckBox cbDeleteFile = (CheckBox) view.findViewById(R.id.id_cb_delete_src_file);
        new CustomDialog(getParent()).setTitle(R.string.dialog_delete).setCustomView(view)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The checkbox is read when OK is pressed, not when the dialog opens.
                        deleteBook(book, cbDeleteFile.isChecked());
                    }
                }).setNegativeButton(R.string.dialog_btn_cancel, null).show();
    }

    /**
     * Deletes the book's history row and its bookmarks (book_mark.record_id is the history _id),
     * and the book's file when asked.
     */
    private void deleteBook(HistoryReadingSet book, boolean deleteFile) {
        // One argument array serves both deletes, because a bookmark's record_id holds the history
        // row's _id.
        String[] args = { String.valueOf(book.getID()) };
        DBHelper.delete(DBHelper.TABLE_HISTORY_READING, DBHelper.COLUMN_ID + "=?", args);
        DBHelper.delete(DBHelper.TABLE_BOOK_MARK, DBHelper.COLUMN_RECORD_ID + "=?", args);
        if (deleteFile) {
            new File(book.getFilePath()).delete();
        }
        toast.showToast(getString(R.string.toast_success_delete_record));
        // The reload drops the book and pads the grid again. For example, going from 10 books to 9
        // shrinks the grid from 12 cells to 9.
        loadBooks();
    }

    private void clearBookself() {
        // Asks before clearing. Only the history and bookmark rows go; book files on disk stay.
        new CustomMessageDialog(getParent()).setMessage(R.string.clear_bookself_tips)
                .setTitle(R.string.clear_bookself_title)
                .setPositiveButton(R.string.btn_ok_clear_history,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // No selection is passed, so neither delete filters rows.
                                DBHelper.delete(DBHelper.TABLE_HISTORY_READING, null, null);
                                DBHelper.delete(DBHelper.TABLE_BOOK_MARK, null, null);
                                toast.showToast(getString(R.string.toast_success_clear_history));
                                loadBooks();
                            }
                        }).setNegativeButton(R.string.btn_cancel_clear_history, null).show();
    }

    /**
     * Reads the shelf from history_reading, the last read first and unread books newest first,
     * then pads it with empty cells to whole rows.
     */
    private void loadBooks() {
        // The tables may be missing while they are rebuilt; the task reloads when it ends.
        if (isUpdatingDatabase) {
            return;
        }
        // Cleared in place because the adapter holds this same list. Old books and old padding
        // both go before the new rows are added.
        mBookList.clear();
        // Newest read_time comes first, and equal read times fall back to _id. For example, rows
        // (id 5, time 300), (id 7, time 100) and (id 6, time 100) load as 5, 7, 6.
        Cursor cursor = DBHelper.query(DBHelper.TABLE_HISTORY_READING, null, null, null, null,
                null, DBHelper.COLUMN_READ_TIME + " desc, " + DBHelper.COLUMN_ID + " desc");
        while (cursor != null && cursor.moveToNext()) {
            String filePath = cursor.getString(cursor.getColumnIndex(DBHelper.COLUMN_FILE_PATH));
            // A row with no path is skipped, since here it would look like an empty cell that no
            // click can open.
            if (filePath == null) {
                continue;
            }
            HistoryReadingSet book = new HistoryReadingSet();
            book.setID(cursor.getLong(cursor.getColumnIndex(DBHelper.COLUMN_ID)));
            book.setFilePath(filePath);
            book.setBookName(cursor.getString(cursor.getColumnIndex(DBHelper.COLUMN_BOOK_NAME)));
            book.setBookType(cursor.getInt(cursor.getColumnIndex(DBHelper.COLUMN_BOOK_TYPE)));
            book.setReadRate(cursor.getFloat(cursor.getColumnIndex(DBHelper.COLUMN_READ_RATE)));
            book.setReadTime(cursor.getLong(cursor.getColumnIndex(DBHelper.COLUMN_READ_TIME)));
            // Rows written by downloads and by DatabaseUpdateTask have no name.
            if (book.getBookName() == null) {
                // The name falls back to the file name taken from the path.
                book.setBookName(Utils.getFileName(filePath));
            }
            mBookList.add(book);
        }
        if (cursor != null) {
            cursor.close();
        }

        // Checked before padding, since padding always makes the list non-empty.
        mLogoWatermark.setVisibility(mBookList.isEmpty() ? View.VISIBLE : View.GONE);
        // The adapter draws a book without a file path as an empty cell.
        int cells = Math.max(mBookList.size(), SHELF_COLUMNS * SHELF_MIN_ROWS);
        while (cells % SHELF_COLUMNS != 0) {
            cells++;
        }
        while (mBookList.size() < cells) {
            // A blank HistoryReadingSet has no file path, which is how clicks and the adapter tell
            // it apart.
            mBookList.add(new HistoryReadingSet());
        }
        // Passes the same list object the adapter was built on, so the grid redraws with the new
        // contents.
        mAdapter.setBookList(mBookList);
    }

    /**
     * Rebuilds the tables of an old database, keeping its books and bookmarks.
     */
    private void updateDatabase() {
        final CustomProgressDialog progressDialog = new CustomProgressDialog(getParent());
        // Not cancelable, so the shelf cannot be used while the tables are being rebuilt.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(R.string.update_database);
        // Set before the task starts, so reloads from onResume or the receiver do nothing until
        // onPostExecute.
        isUpdatingDatabase = true;
        new DatabaseUpdateTask(this) {
            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected void onPostExecute(String result) {
                progressDialog.dismiss();
                // The flag must be cleared before the reload, or loadBooks would return at once
                // and leave the shelf empty.
                isUpdatingDatabase = false;
                loadBooks();
            }
        }.execute();
    }

    private void toLocalBooksActivity() {
        Intent intent = new Intent(this, LocalBooksActivity.class);
        startActivity(intent);
    }

    private void showMenuWindow() {
        View view = getLayoutInflater().inflate(R.layout.menu_one, null);
        GridView menuGrid = (GridView) view.findViewById(R.id.id_Menu_Grid);
        // One column per icon, so the two entries sit side by side in a single row.
        menuGrid.setNumColumns(MENU_ICONS.length);
        menuGrid.setAdapter(new MenuGridAdapter(this, MENU_ICONS, MENU_LABELS));
        menuGrid.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup closes before its action starts, so it does not stay on top of the
                // next screen or dialog.
                mMenuWindow.dismiss();
                if (position == 0) {
                    toLocalBooksActivity();
                } else {
                    clearBookself();
                }
            }
        });
        // The last argument makes the popup focusable, so it takes key presses and outside touches
        // while it is shown.
        mMenuWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, true);
        // A background drawable is what lets a PopupWindow close on an outside touch or the back
        // key on older Android versions.
        mMenuWindow.setBackgroundDrawable(new BitmapDrawable());
        View shelf = findViewById(R.id.id_main);
        // Anchored on the shelf's root view and drawn along the bottom of the screen.
        mMenuWindow.showAtLocation(shelf, Gravity.BOTTOM, 0, 0);
    }
}
