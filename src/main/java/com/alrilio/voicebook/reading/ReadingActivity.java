/*
 * Shows one book on a ReadView and reads it aloud. A row of the history_reading table, loaded as a
 * HistoryReadingSet, supplies the file, the encoding and the position. For network books of type 1
 * it also supplies the chapter ids used to fetch chapter text into a per-book cache file. Speech
 * runs in ReadingService: the activity sends it command intents through startService and binds to
 * it only to learn the player state. The service and other screens report back through broadcasts
 * to one receiver, and mIntTTSSwitch records the speech state that menu actions, dialogs and
 * broadcasts check before they start, restart, resume or only mark a restart. onCreate builds the
 * reading set, receiver, dialogs and menu, onResume reapplies stored preferences and binds the
 * service, and finish and onDestroy write the position back to the database.
 */
package com.alrilio.voicebook.reading;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.sinovoice.hcicloudsdk.android.tts.player.TTSPlayer;
import com.sinovoice.hcicloudsdk.api.HciCloudSys;
import com.sinovoice.hcicloudsdk.common.CheckUpdateResult;
import com.sinovoice.hcicloudsdk.common.CheckUpdateResultItem;
import com.sinovoice.util.debug.JTLog;
import com.alrilio.download.DownloadDBHelper;
import com.alrilio.download.DownloadService;
import com.alrilio.tts.TtsPlayerNewWrapper;
import com.alrilio.utils.Utils;
import com.alrilio.voicebook.GuideActivity;
import com.alrilio.voicebook.R;
import com.alrilio.voicebook.VoiceBookConstants;
import com.alrilio.voicebook.netbook.FileDataSet;
import com.alrilio.voicebook.tianyi.Chapter;
import com.alrilio.voicebook.tianyi.ChapterContentLoadTask;
import com.alrilio.voicebook.tianyi.ChapterLoadService;
import com.alrilio.voicebook.tianyi.ResponseJSONChapterList;
import com.alrilio.voicebook.tianyi.TYLoginActivity;
import com.alrilio.voicebook.tianyi.TYNetTask;
import com.alrilio.voicebook.tianyi.TYPayActivity;
import com.alrilio.voicebook.tianyi.TYURLFactory;
import com.alrilio.voicebook.tianyi.YueDianPayActivity;
import com.alrilio.voicebook.utils.DBHelper;
import com.alrilio.voicebook.utils.HistoryReadingSet;
import com.alrilio.widget.CustomDialog;
import com.alrilio.widget.CustomMessageDialog;
import com.alrilio.widget.CustomProgressDialog;
import com.alrilio.widget.ReadingMenu;
import com.alrilio.widget.TextToast;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity keeps two positions apart: the page position held by mReadView (getFilePosition)
 * and the spoken position it highlights (getReadingPosition, -1 when nothing is highlighted). Most
 * speech actions choose between the two before they send a command to ReadingService.
 */
public class ReadingActivity extends Activity {

    private final String TAG = ReadingActivity.class.getSimpleName();
    private Context mContext;
    // 书籍路径
    public static final String PLAY_BOOK_PATH = "book_path";
    /**
     * Bundle key under which onSaveInstanceState stores the book's file path. recover uses it to
     * look the history_reading row up again. A fresh start reads the intent extra "BOOK_PATH"
     * instead, which is a different key.
     */
    private static final String BOOK_PATH = "book_path";

    // 书籍
    private HistoryReadingSet mReadingSet;
    // 启动朗读场景
    private static final String IS_TRACK_TTS = "IS_TRACK_TTS";

    /** tts播放的状态 **/
    private static final String TTS_STATE = "tts_state";
    /**
     * The first of four values kept in mIntTTSSwitch. TTS_STATE_RESTART, which is 0, is declared
     * further down. These numbers are local to this class; onServiceConnected maps the player's
     * own state constants onto them.
     */
    private static final int TTS_STATE_PLAYING = 1;
    private static final int TTS_STATE_PAUSE = 2;
    private static final int TTS_STATE_READY = -1;

    /** 阅读界面 */
    private ReadView mReadView;
    /**
     * Action the view's page turn is expected to broadcast when it finishes; the receiver answers
     * it by clearing mIsTurnPage.
     */
    private static final String EVENT_TURN_PAGE_COMPLETE_ACTION = "com.sinovoice.action.TurnPageCompleteBroadcast";
    private SharedPreferences mSharedData;

    /**
     * Request code for the catalog and bookmark screen. onActivityResult reads a HistoryReadingSet
     * from its result and reopens the view at that set's readChars.
     */
    private static final int BOOK_MARK_REQUEST = 0; // 书签

    /**
     * Recorded on ACTION_DOWN. On ACTION_UP the horizontal distance from this value decides
     * whether the gesture counts as a tap.
     */
    private float mTouchPositionX; // 手指触碰屏幕时的横向位置
    private float mTouchPositionY; // 手指触碰屏幕时的纵向位置

    /**
     * Request codes passed to startActivityForResult. onActivityResult acts only on the bookmark,
     * search and guide codes, so the login and pay results change nothing here.
     */
    private static final int REQUEST_CODE_LOGIN = 0x01; // 登录
    private static final int REQUEST_CODE_PAY = 0x02; // 充值
    private static final int REQUEST_CODE_BOOK_CONTENT_SEARCH = 0x03; // 搜索
    private static final int REQUEST_CODE_GUIDE = 0x04; // 引导

    // 是否播放下一章
    private boolean playNextChapter;

    // 屏幕亮度的下限
    public static final int MIN_BRIGHT_NESS = 15;

    public static final String KEY_PROC_BEGIN = "OutputProcBegin";
    public static final String KEY_PROC_LEN = "OutputProcLen";

    // 是否执行了新手引导
    private boolean haveGuided;
    /**
     * False while the first-run guide is pending. The touch listener ignores every touch until
     * onActivityResult receives REQUEST_CODE_GUIDE and sets this back to true.
     */
    private boolean isGuided;

    /**
     * Message sent from onCreate. Posting it through the handler lets the guide activity start
     * only after onCreate has returned.
     */
    private static final int MSG_GUIDE = 0x0;

    private TextToast toast;// 显示消息提示
    private CustomDialog scheduleSetting; // 设置定时
    private CustomProgressDialog chapterLoadDialog; // 章节加载的对话框
    private CustomDialog charsetPickDialog; // 字符集选择对话框
    private CustomDialog speedUpPickDialog; // 音质选择对话框
    private CustomProgressDialog ttsSwitchLoading; // 语音切换时的加载对话框

    private Chapter currentChapter; // 当前章节

    /**
     * Chooses what the schedule timer broadcasts when it fires: EXIT_TTS when true, EXIT_APP when
     * false. showScheduleSetting sets it to true on every path that reaches the timer.
     */
    private boolean exitTTs; // 到时后是否关闭tts

    // 阅读背景图片
    private final int[] BACKGROUND_PICTURES = { R.drawable.ic_read_bg_1, R.drawable.ic_read_bg_2,
            R.drawable.ic_read_bg_3, R.drawable.ic_read_bg_4 };

    /**
     * Runs on the main thread because it is created there. Its one handled message opens the guide
     * with step 0 and waits for its result.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_GUIDE:
                // 引导
                Intent intent = new Intent(ReadingActivity.this, GuideActivity.class);
                intent.putExtra("guide_step", 0);
                startActivityForResult(intent, REQUEST_CODE_GUIDE);
                break;
            default:
                break;
            }
        }
    };

    // 提示是否使用本地TTS播放
    private CustomDialog promptUseLocalTTSDialog;

    private ReadingMenu menu;
    private Toast scheduleToast;
    /**
     * A java.util.Timer cannot schedule again after cancel(), so every place that cancels it also
     * replaces it with a new Timer. The next schedule needs that fresh instance.
     */
    private Timer timer = new Timer();
    /**
     * True from the moment a schedule is set until it fires or is cancelled. While it is true,
     * showScheduleSetting shows the remaining time instead of the picker.
     */
    private boolean isExecuteSchedule; // 是否执行了定时
    /**
     * True when speech is expected to run on the cloud engine. restartReading, reInit and
     * startReading pass it to the service. exitReadingMode clears it, and the menu shows it
     * through updateReadState.
     */
    private boolean isCloudTTS;

    // tts 是否为重新播放状态
    private static final int TTS_STATE_RESTART = 0;
    /**
     * Speech state. READY (-1) means nothing is playing. PLAYING (1) is set whenever a play,
     * resume, restart or reinit-with-play command is sent. PAUSE (2) is set after a pause command.
     * RESTART (0) means the next play press must send a restart at the current position rather
     * than resume. RESTART is set when a setting changes during a pause, or when a page turn loads
     * another chapter.
     */
    private int mIntTTSSwitch = TTS_STATE_READY;
    /**
     * Set in onServiceConnected and cleared on disconnect or in onDestroy. exitReadingMode checks
     * it for null because the binding is asynchronous and may not have completed yet.
     */
    private ReadingService readingService;

    /**
     * Indexes into charsetArray and speedUpsetArray that the picker lists update on each click.
     * The original copies keep the last confirmed choice, so Cancel can restore it.
     */
    private int selectedCharsetItemIndex;
    private int selectedSpeedUpsetItemIndex;
    // 对话框取消后原先选中的位置
    private int originalSelectedCharsetItemIndex;
    private int originalSelectedSpeedUpsetItemIndex;

    /**
     * Parallel to charsetStrArray: position i in the picker list shows charsetStrArray[i] and
     * applies charsetArray[i] as the book's encoding.
     */
    private String[] charsetArray = { "GBK", "UTF-8", "UTF-16BE", "UTF-16LE" };
    /**
     * Parallel to speedUpsetStrArray. Because the values equal their positions (0 to 3), the
     * "VoiceSpeedUp" preference can be read back directly as the selected list index.
     */
    private int[] speedUpsetArray = { 0, 1, 2, 3,};
    // 字符集的中文含义
    private String[] charsetStrArray = { "简体中文(GBK)", "Unicode(UTF-8)", "Unicode(UTF-16BE)", "Unicode(UTF-16LE)" };
    // 音质的中文含义
    private String[] speedUpsetStrArray = { "无损音质", "高音质", "普通音质", "流畅音质" };

