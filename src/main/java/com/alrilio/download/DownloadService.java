/*
 * Runs downloads in the background as a started and bound service, keeping one DownloadControl per
 * download id in the static mTaskMap. A start intent, or a request for an id not yet in the map,
 * reads the task's row from the download_list table, builds a DownloadControl and starts its
 * DownloadTask; later requests toggle between pause and resume by the control's state. Task
 * callbacks write progress and final state back into the control, and a finished .txt file is
 * added to the history_reading table and announced by broadcast. Bound clients use the in-process
 * ServiceBinder to toggle, delete or look up downloads, and destroying the service pauses every
 * task.
 */
package com.alrilio.download;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Toast;

import com.sinovoice.util.debug.JTLog;
import com.alrilio.utils.Utils;
import com.alrilio.voicebook.R;
import com.alrilio.voicebook.utils.DBHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

public class DownloadService extends Service implements DownloadConsts {
    public static final int NOTIFICATION_ID = 1;
    /**
     * Compared with <=, so a new task is admitted while the map holds up to 10 entries: with 10
     * entries, 10 <= 10 passes and an 11th is started.
     */
    private static final int MAX_TASK_COUNT = 10;
    /**
     * Static because the static DownloadControl class passes it to each DownloadTask and uses it
     * for notifications; set in onCreate, which runs before any control starts.
     */
    private static Context mContext;
    private static final String TAG = "DownloadService";

    /**
     * Holds one download's row data plus its live progress: process, length and now are written by
     * onProgressUpdate, and state is what the control reports while no task is running.
     */
    public static class DownloadControl {
        public int id;
        public int process;
        public long length;
        public long now;
        public int state;
        public DownloadTask task;
        public String path;
        public String name;
        public String url;
        public String requestType;
        public byte[] postData;
        public String pic;
        public int mode;

        /**
         * While a task exists its own state wins; after pause or a finished task, the last stored
         * state is returned.
         */
        public int getDownloadState() {
            if (task == null) {
                return state;
            } else {
                return task.getDownloadState();
            }
        }

        /**
         * 从网络下载的图书自动插入历史列表
         * 
         * @param file
         */
        private void insertDB(File file) {
            String filePath = file.getAbsolutePath();
            Cursor cursor = DBHelper.query("history_reading", null,
                    "file_path" + "=?", new String[] { filePath }, null, null, null);
            if (cursor.moveToNext()) { // 记录已经存在，无需插入
                cursor.close();
                return;
            }

            cursor.close();

            File f = new File(filePath);
            long length = f.length();

            // 取出文件名（去掉后缀名）
            String name = f.getName();
            // Only reached for paths ending in .txt, so a dot is found: "notes.txt" becomes
            // "notes".
            name = name.substring(0, name.lastIndexOf("."));
            // 系统当前时间
            long currentTime = System.currentTimeMillis();

            // 查找封面缓存目录下有没有名称一样的图片文件，
            // 有则作为图书封面，其余的默认封面
            String imgPath = getBookCoverPath(f);

            // 插入到数据库
            ContentValues values = new ContentValues();
            values.put("file_path", filePath); // 路径
            values.put("image_path", imgPath); // 封面路径
            values.put("name", name); // 文件名（不包括后缀）
            values.put("text_length", length); // 文件大小

            DBHelper.insert("history_reading", null, values);
        }

