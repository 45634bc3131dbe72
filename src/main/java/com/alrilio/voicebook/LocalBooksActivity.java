/*
 * Browses local storage for text books and adds them to the reading history table, which is the
 * bookshelf. It starts in the last saved directory, or the SD card when none is saved. setFileList
 * fills mFileList with the subdirectories and ".txt" files of a directory, and drawFileList sorts
 * that list and shows it, so setFileList must run first. Tapping a folder descends into it,
 * tapping a file records it and opens the reader, and checked files are imported in the background
 * by ImportBooksTask. Keyword search, a full scan and voice input replace the list with
 * LocalBooksTask results and set mIsSearch, which back navigation and the previous-folder button
 * check first; per-directory scroll positions are saved to preferences when the back key leaves.
 */
package com.alrilio.voicebook;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.sinovoice.hcicloudsdk.api.HciCloudSys;
import com.sinovoice.hcicloudui.recorder.JTAsrRecorderDialog.JTAsrListener;
import com.sinovoice.util.debug.JTLog;
import com.alrilio.utils.FileSortComparator;
import com.alrilio.utils.Utils;
import com.alrilio.voicebook.reading.ReadingActivity;
import com.alrilio.voicebook.utils.DBHelper;
import com.alrilio.voicebook.utils.MenuGridAdapter;
import com.alrilio.widget.CustomDialog;
import com.alrilio.widget.CustomMessageDialog;
import com.alrilio.widget.CustomProgressDialog;
import com.alrilio.widget.TextToast;
import com.alrilio.widget.VoiceDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

