/*
 * Lists the bookmarks saved for one book and lets the user jump to them or delete them. onCreate
 * takes a HistoryReadingSet from the launching intent and loads its book_mark rows, newest first,
 * into BookMarkSet objects. It labels each one with a few characters read from the book file at
 * the bookmark's offset, using the encoding stored in history_reading. The list goes to a
 * BookMarkAdapter whose delete buttons shrink that same list in place, so the activity's
 * empty-label check sees every removal. Tapping a row stamps the book's read time, broadcasts the
 * chapter and offset, and closes; the menu key opens a popup to clear all bookmarks or leave.
 */
package com.alrilio.voicebook.reading;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.sinovoice.util.debug.JTLog;
import com.alrilio.utils.Utils;
import com.alrilio.voicebook.R;
import com.alrilio.voicebook.utils.DBHelper;
import com.alrilio.voicebook.utils.HistoryReadingSet;
import com.alrilio.voicebook.utils.MenuGridAdapter;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 此Activity用来显示并管理收藏列表
 */
public class BookMarkActivity extends Activity implements OnItemClickListener
{
    /**
     * Copies every remaining row of the cursor into a new BookMarkSet by column name, so the
     * cursor must include file_path, read_chars, read_rate, _id, record_id and chapter_id. An
     * empty cursor gives an empty list, and the cursor is left open for the caller to close.
     */
    private List<BookMarkSet> getBookMark(Cursor c)
    {
        List<BookMarkSet> listBookMark = new ArrayList<BookMarkSet>();
        while (c.moveToNext())
        {
            BookMarkSet bookSet = new BookMarkSet();
            bookSet.setFilePath(c.getString(c.getColumnIndex("file_path")));
            bookSet.setReadChars(c.getLong(c.getColumnIndex("read_chars")));
            bookSet.setReadedRate(c.getFloat(c.getColumnIndex("read_rate")));
            bookSet.setID(c.getLong(c.getColumnIndex("_id")));
            bookSet.setRecordID(c.getLong(c.getColumnIndex("record_id")));
            bookSet.setChapterId(c.getLong(c.getColumnIndex("chapter_id")));
            listBookMark.add(bookSet);
        }
        
        return listBookMark;
    }

    /**
     * Applies the saved brightness setting to this window. A stored value of zero or less,
     * including the -1 default when nothing is saved, hands control back to the system brightness.
     * A positive value is raised by ReadingActivity.MIN_BRIGHT_NESS and scaled to the 0..1 window
     * range, so a stored 100 becomes (100 + MIN_BRIGHT_NESS) / 255.
     */
    private void initBrightness()
    {
        SharedPreferences preferences = getSharedPreferences("VoiceBookSharedData",
                MODE_PRIVATE);
        int progress = preferences.getInt("Brightness", -1);
        if(progress <= 0)
        {
            float f = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            Utils.setScreenBrightness(this, f);
        }
        else
        {
            progress += ReadingActivity.MIN_BRIGHT_NESS;
            float f = (float) progress / 255.0F;

            Utils.setScreenBrightness(this, f);
        }
    }
    