        /**
         * 根据路径找出对应的图片路径
         * 
         * @param file
         * @return 封面图片路径，没有则为null
         */
        private String getBookCoverPath(File file) {
            String imgCoverPath = null; // 对应图书封面图片

            // Covers are looked up only for files saved directly in the netbook directory on
            // external storage; files anywhere else get null and a default cover.
            File parentFile = file.getParentFile();
            File directory = new File(Utils.getSDcardPath() + "/alrilio/VoiceBook/netbook/");
            if (!parentFile.equals(directory)) {// 不是网络书籍，返回空，封面用默认的
                return null;
            }

            String bookName = file.getName(); // 带后缀
            int lastIndex = bookName.lastIndexOf(".");
            bookName = bookName.substring(0, lastIndex);

            // 遍历目录下所有文件，找出对应名称的图片文件
            File cacheDirectory = new File(Utils.getSDcardPath() + "/alrilio/VoiceBook/cache/img/");
            // listFiles returns null when the directory is missing or cannot be read.
            File[] files = cacheDirectory.listFiles();
            if (files == null) {// 缓存目录不存在，封面用默认的
                return null;
            }
            for (File f : files) {// 遍历目录下所有文件
                if (f.isDirectory()) {// 目录
                    continue;
                }
                String imgName = f.getName(); // 完整名称（带后缀）
                // Base names are compared without their extensions, so "story.txt" matches
                // "story.jpg"; a file name with no dot is compared whole, and the first match in
                // listing order wins.
                int index = imgName.lastIndexOf(".");
                if (index != -1) {
                    imgName = imgName.substring(0, index);
                }

                if (imgName.equals(bookName)) {// 匹配
                    imgCoverPath = f.getAbsolutePath();
                    break;
                }
            }
            return imgCoverPath;
        }

        /**
         * Sets the task's exit flag and cancels it with interruption, then records PAUSE and
         * forgets the task, so getDownloadState reports PAUSE at once even though the old task may
         * still be ending. Does nothing when no task exists.
         */
        public void pause() {
            JTLog.d(TAG, "暂停下载中的任务");
            if (task != null) {
                task.setExitFlag(true);
                boolean isSuccess = task.cancel(true);
                JTLog.v(TAG, "cancel isSuccess:" + isSuccess);
                state = DOWNLOAD_STATE_PAUSE;
                task = null;
            }
        }

        /**
         * Does nothing while a task exists, so repeated starts never run two tasks for one
         * control; the anonymous subclass routes every result back into this control.
         */
        public void start() {
            if (task == null) {
                task = new DownloadTask(mContext, id, path, mode,requestType,postData) {
                    @Override
                    protected void onCancelled() {
                        super.onCancelled();
                        // A paused task may end after a restart: the restarted task stays.
                        if (DownloadControl.this.task == this) {
                            DownloadControl.this.task = null;
                        }
                        JTLog.v(TAG, "DownloadTask onCancelled()");
                    }

                    @Override
                    protected void onPostExecute(Integer result) {
                        JTLog.i(TAG, "code = " + result);
                        // Success removes the control from the map, freeing the slot counted by
                        // getTaskCount, so a later request for this id reloads its row from the
                        // database.
                        if (result == DOWNLOAD_RESULT_OK) {
                            if (mTaskMap != null) {
                                mTaskMap.remove(DownloadControl.this.id);
                            }

                            String notiText = mContext.getString(R.string.str_download_noti_competion).replace(
                                    "(name)", DownloadControl.this.name);
                            DownloadTools.showNotification(mContext, NOTIFICATION_ID,
                                    mContext.getString(R.string.str_download_tip_competion), notiText);

                            // 判断是否是安装包
                            int dot = DownloadControl.this.path.lastIndexOf(".");
                            int max = DownloadControl.this.path.length() - 1;
                            // Requires at least one character after the dot: "a.apk" yields "apk",
                            // while a path ending in "." is skipped. This match is case-sensitive,
                            // unlike the lower-cased .txt check below.
                            if (dot != -1 && dot < max) {
                                String ext = DownloadControl.this.path.substring(dot + 1);
                                if ("apk".equals(ext)) {
                                    DownloadTools.installAPK(mContext, DownloadControl.this.path);
                                }
                            }

                            // Text books are recorded in history_reading and announced by a
                            // BOOK_DOWNLOAD_OVER_ACTION broadcast carrying the file path.
                            if (DownloadControl.this.path.toLowerCase().endsWith(".txt")) {
                                DownloadControl.this.insertDB(new File(DownloadControl.this.path));

                                Intent intent = new Intent("BOOK_DOWNLOAD_OVER_ACTION");
                                intent.putExtra("book_path", DownloadControl.this.path);
                                mContext.sendBroadcast(intent);
                            }
                        } else if (result == DOWNLOAD_NO_SPACE) {
                            // Space and file-creation errors leave the control in the map with the
                            // error state stored, which IStartOrPauseDownload reads on the next
                            // toggle.
                            DownloadControl.this.state = DOWNLOAD_STATE_NO_SPACE;
                        } else if (result == DOWNLOAD_RESULT_FILE_CANNOT_CREATE) {
                            DownloadControl.this.state = DOWNLOAD_STATE_FILE_CANNOT_CREATE;
                        } else if (result == DOWNLOAD_RESULT_NO_DIR) {
                        	DownloadControl.this.state = DOWNLOAD_STATE_PAUSE; // 被中断，暂停
                            // Unlike the other errors, this one frees the map entry, so the next
                            // request reloads the row from the database.
                            if(mTaskMap != null) {
                            mTaskMap.remove(DownloadControl.this.id);
                            }
                        } else if (result == 7){
                        	DownloadControl.this.state = DOWNLOAD_STATE_CONNECT_FAIL;
                        }else {
                            JTLog.d(TAG, "on cancel result:" + result);
                        }
                        // Clearing the task makes getDownloadState fall back to the state field
                        // set above.
                        DownloadControl.this.task = null;
                    }

                    @Override
                    protected void onProgressUpdate(Integer... values) {
                        // values[0] is read as the progress, values[1] as the total length and
                        // values[2] as the amount done so far.
                        DownloadControl.this.length = values[1];
                        DownloadControl.this.now = values[2];
                        DownloadControl.this.process = values[0];
                    }
                };
                task.execute(url);
            }
        }
    }