    // 定时选项的选中位置
    private int scheduleIndex = 0;
    // 普通的广播，用来刷新活动
    protected BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        // Dispatches on the action string. Every branch that does not return early ends at the
        // updateReadState call below, so the menu always reflects the state the branch left
        // behind.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Position updates from the service are applied only while the state is PLAYING. The
            // start and end offsets mark the span the view highlights as being spoken.
            if (action.equals("com.sinovoice.action.OnOutputCallBackBroadcast") && mIntTTSSwitch == TTS_STATE_PLAYING) {
                // 刷新正在朗读的位置
                long start = intent.getLongExtra("TTS_READING_START_POSITION", -1);
                long end = intent.getLongExtra("TTS_READING_END_POSITION", -1);
                mReadView.refreshReadingPosition(start, end);

            } else if (action.equals("com.sinovoice.action.OnTTSCompleteBroadcast")) {
                // When speech finishes on a network book and the user did not stop it, the next
                // chapter is fetched and reading continues. Local books, or a stop set by
                // EXIT_TTS, only leave reading mode. manualStop is cleared afterwards either way,
                // so it affects one completion only.
                if (!manualStop && mReadingSet.getBookType() == 1) {
                    // 播放下一章
                    playNextChapter = true;
                    // playNextChapter is raised before exitReadingMode, so exitReadingMode leaves
                    // a running schedule timer alone. loadNextChapter then reads the flag to
                    // decide whether to start speaking the loaded chapter.
                    exitReadingMode();
                    loadNextChapter();
                } else {
                    exitReadingMode();
                }
                manualStop = false;
            } else if (action.equals("com.sinovoice.action.onPlayerEventPlayerError")) {
                // 播放出现异常
                exitReadingMode();
                int errorCode = intent.getIntExtra("TTS_ERROR_CODE", 0);
                // Every player error stops reading. Only error code 8 also offers to switch to the
                // local engine through promptUseLocalTTS.
                if (errorCode == 8) {
                    promptUseLocalTTS();
                }
            } else if (action.equals(EVENT_TURN_PAGE_COMPLETE_ACTION)) {
                // Clears the page-turn flag once the view reports that its turn has finished.
                mIsTurnPage = false;
            } else if (action.equals("com.sinovoice.action.EXIT_TTS")) {
                // 退出TTS
                manualStop = true;
                // manualStop is set before speech is stopped. A completion broadcast handled while
                // it is still true leaves reading mode without loading the next chapter.
                exitReadingMode();
            } else if (action.equals("com.sinovoice.action.EXIT_APP")) {
                // 退出程序了
                System.exit(1);
            } else if (action.equals("com.alrilio.voicebook.BROADCAST_LOAD_CHAPTER_LENGTH")) {
                // The new length is applied only when BOOK_ID matches the open book. The progress
                // methods use it to turn a fraction into a file offset, so a stale length would
                // misplace them.
                long bookLength = intent.getLongExtra("NEW_BOOK_FILE_LENGTH", 0);
                String bookId = intent.getStringExtra("BOOK_ID");
                if (mReadingSet != null) {
                    if (bookId.equals(mReadingSet.getBookId())) {
                        mReadingSet.setTextLength(bookLength);
                    }
                }
            } else if (action.equals("com.alrilio.voicebook.reading.CatalogListActivity.SELECT_NET_CHAPTER")) {
                // 从CatalogListActivity获取广播
                final Chapter selectedChapter = (Chapter) intent.getSerializableExtra("EXTRA.SELECTED_CHAPTER");
                // The chapter is taken only when no reading is active (RESTART: a page turn changed chapter).
                if (mIntTTSSwitch == TTS_STATE_READY || mIntTTSSwitch == TTS_STATE_RESTART) {
                    // The current, previous and next chapter ids all come from the selected
                    // chapter. readChars is reset so the new chapter opens at its start.
                    mReadingSet.setChapterId(selectedChapter.getChapter_id());
                    mReadingSet.setPreviousChapterId(selectedChapter.getPre_chapter_id());
                    mReadingSet.setNextChapterId(selectedChapter.getNext_chapter_id());
                    mReadingSet.setReadChars(0);
                    loadCurrentChapterContent(mReadingSet);
                } else {
                    toast.showLongToast("朗读状态下, 无法切换章节.");
                }
            } else if (action.equals("com.alrilio.voicebook.reading.CatalogListActivity.SELECT_LOCAL_CHAPTER")) {
                // 从CatalogListActivity获取广播
                if (intent == null) {
                    return;
                }
                // -1 is the default for a missing extra, and the broadcast is then ignored. A
                // valid offset moves the reading set and the view together. The view needs layout
                // before invalidate so that the redraw shows the new page.
                long chapterPosition = intent.getLongExtra("EXTRA.SELECTED_CHAPTER_POSITION", -1);
                if (chapterPosition == -1) {
                    return;
                }
                mReadingSet.setReadChars(chapterPosition);
                mReadView.setFilePosition(chapterPosition);
                mReadView.layout();
                mReadView.invalidate();
            } else if (action.equals("com.alrilio.voicebook.reading.BookMarkActivity.SELECT_BOOKMARK")) {
                // 从书签页面获取广播
                long chapterId = intent.getLongExtra("EXTRA_CHAPTER_ID", 0);
                long readchars = intent.getLongExtra("EXTRA_READ_CHARS", 0);
                // A network book (non-null book id) whose bookmark is in another chapter reloads
                // that chapter, opened at the saved readChars. Any other bookmark only moves the
                // already loaded text to the saved offset.
                if (mReadingSet.getBookId() != null && chapterId != mReadingSet.getChapterId()) {
                    // 重新加载章节
                    mReadingSet.setChapterId(chapterId);
                    mReadingSet.setReadChars(readchars);
                    loadCurrentChapterContent(mReadingSet);
                } else {
                    // 本章页面中，切换
                    mReadView.setFilePosition(readchars);
                    mReadView.layout();
                    mReadView.invalidate();
                }
            } else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                // The view receives a fraction, not a percentage. For example, level 45 with scale
                // 100 gives 0.45. The scale defaults to 100 when the extra is missing.
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                float batteryCap = (float) level / (float) scale;
                mReadView.setBatteryCap(batteryCap);

            }
            updateReadState();
        }
    };

    private boolean manualStop;
    /**
     * Translates the player state of the bound service into this activity's local values. It runs
     * each time onResume binds, so the screen shows a speech session that is already running.
     * Player states not listed leave mIntTTSSwitch unchanged.
     */
    private ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            readingService = ((ReadingService.ServiceBinder) service).getService();
            switch (readingService.getTTSState()) {
            case TTSPlayer.PLAYER_STATE_NOT_INIT:
            case TTSPlayer.PLAYER_STATE_IDLE:
                mIntTTSSwitch = TTS_STATE_READY;
                break;
            case TTSPlayer.PLAYER_STATE_PLAYING:
                mIntTTSSwitch = TTS_STATE_PLAYING;
                break;
            case TTSPlayer.PLAYER_STATE_PAUSE:
                mIntTTSSwitch = TTS_STATE_PAUSE;
                break;
            default:
                break;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            readingService = null;
        }
    };

    /**
     * 是否需要下载插件库列表
     * */
    private ArrayList<FileDataSet> needDownloadLibsList = new ArrayList<FileDataSet>();

    /**
     * 加载当前章节
     * 
     * @param historyReadingSet
     */
    private void loadCurrentChapterContent(HistoryReadingSet historyReadingSet) {
        // Works in two stages. A net task asks for the book's chapter list starting at 0 with
        // count 1 to learn a chapter id. onPostExecute then passes that id to
        // loadStartChapterContent, which downloads the text. The loading dialog stays up from the
        // first stage until the second one finishes.
        final String book_id = historyReadingSet.getBookId();
        final String book_name = historyReadingSet.getBookName();
        final long currentChapterId = historyReadingSet.getChapterId();

        String url = TYURLFactory.getChapterList(getPublicToken(), book_id, 0, 1); // 获取第一个章节
        new TYNetTask(url) {

            // Long.MIN_VALUE marks that no id is known yet. onLoadBegin copies the stored chapter
            // id into it, and onLoadOver replaces it with the first listed chapter's id when the
            // response parses. onPostExecute treats a value still at MIN_VALUE as a failure.
            private long chapterId = Long.MIN_VALUE;

            @Override
            protected boolean onLoadBegin() {
                if (chapterId == 0) {
                    return false;
                } else {
                    chapterId = currentChapterId;
                }
                return true;
            }

            @Override
            protected void onLoadOver(String result) {
                try {
                    ResponseJSONChapterList response = JSON.parseObject(result, ResponseJSONChapterList.class);
                    if (null != response) {
                        ArrayList<Chapter> chapterList = response.getChapterList();
                        if (null != chapterList) {
                            if (chapterList.size() > 0) {
                                Chapter chapter = chapterList.get(0);
                                if (null != chapter) {
                                    // 返回了章节信息
                                    chapterId = chapter.getChapter_id();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A parse failure is only printed, and chapterId keeps the value onLoadBegin
                    // gave it.
                    e.printStackTrace();
                }
            }

            protected void onPostExecute(String result) {
                if (chapterId == Long.MIN_VALUE) {
                    toast.showLongToast("加载内容出现异常！");
                    dismissChapterLoadDialog();
                    return;
                }

                // Each chapter request prefers the user's token and falls back to the public token
                // when no user token is stored. loadNextChapter and loadPreChapter follow the same
                // rule.
                String user_token = getUserToken();
                if (user_token == null) {
                    user_token = getPublicToken();
                }
                String contentURL = ChapterLoadService.getChapterURL(user_token, book_id, chapterId);
                // The content is written to one cache file per book name, which is also the path
                // the view opens through init.
                String cacheFile = getChapterCache(book_name).getAbsolutePath();
                loadStartChapterContent(contentURL, cacheFile, chapterId);
            };

            protected void onPreExecute() {
                // Cancelling the first load also closes the screen, because at this point no
                // chapter text exists to show.
                showChapterLoadDialog(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancel();
                        finish();
                    }
                });
            };
        }.execute();
    }

    /**
     * 加载网络书籍的章节内容
     */
    protected void loadStartChapterContent(final String url, final String cacheFile, final long chapterId) {
        // Shows the outcome of a chapter download in order of checks: a null result means a
        // network failure; an error message opens the login or pay prompt for this chapter id;
        // otherwise the returned chapter's ids are stored and init reopens the view on the freshly
        // cached file.
        new ChapterContentLoadTask(url, cacheFile) {
            protected void onPostExecute(final String result) {
                dismissChapterLoadDialog();
                if (result == null) {
                    toast.showLongToast(getString(R.string.network_anomaly));
                } else {
                    // Errors reported by the server, such as the login and pay codes, take
                    // precedence over any chapter data in the response.
                    String errorMsg = getErrorMsg();
                    if (errorMsg != null) {
                        alertUserLoginOrPay(getErrorCode(), errorMsg, chapterId);
                    } else {
                        Chapter chapter = getChapter();
                        if (chapter == null) {
                            toast.showLongToast("加载内容出现异常！");
                        } else {
                            currentChapter = getChapter();
                            mReadingSet.setChapterId(currentChapter.getChapter_id());
                            mReadingSet.setNextChapterId(currentChapter.getNext_chapter_id());
                            mReadingSet.setPreviousChapterId(currentChapter.getPre_chapter_id());
                            // 加载章节成功
                            init();
                            mReadView.layout();
                            mReadView.invalidate();
                        }
                    }
                }
            };

            @Override
            protected void onPreExecute() {
                showChapterLoadDialog(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancel();
                        finish();
                    }
                });
            }
        }.execute();
    }

    /**
     * 加载下一章
     */
    private void loadNextChapter() {
        // No next chapter is fetched when a chapter is loaded (non-zero id) and its next id is 0.
        // For example, chapter 57 with next 0 returns at once and clears playNextChapter, so
        // continuous play ends there. A book with no chapter yet (id 0) goes on to the request.
        if (mReadingSet.getChapterId() != 0 && mReadingSet.getNextChapterId() == 0) {
            playNextChapter = false;
            return;
        }
        final String bookId = mReadingSet.getBookId();
        final String bookName = mReadingSet.getBookName();
        final long chapterId = mReadingSet.getNextChapterId();
        String user_token = getUserToken();
        if (user_token == null) {
            user_token = getPublicToken();
        }
        String contentURL = ChapterLoadService.getChapterURL(user_token, bookId, chapterId);
        String cacheFile = getChapterCache(bookName).getAbsolutePath();
        new ChapterContentLoadTask(contentURL, cacheFile) {
            protected void onPostExecute(final String result) {
                dismissChapterLoadDialog();
                if (result == null) {
                    playNextChapter = false;
                    toast.showLongToast(getString(R.string.network_anomaly));
                } else {
                    String errorMsg = getErrorMsg();
                    if (errorMsg != null) {
                        playNextChapter = false;
                        alertUserLoginOrPay(getErrorCode(), errorMsg, chapterId);
                    } else {
                        Chapter chapter = getChapter();
                        // Both a missing chapter and one that reports isNull end continuous play
                        // with the read-over toast.
                        if (chapter == null || chapter.isNull()) {
                            playNextChapter = false;
                            toast.showLongToast(getString(R.string.read_over));
                        } else {
                            currentChapter = chapter;
                            mReadingSet.setChapterId(currentChapter.getChapter_id());
                            mReadingSet.setNextChapterId(currentChapter.getNext_chapter_id());
                            mReadingSet.setPreviousChapterId(currentChapter.getPre_chapter_id());
                            // Position, progress and read time are reset so that the new chapter
                            // opens at its first page. These are the values finish later writes
                            // back.
                            mReadingSet.setReadChars(0);
                            mReadingSet.setReadRate(0);
                            mReadingSet.setReadTime(System.currentTimeMillis());
                            // 加载章节成功
                            init();
                            mReadView.layout();
                            mReadView.invalidate();
                            // The completion broadcast sets this flag. When it is true, reading
                            // restarts on the new chapter from its first position, which keeps
                            // listening continuous across chapters. It serves this one load only.
                            if(playNextChapter) {
                                playNextChapter = false;
                                switchTTSPlayer();
                            }
                        }
                    }
                }
            };

            @Override
            protected void onPreExecute() {
                showChapterLoadDialog(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancel();
                        // 若果点击，取消该动作，等同于本次播放结束，不再循环
                        if (playNextChapter) {
                            playNextChapter = false;
                            // Cancelling a pending next-chapter load ends continuous play. A
                            // schedule set to stop speech is dropped too, and its Timer is
                            // replaced because a cancelled Timer cannot schedule again.
                            if (isExecuteSchedule && exitTTs) {
                                timer.cancel();
                                timer = new Timer();
                            }
                        }
                    }
                });
            }
        }.execute();
    }

    /**
     * 通过服务加载下一章
     */
    private void loadNextChapter(HistoryReadingSet readingSet) {
        // Asks ChapterLoadService, with command 0, to load the next chapter in the background. It
        // shows no dialog and handles no result here, and it does nothing when the set is null or
        // has no next chapter.
        if (readingSet == null) {
            return;
        }
        if (readingSet.getNextChapterId() == 0) {
            return;
        }
        Intent intent = new Intent(this, ChapterLoadService.class);
        intent.putExtra("PARAM_COMMAND", 0);
        intent.putExtra("PARAM_BOOK_ID", readingSet.getBookId());
        intent.putExtra("PARAM_CHAPTER_ID", readingSet.getNextChapterId());
        startService(intent);
    }

    /**
     * 加载上一章
     */
    private void loadPreChapter() {
        // Loads the previous chapter with the same token, cache and error handling as
        // loadNextChapter. It returns at once when the previous id is 0. It never starts speech
        // and only cancels the task when the dialog is cancelled.
        final String bookId = mReadingSet.getBookId();
        final String bookName = mReadingSet.getBookName();
        if (this.mReadingSet.getPreviousChapterId() == 0) {
            return;
        }
        final long chapterId = mReadingSet.getPreviousChapterId();
        String user_token = getUserToken();
        if (user_token == null) {
            user_token = getPublicToken();
        }
        String contentURL = ChapterLoadService.getChapterURL(user_token,
                bookId, chapterId);
        String cacheFile = getChapterCache(bookName).getAbsolutePath();
        new ChapterContentLoadTask(contentURL, cacheFile) {
            protected void onPostExecute(final String result) {
                dismissChapterLoadDialog();
                if (result == null) {
                    toast.showLongToast(getString(R.string.network_anomaly));
                } else {
                    String errorMsg = getErrorMsg();
                    if (errorMsg != null) {
                        alertUserLoginOrPay(getErrorCode(), errorMsg, chapterId);
                    } else {
                        Chapter chapter = getChapter();
                        if (chapter == null || chapter.isNull()) {
                            toast.showLongToast(getString(R.string.network_anomaly));
                        } else {
                            currentChapter = getChapter();
                            mReadingSet.setChapterId(currentChapter.getChapter_id());
                            mReadingSet.setNextChapterId(currentChapter.getNext_chapter_id());
                            mReadingSet.setPreviousChapterId(currentChapter.getPre_chapter_id());
                            mReadingSet.setReadChars(0);
                            mReadingSet.setReadRate(0);
                            mReadingSet.setReadTime(System.currentTimeMillis());
                            // This second setReadChars overrides the zero set above. The value
                            // comes from the view's getLastPageStartPosition, read before init
                            // reloads the file, and the chapter opens at that offset.
                            mReadingSet.setReadChars(mReadView.getLastPageStartPosition());
                            // 加载章节成功
                            init();
                            mReadView.layout();
                            mReadView.invalidate();
                        }
                    }
                }
            };

            @Override
            protected void onPreExecute() {
                showChapterLoadDialog(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Unlike the first load, cancelling here keeps the screen open, because
                        // the current chapter is still shown.
                        cancel();
                    }
                });
            }
        }.execute();
    }

    /**
     * 获取章节的缓存
     * 
     * @param bookName
     * @return
     */
    private File getChapterCache(String bookName) {
        // The cache lives under the app's private files directory in "chapterCache". The directory
        // is created on first use, and each chapter load of one book targets the same path.
        File parent = new File(getFilesDir(), "chapterCache");
        if (!parent.exists()) {
            parent.mkdirs();
        }
        // 以书籍名称作为本书的cache
        return new File(parent, bookName + ".txt");
    }

    // 是否正在翻页
    private boolean mIsTurnPage = false;

    /**
     * Called on every onResume. BIND_AUTO_CREATE creates the service if it is not running, and
     * onServiceConnected then syncs mIntTTSSwitch with it.
     */
    private void bindReadingService() {
        bindService(new Intent(this, ReadingService.class), conn, BIND_AUTO_CREATE);
        Log.v("TAG", "bind service");
    }

    /**
     * 退出朗读模式
     */
    private void exitReadingMode() {
        // Returns the screen to plain reading. The state becomes READY, speech stops if the
        // service is bound, and the current page is laid out again without a highlight. A running
        // schedule is cancelled unless the next chapter is about to be played.
        mIntTTSSwitch = TTS_STATE_READY;
        if (readingService != null) {
            readingService.stopTTS();
        }
        // Setting the position to its own value makes the view recompute the page from that offset
        // before the reading highlight is cleared.
        mReadView.setFilePosition(mReadView.getFilePosition());
        mReadView.resetReadingPosition();
        mReadView.layout();
        mReadView.invalidate();
        if (isExecuteSchedule && !playNextChapter) {
            timer.cancel();
            timer = new Timer();
            isExecuteSchedule = false;
        }
        isCloudTTS = false;
    }

    /**
     * 从数据库读取历史阅读数据
     */
    private HistoryReadingSet getReadingSet(String filePath) {
        // Reads the first history_reading row whose file_path matches, copying each column that
        // exists. It returns null when no row matches. A row without a name takes the file name
        // from its path.
        HistoryReadingSet set = null;
        // 根据path来查询书籍表中是否存在相应的数据条目
        Cursor cursor = DBHelper.query("history_reading", null, "file_path=?",
                new String[] { filePath }, null, null, null);

        if (cursor != null && cursor.moveToNext()) {
            set = new HistoryReadingSet();
            int columnIndex = cursor.getColumnIndex("_id");
            if (columnIndex != -1) {
                set.setID(cursor.getLong(columnIndex));
            }

            columnIndex = cursor.getColumnIndex("book_id");
            if (columnIndex != -1) {
                set.setBookId(cursor.getString(columnIndex));
            }

            columnIndex = cursor.getColumnIndex("name");
            if (columnIndex != -1) {
                set.setBookName(cursor.getString(columnIndex));
            }

            columnIndex = cursor.getColumnIndex("book_type");
            if (columnIndex != -1) {
                set.setBookType(cursor.getInt(columnIndex));
            }

            columnIndex = cursor.getColumnIndex("fee_type");
            if (columnIndex != -1) {
                set.setFeeType(cursor.getInt(columnIndex));
            }

            columnIndex = cursor.getColumnIndex("fee_price");
            if (columnIndex != -1) {
                set.setFeePrice(cursor.getInt(columnIndex));
            }

            columnIndex = cursor.getColumnIndex("file_path");
            if (columnIndex != -1) {
                set.setFilePath(cursor.getString(columnIndex));
            }

            columnIndex = cursor.getColumnIndex("image_path");
            if (columnIndex != -1) {
                set.setImagePath(cursor.getString(columnIndex));
            }

            columnIndex = cursor.getColumnIndex("read_chars");
            if (columnIndex != -1) {
                set.setReadChars(cursor.getLong(columnIndex));
            }

            columnIndex = cursor.getColumnIndex("read_rate");
            if (columnIndex != -1) {
                set.setReadRate(cursor.getFloat(columnIndex));
            }

            columnIndex = cursor.getColumnIndex("chapter_id");
            if (columnIndex != -1) {
                set.setChapterId(cursor.getLong(columnIndex));
            }

            columnIndex = cursor.getColumnIndex("next_chapter_id");
            if (columnIndex != -1) {
                set.setNextChapterId(cursor.getLong(columnIndex));
            }

            columnIndex = cursor.getColumnIndex("chapter_index");
            if (columnIndex != -1) {
                set.setChapterIndex(cursor.getInt(columnIndex));
            }

            columnIndex = cursor.getColumnIndex("text_encoding");
            if (columnIndex != -1) {
                set.setTextEncoding(cursor.getString(columnIndex));
            }

            columnIndex = cursor.getColumnIndex("text_length");
            if (columnIndex != -1) {
                set.setTextLength(cursor.getLong(columnIndex));
            }

            columnIndex = cursor.getColumnIndex("read_time");
            if (columnIndex != -1) {
                set.setReadTime(cursor.getLong(columnIndex));
            }

            if (set.getBookName() == null) {
                set.setBookName(Utils.getFileName(set.getFilePath()));
            }
        }
        cursor.close();
        return set;
    }

    /**
     * The screen size must reach the view before ReadView.init, and the font size too, so that the
     * first page is laid out with both. The encoding is compared before and after init, and the
     * row is updated only when init changed it.
     */
    private void init() {
        String filePath = mReadingSet.getFilePath();
        String encoding = mReadingSet.getTextEncoding();

        // 获得分辨率的宽和高
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        mReadView.setWindowParams(defaultDisplay.getWidth(), defaultDisplay.getHeight());

        setFontSize();

        mReadView.init(filePath, mReadingSet);

        // 初始化后编码发生变化则保存
        if (!mReadingSet.getTextEncoding().equals(encoding)) {
            updateDB(mReadingSet.getID());
        }
    }

    /**
     * A bookmark counts as existing only when position, record id and chapter id all match. For
     * example, the same offset in another chapter of the same book can still be bookmarked.
     */
    private boolean isBookMarkExisted() {
        Cursor c = DBHelper.query("book_mark", null, "read_chars=? and record_id=? and chapter_id=?",
                new String[] { Long.toString(mReadView.getFilePosition()), String.valueOf(mReadingSet.getID()), Long.toString(mReadingSet.getChapterId()) }, null,
                null, null);
        if (c != null) {
            boolean result = (c.getCount() != 0);
            c.close();
            return result;
        }
        return false;
    }

    /**
     * Writes one book_mark row for the current page. Its read_time is elapsedRealtime, time since
     * boot, whereas updateDB stores wall-clock time. addBookmark treats a returned -1 as failure.
     */
    private long insertDB() {
        long time = SystemClock.elapsedRealtime();
        ContentValues values = new ContentValues();
        values.put("record_id", mReadingSet.getID());
        values.put("chapter_id", mReadingSet.getChapterId());
        values.put("file_path", mReadingSet.getFilePath());
        values.put("read_chars", mReadView.getFilePosition());
        values.put("read_time", time);
        values.put("read_rate", mReadView.getReadedRate());

        return DBHelper.insert("book_mark", null, values);
    }

    /**
     * 获取公共Token
     * 
     * @return
     */
    private String getPublicToken() {
        // Token and user id come from the shared preferences file loaded in onCreate. They are
        // null when not stored, which callers use to fall back to the public token.
        return this.mSharedData.getString("key_token_public", null);
    }

    private String getUserToken() {
        return this.mSharedData.getString("key_token_implicit", null);
    }

    private String getTYUserId() {
        return this.mSharedData.getString("key_ty_user_id", null);
    }

    /**
     * 获取请求章节列表的URL
     * 
     * @param token
     * @param contentId
     * @param start
     * @param count
     * @return
     */
    private String getRequestChapterListURL(String token, String contentId, int start, int count) {
        // Builds the chapter-list request by appending token, content id, start and count as query
        // parameters in that order.
        StringBuilder builder = new StringBuilder("http://api.189read.com/api/get_content_dir.json");
        builder.append("?access_token=").append(token).append("&content_id=").append(contentId).append("&start=")
                .append(start).append("&count=").append(count);
        return builder.toString();
    }

    /**
     * 添加书签
     */
    private void addBookmark() {
        // Checks for a duplicate first, so the same page of the same chapter is stored at most
        // once. Each outcome shows its own short toast.
        if (isBookMarkExisted()) {
            Toast.makeText(this, getString(R.string.toast_mark_existed), Toast.LENGTH_SHORT).show();
        } else {
            long insertID = insertDB();
            if (insertID != -1) {
                // 添加成功
                Toast.makeText(this, getString(R.string.toast_add_mark_success), Toast.LENGTH_SHORT).show();
            } else {
                // 添加失败
                Toast.makeText(this, getString(R.string.toast_add_mark_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 更新阅读历史
     * 
     * @return
     */
    private long updateDB(long id) {
        // Copies chapter ids, index, position, progress, length and encoding from mReadingSet into
        // the history_reading row with this _id, with read_time taken from the current wall clock.
        Calendar calendar = Calendar.getInstance();
        long time = calendar.getTimeInMillis();
        ContentValues values = new ContentValues();
        values.put("chapter_id", mReadingSet.getChapterId());
        values.put("next_chapter_id", mReadingSet.getNextChapterId());
        values.put("chapter_index", mReadingSet.getChapterIndex());
        values.put("read_chars", mReadingSet.getReadChars());
        values.put("read_chars", mReadingSet.getReadChars());
        values.put("read_time", time);
        values.put("read_rate", mReadingSet.getReadRate());
        values.put("text_length", mReadingSet.getTextLength());
        values.put("text_encoding", mReadingSet.getTextEncoding());

        return DBHelper.update("history_reading", values, "_id=?",
                new String[] { String.valueOf(id) });
    }

    private void toLoginPage() {
        Intent intent = new Intent(ReadingActivity.this, TYLoginActivity.class);
        startActivityForResult(intent, REQUEST_CODE_LOGIN);
    }

    /**
     * 提示用户登录、充值 [10021-登录，10015-充值]
     */
    private void alertUserLoginOrPay(final String errorCode, String errorMsg, final long chapterId) {
        // The message shows the server text followed by the code, for example "…[10015]". Codes
        // 10021 and 10015 add a login or pay button. Any other code leaves only Cancel.
        CustomMessageDialog dialog = new CustomMessageDialog(this);
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setMessage(errorMsg + "[" + errorCode + "]");
        if ("10021".equals(errorCode)) {
            dialog.setPositiveButton(R.string.to_login, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    toLoginPage();
                }
            });
        } else if ("10015".equals(errorCode)) {
            dialog.setPositiveButton(R.string.to_pay, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showPaymentMethods(chapterId);
                }
            });
        }
        dialog.show();
    }

    /**
     * 支付方式
     */
    private String[] paymentMethods = { "天翼支付", "阅点支付" };

    /**
     * 显示可用的支付方式
     * 
     * @param chapterId
     */
    private void showPaymentMethods(final long chapterId) {
        // List positions follow the paymentMethods array: 0 opens the first payment page, 1 the
        // points payment page. Both receive the chapter id that failed to load. The dialog's own
        // button listener does nothing.
        CustomDialog dialog = new CustomDialog(this, CustomDialog.DialogType.TYPE_ONE_BUTTON);
        dialog.setTitle(R.string.payment_method);
        ListView listView = new ListView(this);
        listView.setSelector(R.color.transparent);
        listView.setDivider(getResources().getDrawable(R.drawable.list_divider));
        listView.setAdapter(new ArrayAdapter<String>(this, R.layout.payment_method_item, R.id.id_tv_payment_method_name, paymentMethods));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                case 0:
                    // 天翼支付
                    toPayPage(chapterId);
                    break;
                case 1:
                    // 阅点支付
                    toYueDianPayPage(chapterId);
                    break;
                }
            }
        });
        dialog.setCustomView(listView).setPositiveButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    /**
     * 到充值页面
     */
    private void toPayPage(long chapterId) {
        // 收费类型
        int feeType = mReadingSet.getFeeType();
        // 业务名称
        String name = mReadingSet.getBookName();
        // 产品Id
        String bookId = mReadingSet.getBookId();
        // 获取用户Id
        String userId = getTYUserId();

        // The pay URL is built from the book's fee type, name and id, the chapter id as text and
        // the stored user id. The result comes back under REQUEST_CODE_PAY.
        Intent intent = new Intent(this, TYPayActivity.class);
        intent.putExtra("pay_url", TYPayActivity.getPayRequestURL(name, bookId, "" + chapterId, null,
                feeType, userId));
        intent.putExtra("pay_type", feeType);
        intent.putExtra("book_id", bookId);
        intent.putExtra("chapter_id", chapterId);
        startActivityForResult(intent, REQUEST_CODE_PAY);
    }

    /**
     * 到阅点充值页面
     */
    private void toYueDianPayPage(long chapterId) {
        // 阅点支付
        Intent intent = new Intent(ReadingActivity.this, YueDianPayActivity.class);
        // This page receives the chapter id as a string and is started without a request for a
        // result.
        intent.putExtra("bookId", mReadingSet.getBookId());
        intent.putExtra("chapterId", chapterId + "");
        startActivity(intent);
    }

    /**
     * 显示加载章节对话框
     */
    private void showChapterLoadDialog(DialogInterface.OnCancelListener onCancelListener) {
        // The dialog is created once and then reused. Its cancel listener is replaced on every
        // call, so cancelling always affects the task that showed it last.
        if (chapterLoadDialog == null) {
            chapterLoadDialog = new CustomProgressDialog(this);
            chapterLoadDialog.setMessage(getString(R.string.chapter_loading));
        }
        chapterLoadDialog.setOnCancelListener(onCancelListener);
        chapterLoadDialog.show();
    }

    /**
     * 隐藏加载章节对话框
     */
    private void dismissChapterLoadDialog() {
        if (chapterLoadDialog != null) {
            chapterLoadDialog.dismiss();
        }
    }

    /**
     * One filter collects the speech service's events, the catalog, bookmark and chapter-length
     * events, the page-turn event and battery changes. On API 33 and above the receiver is
     * registered as not exported, so only the app's own and system broadcasts reach it.
     */
    private void registerBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sinovoice.action.OnOutputCallBackBroadcast");
        filter.addAction("com.sinovoice.action.OnTTSCompleteBroadcast");
        filter.addAction("com.sinovoice.action.onPlayerEventPlayerError");
        filter.addAction(EVENT_TURN_PAGE_COMPLETE_ACTION);
        filter.addAction("com.sinovoice.action.EXIT_TTS");
        filter.addAction("com.sinovoice.action.EXIT_APP");
        filter.addAction("com.alrilio.voicebook.BROADCAST_LOAD_CHAPTER_LENGTH");
        filter.addAction("com.alrilio.voicebook.reading.CatalogListActivity.SELECT_NET_CHAPTER");
        filter.addAction("com.alrilio.voicebook.reading.CatalogListActivity.SELECT_LOCAL_CHAPTER");
        filter.addAction("com.alrilio.voicebook.reading.BookMarkActivity.SELECT_BOOKMARK");
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, filter);
        }
    }

    /**
     * Restores after the process or activity was recreated: the book comes back from the database
     * by its saved path and the speech state from the bundle. When the view was following speech,
     * read_chars is read again from the same row.
     */
    private void recover(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // 从数据库中恢复BookInfo
            mReadingSet = getReadingSet(savedInstanceState.getString(BOOK_PATH));
            // 恢复tts播放状态
            mIntTTSSwitch = savedInstanceState.getInt(TTS_STATE);
            if (savedInstanceState.getBoolean(IS_TRACK_TTS)) {
                Cursor cursor = DBHelper.query("history_reading", new String[] { "read_chars" },
                        "file_path=?", new String[] { mReadingSet.getFilePath() }, null, null, null);
                if (cursor != null && cursor.moveToNext()) {
                    mReadingSet.setReadChars(cursor.getLong(0));
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * The bookmark result reopens the view at the returned set's readChars. A search result moves
     * only for a position above 0, so 0 and the -1 default are ignored. The guide result enables
     * touch handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == BOOK_MARK_REQUEST) {
            switch (resultCode) {
            case Activity.RESULT_OK:
                JTLog.e(TAG, "resultCode: " + resultCode);
                Bundle extras = data.getExtras();
                HistoryReadingSet set = (HistoryReadingSet) extras.getParcelable("HistoryRedingSet");
                mReadingSet.setReadChars(set.getReadChars());
                String filePath = mReadingSet.getFilePath();
                this.mReadView.init(filePath, mReadingSet);
                break;
            }
        } else if (requestCode == REQUEST_CODE_BOOK_CONTENT_SEARCH) {
            if (data != null) {
                long newPosition = data.getLongExtra("new_position", -1);
                if (newPosition > 0) {
                    mReadingSet.setReadChars(newPosition);
                    this.mReadView.init(mReadingSet.getFilePath(), mReadingSet);
                }
            }
        } else if (requestCode == REQUEST_CODE_GUIDE) {
            isGuided = true;
        }
    }

    private ReadingMenu.ReadSettings settings;
    /**
     * The title and fullscreen flags are requested before setContentView, because window features
     * must be set before content is added. DBHelper is initialised before getReadingSet queries
     * it.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ////////////////系统参数配置///////////////
        // 去掉屏幕的Title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 设置全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //////////////定义UI资源/////////////////////
        setContentView(R.layout.reading);
        mContext = getApplicationContext();
        toast = new TextToast(mContext);

        //1、初始化数据库
        DBHelper.init(this);

        //2、初始化阅读页面
        mReadView = (ReadView) findViewById(R.id.id_ReadView_CurrentReading);
        // Touches are ignored until the guide is done and the view has loaded text. When handled,
        // every event is consumed by returning true.
        mReadView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isGuided) {
                    return false;
                }
                if (!mReadView.isInited()) {
                    return false;
                }
                switch (event.getAction()) {
                // 手指触屏时
                    case MotionEvent.ACTION_DOWN:
                        mTouchPositionX = event.getX();
                        mTouchPositionY = event.getY();
                        break;
                    // 手指离开屏幕
                    case MotionEvent.ACTION_UP:
                        float up = event.getX();
                        float distanceX = Math.abs(up - mTouchPositionX);
                        // Only the horizontal movement is tested, and 10 pixels or less counts as
                        // a tap. On a screen 1080 wide, taps right of 720 turn forward, taps left
                        // of 360 turn back, and the middle third toggles the menu.
                        if (distanceX <= 10) {
                            int width = getWindowManager().getDefaultDisplay().getWidth();
                            if (up > width * 2 / 3) {
                                // 下一页
                                ReadingActivity.this.nextPage();
                            } else if (up < width / 3) {
                                // 上一页
                                ReadingActivity.this.prePage();
                            } else {// 屏幕中间部位进入阅读设置
                                // 更新窗口状态
                                updateReadState();
                                if (menu.isShowing()) {
                                    menu.dismiss();
                                } else {
                                    menu.showAtLocation(mReadView, Gravity.NO_GRAVITY, 0, 0);
                                }
                            }
                        }
                        break;
                }
                return true;
            }
        });
        // 获取共享数据
        mSharedData = mContext.getSharedPreferences("VoiceBookSharedData",
                MODE_PRIVATE);

        //3、初始化新手引导过程(第一次运行)
        isGuided = true;
        // The guide is considered only on a fresh start; a restored activity skips it and rebuilds
        // state through recover.
        if (savedInstanceState == null) {
            haveGuided = mSharedData.getBoolean("key_have_guided_reading", false);
            if (!haveGuided) {
                isGuided = false;
                handler.sendEmptyMessage(MSG_GUIDE);
            }
            mReadingSet = getReadingSet(getIntent().getStringExtra("BOOK_PATH"));
        } else {
            // 恢复
            recover(savedInstanceState);
        }
        //4、广播机制
        registerBroadcast();

        // Without a book record, the dialogs, menu and settings below are not created, so the
        // screen closes at once (the finish override would save a position there is none of).
        if (mReadingSet == null) {
            toast.showToast("初始化书本失败！");
            super.finish();
        } else {
            // A network book has no text until its chapter arrives, so only the screen size is set
            // now and init runs later in loadStartChapterContent. Other books call init at once.
            if (mReadingSet.getBookType() == 1) {
                Display defaultDisplay = getWindowManager().getDefaultDisplay();
                mReadView.setWindowParams(defaultDisplay.getWidth(), defaultDisplay.getHeight());
                loadCurrentChapterContent(mReadingSet);
            } else {
                init();
            }
            // The stored flag is inverted: 1 turns keeping the screen on off, and the default 0
            // keeps it on.
            isScreenOn = true;
            if (mSharedData.getInt("key_reading_screen_light_on", 0) == 1) {
                isScreenOn = false;
            }
            // An unknown or missing encoding maps to index 0 through getCharsetIndex.
            selectedCharsetItemIndex = getCharsetIndex(mReadingSet.getTextEncoding());
            // 设置播放音质
            selectedSpeedUpsetItemIndex = mSharedData.getInt("VoiceSpeedUp", 2); // 默认普通音质

            originalSelectedCharsetItemIndex = selectedCharsetItemIndex;
            originalSelectedSpeedUpsetItemIndex = selectedSpeedUpsetItemIndex;

            //5、初始化字符集选择对话框
            ListView lvCharsets = new ListView(this);
            lvCharsets.setSelector(R.color.color_list_selector);
            lvCharsets.setCacheColorHint(android.R.color.transparent);
            lvCharsets.setDivider(getResources().getDrawable(R.drawable.list_divider));
            lvCharsets.setCacheColorHint(0);
            lvCharsets.setSelector(android.R.color.transparent);
            // The adapter draws a check image beside each encoding name. Clicking the image is
            // forwarded as an item click, so both ways of choosing run through one handler.
            lvCharsets.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return charsetStrArray.length;
                }

                @Override
                public Object getItem(int pos) {
                    return charsetStrArray[pos];
                }

                @Override
                public long getItemId(int pos) {
                    return pos;
                }

                @Override
                public View getView(final int pos, View convertView, ViewGroup parent) {
                    CharsetItemViewHolder holder;
                    if (null == convertView) {
                        convertView = getLayoutInflater().inflate(R.layout.view_charset_item, null);
                        holder = new CharsetItemViewHolder();
                        holder.tvCharsetName = (TextView) convertView.findViewById(R.id.id_tv_charset_name);
                        holder.btnChecked = (ImageButton) convertView.findViewById(R.id.id_btn_checked);
                        convertView.setTag(holder);
                    } else {
                        holder = (CharsetItemViewHolder) convertView.getTag();
                    }

                    holder.tvCharsetName.setText(charsetStrArray[pos]);
                    holder.btnChecked.setImageResource(pos == selectedCharsetItemIndex ? R.drawable.checked
                            : R.drawable.unchecked);
                    holder.btnChecked.setContentDescription(pos == selectedCharsetItemIndex ? getResources().getString(
                            R.string.content_description_selected) : getResources().getString(
                            R.string.content_description_not_selected));
                    holder.btnChecked.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // 通过执行ItemClick的方式，刷新列表中被选中的Item
                            lvCharsets.performItemClick((View) v.getParent(), pos, pos);
                        }
                    });
                    return convertView;
                }
            });
            lvCharsets.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    // Clicking the row that is already selected does nothing. Otherwise the old
                    // row's check is cleared and the new one set directly through the list's
                    // children, with their content descriptions, before the index is stored.
                    if (selectedCharsetItemIndex != pos) {
                        CharsetItemViewHolder holder = (CharsetItemViewHolder) parent.getChildAt(
                                selectedCharsetItemIndex).getTag();
                        holder.btnChecked.setImageResource(R.drawable.unchecked);
                        holder.btnChecked.setContentDescription(getResources().getString(
                                R.string.content_description_not_selected));
                        holder = (CharsetItemViewHolder) parent.getChildAt(pos).getTag();
                        holder.btnChecked.setImageResource(R.drawable.checked);
                        holder.btnChecked.setContentDescription(getResources().getString(
                                R.string.content_description_selected));
                        selectedCharsetItemIndex = pos;
                    }
                }
            });
            //创建字符集对话框
            charsetPickDialog = new CustomDialog(this);
            charsetPickDialog.setCustomView(lvCharsets)
                    .setTitle(R.string.pick_charset)
                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming applies the encoding to the reading set and lays the page
                            // out again without a highlight. Speech that is playing restarts at
                            // the spoken position. A paused or pending-restart session is marked
                            // RESTART so the next play restarts with the new encoding, and READY
                            // does nothing. The row is saved and the confirmed index becomes the
                            // one Cancel returns to.
                            mReadingSet.setTextEncoding(charsetArray[selectedCharsetItemIndex]);
                            charsetPickDialog.dismiss();
                            mReadView.setFilePosition(mReadView.getFilePosition());
                            mReadView.resetReadingPosition();
                            mReadView.layout();
                            mReadView.invalidate();
                            // 重新朗读当前页面
                            switch (mIntTTSSwitch) {
                                case TTS_STATE_READY:
                                    break;
                                case TTS_STATE_RESTART:
                                case TTS_STATE_PAUSE:
                                    mIntTTSSwitch = TTS_STATE_RESTART;
                                    break;
                                default:
                                    long position = mReadView.getReadingPosition();
                                    restartReading(isCloudTTS, position);
                                    break;

                            }
                            updateDB(mReadingSet.getID()); // 更新书籍状态
                            originalSelectedCharsetItemIndex = selectedCharsetItemIndex;
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel only restores the index. The list itself is redrawn from it
                            // the next time its rows are built.
                            selectedCharsetItemIndex = originalSelectedCharsetItemIndex;
                        }
                    });

            //6、初始化播放音质
            ListView lvSpeedUpsets = new ListView(this);
            lvSpeedUpsets.setSelector(R.color.color_list_selector);
            lvSpeedUpsets.setCacheColorHint(android.R.color.transparent);
            lvSpeedUpsets.setDivider(getResources().getDrawable(R.drawable.list_divider));
            lvSpeedUpsets.setCacheColorHint(0);
            lvSpeedUpsets.setSelector(android.R.color.transparent);
            lvSpeedUpsets.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return speedUpsetStrArray.length;
                }

                @Override
                public Object getItem(int pos) {
                    return speedUpsetStrArray[pos];
                }

                @Override
                public long getItemId(int pos) {
                    return pos;
                }

                @Override
                public View getView(final int pos, View convertView, ViewGroup parent) {
                    SpeedUpsetItemViewHolder holder;
                    if (null == convertView) {
                        convertView = getLayoutInflater().inflate(R.layout.view_charset_item, null);
                        holder = new SpeedUpsetItemViewHolder();
                        holder.tvSpeedUpsetName = (TextView) convertView.findViewById(R.id.id_tv_charset_name);
                        holder.btnChecked = (ImageButton) convertView.findViewById(R.id.id_btn_checked);
                        convertView.setTag(holder);
                    } else {
                        holder = (SpeedUpsetItemViewHolder) convertView.getTag();
                    }
                    holder.tvSpeedUpsetName.setText(speedUpsetStrArray[pos]);
                    holder.btnChecked.setImageResource(pos == selectedSpeedUpsetItemIndex ? R.drawable.checked
                            : R.drawable.unchecked);
                    holder.btnChecked.setContentDescription(pos == selectedSpeedUpsetItemIndex ? getResources()
                            .getString(R.string.content_description_selected) : getResources().getString(
                            R.string.content_description_not_selected));
                    holder.btnChecked.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // 通过执行ItemClick的方式，刷新列表中被选中的Item
                            lvSpeedUpsets.performItemClick((View) v.getParent(), pos, pos);
                        }
                    });
                    return convertView;
                }
            });
            lvSpeedUpsets.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    if (selectedSpeedUpsetItemIndex != pos) {
                        SpeedUpsetItemViewHolder holder = (SpeedUpsetItemViewHolder) parent.getChildAt(
                                selectedSpeedUpsetItemIndex).getTag();
                        holder.btnChecked.setImageResource(R.drawable.unchecked);
                        holder.btnChecked.setContentDescription(getResources().getString(
                                R.string.content_description_not_selected));
                        holder = (SpeedUpsetItemViewHolder) parent.getChildAt(pos).getTag();
                        holder.btnChecked.setImageResource(R.drawable.checked);
                        holder.btnChecked.setContentDescription(getResources().getString(
                                R.string.content_description_selected));
                        selectedSpeedUpsetItemIndex = pos;
                    }
                }
            });
            speedUpPickDialog = new CustomDialog(this);
            speedUpPickDialog.setCustomView(lvSpeedUpsets).setTitle(R.string.pick_speedupset)
                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The chosen value is stored first, and speech settings are read from
                            // preferences. Speech that is playing then restarts at the spoken
                            // position, while pause or pending restart become RESTART, following
                            // the same table as the encoding dialog.
                            mSharedData.edit().putInt("VoiceSpeedUp",
                                    speedUpsetArray[selectedSpeedUpsetItemIndex]).commit();
                            speedUpPickDialog.dismiss();
                            mReadView.setFilePosition(mReadView.getFilePosition());
                            mReadView.layout();
                            mReadView.invalidate();
                            // 重新朗读当前页面
                            switch (mIntTTSSwitch) {
                                case TTS_STATE_READY:
                                    break;
                                case TTS_STATE_RESTART:
                                case TTS_STATE_PAUSE:
                                    mIntTTSSwitch = TTS_STATE_RESTART;
                                    break;
                                default:
                                    long position = mReadView.getReadingPosition();
                                    restartReading(isCloudTTS, position);
                                    break;
                            }
                            updateDB(mReadingSet.getID()); // 更新书籍状态
                            originalSelectedSpeedUpsetItemIndex = selectedSpeedUpsetItemIndex;
                        }
                    }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selectedSpeedUpsetItemIndex = originalSelectedSpeedUpsetItemIndex;
                        }
                    });

            //7、初始化对话框
            scheduleToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
            //切换语音的等待对话框(语音切换时的加载对话框)
            ttsSwitchLoading = new CustomProgressDialog(this);
            // The voice-switch wait dialog cannot be dismissed by touching outside it.
            ttsSwitchLoading.setCanceledOnTouchOutside(false);

            // 初始化阅读的菜单
            menu = new ReadingMenu(this);
            // The menu reports setting changes through onReadSettingsChangeListener and button
            // actions through menuCallBack. settings is the one object updateReadState fills and
            // binds to the menu.
            menu.setOnReadSettingsChangeListener(onReadSettingsChangeListener);
            menu.setMenuCallBack(menuCallBack);
            settings = new ReadingMenu.ReadSettings();
        }
    }

    /**
     * 字符集列表ViewHolder
     */
    class CharsetItemViewHolder {
        TextView tvCharsetName;
        ImageButton btnChecked;
    }

    /**
     * 音质列表ViewHolder
     * 
     */
    class SpeedUpsetItemViewHolder {
        TextView tvSpeedUpsetName;
        ImageButton btnChecked;
    }

    /**
     * The receiver is unregistered first. If the view has loaded text, the position and progress
     * are read into the reading set after the view's destroy, but saved only when speech is not in
     * READY. The service is unbound only when a connection exists.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
        if (mReadView.isInited()) {
            mReadView.destroy();
            // 同时保存阅读到的文件位置.
            mReadingSet.setReadChars(mReadView.getFilePosition());
            mReadingSet.setReadRate(mReadView.getReadedRate());
            JTLog.e(TAG, "onDestroy ReadBytes = " + mReadView.getFilePosition());
            // 非准备状态时保存
            if(mIntTTSSwitch != TTS_STATE_READY) {
                updateDB(mReadingSet.getID());
            }
        }

        Log.i(TAG, "onDestroy");
        // 解绑服务
        if (readingService != null) {
            unbindService(conn);
            readingService = null;
        }
    }

    /**
     * 根据返回的charset的名称，返回Charset于CharsetArray中的index
     * 
     * @param charset
     * @return
     */
    private int getCharsetIndex(String charset) {
        // Compares names exactly against charsetArray. A name not listed, or null, gives 0, the
        // first entry.
        for (int i = 0; i < charsetArray.length; i++) {
            if (charsetArray[i].equals(charset)) {
                return i;
            }
        }
        // 否则不存在，默认取"GBK", "UTF-8", "UTF-16BE", "UTF-16LE"索引的的首位.
        return 0;
    }

    /**
     * Back before the view has loaded text falls through to the default handling. Afterwards it
     * steps the menu back, or finishes when the menu is hidden. The menu key refreshes the menu
     * data and toggles it. Handled keys return true.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean reduce = true;
        JTLog.e(TAG, "activity key code is:" + keyCode);
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (!mReadView.isInited()) {
                reduce = super.onKeyDown(keyCode, event);
                break;
            }
            JTLog.e(TAG, "onKeyDown KEYCODE_BACK");
            if (menu.isShowing()) {
                menu.back();
            } else {
                finish();
            }
            break;
        case KeyEvent.KEYCODE_MENU:
            updateReadState();
            if (menu.isShowing()) {
                menu.dismiss();
            } else {
                menu.showAtLocation(mReadView, Gravity.NO_GRAVITY, 0, 0);
            }
            break;
        default:
            reduce = super.onKeyDown(keyCode, event);
            break;
        }
        return reduce;
    }

    /**
     * 定时选择对话框
     * */
    private void showScheduleSetting() {
        // While a schedule is running, the remaining time is shown instead. The dialog and its
        // listeners are built on the first call only, so scheduleIndex resets to 0 just once.
        if (isExecuteSchedule) {
            alertScheduleInfo();
            return;
        }
        if (scheduleSetting == null) {
            scheduleIndex = 0;
            isExecuteSchedule = false;
            exitTTs = true;
            View contentView = getLayoutInflater().inflate(R.layout.schedule_setting, null);
            final ListView scheduleList = (ListView) contentView.findViewById(R.id.scheduleList);
            final EditText timeInput = (EditText) contentView.findViewById(R.id.customTime);
            ((View) timeInput.getParent()).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    timeInput.requestFocus();

                }
            });
            final ImageView ivCustomCheck = (ImageView) contentView.findViewById(R.id.id_iv_check);

            final ScheduleAdapter adapter = new ScheduleAdapter(this);
            adapter.choose(scheduleIndex);
            scheduleList.setAdapter(adapter);
            scheduleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    scheduleIndex = position;
                    adapter.choose(scheduleIndex);
                    timeInput.setText("");
                    scheduleList.requestFocus();
                }
            });
            scheduleList.setFocusable(true);
            scheduleList.setFocusableInTouchMode(true);
            // Focusing the custom-minutes field clears the list choice and checks the custom box.
            // Leaving it empty restores the list choice and unchecks the box.
            timeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        adapter.choose(-1);
                        ivCustomCheck.setImageResource(R.drawable.checked);
                    } else {
                        if (timeInput.getText().toString().equals("")) {
                            adapter.choose(scheduleIndex);
                            ivCustomCheck.setImageResource(R.drawable.unchecked);
                        }
                    }
                }
            });

            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // An empty field takes the chosen list value, and -1 there means nothing was
                    // chosen. Typed input must parse and fall in 1 to 1440 minutes. Otherwise the
                    // field is cleared and focused and the dialog stays open.
                    int minutes = 0;
                    String time = timeInput.getText().toString();
                    if (time.equals("")) {
                        minutes = adapter.getSelectedItemValue();
                        if (minutes == -1) {
                            scheduleToast.setText("请选定时间！");
                            scheduleToast.show();
                            return;
                        }
                    } else {
                        try {
                            minutes = Integer.parseInt(timeInput.getText().toString());
                            if (minutes <= 0 || minutes > 1440) {
                                scheduleToast.setText("输入时间为: 1~1440 ！");
                                scheduleToast.show();
                                timeInput.setText("");
                                timeInput.requestFocus();
                                return;
                            }
                        } catch (Exception e) {
                            scheduleToast.setText("输入时间为: 1~1440 ！");
                            scheduleToast.show();
                            timeInput.setText("");
                            timeInput.requestFocus();
                            return;
                        }

                    }
                    exitTTs = true;
                    // Minutes become milliseconds, for example 30 → 1,800,000. The ceiling is 1440
                    // minutes, which gives 86,400,000 and fits in an int. The clamp to 24 hours
                    // catches anything outside that range.
                    int delay = minutes * 60 * 1000;
                    if (delay < 0 || delay > 24 * 60 * 60 * 1000) {
                        delay = 24 * 60 * 60 * 1000;
                    }
                    // The task runs on the Timer's own thread. It only sends a broadcast, so the
                    // stop or exit happens in the receiver on the main thread.
                    timer.schedule(new TimerTask() {
                        public void run() {
                            if (exitTTs) {
                                Intent intent = new Intent("com.sinovoice.action.EXIT_TTS");
                                sendBroadcast(intent);

                            } else {
                                Intent intent = new Intent("com.sinovoice.action.EXIT_APP");
                                sendBroadcast(intent);
                            }
                            isExecuteSchedule = false;
                        }
                    }, delay);
                    isExecuteSchedule = true;
                    // Start and end times let alertScheduleInfo compute how much time is left.
                    scheduleStartTime = System.currentTimeMillis();
                    scheduleEndTime = scheduleStartTime + delay;
                    // 隐藏键盘
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(timeInput.getWindowToken(), 0);
                    scheduleSetting.dismiss();
                }
            };
            contentView.setFocusable(true);
            contentView.setFocusableInTouchMode(true);
            // Back released inside the dialog content closes the dialog without setting a
            // schedule.
            contentView.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean reduce = false;
                    // 捕捉返回键抬起
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        scheduleSetting.dismiss();
                        reduce = true;
                    }
                    return reduce;
                }
            });

            // The override runs only the listener. okListener dismisses the dialog itself after
            // valid input and returns without dismissing on invalid input.
            scheduleSetting = new CustomDialog(this) {
                @Override
                protected void callPositiveButtonListener() {
                    if (mPositiveButtonListener != null) {
                        mPositiveButtonListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
                    }
                }
            };
            scheduleSetting.setTitle(R.string.title_timer);
            scheduleSetting.setPositiveButton(R.string.dialog_ok, okListener);
            scheduleSetting.setCustomView(contentView);
        }
        scheduleSetting.show();
    }

    // 定时设置的开始时间和结束时间
    private long scheduleStartTime;
    private long scheduleEndTime;

    /**
     * For example, 5,400,000 ms left gives 1 hour with a remainder of 1,800,000 ms, or 30 minutes,
     * shown as "1小时30分钟". With under an hour left the hour part is omitted. The positive button
     * cancels the schedule and replaces the Timer.
     */
    private void alertScheduleInfo() {
        long curTime = System.currentTimeMillis();
        long leftTime = scheduleEndTime - curTime;
        int leftHour = (int) (leftTime / 1000 / 60 / 60);
        int leftMinute = (int) (leftTime % (60 * 60 * 1000) / 1000 / 60);
        String hour = leftHour == 0 ? "" : leftHour + "小时";
        String min = leftMinute + "分钟";
        String msg = "";
        if (exitTTs) {
            msg += "有定时任务正在进行，将在" + hour + min + "后停止听书！是否取消?";
        } else {
            msg += "有定时任务正在进行，将在" + hour + min + "后退出程序！是否取消?";
        }
        new CustomMessageDialog(ReadingActivity.this).setMessage(msg).setTitle("提示")
                .setPositiveButton(R.string.schedule_dialog_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        timer.cancel();
                        timer = new Timer();
                        isExecuteSchedule = false;
                    }
                }).setNegativeButton(R.string.schedule_dialog_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    /**
     * 上一页
     */
    private void prePage() {
        // On a network book's first page, the previous chapter is loaded instead of a page turn,
        // but never while speech is playing. The state becomes RESTART and the highlight is
        // cleared, so the next play starts over in the new text.
        if (!mReadView.textFileExist()) {
            toast.showLongToast("书本文件未找到!");
            return;
        } else if (mReadingSet.getBookType() == 1) {
            if (mReadView.isFirstPage()) {
                // 若是tts处于播放状态，不可再加载Chapter
                if (mIntTTSSwitch != TTS_STATE_PLAYING) {
                    mIntTTSSwitch = TTS_STATE_RESTART;
                    mReadView.refreshReadingPosition(-1, -1);
                    loadPreChapter();
                }
                return;
            }
        }
        mReadView.prePage();
    }

    /**
     * 下一页
     */
    private void nextPage() {
        // Mirrors prePage for the last page: the next chapter is loaded unless speech is playing,
        // and otherwise the view turns forward. A missing text file only shows a toast.
        if (!mReadView.textFileExist()) {
            toast.showLongToast("书本文件未找到!");
        } else if (mReadingSet.getBookType() == 1) {
            if (mReadView.isLastPage()) {
                // 若是tts处于播放状态，不可再加载Chapter
                if (mIntTTSSwitch != TTS_STATE_PLAYING) {
                    mIntTTSSwitch = TTS_STATE_RESTART;
                    mReadView.refreshReadingPosition(-1, -1);
                    loadNextChapter();
                }
            } else {
                mReadView.nextPage();
            }
        } else {
            mReadView.nextPage();
        }

    }

    /*******************************************************************************************************************
     * readingService about
     ******************************************************************************************************************/
    private boolean isReadingServiceStarted;
    /**
     * True after any command intent was sent to ReadingService; finish stops the service only in
     * that case.
     */
    private boolean isScreenOn;
    /**
     * 开始TTS
     * 
     * @param switchPlayMode 是否使用云端引擎播放
     * */
    private void startReading(boolean switchPlayMode, long position) {
        // Before speaking, hciCheckUpdate checks the selected voice's resources. A non-zero return
        // shows its code and aborts. Missing library files lead to the download prompt instead of
        // speech. Otherwise a play command carries the reading set positioned at position.
        MobclickAgent.onEvent(ReadingActivity.this, "event_tts_play");
        String capKey = TtsPlayerNewWrapper.getCapkey(mSharedData.getInt("LocalVoiceType", 0));
        String dstPath = TtsPlayerNewWrapper.getTtsDirPath(this, capKey);
        CheckUpdateResult result = new CheckUpdateResult();
        int ret = HciCloudSys.hciCheckUpdate(capKey, dstPath, result);
        if (ret != 0) {
            Toast.makeText(mContext, "遇到问题了，无法朗读，您可以重新启动应用再试试！["+ret+"]", Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<CheckUpdateResultItem> items = result.getUpdateItemList();
        StringBuilder builder = new StringBuilder();
        boolean need = isNeedDownloadLibs(items, dstPath, builder);

        if (need) {
            // 询问是否下载
            askDownloadLibs(builder.toString());
        } else {
            mIntTTSSwitch = TTS_STATE_PLAYING;

            isCloudTTS = switchPlayMode;
            Intent serviceIntent = new Intent(this, ReadingService.class);
            // The position is written into the set before the set is put into the intent, so the
            // service begins at that offset.
            mReadingSet.setReadChars(position);
            serviceIntent.putExtra("readingSet", mReadingSet);
            serviceIntent.putExtra("tts_command", TtsPlayerNewWrapper.COMMAND_PLAY);
            serviceIntent.putExtra("switch_play_mode", switchPlayMode);
            startService(serviceIntent);
            isReadingServiceStarted = true;
            manualStop = false;
        }
    }

    /**检查是否需要安装插件*/
    private boolean isNeedDownloadLibs(ArrayList<CheckUpdateResultItem> items, String dstPath, StringBuilder builder){
        // The builder starts with the prompt text and gains one line per missing library. An item
        // counts only when the update result flags it missing and dstPath + "lib" + name + ".so"
        // does not exist. The list is rebuilt only when items is non-null, and a builder created
        // here is not seen by the caller.
        if(builder == null) {
            builder = new StringBuilder();
        }
        builder.append(mContext.getString(R.string.prompt_ask_if_download_voice_libs));
        boolean need = false;
        if (items != null) {
            needDownloadLibsList.clear();
            for (CheckUpdateResultItem item: items) {
                String fileName = item.getFileName();
                String url = item.getDownloadUrl();
                boolean isMissingFile = item.isMissingFile();
                JTLog.v(TAG, fileName + ", isMissingFile:" + isMissingFile + ", " + url);
                if (!isMissingFile) {
                    continue;
                }
                File file = new File(dstPath + "lib" + fileName + ".so");
                // 已经存在的无需下载
                if (file.exists()) {
                    continue;
                }
                need = true;
                builder.append("\n").append(fileName);
                FileDataSet set = new FileDataSet();
                set.mName = fileName;
                // Downloads are saved under external storage in alrilio/voicebook/lib, which is
                // separate from the dstPath checked above.
                set.mPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/alrilio/voicebook/lib/lib" + fileName + ".so";
                set.mUrl = url;
                needDownloadLibsList.add(set);
            }
        }
        return need;
    }

    /**
     * 询问是否下载
     * */
    private void askDownloadLibs(String message) {
        // Both buttons empty needDownloadLibsList. Download first queues every listed file, so the
        // list must be read before it is cleared.
        new CustomMessageDialog(ReadingActivity.this)
                .setMessage(message)
                .setTitle(mContext.getString(R.string.dialog_title_ask_if_download_voice_libs))
                .setPositiveButton(mContext.getString(R.string.btn_download), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startDownloadHciResource();
                        needDownloadLibsList.clear();
                    }
                })
                .setNegativeButton(mContext.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        needDownloadLibsList.clear();
                    }
                })
                .show();
    }

    /**
     * For each file, a download_list row is updated when its url already exists and inserted
     * otherwise. The row id comes from the first column of the found row or from the insert.
     * DownloadService then starts with that id. The database is opened and closed once per file.
     */
    private void startDownloadHciResource() {
        for (FileDataSet set: needDownloadLibsList) {
            String capKey = set.mName;
            String url = set.mUrl;
            String path = set.mPath;
            JTLog.e(TAG, "the download path is:" + path);
            DownloadDBHelper helper = new DownloadDBHelper(mContext);
            SQLiteDatabase db = helper.getWritableDatabase();
            String name = capKey;
            String where = "url = ?";
            String[] whereArgs = new String[] { String.valueOf(url) };
            int id;

            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("path", path);
            values.put("url", url);
            values.put("date", System.currentTimeMillis());
            values.put("request_type", "GET");

            Cursor cursor = db.query("download_list", null, where, whereArgs, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                int index = 0;
                id = cursor.getInt(index);
                db.update("download_list", values, where, whereArgs);
            } else {
                id = (int) db.insert("download_list", null, values);
            }
            if (cursor != null) {
                cursor.close();
            }
            db.close();

            Intent intent = new Intent(mContext, DownloadService.class);
            intent.putExtra("download_id", id);
            mContext.startService(intent);
        }
    }

    /**
     * 切换TTS
     * */
    private void switchTTSPlayer() {
        // Runs the same resource check as startReading but always uses the local engine. It starts
        // from the first character of the visible page and sends no play-mode extra.
        MobclickAgent.onEvent(ReadingActivity.this, "event_tts_play");
        // 判断当前音色库是否存在
        String capKey = TtsPlayerNewWrapper.getCapkey(mSharedData.getInt("LocalVoiceType", 0));
        String dstPath = TtsPlayerNewWrapper.getTtsDirPath(this, capKey);
        CheckUpdateResult result = new CheckUpdateResult();
        int ret = HciCloudSys.hciCheckUpdate(capKey, dstPath, result);
        if (ret != 0) {
            Toast.makeText(mContext, "遇到问题了，无法朗读，您可以重新启动应用再试试！[" + ret + "]", Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<CheckUpdateResultItem> items = result.getUpdateItemList();
        StringBuilder builder = new StringBuilder();
        boolean need = isNeedDownloadLibs(items, dstPath, builder);
        if (need) {
            askDownloadLibs(builder.toString());
        } else {
            mIntTTSSwitch = TTS_STATE_PLAYING;
            isCloudTTS = false;
            Intent serviceIntent = new Intent(this, ReadingService.class);
            mReadingSet.setReadChars(mReadView.getFilePosition());
            serviceIntent.putExtra("readingSet", mReadingSet);
            serviceIntent.putExtra("tts_command", TtsPlayerNewWrapper.COMMAND_PLAY);
            startService(serviceIntent);
            isReadingServiceStarted = true;
            manualStop = false;
        }
    }

    /**
     * 重启TTS
     * */
    private void restartReading(boolean switchPlayMode, long position) {
        // Sends a switch command that carries position, engine and encoding, so the service starts
        // over with current settings. Unlike startReading, no voice resource check is made.
        isCloudTTS = switchPlayMode;
        Intent serviceIntent = new Intent(this, ReadingService.class);
        serviceIntent.putExtra("tts_command", TtsPlayerNewWrapper.COMMAND_ONLINE_OFFLINE_SWITCH);
        serviceIntent.putExtra("start_position", position);
        serviceIntent.putExtra("switch_play_mode", switchPlayMode);
        serviceIntent.putExtra("file_encoding", mReadingSet.getTextEncoding());
        startService(serviceIntent);
        isReadingServiceStarted = true;
        mIntTTSSwitch = TTS_STATE_PLAYING;
    }

    /**
     * 继续播放语音
     */
    private void resumeReading() {
        // Resume and pause only send their command and set the matching state; they carry no
        // position.
        Intent serviceIntent = new Intent(this, ReadingService.class);
        serviceIntent.putExtra("tts_command", TtsPlayerNewWrapper.COMMAND_RESUME);
        startService(serviceIntent);
        isReadingServiceStarted = true;
        mIntTTSSwitch = TTS_STATE_PLAYING;
    }

    /**
     * 暂停语音
     */
    private void pauseReading() {
        Intent serviceIntent = new Intent(this, ReadingService.class);

        serviceIntent.putExtra("tts_command", TtsPlayerNewWrapper.COMMAND_PAUSE);
        startService(serviceIntent);
        isReadingServiceStarted = true;
        mIntTTSSwitch = TTS_STATE_PAUSE;

    }

    /**
     * 提示使用本地TTS的对话框
     */
    protected void promptUseLocalTTS() {
        // The dialog is built on first use and shown again on later errors. Confirming switches to
        // local speech through switchTTSPlayer.
        if (promptUseLocalTTSDialog == null) {
            promptUseLocalTTSDialog = new CustomMessageDialog(this)
                    .setMessage(R.string.message_prompt_use_local_tts)
                    .setTitle(R.string.dialog_title_tips)
                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switchTTSPlayer();
                        }
                    }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
        }
        promptUseLocalTTSDialog.show();
    }

    /**
     * 提示下载兼容版本
     */
    private void showDownloadN5Version() {
        new CustomMessageDialog(this)
                .setMessage("您的CPU不支持硬浮点，无法正常听书！是否下载兼容版本?")
                .setTitle(R.string.dialog_title_tips)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri uri = Uri.parse("http://files.example/public/download/VoiceBook_N5.apk");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                }).setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    /**
     * Preferences are reapplied on each resume because the menu and other screens may have changed
     * them. When the selected voice's libraries are missing, LocalVoiceType is set to 1, and
     * needDownloadLibsList is left filled by the check.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (isScreenOn) {
            keepScreenTurnOn();
        }
        // 友盟统计
        MobclickAgent.onResume(this);
        // 更新阅读状态
        updateReadState();
        setBrightness(); // 设置屏幕亮度
        setFontSize(); // 设置字号
        setBackground(); // 设置背景颜色
        setVoiceType();// 检查音色库
        mReadView.layout();

        mReadView.invalidate();
        Log.i(TAG, "onResume");
        String capKey = TtsPlayerNewWrapper.getCapkey(mSharedData.getInt("LocalVoiceType", 0));
        String dstPath = TtsPlayerNewWrapper.getTtsDirPath(this, capKey);
        CheckUpdateResult result = new CheckUpdateResult();
        int ret = HciCloudSys.hciCheckUpdate(capKey, dstPath, result);
        if (ret != 0) {
            Toast.makeText(mContext, "遇到问题了，无法朗读，您可以重新启动应用再试试！[" + ret + "]", Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<CheckUpdateResultItem> items = result.getUpdateItemList();
        StringBuilder builder = new StringBuilder();
        boolean need = isNeedDownloadLibs(items, dstPath, builder);
        
        if(need) {
            mSharedData.edit().putInt("LocalVoiceType", 1).commit();
        }
        // 绑定服务
        bindReadingService();
    }

    /**
     * 设置显示的声音类型，当前音色库为空时，默认给一个
     */
    private void setVoiceType() {
        // A missing LocalVoiceType (-1) is stored as 1, so later reads with other defaults find a
        // value.
        int localVoiceType = mSharedData.getInt("LocalVoiceType", -1);
        if (localVoiceType == -1) {
            SharedPreferences.Editor editor = mSharedData.edit();
            editor.putInt("LocalVoiceType", 1);
            editor.commit();
        }
    }

    /**
     * Saves what recover needs: the file path, the speech state and whether the view was following
     * speech.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(BOOK_PATH, mReadingSet.getFilePath());
        outState.putInt(TTS_STATE, mIntTTSSwitch);
        outState.putBoolean(IS_TRACK_TTS, mReadView.isTrackTTS());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart and onStop tell the view whether the activity is visible.
        mReadView.setState(ReadView.STATE_RUN);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mReadView.setState(ReadView.STATE_STOP);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The keep-screen-on flag is removed on pause and added again in onResume, so it applies
        // only while this screen is in front.
        if (isScreenOn) {
            clearScreenTurnOn();
        }
        // 友盟统计
        MobclickAgent.onPause(this);
    }

    /**
     * 清除FLAG_KEEP_SCREEN_ON
     * */
    private void clearScreenTurnOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * 设置FLAG_KEEP_SCREEN_ON
     * */
    private void keepScreenTurnOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * 设置背景
     */
    private void setBackground() {
        // One stored index selects background image, text colour and highlight colour from three
        // parallel arrays. A missing value is stored as 0 first.
        int background = mSharedData.getInt("BackGround", -1);
        if (background == -1) {
            background = 0;
            SharedPreferences.Editor editor = mSharedData.edit();
            editor.putInt("BackGround", 0);
            editor.commit();
        }
        mReadView.setBackgroundResource(VoiceBookConstants.READ_BACKGROUND_IMAGES[background]);
        mReadView.setTextColor(VoiceBookConstants.READ_FONT_COLOR[background]);
        mReadView.setTrackColor(VoiceBookConstants.READ_TRACK_COLOR[background]);
    }

    /**
     * 设置字号
     */
    private void setFontSize() {
        // A missing index is stored as 8. The array holds sizes as strings, so the chosen entry is
        // parsed to an int before it reaches the view.
        String[] fontSizes = mContext.getResources().getStringArray(R.array.FontSize_Values);
        int selectedIndex = mSharedData.getInt("FontSize", -1);
        if (selectedIndex == -1) {
            selectedIndex = 8;
            SharedPreferences.Editor editor = mSharedData.edit();
            editor.putInt("FontSize", 8);
            editor.commit();
        }
        float CheckedValue = Integer.valueOf(fontSizes[selectedIndex]).intValue();
        mReadView.setTextSize(CheckedValue);
    }

    /**
     * 设置亮度
     */
    private void setBrightness() {
        // A stored value of 0 or less, or none at all, follows the system brightness. Otherwise
        // MIN_BRIGHT_NESS is added and the sum divided by 255, so 40 becomes 55/255 ≈ 0.22.
        int brightness = mSharedData.getInt("Brightness", -1);
        if (brightness <= 0) {
            Utils.setScreenBrightness(this, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
        } else {
            brightness += MIN_BRIGHT_NESS;
            Utils.setScreenBrightness(this, (float) brightness / 255);
        }
    }

    /**
     * 更新阅读状态
     */
    private void updateReadState() {
        // Copies preferences and live state into the shared settings object and binds it to the
        // menu. The defaults here (local voice 1, speed 5.0, brightness 15) apply only to what the
        // menu displays.
        int language = mSharedData.getInt("LocalVoiceType", 1);
        settings.setLocalLanguage(language);
        language = mSharedData.getInt("CloudVoiceType", 0);
        settings.setLanguage(language);
        float speed = mSharedData.getFloat("VoiceSpeedFloat", (float) 5.0);
        settings.setSpeed(speed);
        int background = mSharedData.getInt("BackGround", 0);
        settings.setBackground(background);
        int brightness = mSharedData.getInt("Brightness", 15);
        settings.setBrightness(brightness);
        float percent = mReadView.getReadedRate();
        settings.setReadProgress(percent);
        settings.setPlay(mIntTTSSwitch == TTS_STATE_PLAYING);
        settings.setCloud(isCloudTTS);
        settings.setScreenConstantLight(isScreenOn);
        menu.bindData(settings);
        // 更新字号按钮的显示
        updateFontSizeButtonGroupState();
    }

    /**
     * 需要更新字体按钮的放大和缩小的可点击状态
     */
    private void updateFontSizeButtonGroupState() {
        // increaseFontSize moves the index down and decreaseFontSize moves it up, so 0 and 10 are
        // the two ends. The menu receives 1 at index 0, -1 at index 10 and 0 in between.
        int index = mSharedData.getInt("FontSize", -1);
        if (index == 0) {
            menu.setFontSizeButtonGroupState(1);
        } else if (index == 10) {
            menu.setFontSizeButtonGroupState(-1);
        } else {
            menu.setFontSizeButtonGroupState(0);
        }
    }

    @Override
    public void finish() {
        // Runs on every way out through finish: the view's position and progress are stored, the
        // row is updated, and a started service is stopped so speech does not outlive the screen.
        super.finish();

        mReadingSet.setReadChars(mReadView.getFilePosition());// 获得当前阅读到的位置
        mReadingSet.setReadRate(mReadView.getReadedRate());// 获取当前百分比

        updateDB(mReadingSet.getID());// 更新数据库

        if (isReadingServiceStarted) {
            Intent serviceIntent = new Intent(this, ReadingService.class);
            stopService(serviceIntent);
        }

    }

    /**
     * Each handler stores its setting first. The speech-related handlers then apply it according
     * to mIntTTSSwitch: restart when playing, mark RESTART when paused, and wait when READY.
     */
    private ReadingMenu.OnReadSettingsChangeListener onReadSettingsChangeListener = new ReadingMenu.OnReadSettingsChangeListener() {

        @Override
        public void onSpeedChanged(float speed) {
            Log.v(TAG, "onSpeedChanged:" + speed);
            SharedPreferences.Editor editor = mSharedData.edit();
            editor.putFloat("VoiceSpeedFloat", speed);
            editor.commit();

            switch (mIntTTSSwitch) {
            case TTS_STATE_PLAYING:
                // 在调整语速的情况下应该重启朗读功能
                long position = mReadView.getReadingPosition();
                restartReading(isCloudTTS, position);
                break;
            case TTS_STATE_RESTART:
            case TTS_STATE_PAUSE:
                mIntTTSSwitch = TTS_STATE_RESTART;
                break;
            case TTS_STATE_READY:
                break;
            }
        }

        @Override
        public void onReadProgressChanged(int progress) {
            Log.v(TAG, "onReadProgressChanged:" + progress);
            long textLength = mReadingSet.getTextLength();
            // Progress runs from 0 to 10000. With a length of 2,000,000, progress 2500 gives
            // 500,000. A result at or past the end becomes length − 16, and a negative one becomes
            // 0.
            long newPosition = (long) (1.0 * textLength / 10000 * progress);
            if (newPosition >= textLength) {
                // 为了保证文件一定不要越界
                newPosition = mReadingSet.getTextLength() - 16;
            }
            newPosition = newPosition < 0 ? 0 : newPosition;
            mReadView.setFilePosition(newPosition);// 阅文件指定的位置
            updateReadState();
            mReadView.layout();
            mReadView.invalidate();
        }

        @Override
        public void onScreenSaverChanged(boolean on) {
            // The stored flag uses 0 for keep-on and 1 for allow-off, matching the check in
            // onCreate.
            if (on) {
                mSharedData.edit().putInt("key_reading_screen_light_on", 0).commit();
                isScreenOn = true;
                keepScreenTurnOn();
            } else {
                mSharedData.edit().putInt("key_reading_screen_light_on", 1).commit();
                isScreenOn = false;
                clearScreenTurnOn();
            }
        }

        @Override
        public void onLocalLanguageChanged(int language) {
            Log.v(TAG, "onLocalLanguageChanged:" + language);
            // An unchanged voice does nothing. A new voice is stored only after its resources
            // check out. Missing files open the download prompt and refresh the menu back to the
            // stored voice.
            int oldLanguage = mSharedData.getInt("LocalVoiceType", 1);
            if (oldLanguage == language) //语音没切换
                return;
            String capKey = TtsPlayerNewWrapper.getCapkey(language);
            String dstPath = TtsPlayerNewWrapper.getTtsDirPath(ReadingActivity.this, capKey);
            CheckUpdateResult result = new CheckUpdateResult();
            int ret = HciCloudSys.hciCheckUpdate(capKey, dstPath, result);
            if (ret != 0) {
                Toast.makeText(mContext, "遇到问题了，播放器初始化失败，您可以重新启动应用再试试！[" + ret + "]", Toast.LENGTH_SHORT).show();
                return;
            }

            ArrayList<CheckUpdateResultItem> items = result.getUpdateItemList();
            StringBuilder builder = new StringBuilder();
            boolean need = isNeedDownloadLibs(items, dstPath, builder);
            if (need) {
                // 询问是否下载
                askDownloadLibs(builder.toString());
                updateReadState();
            } else {
                mSharedData.edit().putInt("LocalVoiceType", language).commit();

                // When not playing, a switch between two voices other than 1 only turns a pause
                // into RESTART. A switch involving voice 1 reinitialises the service without
                // speaking and sets READY. While playing, a switch involving voice 1 reinitialises
                // and resumes at the spoken position, and any other switch restarts there.
                switch (mIntTTSSwitch) {
                case TTS_STATE_READY:
                case TTS_STATE_RESTART:
                case TTS_STATE_PAUSE:
                    if (oldLanguage != 1 && language != 1) {
                        if (mIntTTSSwitch == TTS_STATE_PAUSE) {
                            mIntTTSSwitch = TTS_STATE_RESTART;
                        }
                        break;
                    }
                    reInit(false, false, 0);
                    mIntTTSSwitch = TTS_STATE_READY;
                    break;
                default:
                    long position = mReadView.getReadingPosition();
                    if (oldLanguage == 1 || language == 1) {
                        reInit(true, isCloudTTS, position);
                        break;
                    }
                    restartReading(isCloudTTS, position);
                    break;
                }
            }
        }

        @Override
        public void onLanguageChanged(int language) {
            Log.v(TAG, "onLanguageChanged:" + language);
            // The cloud voice is stored. Speech that is playing restarts at the spoken position,
            // while pause or pending restart become RESTART.
            mSharedData.edit().putInt("CloudVoiceType", language).commit();
            switch (mIntTTSSwitch) {
            case TTS_STATE_READY:
                break;
            case TTS_STATE_PAUSE:
            case TTS_STATE_RESTART:
                mIntTTSSwitch = TTS_STATE_RESTART;
                break;
            default:
                long position = mReadView.getReadingPosition();
                restartReading(isCloudTTS, position);
                break;
            }
        }

        @Override
        public void onCloudChanged(final boolean cloud) {
            Log.v(TAG, "onCloudChanged:" + cloud);
            boolean prompt = mSharedData.getBoolean("key_prompt_cloud_will_use_more_traffic", true);
            final long position;
            // When nothing is highlighted (-1), the switch applies from the page start instead of
            // the spoken position.
            if (mReadView.getReadingPosition() == -1) {
                position = mReadView.getFilePosition();
            } else {
                position = mReadView.getReadingPosition();
            }
            // Turning cloud on while the traffic prompt is enabled asks first. A checked box
            // stores false, so the prompt never shows again. Cancel leaves isCloudTTS unchanged
            // and refreshes the menu so its toggle shows the old value.
            if (prompt && cloud) {
                View layout = getLayoutInflater().inflate(R.layout.prompt_cloudtts_will_use_more_traffic, null);
                final CheckBox checkBox = (CheckBox) layout.findViewById(R.id.notPromptAgain);
                new CustomDialog(ReadingActivity.this)
                        .setTitle(R.string.dialog_title_tips)
                        .setCustomView(layout)
                        .setPositiveButton("继续", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mSharedData.edit()
                                        .putBoolean("key_prompt_cloud_will_use_more_traffic", !checkBox.isChecked()).commit();
                                isCloudTTS = cloud;
                                switch (mIntTTSSwitch) {
                                case TTS_STATE_READY:
                                    break;
                                case TTS_STATE_PAUSE:
                                case TTS_STATE_RESTART:
                                    mIntTTSSwitch = TTS_STATE_RESTART;
                                    break;
                                default:
                                    restartReading(cloud, position);
                                    break;
                                }
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                updateReadState();
                            }
                        }).show();
                return;
            }
            isCloudTTS = cloud;
            switch (mIntTTSSwitch) {
            case TTS_STATE_READY:
                break;
            case TTS_STATE_PAUSE:
            case TTS_STATE_RESTART:
                mIntTTSSwitch = TTS_STATE_RESTART;
                break;
            default:
                restartReading(cloud, position);
                break;
            }
        }

        @Override
        public void onBackgroundChanged(int background) {
            Log.v(TAG, "onBackgroundChanged:" + background);
            SharedPreferences.Editor editor = mSharedData.edit();
            editor.putInt("BackGround", background);
            editor.commit();

            // The new index is stored before setBackground reads it back from preferences.
            setBackground();
            mReadView.layout();
            mReadView.invalidate();
        }

        @Override
        public void onBrightnessChanged(int brightness) {
            // Brightness 0 follows the system and shows a notice. For other values the same offset
            // as setBrightness applies, so 100 becomes 115/255 ≈ 0.45. The raw value is stored.
            Log.v(TAG, "onBrightnessChanged:" + brightness);
            // 调整亮度
            if (brightness == 0) {
                // 为0的时候跟随系统
                Utils.setScreenBrightness(ReadingActivity.this, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
                Toast.makeText(ReadingActivity.this, "亮度为0%时，将调节为手机默认亮度！", Toast.LENGTH_LONG).show();
            } else {
                Utils.setScreenBrightness(ReadingActivity.this, (float) (brightness + MIN_BRIGHT_NESS) / 255);
            }
            mSharedData.edit().putInt("Brightness", brightness).commit();
        }

    };

    /**
     * 重新初始化朗读服务
     * @param isExist TRUE：切换后重新开始朗读、FALSE：仅重新初始化
     * @param position 当前朗读的位置
     * */
    private void reInit(final boolean isExist, final boolean isCloudTTS, final long position) {
        // With isExist false, only a bare reinit command is sent. With true, the current voice is
        // checked like in startReading, and the reinit carries the reading set at position and the
        // engine flag, setting PLAYING. The isCloudTTS parameter shadows the field, hence the
        // explicit this assignment.
        Intent serviceIntent = new Intent(this, ReadingService.class);
        serviceIntent.putExtra("tts_command", TtsPlayerNewWrapper.COMMAND_REINIT);
        if (isExist) {
            // 检查当前音色库是否需要下载
            String capKey = TtsPlayerNewWrapper.getCapkey(mSharedData.getInt("LocalVoiceType", 0));
            String dstPath = TtsPlayerNewWrapper.getTtsDirPath(this, capKey);
            CheckUpdateResult result = new CheckUpdateResult();
            int ret = HciCloudSys.hciCheckUpdate(capKey, dstPath, result);
            if (ret != 0) {
                Toast.makeText(mContext, "遇到问题了，无法朗读，您可以重新启动应用再试试！[" + ret + "]", Toast.LENGTH_SHORT).show();
                return;
            }
            ArrayList<CheckUpdateResultItem> items = result.getUpdateItemList();
            StringBuilder builder = new StringBuilder();
            boolean need = isNeedDownloadLibs(items, dstPath, builder);

            if (need) {
                // 询问是否下载
                askDownloadLibs(builder.toString());
                return;
            }
            mIntTTSSwitch = TTS_STATE_PLAYING;

            this.isCloudTTS = isCloudTTS;
            mReadingSet.setReadChars(position);
            serviceIntent.putExtra("readingSet", mReadingSet);
            serviceIntent.putExtra("switch_play_mode", isCloudTTS);
            startService(serviceIntent);
            manualStop = false;
        } else {
            startService(serviceIntent);
        }

        isReadingServiceStarted = true;
    }
    
    
    private ReadingMenu.MenuCallBack menuCallBack = new ReadingMenu.MenuCallBack() {

        @Override
        public void play() {
            // When cloud is on and the stored "is_authorization_basic" flag is true, play offers
            // the local engine instead of starting.
            if (isCloudTTS && mSharedData.getBoolean("is_authorization_basic", false)) {
                new CustomMessageDialog(ReadingActivity.this)
                        .setMessage(R.string.message_prompt_use_local_tts)
                        .setTitle(R.string.dialog_title_tips)
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switchTTSPlayer();
                            }
                        }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Nothing is read: the menu shows the unchanged state again.
                                updateReadState();
                            }
                        }).show();
            } else {
                Log.v(TAG, "play");
                long position;
                // Play starts from the spoken position when one is highlighted, otherwise from the
                // page start. READY starts the service, RESTART restarts at the position, PAUSE
                // resumes, and PLAYING does nothing.
                if (mReadView.getReadingPosition() == -1) {
                    position = mReadView.getFilePosition();
                } else {
                    position = mReadView.getReadingPosition();
                }
                switch (mIntTTSSwitch) {
                // 在准备状态下，开启服务
                case TTS_STATE_READY:
                    startReading(isCloudTTS, position);
                    break;
                case TTS_STATE_RESTART:
                    restartReading(isCloudTTS, position);
                    break;
                case TTS_STATE_PAUSE:
                    resumeReading();
                    break;
                default:
                    break;
                }
            }
        }

        @Override
        public void pause() {
            Log.v(TAG, "pause");
            // A pause also drops a running schedule, unless the next chapter is about to be
            // played.
            pauseReading();
            // 如果已经打算关闭程序或者结束听书
            if (isExecuteSchedule && !playNextChapter) {
                timer.cancel();
                timer = new Timer();
                isExecuteSchedule = false;
            }
        }

        @Override
        public void backToListen() {
            Log.v(TAG, "backToListen");
            // Moves the page to the highlighted spoken position. With no highlight (-1) it only
            // shows a notice.
            if (mReadView.getReadingPosition() == -1) {
                toast.showToast(R.string.no_listening);
            } else {
                mReadView.setFilePosition(mReadView.getReadingPosition());
                mReadView.layout();
                mReadView.invalidate();
                updateReadState();
            }

        }

        @Override
        public void increaseProgress() {
            long textLength = mReadingSet.getTextLength();
            // Steps forward by 0.1% of the text. With a length of 1,000,000 and a rate of 0.25
            // this gives 251,000. It is clamped to length − 16 at the end and to 0 at the start.
            long newPosition = (long) (1.0 * textLength * (mReadView.getReadedRate() + 0.001));
            if (newPosition >= textLength) {
                // 为了保证文件一定不要越界
                newPosition = mReadingSet.getTextLength() - 16;
            }
            newPosition = newPosition < 0 ? 0 : newPosition;
            mReadView.setFilePosition(newPosition);// 阅文件指定的位置
            updateReadState();
            mReadView.layout();
            mReadView.invalidate();
        }

        @Override
        public void increaseFontSize() {
            Log.v(TAG, "increaseFontSize");
            int index = mSharedData.getInt("FontSize", -1);
            // A lower index means a larger size here. The index stops at 0, and a missing value
            // (-1) also gives 0. The view keeps its position while the text is laid out again, and
            // the new index is stored.
            index = index <= 0 ? 0 : index - 1;
            String fontsize = mContext.getResources().getStringArray(R.array.FontSize_Values)[index];
            float CheckedValue = Integer.valueOf(fontsize).intValue();
            Log.i(TAG, "CheckedValue: " + CheckedValue);
            mReadView.setTextSize(CheckedValue);
            mReadView.setFilePosition(mReadView.getFilePosition());// 阅文件指定的位置
            mReadView.layout();
            mReadView.invalidate();
            SharedPreferences.Editor editor = mSharedData.edit();
            editor.putInt("FontSize", index);
            editor.commit();

            // 更新字号按钮的显示
            updateFontSizeButtonGroupState();
        }

        @Override
        public void decreaseProgress() {
            long textLength = mReadingSet.getTextLength();
            // Steps back by 0.1% of the text and is clamped at 0. For example, a length of
            // 1,000,000 and a rate of 0.25 give 249,000.
            long newPosition = (long) (1.0 * textLength * (mReadView.getReadedRate() - 0.001));
            newPosition = newPosition < 0 ? 0 : newPosition;
            mReadView.setFilePosition(newPosition);// 阅文件指定的位置
            updateReadState();
            mReadView.layout();
            mReadView.invalidate();
        }

        @Override
        public void decreaseFontSize() {
            Log.v(TAG, "decreaseFontSize");
            int index = mSharedData.getInt("FontSize", -1);
            String fontSizes[] = mContext.getResources().getStringArray(R.array.FontSize_Values);
            // A higher index means a smaller size. The index stops at the last entry of the size
            // array, and a missing value (-1) gives 0.
            index = index >= fontSizes.length - 1 ? fontSizes.length - 1 : index + 1;// 后退
            String fontsize = fontSizes[index];
            float CheckedValue = Integer.valueOf(fontsize).intValue();
            Log.i(TAG, "CheckedValue: " + CheckedValue);
            mReadView.setTextSize(CheckedValue);
            mReadView.setFilePosition(mReadView.getFilePosition());// 阅文件指定的位置
            mReadView.layout();
            mReadView.invalidate();

            SharedPreferences.Editor editor = mSharedData.edit();
            editor.putInt("FontSize", index);
            editor.commit();
            // 更新字号按钮的显示
            updateFontSizeButtonGroupState();
        }

        @Override
        public void listenCurrent() {
            Log.v(TAG, "listenCurrent");
            long position;
            // Always uses the visible page's start, ignoring any highlight. READY starts speech
            // there and every other state restarts there.
            position = mReadView.getFilePosition();
            switch (mIntTTSSwitch) {
            // 在准备状态下，开启服务
            case TTS_STATE_READY:
                startReading(isCloudTTS, position);
                break;
            default:
                restartReading(isCloudTTS, position);
                break;
            }
        }

        @Override
        public void back() {
            Log.v(TAG, "back");
            finish();
        }

        @Override
        public void addBookmark() {
            Log.v(TAG, "addBookmark");
            ReadingActivity.this.addBookmark();

        }

        @Override
        public void callTimer() {
            Log.v(TAG, "callTimer");
            showScheduleSetting();
        }

        @Override
        public void callSpeedUp() {
            // The speed-up picker is offered only for local speech.
            if (!isCloudTTS) {
                speedUpPickDialog.show();
            }

        }

        @Override
        public void callSearch() {
            Log.v(TAG, "callSearch");
            toBookContentSearchPage();
        }

        @Override
        public void callList() {
            Log.v(TAG, "callList");
            toBookmarkActivity();
        }

        @Override
        public void callCharEncode() {
            Log.v(TAG, "callCharEncode");
            charsetPickDialog.show();
        }
    };
    
    /**
     * The search screen receives the whole reading set. A result position above 0 moves the view
     * in onActivityResult.
     */
    private void toBookContentSearchPage() {
        Intent intent = new Intent(ReadingActivity.this, BookContentSearchActivity.class);
        intent.putExtra("book_info", mReadingSet);
        startActivityForResult(intent, REQUEST_CODE_BOOK_CONTENT_SEARCH);
    }

    /**
     * 跳到目录、书签页面
     */
    private void toBookmarkActivity() {
        Intent intent = new Intent(mContext, CatalogAndBookmarkActivity.class);
        // The extra key matches the one onActivityResult reads the returned set from.
        intent.putExtra("HistoryRedingSet", mReadingSet);
        startActivityForResult(intent, BOOK_MARK_REQUEST);
    }
   
}