    /**
     * Builds a short label from the book text at the bookmark: it skips readChars bytes of the
     * file, decodes from there with the given encoding and keeps the first MAX_MARK_TEXT_LENGTH
     * non-whitespace characters. For text "  Hello world" at the offset, the result is "Hello".
     * Any read error is printed and whatever was collected is kept. If nothing was collected, for
     * example at end of file or when the file cannot be opened, a fixed placeholder label is
     * returned.
     */
    private String readMarkText(String filePath, long readChars, String encoding)
    {
        File inFile = new File(filePath);
        StringBuilder markTextBuilder = new StringBuilder();
        InputStreamReader isr = null;
        try
        {
            FileInputStream fis = new FileInputStream(inFile);
            // The skip runs on the raw file stream before the reader is attached, so it counts
            // bytes, not decoded characters.
            fis.skip(readChars);
            isr = new InputStreamReader(fis, encoding);
            int c = -1;
            int count = 0;
            while(((c = isr.read()) != -1) && (count < MAX_MARK_TEXT_LENGTH))
            {
                String str = "" + (char)c;
                // Whitespace characters are dropped without raising count, so only visible
                // characters use up the five-character limit.
                if(str.matches("\\s"))
                {
                    // 去空格
                    continue;
                }
                
                markTextBuilder.append(str);
                count ++;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Closing the reader also closes the file stream it wraps.
            try
            {
                if(isr != null)
                {
                    isr.close();
                }
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }

        return (markTextBuilder.length() == 0) ? "空标签" : markTextBuilder.toString();
    }
    
    /**
     * Fills in the mark title of each bookmark, doing one history_reading lookup by file path and
     * one file read per entry. A null or empty list is left untouched.
     */
    private void setMarkText(List<BookMarkSet> list)
    {
        if(list == null || list.size() == 0)
        {
            return;
        }
        
        String[] columns = {"text_encoding"};
        Cursor dbCursor = null;
        String[] args = new String[1];
        for(BookMarkSet bookSet : list)
        {
            args[0] = bookSet.getFilePath();
            dbCursor = DBHelper.query("history_reading", columns
                    , "file_path=?", args, null, null, null);
            
            // GBK is used when the book has no history_reading row or the query returns no cursor.
            String encoding = "GBK";
            if((dbCursor != null) && (dbCursor.moveToNext()))
            {
                encoding = dbCursor.getString(0);
            }
            
            bookSet.setmarkTitle(readMarkText(bookSet.getFilePath(), bookSet.getReadChars(), encoding));

            // Each cursor is closed inside the loop after its row is read, so only one is open at
            // a time.
            if(dbCursor != null)
            {
                dbCursor.close();
            }
        }
    }
    
    /**
     * Shows a popup anchored to the bottom of the screen, with a two-column grid that pairs
     * MENU_ICONS with the label_book_mark_menu strings by position. Entry 0 opens the clear-all
     * dialog through showDialog(0), which reaches onCreateDialog; any other entry finishes the
     * activity. mMenuWindow is reset to null whenever the popup is dismissed, so the null checks
     * here tell whether one is showing.
     */
    private void showMenuWindow()
    {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.menu_one, null);
        view.setFocusable(true);
        
        String [] menuValues = getResources().getStringArray(R.array.label_book_mark_menu);
        
        mMenuGridView = (GridView) view.findViewById(R.id.id_Menu_Grid);
        mMenuGridView.setNumColumns(2);
        
        mMenuAdapter = new MenuGridAdapter(this, MENU_ICONS, menuValues);
        mMenuGridView.setAdapter(mMenuAdapter);
        mMenuGridView.setOnItemClickListener(new OnItemClickListener() 
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
            {           
                JTLog.e(TAG, "Background on Click ===" + position);
                if(mMenuWindow != null)
                {
                    mMenuWindow.dismiss();
                    mMenuWindow = null;
                }
                mMenuAdapter.notifyDataSetChanged();
                if(position == 0)
                {
                    showDialog(0);
                }
                else
                {
                    finish();
                }
                
            }
        });
        // Pressing Menu or Back while the grid has focus closes the popup; returning false lets
        // the key event go on to other handlers.
        mMenuGridView.setOnKeyListener(new OnKeyListener()
        {
            
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if(event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    switch(keyCode)
                    {
                    case KeyEvent.KEYCODE_MENU:
                        if(mMenuWindow != null)
                        {
                            mMenuWindow.dismiss();
                            mMenuWindow = null;
                        }
                        break;
                        
                    case KeyEvent.KEYCODE_BACK:
                        if(mMenuWindow != null)
                        {
                            mMenuWindow.dismiss();
                            mMenuWindow = null;
                        }
                        break;
                    }
                }
                return false;
            }
        });
        
        mMenuWindow = new PopupWindow(view,
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);          
        mMenuWindow.showAtLocation(this.getWindow().peekDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        mMenuWindow.setFocusable(true);
        mMenuWindow.update();
    }
    /**
     * Shows a short toast at the top centre of the screen, TOAST_OFFSET_Y pixels down, after
     * wrapping the default toast view in a horizontal LinearLayout.
     */
    private void showToast(String text)
    {
        Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
        View view = toast.getView();
        LinearLayout linearLayout = new LinearLayout(getApplicationContext());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.addView(view);
        toast.setView(linearLayout);
        toast.setGravity(Gravity.TOP | Gravity.CENTER, TOAST_OFFSET_X, TOAST_OFFSET_Y);
        toast.show();
    }
    