    /**
     * Static, so the table of controls is shared with every DownloadControl callback; entries left
     * with an error stay until they are deleted or cancelled.
     */
    private static HashMap<Integer, DownloadControl> mTaskMap = new HashMap<Integer, DownloadControl>();

    /**
     * Opens its own helper and database, deletes the download_list row whose _id equals id, and
     * closes the database again.
     */
    private void removeDBTask(int id) {
        DownloadDBHelper helper = new DownloadDBHelper(mContext);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("download_list", "_id" + " = " + id, null);
        db.close();
    }

    /**
     * Time of the last accepted start or pause request, used to drop presses that come within one
     * second of it.
     */
    private long lastControlTime;

    /**
     * Handles three cases. Too many controls in the map shows the limit message, and an id already
     * in the map only repeats the "already downloading" notice. Otherwise the row is read from
     * download_list and a new control is started and stored; an id with no row does nothing but
     * close the cursor.
     */
    private void startDownloadTask(int id) {
        if (getTaskCount() <= MAX_TASK_COUNT) {
            DownloadControl downloadControl = mTaskMap.get(id);
            if (downloadControl == null) {
                DownloadDBHelper helper = new DownloadDBHelper(getApplicationContext());
                SQLiteDatabase sqldb = helper.getWritableDatabase();
                String where = "_id" + " = " + id;
                Cursor cursor = sqldb.query("download_list", null, where, null, null, null, null);
                String path = null;
                String filename = null;
                String url = null;
                String img = null;
                String request = null;
                byte[] postData =null;
                if (cursor != null && cursor.moveToNext()) {
                    // 读取下载任务信息
                    filename = cursor.getString(cursor.getColumnIndex("name"));
                    path = cursor.getString(cursor.getColumnIndex("path"));
                    url = cursor.getString(cursor.getColumnIndex("url"));
                    img = cursor.getString(cursor.getColumnIndex("img_path"));
                    request = cursor.getString(cursor.getColumnIndex("request_type"));
                    postData = cursor.getBlob(cursor.getColumnIndex("post_data"));
                    DownloadControl control = new DownloadControl();
                    control.id = id;
                    control.name = filename;
                    control.path = path;
                    control.url = url;
                    control.pic = img;
                    control.requestType =request;
                    control.postData = postData;
                    // start only schedules the task, and its callbacks run later on the main
                    // thread, so the control is already in the map when they look for it.
                    control.start();
                    mTaskMap.put(id, control);

                    String notiText = mContext.getString(R.string.str_download_noti_start).replace("(name)",
                            filename);
                    DownloadTools.showNotification(mContext, NOTIFICATION_ID, mContext.getString(R.string.str_download_tip_start),
                            notiText);
                    Toast.makeText(DownloadService.this, R.string.str_download_tip_begin_download, Toast.LENGTH_SHORT)
                            .show();
                }
                if (cursor != null) {
                    cursor.close();
                }
                sqldb.close();
            } else { // already in the task pool.
                String notiText = mContext.getString(R.string.str_download_noti_downloading).replace("(name)",
                        downloadControl.name);
                DownloadTools.showNotification(mContext, NOTIFICATION_ID, mContext.getString(R.string.str_download_tip_start),
                        notiText);
                Toast.makeText(DownloadService.this, R.string.str_download_tip_already_download, Toast.LENGTH_SHORT)
                        .show();
            }
        } else {
            String notiText = mContext.getString(R.string.str_download_noti_too_much);
            DownloadTools.showNotification(mContext, NOTIFICATION_ID, mContext.getString(R.string.str_download_tip_download),
                    notiText);
            Toast.makeText(DownloadService.this, R.string.str_download_tip_max_download, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Toggles one download. Calls within 1000 ms of the last accepted one are dropped: with one
     * accepted at t=0, a call at t=600 is ignored and one at t=1000 is accepted, since 1000 is not
     * < 1000.
     */
    private void IStartOrPauseDownload(int id) {
        // 防止连点
        if (System.currentTimeMillis() - lastControlTime < 1000L) {
            JTLog.w(TAG, "你点击的太快了！！");
            return;
        }

        lastControlTime = System.currentTimeMillis();

        DownloadControl downloadControl = mTaskMap.get(id);
        if (downloadControl != null) {
            String notiText = downloadControl.name;
            JTLog.i(TAG, "file path:" + downloadControl.path);
            // Downloading, connecting and retrying tasks are paused. FILE_CANNOT_CREATE also calls
            // pause, which does nothing once the task has ended, so only the message is shown. Any
            // other state, such as PAUSE or NO_SPACE, restarts the task, and an id not in the map
            // is loaded by startDownloadTask.
            if(downloadControl.getDownloadState() == DOWNLOAD_STATE_DOWNLOADING) {
        		downloadControl.pause();
                notiText = getString(R.string.str_download_noti_pause).replace("(name)", notiText);
                DownloadTools.showNotification(mContext, NOTIFICATION_ID,getString(R.string.str_download_tip_pause), notiText);
                Toast.makeText(DownloadService.this, R.string.str_download_tip_pause, Toast.LENGTH_SHORT).show();
        	}
            else if(downloadControl.getDownloadState() == DOWNLOAD_STATE_FILE_CANNOT_CREATE) {
            	downloadControl.pause();
                notiText = getString(R.string.str_download_noti_pause).replace("(name)", notiText);
                DownloadTools.showNotification(mContext, NOTIFICATION_ID,getString(R.string.str_download_state_file_cannot_create), notiText);
                Toast.makeText(DownloadService.this, R.string.str_download_state_file_cannot_create, Toast.LENGTH_SHORT).show();
            }else if (downloadControl.getDownloadState() == DOWNLOAD_STATE_CONNECTING
                    || downloadControl.getDownloadState() == DOWNLOAD_STATE_RETRY) {
            	downloadControl.pause();
                notiText = getString(R.string.str_download_noti_pause).replace("(name)", notiText);
                DownloadTools.showNotification(mContext, NOTIFICATION_ID,getString(R.string.str_download_tip_pause), notiText);
                Toast.makeText(DownloadService.this, R.string.str_download_tip_pause, Toast.LENGTH_SHORT).show();
            } else{
                downloadControl.start();
                notiText = getString(R.string.str_download_noti_start).replace("(name)", notiText);
                DownloadTools.showNotification(mContext, NOTIFICATION_ID,getString(R.string.str_download_tip_start), notiText);
                Toast.makeText(DownloadService.this, R.string.str_download_tip_start, Toast.LENGTH_SHORT).show();
            }
        } else {
            startDownloadTask(id);
        }
    }

    private void IDeleteDownload(int id) {
        // Removes the map entry first so no later lookup finds it, then stops the task. The toast
        // depends only on whether a file exists at the path, and that file is left in place. The
        // database row is removed even when no control existed.
        DownloadControl control = mTaskMap.remove(id);
        if (control != null) {
            control.pause();

            File tempFile = new File(control.path);
            if (tempFile.exists()) {
                Toast.makeText(this, R.string.str_download_tip_competion, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.str_download_tip_cancel, Toast.LENGTH_SHORT).show();
            }
        }
        removeDBTask(id);
    }

    private DownloadControl IGetDownloadControl(int id) {
        return mTaskMap.get(id);
    }

    /**
     * Pauses each task, then removes its entry through the iterator. Setting a value to null is
     * not a structural change, so HashMap allows it during iteration. The log line reports how
     * many entries remain before the final clear.
     */
    private void cancelAllDownload() {
        if (mTaskMap != null) {
            for (Iterator<Integer> iterator = mTaskMap.keySet().iterator(); iterator.hasNext();) {
                Integer key = iterator.next();
                mTaskMap.get(key).pause();
                mTaskMap.put(key, null);
                iterator.remove();
            }
            JTLog.i(TAG, mTaskMap.size() + " entries left after iterator.");
            mTaskMap.clear();
        }
    }

    /**
     * Counts every entry in the map, including controls left there with an error state.
     */
    private int getTaskCount() {
        if (mTaskMap != null) {
            return mTaskMap.size();
        }
        return 0;
    }

    /**
     * Lives in the same process as its clients, so a client can cast the IBinder from onBind
     * straight to DownloadServiceControl.
     */
    private class ServiceBinder extends Binder implements DownloadServiceControl {
        @Override
        public void stopService() {
            DownloadService.this.stopSelf();
        }

        @Override
        public int getTaskCount() {
            return 0;
        }

        @Override
        public void startOrPauseDownload(int id) {
            // Requests are refused with a toast when external storage is absent.
            if (DownloadTools.isSDCardExist()) {
                IStartOrPauseDownload(id);
            } else {
                Toast.makeText(mContext, R.string.str_download_tip_no_sdcard, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void deleteDownload(int id) {
            IDeleteDownload(id);
        }

        @Override
        public DownloadControl getDownloadControl(int id) {
            return IGetDownloadControl(id);
        }
    }

    private ServiceBinder mServiceBinder = new ServiceBinder();

    @Override
    public IBinder onBind(Intent intent) {
        JTLog.i(TAG, "onBind");
        return mServiceBinder;
    }

    @Override
    public void onCreate() {
        JTLog.i(TAG, "onCreate");
        // Sets the static context that DownloadControl uses, before any control can start.
        mContext = getApplicationContext();

        boolean isExist = DownloadTools.isSDCardExist();
        DBHelper.init(this); // 初始化数据库
        // Without external storage the service stops itself, but the receiver is still registered
        // below, so onDestroy's unregister has a matching registration.
        if (!isExist) {
            stopSelf();
            Toast.makeText(mContext, R.string.str_download_tip_no_sdcard, Toast.LENGTH_SHORT).show();
        }

        registBroadcast();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        JTLog.i(TAG, "onDestroy");
        // Pauses every task and empties the map before the notification is removed.
        cancelAllDownload();
        NotificationManager notificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);

        unregistBroadcast();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // A null intent stops the service instead of starting a download.
        if (intent == null) {
            stopSelf();
        } else {
            JTLog.i(TAG, "onStart");
            // A missing extra gives -1, which startDownloadTask uses as an ordinary _id lookup.
            int id = intent.getIntExtra(KEY_DOWNLOAD_ID, -1);
            if (DownloadTools.isSDCardExist()) {
                startDownloadTask(id);
            } else {
                Toast.makeText(mContext, R.string.str_download_tip_no_sdcard, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        JTLog.i(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any part of the app can stop the service with this action; onDestroy then pauses all
            // downloads.
            if ("com.sinovoice.action.EXIT_APP".equals(action)) {
                stopSelf();
            }
        }
    };

    private void registBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sinovoice.action.EXIT_APP");
        registerReceiver(receiver, filter);
    }

    private void unregistBroadcast() {
        unregisterReceiver(receiver);
    }
}