public class LocalBooksActivity extends Activity implements OnClickListener,
        OnItemClickListener {
    /**
     * Used only as the tag of the log lines written in onKeyDown and the menu click handler.
     */
    private final String TAG = "SearchBooksActivity";
    private Context mContext;
    private EditText mEditText;
    private ListView mResultListView;
    private TextView pathText;// 当前目录
    /**
     * The list on screen, built by setFileList or replaced by search results, and sorted in place
     * by drawFileList; its indexes line up with checkList.
     */
    private ArrayList<File> mFileList;
    private View actionBar;
    private TextToast toast;

    /**
     * The directory being shown, and the key into positionMap; drawFileList, the scroll listener
     * and both searches read it, so setFileList must have set it before any of them runs.
     */
    private File mCurrentFile;
    /**
     * Holds the last exit directory, the serialized scroll positions and the speech authorization
     * flag, all in the "VoiceBookSharedData" file.
     */
    private SharedPreferences mSharedData;// 保存当前的位置

    // 用于保存每层目录条目下标的映射
    private HashMap<String, Integer> positionMap;

    /**
     * At most one scan or search is tracked; starting a new one cancels the previous one first.
     */
    private LocalBooksTask mScanFileTask;

    private View pathInfoBar;
    private ImageButton previousDirBtn;
    private ImageButton importBtn;
    private ImageButton selectAllBtn;

    /**
     * Parallel to mFileList by index, holding LocalBooksAdapter's STATE_ values. It stays null
     * until the adapter first reports a check state.
     */
    private int[] checkList;
    /**
     * True from ImportBooksTask.onPreExecute until onPostExecute; importBooks(File) checks it for
     * every file, so clearing it from the import dialog's cancel listener stops the walk early.
     */
    private boolean isImporting;

    /** Menu按钮图片 */
    private final int[] MENU_ICONS = { R.drawable.menu_search,
            R.drawable.menu_back, R.drawable.menu_bookself };
    private MenuGridAdapter mMenuAdapter;
    private GridView mMenuGridView;
    private PopupWindow mMenuWindow;

    /** 语音识别对话框 */
    private VoiceDialog voiceDialog;

    /** 对话框ID */
    private final int DLG_INPUT_EMPTY = 11;
    /**
     * Used with showDialog and removeDialog, and built in onCreateDialog.
     */
    private final int DLG_SCAN_FILE = 12;
    private final int DLG_IMPORT_BOOKS = 13;

    /**
     * True while the list shows search or scan results; the back key and the previous-folder
     * button then return to the directory listing instead of finishing or moving up.
     */
    private boolean mIsSearch = false;

    /**
     * Ignores its parameters and works straight on the activity's mFileList and checkList from the
     * background thread.
     */
    private class ImportBooksTask extends
            AsyncTask<ArrayList<File>, String, String> {


        @Override
        protected String doInBackground(ArrayList<File>... params) {
            // Each entry marked STATE_CHOOSE is imported, recursing into it if it is a folder,
            // then marked STATE_EXIST so that it no longer counts as chosen.
            ArrayList<File> fileList = mFileList;
            if (fileList != null) {
                int count = fileList.size();
                for (int i = 0; i < count; i++) {
                    if (checkList[i] == LocalBooksAdapter.STATE_CHOOSE) {// 选中
                        importBooks(fileList.get(i));
                        checkList[i] = LocalBooksAdapter.STATE_EXIST;// 已导入
                    }
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            // Reloads the directory only when not showing search results, so a result list stays
            // in place; it then redraws, restores the saved scroll position and hides the action
            // bar.
            super.onPostExecute(result);
            removeDialog(DLG_IMPORT_BOOKS);
            isImporting = false;
            if (!mIsSearch) {
                setFileList(mCurrentFile);
            }
            drawFileList();
            mResultListView.setSelection(getCurrentFileItemPosition());
            actionBar.setVisibility(View.GONE);
            toast.showToast("导入完成！");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The flag must be set here, before doInBackground, or importBooks(File) would return
            // at once for every file.
            showDialog(DLG_IMPORT_BOOKS);
            isImporting = true;
        }

    }

    /**
     * Closes this screen when either the return-to-bookshelf action or the app-exit action
     * arrives; it is registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver mReturnBookselfReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.alrilio.voicebook.action.ReturnBookselfBroadcast") ||
                    intent.getAction().equals("com.sinovoice.action.EXIT_APP")) {
                LocalBooksActivity.this.finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.local_books_list);
        this.mContext = getApplicationContext();
        // Must run before insertDB queries or inserts through DBHelper.
        DBHelper.init(this);
        IntentFilter returnFilter = new IntentFilter("com.alrilio.voicebook.action.ReturnBookselfBroadcast");
        returnFilter.addAction("com.sinovoice.action.EXIT_APP");// 监听退出“应用”指令，使退出方式对用户透明
        this.registerReceiver(mReturnBookselfReceiver, returnFilter);
        mSharedData = getSharedPreferences("VoiceBookSharedData",
                Context.MODE_PRIVATE);
        ImageButton back_btn = (ImageButton) findViewById(R.id.id_btn_back);
        back_btn.setOnClickListener(this);
        mEditText = (EditText) findViewById(R.id.id_local_input_text);
        ImageButton button = (ImageButton) findViewById(R.id.id_local_input_button);
        button.setOnClickListener(this);
        ImageButton scanBooks = (ImageButton) findViewById(R.id.id_local_books_scan);
        scanBooks.setOnClickListener(this);
        previousDirBtn = (ImageButton) findViewById(R.id.id_local_previous_dir);
        previousDirBtn.setOnClickListener(this);
        pathText = (TextView) findViewById(R.id.id_current_path);
        pathInfoBar = findViewById(R.id.id_local_info_bar);

        ImageButton voice_btn = (ImageButton) findViewById(R.id.id_local_voice_button);
        voice_btn.setOnClickListener(this);
        mResultListView = (ListView) findViewById(R.id.id_search_result_list);
        // When scrolling stops, records the first visible row under the current directory's path;
        // getCurrentFileItemPosition reads it back when that directory is drawn again.
        mResultListView.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                    int currentPos = mResultListView.getFirstVisiblePosition();
                    positionMap.put(mCurrentFile.getAbsolutePath(), currentPos);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {

            }
        });
        actionBar = findViewById(R.id.actionBar);
        importBtn = (ImageButton)actionBar.findViewById(R.id.importBtn);
        selectAllBtn = (ImageButton)actionBar.findViewById(R.id.selectAllBtn);
        importBtn.setOnClickListener(this);
        selectAllBtn.setOnClickListener(this);

        // Created before getDirectoryItemPosition below, which fills this map.
        positionMap = new HashMap<String, Integer>();
        this.toast = new TextToast(this);

        // Saved positions are loaded only when a directory was saved, since the hardware back key
        // writes both together.
        String directoryPath = getLastExitDirectory();
        File directoryFile;
        if (directoryPath == null) {
            directoryFile = Utils.getSDcardFile();
        } else {
            directoryFile = new File(directoryPath);
            // 文件所在目录的位置
            getDirectoryItemPosition();
        }
        this.setFileList(directoryFile);
        this.drawFileList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);// 使用PageView计数
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Unlike the hardware back key, this button finishes without saving the directory or
            // the scroll positions.
            case R.id.id_btn_back:
                Utils.closeInputMethod(LocalBooksActivity.this, mEditText);
                this.finish();
                break;
            case R.id.id_local_books_scan:// 扫描手机书籍
                this.searchAllBook();
                break;
            case R.id.id_local_input_button:
                // Text is trimmed first, so input of only spaces counts as empty and shows the
                // dialog instead of searching.
                String mInputString = mEditText.getText().toString().trim();
                if (mInputString.equals("")) {
                    new CustomMessageDialog(this,
                            CustomDialog.DialogType.TYPE_ONE_BUTTON)
                            .setMessage(
                                    this.getString(R.string.input_empty_tips))
                            .setTitle(
                                    this.getString(R.string.input_empty_title))
                            .setPositiveButton(R.string.dialog_ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            mEditText.setFocusable(true);
                                        }
                                    }).show();
                } else {
                    Utils.closeInputMethod(LocalBooksActivity.this, mEditText);
                    this.search(mEditText.getText().toString().trim());
                }
                break;
            case R.id.id_local_voice_button:
                showVoiceRecorder();
                break;
            case R.id.id_local_previous_dir:
                backToUp();
                break;
            case R.id.importBtn:
                importBooks();
                break;
            case R.id.selectAllBtn:
                selectAll();
                break;
        }
    }

    /**
     * 选择全部或者取消选择
     */
    private void selectAll(){
        // drawFileList always installs a LocalBooksAdapter, so this cast holds once the list has
        // been drawn.
        LocalBooksAdapter adapter = (LocalBooksAdapter)mResultListView.getAdapter();
        adapter.selectAll();
    }

    /**
     * 在当前目录中按关键字搜索小说文件
     */
    private void search(final String word) {
        // Searches for the keyword under the current directory; when the task finishes, mFileList
        // becomes its results, search mode is set and the path bar is hidden.
        if (mScanFileTask != null) {
            mScanFileTask.cancel(true);
        }

        actionBar.setVisibility(View.GONE);

        mScanFileTask = new LocalBooksTask(mContext) {// 搜索
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                removeDialog(DLG_SCAN_FILE);
                mIsSearch = true;
                pathInfoBar.setVisibility(View.GONE);
                mFileList = getFileList();
                drawFileList();
            }

            @Override
            protected void onPreExecute() {
                showDialog(DLG_SCAN_FILE);
                super.onPreExecute();
            }

        };
        // The search is limited to the current directory's tree.
        String path = mCurrentFile.getAbsolutePath();
        mScanFileTask.execute(path, word);
    }

    /**
     * Same flow as search but with an empty keyword, so every book under the current directory is
     * collected; a cancelled scan leaves the list unchanged because onPostExecute checks
     * isCanceled.
     */
    private void searchAllBook() {
        if (mScanFileTask != null) {
            mScanFileTask.cancel();
        }
        actionBar.setVisibility(View.GONE);
        mScanFileTask = new LocalBooksTask(mContext) {// 搜索
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (!this.isCanceled()) {
                    mIsSearch = true;
                    pathInfoBar.setVisibility(View.GONE);
                    removeDialog(DLG_SCAN_FILE);
                    mFileList = getFileList();
                    drawFileList();
                }
            }

            @Override
            protected void onPreExecute() {
                showDialog(DLG_SCAN_FILE);
                super.onPreExecute();
            }
        };
        String path = mCurrentFile.getAbsolutePath();
        // An empty word makes this a full scan rather than a keyword match.
        mScanFileTask.execute(path, "");
    }

    /**
     * The scan dialog can be cancelled, and cancelling it cancels the running task; cancelling the
     * import dialog clears isImporting, which halts importBooks(File).
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {

            case DLG_SCAN_FILE:// 扫描文件
                CustomProgressDialog pDialog = new CustomProgressDialog(this);
                pDialog.setCancelable(true);
                pDialog.setMessage(getString(R.string.local_scan_file));
                pDialog.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (mScanFileTask != null) {
                            mScanFileTask.cancel();
                        }
                    }
                });
                dialog = pDialog;
                break;
            case DLG_IMPORT_BOOKS :
                CustomProgressDialog importDialog = new CustomProgressDialog(this);
                importDialog.setMessage(getString(R.string.local_import_books));
                importDialog.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        isImporting = false;
                    }
                });
                dialog = importDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver, cancels any running scan, and releases the popup menu and the
        // voice dialog before the activity goes away.
        unregisterReceiver(this.mReturnBookselfReceiver);
        if (mScanFileTask != null) {
            mScanFileTask.cancel(true);
        }
        if (mMenuWindow != null) {
            mMenuWindow.dismiss();
            mMenuWindow = null;
        }
        if (voiceDialog != null) {
            voiceDialog.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The adapter stores each row's File as the view tag. A folder becomes the current
        // directory and the previous-folder button is shown; a file is recorded in the database
        // and opened in the reader by its absolute path.
        File file = (File) view.getTag();
        if (file.isDirectory()) {
            this.mCurrentFile = file;
            setFileList(mCurrentFile);
            this.drawFileList();
            this.previousDirBtn.setVisibility(View.VISIBLE);
            actionBar.setVisibility(View.GONE);
        } else {
            // A zero-length file only shows a warning and is neither recorded nor opened.
            if (file.length() == 0) {
                toast.showToast(getResources().getString(R.string.wraning_file_is_empty_info));
                return;
            }
            insertDB(file);
            Intent intent = new Intent(mContext, ReadingActivity.class);
            intent.putExtra("BOOK_PATH", file.getAbsolutePath());
            startActivity(intent);
            // Redrawn so the list reflects the book just recorded.
            drawFileList();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                JTLog.e(TAG, "onKeyDown KEYCODE_BACK");
                // In search mode, back restores the directory listing and stays on this screen;
                // otherwise the directory and scroll positions are saved before finishing. Returns
                // true in both cases, so the event is consumed.
                if (mIsSearch) {
                    mIsSearch = false;
                    setFileList(mCurrentFile);
                    drawFileList();
                    pathInfoBar.setVisibility(View.VISIBLE);
                    actionBar.setVisibility(View.GONE);
                } else {
                    this.saveExitDirectory();
                    this.saveDirectoryItemPosition();
                    this.finish();
                }
                return true;
            }
            case KeyEvent.KEYCODE_MENU: {
                showMenuWindow();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch that reaches the activity closes the popup menu; the event is always consumed.
        if (mMenuWindow != null) {
            mMenuWindow.dismiss();
            mMenuWindow = null;
        }
        return true;
    }

    /**
     * In search mode this only rebuilds the current directory. Otherwise it forgets the saved
     * position of the directory being left, so entering it again starts at the top, and moves to
     * the parent directory.
     */
    private void backToUp() {
        if(mIsSearch){//从搜索列表页退出
            mIsSearch = false;
            setFileList(mCurrentFile);
            drawFileList();
            this.pathInfoBar.setVisibility(View.VISIBLE);
        }else{//从扫描列表页退出
            positionMap.remove(this.mCurrentFile.getAbsolutePath());
            this.mCurrentFile = this.mCurrentFile.getParentFile();
            setFileList(mCurrentFile);
            this.drawFileList();
        }
        actionBar.setVisibility(View.GONE);
    }

    /**
     * 导入选中的小说
     */
    private void importBooks(){
        // checkList stays null until the adapter reports a check state, so nothing can be imported
        // before then.
        if(checkList==null){
            toast.showToast("没有选中文件进行导入!");
            return;
        }
        int count = checkList.length;
        ArrayList<File> importList = new ArrayList<File>();
        for(int i=0;i<count;i++){
            if(checkList[i]==LocalBooksAdapter.STATE_CHOOSE){// 选中
                importList.add(mFileList.get(i));
            }
        }
        // The task reads checkList and mFileList itself rather than taking a list argument.
        new ImportBooksTask().execute();
    }

    /**
     * 导入小说
     *
     * @param file
     */
    private void importBooks(File file) {
        // Recurses through directories; only files that Utils.isTxtFile accepts are added, and it
        // returns at once once isImporting is false.
        if(!isImporting){
            return;
        }
        if(file!=null && file.exists()){
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if(files!=null){
                    for (File file2 : files) {
                        importBooks(file2);
                    }
                }
            } else {
                if (Utils.isTxtFile(file)) {
                    addToBookrack(file);
                }
            }
        }
    }

    /**
     * 添加到书架
     *
     * @param file
     */
    private void addToBookrack(File file) {
        // Empty files are skipped, matching the zero-length check in onItemClick.
        if (file.length() != 0) {
            insertDB(file);
        }
    }

    /**
     * 书籍不在阅读记录中时，将其写入数据库
     *
     * @param file
     */
    private void insertDB(File file) {
        // Looks the book up in history_reading by its absolute path and inserts a row only when
        // none exists, so a file already on the shelf is never added twice.
        String textPath = file.getAbsolutePath();
        String selection = "file_path=?";
        String[] selectionArgs = { textPath };
        Cursor cursor = DBHelper.query("history_reading", null, selection,
                selectionArgs, null, null, null);
        String bookName;
        if (!cursor.moveToNext()) {
            File bookFile = new File(textPath);
            long textLength = bookFile.length();
            bookName = bookFile.getName();
            // The name is the file name up to its last dot, for example "story.txt" becomes
            // "story".
            bookName = bookName.substring(0, bookName.lastIndexOf("."));
            // May be null; getBookCoverPath finds a cover only for books inside the netbook
            // directory.
            String imgPath = getBookCoverPath(bookFile);
            ContentValues values = new ContentValues();
            values.put("file_path", textPath);
            values.put("image_path", imgPath);
            values.put("name", bookName);
            values.put("text_length", textLength);
            DBHelper.insert("history_reading", null, values);
        }
        cursor.close();
    }

    /**
     * 是否是根目录下的一级目录
     *
     * @param file
     * @return
     */
    private boolean isRootDir(File file) {
        // True only when the path has one separator, at the start, and is not the root itself:
        // "/sdcard" gives true, while "/" and "/mnt/sdcard" give false.
        boolean isRootDir = false;
        if (file != null) {
            String path = file.getAbsolutePath();

            if (!path.equals(File.separator)
                    && path.lastIndexOf(File.separator) == 0) {
                isRootDir = true;
            }
        }
        return isRootDir;
    }

    private void setFileList(File file) {

        if (file != null) {
            this.mCurrentFile = file;

            // A fresh list each call; if listFiles returns null, for example for an unreadable
            // directory, the list stays empty.
            this.mFileList = new ArrayList<File>();
            File[] filesAndDirs = mCurrentFile.listFiles();
            File sdcardFile = Utils.getSDcardFile();
            File sdcardRootFile = sdcardFile.getParentFile();
            // At the SD card's parent, subdirectories with no entries are left out, and so are
            // those whose listFiles returns null.
            boolean isSDCardParent = mCurrentFile.equals(sdcardRootFile);
            if (filesAndDirs != null) {
                for (File selectFile : filesAndDirs) {
                    if (selectFile.isDirectory()) {
                        if (isSDCardParent) {// 如果是SD根目录，那些空目录，如LOST。DIR等就不选中
                            File[] onDirs = selectFile.listFiles();
                            if (onDirs != null) {
                                if (onDirs.length == 0) {
                                    continue;
                                } else {
                                    mFileList.add(selectFile);
                                }
                            }

                        } else {
                            mFileList.add(selectFile);
                        }
                    } else if (selectFile.isFile()
                            && selectFile.getName().endsWith(".txt")) {// 如果是文学类型的文件
                        mFileList.add(selectFile);
                    }

                }
            }
            // The previous-folder button is hidden at a first-level directory and shown again only
            // when a folder is tapped in onItemClick.
            if (this.isRootDir(this.mCurrentFile)) {
                previousDirBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 从缓存目录中获取封面图片路径
     *
     * @param currentFile
     */
    private String getBookCoverPath(File currentFile) {
        // Returns a cover only for books stored directly in the netbook directory. It matches a
        // cached image whose name without extension equals the book name, so "story.txt" matches
        // "story.jpg"; the first match in listFiles order wins, otherwise it returns null.
        String imageCachePath = null;
        File parentFile = currentFile.getParentFile();
        File netBookDir = new File(Utils.getSDcardPath()
                + "/alrilio/VoiceBook/netbook/");
        if (!parentFile.equals(netBookDir)) {
            return imageCachePath;
        }
        String bookName = currentFile.getName().substring(0,currentFile.getName().lastIndexOf("."));
        File cacheImgFiles = new File(Utils.getSDcardPath() + "/alrilio/VoiceBook/cache/img/");
        File[] imgs = cacheImgFiles.listFiles();
        if (imgs == null) {
            return imageCachePath;
        }
        for (File img : imgs) {
            if (!img.isDirectory()) {
                String imageName = img.getName();
                int lastIndex = imageName.lastIndexOf(".");
                if (lastIndex != -1) {
                    imageName = imageName.substring(0, lastIndex);
                }
                if (imageName.equals(bookName)) {
                    imageCachePath = img.getAbsolutePath();
                    break;
                }
            }
        }
        return imageCachePath;
    }

    private void drawFileList() {
        if (this.mCurrentFile.getAbsolutePath() != null) {
            this.pathText.setText(this.mCurrentFile.getAbsolutePath());
        }
        // Sorting happens before the adapter is built, so the adapter's check array indexes follow
        // the sorted order that the import code reads.
        Collections.sort(this.mFileList, new FileSortComparator());
        LocalBooksAdapter localBooksAdapter = new LocalBooksAdapter(this,
                this.mFileList);
        // Stores the adapter's check array for importing, and hides the action bar when the array
        // is null.
        localBooksAdapter.onCheckStateChange(new LocalBooksAdapter.CheckStateChangeListener() {
            @Override
            public void checkStateChange(int[] cList) {
                checkList = cList;
                if(cList==null){
                    actionBar.setVisibility(View.GONE);
                    return ;
                }
                int checkNum =0;//选中的个数
                int unCheckNum = 0;//未选中的个数
                int count = cList.length;
                // Only files are counted, so folders never affect select-all. Books already
                // imported count as neither checked nor unchecked.
                for(int i=0;i<count;i++){
                    File file = mFileList.get(i);
                    if(file.isFile()){
                        if(cList[i]==LocalBooksAdapter.STATE_CHOOSE){
                            checkNum++;
                        }
                        if(cList[i]==LocalBooksAdapter.STATE_NOT_CHOOSE){
                            unCheckNum++;
                        }
                    }
                }

                // For example, three files in states choose, not-choose and exist give checkNum 1
                // and unCheckNum 1, so the bar shows with the select-all image; if every file not
                // yet imported is chosen, unCheckNum is 0 and the unselect-all image is shown
                // instead.
                if(checkNum==0){//没有选中项
                    actionBar.setVisibility(View.GONE);
                    return ;
                }else{
                    actionBar.setVisibility(View.VISIBLE);
                }
                if(unCheckNum==0){
                    selectAllBtn.setImageResource(R.drawable.btn_text_unselect_all);
                }else{
                    selectAllBtn.setImageResource(R.drawable.btn_text_select_all);
                }
            }
        });
        mResultListView.setAdapter(localBooksAdapter);
        mResultListView.invalidate();
        mResultListView.setOnItemClickListener(this);
        TextView emptyPrompt = (TextView) findViewById(R.id.id_local_Prompt_EmptyDirectory);

        // The empty-folder prompt shows only when the list has no entries.
        if (mFileList.size() == 0) {
            emptyPrompt.setVisibility(View.VISIBLE);
        } else {
            emptyPrompt.setVisibility(View.GONE);
        }
        // Restores the scroll row recorded for this directory, or the top if none is recorded.
        mResultListView.setSelection(getCurrentFileItemPosition());
    }

    /**
     * 获取当前文件列表的位置
     *
     * @return
     */
    private int getCurrentFileItemPosition() {
        // Directories never scrolled, or forgotten by backToUp, return row 0.
        String currentPath = this.mCurrentFile.getAbsolutePath();
        Integer currentPos = positionMap.get(currentPath);
        if (currentPos == null) {
            currentPos = 0;
        }
        return currentPos;
    }

    /**
     * 每一级目录被查阅，它对应的列表条目下标也被记录下来 保存该级目录及对应条目下标映射关系
     */
    private void saveDirectoryItemPosition() {
        // Writes each entry as "path=row," into one string, for example "/sdcard/books=12,"; an
        // empty map removes the key instead of storing an empty string.
        StringBuilder sBuilder = new StringBuilder();
        Iterator<Entry<String, Integer>> it = positionMap.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, Integer> entry = it.next();
            sBuilder.append(entry.getKey()).append("=").append(entry.getValue())
                    .append(",");
        }
        if (sBuilder.length() > 0) {
            Editor editor = mSharedData.edit();
            editor.putString("key_directory_item_position",
                    sBuilder.toString());
            editor.commit();
        } else {
            Editor editor = mSharedData.edit();
            editor.remove("key_directory_item_position");
            editor.commit();
        }
    }

    /**
     * 获取保存的每级目录对应条目下标的信息
     */
    private void getDirectoryItemPosition() {
        // Splits on commas, then on "="; only pairs with exactly two parts are loaded.
        // String.split drops the trailing empty piece left by the final comma.
        String infoStr = mSharedData.getString("key_directory_item_position",
                null);
        if (infoStr != null) {
            String[] arr = infoStr.split(",");
            for (String entry : arr) {
                String[] entryArr = entry.split("=");
                if (entryArr.length == 2) {
                    positionMap.put(entryArr[0], Integer.parseInt(entryArr[1]));
                }
            }
        }
    }

    /**
     * 获取上一次退出时的目录
     */
    private String getLastExitDirectory() {
        // The same key that saveExitDirectory writes.
        final String key = "book_directory";
        return mSharedData.getString(key, null);
    }

    private void saveExitDirectory() {
        final String key = "book_directory";
        Editor editor = mSharedData.edit();
        editor.putString(key, this.mCurrentFile.getAbsolutePath());
        editor.commit();
    }

    /**
     * Builds a new three-column popup each time it is shown. Item 0 scans all books, item 1 goes
     * up unless the current directory is first-level, and any other item finishes the activity.
     */
    private void showMenuWindow() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.menu_one, null);
        String[] menuLabel = getResources().getStringArray(
                R.array.label_local_book_menu);

        mMenuGridView = (GridView) view.findViewById(R.id.id_Menu_Grid);
        mMenuGridView.setNumColumns(3);
        mMenuAdapter = new MenuGridAdapter(this, MENU_ICONS, menuLabel);
        mMenuGridView.setAdapter(mMenuAdapter);
        mMenuGridView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent,
                    View view, int position, long id) {
                JTLog.e(TAG, "Background on Click ===" + position);
                mMenuAdapter.notifyDataSetChanged();
                if (position == 0) {
                    searchAllBook();
                } else if (position == 1) {
                    if(isRootDir(mCurrentFile)){
                        mMenuWindow.dismiss();
                        return;
                    }
                    backToUp();
                } else {
                    finish();
                }
            }
        });
        // The menu and back keys close the popup on key-down; returning false still lets the event
        // go on.
        mMenuGridView.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_MENU: {
                            if (mMenuWindow != null) {
                                mMenuWindow.dismiss();
                                mMenuWindow = null;
                            }
                            break;
                        }
                        case KeyEvent.KEYCODE_BACK: {
                            if (mMenuWindow != null) {
                                mMenuWindow.dismiss();
                                mMenuWindow = null;
                            }
                            break;
                        }
                    }
                }

                return false;
            }
        });
        mMenuWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        mMenuWindow.setBackgroundDrawable(new BitmapDrawable());
        mMenuWindow.showAtLocation(getWindow().peekDecorView(), Gravity.BOTTOM
                | Gravity.CENTER_HORIZONTAL, 0, 0);
        mMenuWindow.setFocusable(true);
        mMenuWindow.update();
    }

    private void showVoiceRecorder() {
        // Voice search needs a network connection. While the "is_authorization_basic" flag is set,
        // it only shows the toast and checks authorization on a background thread, clearing the
        // flag when the check returns 0, so the user must tap again.
        if (!Utils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(this, "语音识别需要联网，请您确保网络通畅！", Toast.LENGTH_SHORT).show();
            return;
        } else if (mSharedData.getBoolean("is_authorization_basic", false)) {
            Toast.makeText(this, "语音识别需要联网，请您确保网络通畅！", Toast.LENGTH_SHORT).show();

            // 后台检查授权，授权有效时清除该标记
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    int i = HciCloudSys.hciCheckAuth();
                    if (i == 0) {// 授权有效
                        mSharedData.edit().putBoolean("is_authorization_basic", false)
                                .commit();
                    }
                }
            }.start();

            return;
        }
        // The dialog is created once and reused for later taps.
        if (voiceDialog != null) {
            voiceDialog.show(voiceDialog.getRecogParam(), "");
        } else {
            // 语音识别的回调接口
            JTAsrListener recogListener = new JTAsrListener() {

                @Override
                public void onError(int errorCode, String sessionId) {
                }

                @Override
                public void onProcess(ArrayList<String> partialResult) {
                }

                @Override
                public void onResult(ArrayList<String> result) {// 识别结果都在result中
                    // The first recognition candidate fills the input box, the cursor moves to its
                    // end, and it is searched in the current directory.
                    if (result != null && result.size() > 0) {
                        String keyword = result.get(0);
                        mEditText.setText(keyword);
                        mEditText.setSelection(mEditText.length());
                        LocalBooksActivity.this.search(keyword);
                    } else {
                        Toast.makeText(LocalBooksActivity.this, "未识别出您说的话！",
                                Toast.LENGTH_SHORT).show();
                    }
                }

            };
            // 创建语音识别对话框控件
            voiceDialog = new VoiceDialog(this, recogListener);
            voiceDialog.show(voiceDialog.getRecogParam(), "");
        }
    }
}