    /**
     * Sets read_time of the history_reading row whose _id is recordID to the current time in
     * milliseconds, and returns the number of rows changed; onItemClick treats 0 as a failed save.
     */
    private int updateDB(long recordID)
    {
        // 设置值
        long readTime = Calendar.getInstance().getTimeInMillis();
        ContentValues values = new ContentValues();
        values.put("read_time", readTime);

        // 更新
        int res = DBHelper.update("history_reading", values, "_id"
                + "=?", new String[]
        { String.valueOf(recordID) });
        
        return res;
    }
    /**
     * Loads and shows the bookmarks of the book passed in under
     * CatalogAndBookmarkActivity.BUNDLE_KEY_READING_SET.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The title bar must be dropped before setContentView installs the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.book_mark_list);
        
        mContext = this;
        // DBHelper is given this context before any of the queries below run.
        DBHelper.init(this);
        
        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        HistoryReadingSet readingSet = b.getParcelable(CatalogAndBookmarkActivity.BUNDLE_KEY_READING_SET);
        mReadingSet = readingSet;
        setTitle(mReadingSet.getBookName());

        // Only rows for this book's history record are selected, and they come newest read_time
        // first, which sets the list order.
        Cursor c = DBHelper.query("book_mark",
                                  null,
                                  "record_id=?",
                                  new String[] { String.valueOf(readingSet.getID()) },
                                  null,
                                  null,
                                  "read_time desc");
        ListView listBookMark = (ListView)this.findViewById(R.id.id_List_BookMark);
        
        
        List<BookMarkSet> listBook = getBookMark(c);
        
        // Titles are filled in before the adapter is built, so every row has its label when it is
        // first drawn.
        setMarkText(listBook);
        final List<BookMarkSet> list = listBook;
        // The adapter holds this same list object and removes entries from it on delete.
        // onBtnClick's size check therefore reflects the deletion that just happened, and the
        // empty label appears once the last bookmark is gone.
        final BookMarkAdapter adapter = new BookMarkAdapter(mContext, list)
        {

            @Override
            public void onBtnClick()
            {
                showToast(getString(R.string.toast_delete_mark_success));
                if(list == null || list.size() == 0)
                {
                    findViewById(R.id.noBookmarkLabel).setVisibility(TextView.VISIBLE);
                }
                else
                {
                    findViewById(R.id.noBookmarkLabel).setVisibility(TextView.INVISIBLE);
                }
            }
            
        };
        
        // The same visibility rule as onBtnClick, applied to the initial load.
        if(list == null || list.size() == 0)
        {
            findViewById(R.id.noBookmarkLabel).setVisibility(TextView.VISIBLE);
        }
        else
        {
            findViewById(R.id.noBookmarkLabel).setVisibility(TextView.INVISIBLE);
        }
        
        listBookMark.setAdapter(adapter);
        listBookMark.setOnItemClickListener(this);
        // The cursor is only needed until getBookMark has copied its rows.
        c.close();
        initBrightness();
    }
    
    /**
     * Builds the only dialog this activity shows, whatever the id. Confirming deletes every
     * book_mark row for this book's record ID, shows a toast and closes the activity; cancelling
     * only dismisses the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        return new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_dlg_alert)
                .setTitle(R.string.dlg_title_clear_history)
                .setPositiveButton(R.string.btn_ok_clear_history,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                DBHelper.delete("book_mark"
                                        , "record_id=?"
                                        , new String[] { String.valueOf(mReadingSet.getID()) });
                                showToast(getString(R.string.toast_clear_mark_success));  
                                finish();
                            }
                        })
                .setNegativeButton(R.string.btn_cancel_clear_history,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which)
                            {

                                dialog.cancel();
                            }

                        }).create();
    }

    /**
     * The tapped row's view carries its BookMarkSet as the tag set by BookMarkAdapter.getView.
     * When the read-time update changes a row, the chapter ID and read offset are broadcast under
     * ACTION_SELECT_BOOKMARK and the activity closes. When no row changed, an error toast is shown
     * and the list stays open.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        final BookMarkSet bookMark = (BookMarkSet) view.getTag();

        // 更新时间
        int res = updateDB(bookMark.getRecordID());

        if (res != 0)
        {
            Intent bookmarkIntent = new Intent(ACTION_SELECT_BOOKMARK);
            bookmarkIntent.putExtra(EXTRA_CHAPTER_ID, bookMark.getChapterId());
            bookmarkIntent.putExtra(EXTRA_READ_CHARS, bookMark.getReadChars());
            sendBroadcast(bookmarkIntent);

            finish();
        }
        else
        {   
            showToast(getString(R.string.toast_save_record_error));   
        }
    }
    
    /**
     * Back finishes the activity and Menu opens the popup, and both report the key as handled; any
     * other key gets the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean res = true;
        
        switch (keyCode)
        {
        case KeyEvent.KEYCODE_BACK:

            JTLog.e(TAG, "onKeyDown KEYCODE_BACK");
            finish();

            break;

        case KeyEvent.KEYCODE_MENU: // 菜单键
            showMenuWindow();
            break;
        default:
            res = super.onKeyDown(keyCode, event);
            break;
        }
        
        return res;
    }
    
    /**
     * Reports the pause to the Umeng analytics agent.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Reports the return to the analytics agent when the activity restarts after being stopped.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        MobclickAgent.onResume(this);
        
    }
    
    
    private final String TAG = "HistoryReadingActivity";
    
    private final int TOAST_OFFSET_X = 0;
    private final int TOAST_OFFSET_Y = 200;
    /**
     * Broadcast action and extra keys sent by onItemClick; a receiver reads EXTRA_CHAPTER_ID and
     * EXTRA_READ_CHARS as long values.
     */
    public static final String ACTION_SELECT_BOOKMARK = "com.alrilio.voicebook.reading.BookMarkActivity.SELECT_BOOKMARK";
    public static final String EXTRA_CHAPTER_ID = "EXTRA_CHAPTER_ID";
    public static final String EXTRA_READ_CHARS = "EXTRA_READ_CHARS";
    
    
    private Context mContext;
    /**
     * The open menu popup, or null when none is showing.
     */
    private PopupWindow mMenuWindow;
    private GridView mMenuGridView;
    private MenuGridAdapter mMenuAdapter;
    private HistoryReadingSet mReadingSet;

    
    /**
     * Icons for the two menu entries, clear first and back second, matched by position to the menu
     * labels.
     */
    private final int[]     MENU_ICONS      = new int[]
                                            {
        R.drawable.menu_clear,
        R.drawable.menu_back
                                            };
    
    /**
     * Upper limit on the number of visible characters kept in a bookmark label.
     */
    private static final int MAX_MARK_TEXT_LENGTH = 5;
}
