/*
 * Runs ReadingActivity together with a real ReadingService under Robolectric. The book is either a
 * numbered-sentence file in external storage or an online book whose chapters StandInServers
 * provides. open builds the service, registers its binder, and builds the activity. The activity
 * asks for speech by starting the service with intents, which Robolectric only records, so waitFor
 * passes them to service.onStartCommand and draws frames until a condition holds. Every intent
 * passed is kept in commands for checks on codes and extras. tearDown unbinds the service before
 * destroying the database.
 */
package com.alrilio.voicebook.reading;

import static com.alrilio.MainLooperWait.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alrilio.auth.AuthorizationModule;

import com.alrilio.voicebook.R;
import com.alrilio.voicebook.tianyi.Chapter;
import com.alrilio.voicebook.utils.DBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.StandInServers;

/** The reader opened from the shelf on a book file or on an online book: paging, reading aloud, the licence refusal, the sleep timer. */
@RunWith(RobolectricTestRunner.class)
public class ReadingActivityTest {
    private Application app;
    private File book;
    /**
     * Kept so a test can run pause, stop and destroy, which saves the reading position.
     */
    private ActivityController<ReadingActivity> controller;
    private ReadingActivity reader;
    private ReadView view;
    /**
     * Built by open and released in tearDown; tests also read its TTS state and whether it stopped
     * itself.
     */
    private ReadingService service;
    /**
     * Every service intent waitFor has passed on, oldest first; its size at each hand-over is the
     * startId the service gets.
     */
    private final List<Intent> commands = new ArrayList<Intent>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers storage figures for the directory the book lives in.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
        DBHelper.init(app);
        // LocalVoiceType starts at 1, and the voice change in the speed test must store 0.
        app.getSharedPreferences("VoiceBookSharedData", Context.MODE_PRIVATE).edit()
                .putBoolean("key_have_guided_reading", true)
                .putInt("LocalVoiceType", 1).commit(); // as the reader's onResume leaves it before binding
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.onUnbind(null); // releases the player, whose thread would otherwise read on into the next test
            // Runs whatever the release posted before the database goes away.
            shadowOf(Looper.getMainLooper()).idle();
        }
        DBHelper.destroy();
    }

    /** Writes a book of numbered sentences in the given charset and its shelf row, as the shelf does. */
    private void writeBook(String charset, int sentences, int perLine) throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < sentences; i++) {
            // 第i句：风筝飞过了河边的柳树。
            text.append("\u7b2c").append(i).append("\u53e5\uff1a\u98ce\u7b5d\u98de\u8fc7\u4e86\u6cb3\u8fb9\u7684\u67f3\u6811\u3002");
            // A newline follows every perLine sentences: with 4 it comes after sentences 3, 7, 11
            // and so on; with 1 every sentence has its own line.
            if (i % perLine == perLine - 1) {
                text.append('\n');
            }
        }
        // Every test writes the same file name, so an earlier book is overwritten.
        book = new File(Environment.getExternalStorageDirectory(), "kite.txt");
        FileOutputStream out = new FileOutputStream(book);
        out.write(text.toString().getBytes(charset));
        out.close();
        // The row has no text_encoding. Its file_path must equal the book's path, because saved()
        // finds the row by it.
        ContentValues row = new ContentValues();
        row.put("file_path", book.getPath());
        row.put("name", "\u98ce\u7b5d"); // 风筝
        DBHelper.insert(DBHelper.TABLE_HISTORY_READING, null, row);
    }

    /** The shelf opens the reader; its onResume binds the reading service, which runs here for real. */
    private void open() {
        // Created but never bound by the framework; the field lets tearDown release it.
        service = Robolectric.buildService(ReadingService.class).create().get();
        // Maps the component to the binder so the activity's bindService reaches this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ReadingService.class),
                service.onBind(null));
        controller = Robolectric.buildActivity(ReadingActivity.class,
                new Intent(app, ReadingActivity.class).putExtra("BOOK_PATH", book.getPath()));
        // setup runs create, start and resume; resume binds the service.
        reader = controller.setup().get();
        shadowOf(app).getNextStartedService(); // the binding's intent, which starts no command
        // Fetched again on every open, so it belongs to the current activity.
        view = (ReadView) reader.findViewById(R.id.id_ReadView_CurrentReading);
    }

    /** Lets 16 ms pass and draws a frame as the screen would (the pager scrolls while drawn). */
    private void frame() {
        // Advances the main looper's clock by 16 ms before each draw.
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        View screen = reader.getWindow().getDecorView();
        // The draw goes into an RGB_565 bitmap the size of the screen and is never looked at.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.RGB_565)));
    }

    private void settle() {
        // 100 frames are 1.6 s of looper time, enough for a page animation to finish.
        for (int i = 0; i < 100; i++) {
            frame();
        }
    }

    /** Hands the reader's service commands to the service and runs frames until the condition holds (20 s at most). */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 20 s of real time, not looper time.
        long deadline = System.nanoTime() + 20000000000L;
        while (!condition.call()) {
            assertTrue("timed out", System.nanoTime() < deadline);
            // Each round drains every recorded start intent and passes it on with startId equal to
            // its count, 1 for the first.
            for (Intent command; (command = shadowOf(app).getNextStartedService()) != null;) {
                commands.add(command);
                service.onStartCommand(command, 0, commands.size());
            }
            frame();
            // The 1 ms of real time lets work that runs off the main looper make progress between
            // frames.
            Thread.sleep(1);
        }
    }

    private View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private void click(View panel, int id) {
        panel.findViewById(id).performClick();
        // Idling runs the dialogs and posted work the click causes before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setChecked fires the play button's listener as a user's toggle would.
     */
    private void pressPlay(boolean on) {
        ((CompoundButton) menu().findViewById(R.id.id_btn_play)).setChecked(on);
    }

    private void touch(float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2;
        // The touch runs along the view's middle height. Equal fromX and toX make a tap; otherwise
        // ten moves 10 ms apart and an UP at 120 ms make a swipe.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, toX, y, 0));
        // Lets the page animation the touch started run to its end.
        settle();
    }

    private View menu() {
        // Each call sends MENU again and returns the latest popup's content.
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    private long savedReadChars() {
        // The column is read as text and parsed through Double before narrowing.
        return Double.valueOf(saved("read_chars")).longValue();
    }

    private float savedReadRate() {
        return Double.valueOf(saved("read_rate")).floatValue();
    }

    private String saved(String column) {
        // The row matching this book's path; moveToNext puts the cursor on the first match.
        Cursor c = DBHelper.query(DBHelper.TABLE_HISTORY_READING, new String[] { column },
                "file_path=?", new String[] { book.getPath() }, null, null, null);
        c.moveToNext();
        String value = c.getString(0);
        c.close();
        return value;
    }

    /**
     * Covers taps and swipes, the progress slider and its step buttons, back, and the position
     * saved and restored across opens.
     */
    @Test
    public void opensAGbkBookTurnsPagesAndMovesAndKeepsThePosition() throws Exception {
        // 400 sentences, four to a line.
        writeBook("GBK", 400, 4);
        open();
        assertEquals(0, view.getFilePosition());
        assertTrue(view.isInited());
        int w = view.getWidth();

        // A tap on the right third goes forward one page.
        touch(w * 5 / 6, w * 5 / 6); // a tap on the right third
        long second = view.getFilePosition();
        assertTrue(second > 0);
        // A right-to-left swipe also goes forward.
        touch(w * 5 / 6, w / 6); // a swipe to the left
        assertTrue(view.getFilePosition() > second);
        touch(w / 6, w / 6); // a tap on the left third
        // The left tap returns exactly to the second page's start.
        assertEquals(second, view.getFilePosition());

        // the slider drops the page at its point of the book, the buttons step 0.1 % either way
        View panel = menu();
        // The slider, its drag listener, and the step buttons in the menu.
        SeekBar slider = (SeekBar) panel.findViewById(R.id.id_sb_read_progress);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(slider).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(slider);
        slider.setProgress(5000);
        // Stopping the drag with progress 5000 puts the page at half the file, within 2 bytes for
        // snapping to GBK character starts.
        drag.onStopTrackingTouch(slider);
        long half = view.getFilePosition();
        assertEquals(book.length() / 2, half, 2);
        // Each button moves by a thousandth of the file length. One step up and two down end one
        // step below half.
        panel.findViewById(R.id.id_btn_progress_increase).performClick();
        assertEquals(half + book.length() / 1000, view.getFilePosition(), 2);
        panel.findViewById(R.id.id_btn_progress_decrease).performClick();
        panel.findViewById(R.id.id_btn_progress_decrease).performClick();
        assertEquals(half - book.length() / 1000, view.getFilePosition(), 2);
        long left = view.getFilePosition();
        float rate = view.getReadedRate();

        // back closes the menu, then leaves the book; the next open comes back to the same page
        reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The first back only closes the menu.
        assertFalse(reader.isFinishing());
        reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(reader.isFinishing());
        // Finishing the lifecycle stores read_chars and read_rate for the row.
        controller.pause().stop().destroy();
        assertEquals(left, savedReadChars());
        assertEquals(rate, savedReadRate(), 0.0001);
        // A fresh service and activity; the page must reopen at the saved position.
        open();
        assertEquals(left, view.getFilePosition());
    }

    /**
     * Covers play, page following, pause, a call while reading, the book's end, and leaving while
     * reading.
     */
    @Test
    public void readsAUtf8BookAloudFollowingThePagesThroughPausesAndACallToItsEnd() throws Exception {
        // 140 sentences, one per line.
        writeBook("UTF-8", 140, 1);
        open();
        pressPlay(true);
        waitFor(() -> view.getReadingPosition() > 0);
        // The first command goes to ReadingService with tts_command 1.
        assertEquals(ReadingService.class.getName(), commands.get(0).getComponent().getClassName());
        assertEquals(1, commands.get(0).getIntExtra("tts_command", 0));
        // While speaking, the page follows the spoken position.
        assertTrue(view.isTrackTTS());
        // the spoken sentence runs off the first page: the page turns with it
        waitFor(() -> view.getFilePosition() > 0);
        assertTrue(view.isTrackTTS());

        pressPlay(false);
        // Unchecking play brings the service to state 3.
        waitFor(() -> service.getTTSState() == 3);
        long paused = view.getReadingPosition();
        for (int i = 0; i < 20; i++) {
            frame();
        }
        // Twenty frames pass and the position stays put while paused.
        assertEquals(paused, view.getReadingPosition());
        pressPlay(true);
        waitFor(() -> view.getReadingPosition() > paused);

        // a ringing phone pauses the reading, hanging up resumes it
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
        shadowOf(Looper.getMainLooper()).idle();
        // The PHONE_STATE broadcast comes before the call states, as in the other tests that use
        // the phone.
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "10086");
        shadowOf(Looper.getMainLooper()).idle();
        // Ringing leaves the service in the state a pause gives; going idle brings back state 2,
        // the state play reaches.
        assertEquals(3, service.getTTSState());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, service.getTTSState());

        // the end of the book leaves reading mode and the service stops itself
        waitFor(() -> view.getReadingPosition() == -1);
        // At the end the reading position is -1 and the service called stopSelf.
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The play button is unchecked again.
        assertFalse(((CompoundButton) menu().findViewById(R.id.id_btn_play)).isChecked());

        // reading again and leaving the book stops the service
        pressPlay(true);
        // After reading restarts, finishing the reader stops the service; Robolectric records that
        // stop.
        waitFor(() -> service.getTTSState() == 2);
        reader.finish();
        assertEquals(ReadingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void anAnsweredCallResumesTheReadingWhenItEnds() throws Exception {
        writeBook("UTF-8", 140, 1);
        open();
        pressPlay(true);
        waitFor(() -> service.getTTSState() == 2);
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing and then answering both keep the service at state 3.
        for (int state : new int[] { TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK }) {
            shadowOf(phone).setCallState(state, "10086");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(3, service.getTTSState());
        }
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the idle state after the answered call resumes it.
        assertEquals(2, service.getTTSState());
    }

    @Test
    public void aServiceCommandWithoutACodeIsDroppedAndTheNextOnesRun() throws Exception {
        writeBook("UTF-8", 140, 1);
        open();
        // This intent has no tts_command. After it is dropped, playing must still reach state 2
        // through the commands waitFor passes on.
        service.onStartCommand(new Intent(app, ReadingService.class), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        pressPlay(true);
        waitFor(() -> service.getTTSState() == 2);
    }

    @Test
    public void aReadingServiceThatWasOnlyStartedLetsGoOfItsReceiversAndThePhoneWhenDestroyed() {
        // The receiver count before the service exists.
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        // Only created, never bound.
        ServiceController<ReadingService> started = Robolectric.buildService(ReadingService.class).create();
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
        shadowOf(Looper.getMainLooper()).idle();
        started.destroy();
        assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Destroying it brings the receiver count back and stops all phone listening.
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(phone).getEventFlags());
    }

    @Test
    public void aBookWithoutAShelfRowClosesTheReader() {
        // No row matches this path, so the reader finishes during create.
        controller = Robolectric.buildActivity(ReadingActivity.class,
                new Intent(app, ReadingActivity.class).putExtra("BOOK_PATH", "/sdcard/none.txt")).create();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }

    @Test
    public void anOnlineBookReadsOnChapterByChapterKeepingItsChapterAndPagingAfterwardsReadsNothing() throws Exception {
        StandInServers.start();
        book = new File(app.getFilesDir(), "chapterCache/\u706f\u5854\u770b\u5b88\u4eba.txt"); // 灯塔看守人, its one-chapter cache
        ContentValues row = new ContentValues();
        row.put("file_path", book.getPath());
        row.put("name", "\u706f\u5854\u770b\u5b88\u4eba");
        // book_id 1001 and book_type 1 make this an online book.
        row.put("book_id", "1001");
        row.put("book_type", 1);
        row.put("text_encoding", "UTF-8");
        DBHelper.insert(DBHelper.TABLE_HISTORY_READING, null, row);
        // An array so the receiver can change the count.
        final int[] ends = new int[1];
        // Counts each completion broadcast.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                ends[0]++;
            }
        }, new IntentFilter("com.sinovoice.action.OnTTSCompleteBroadcast"));
        open();
        // The online book's chapter has to load before play.
        waitFor(() -> view.isInited());
        pressPlay(true);
        // the third chapter picked from the catalog while reading is refused
        Chapter third = new Chapter();
        // The third chapter is picked while reading.
        third.setChapter_id(100103);
        app.sendBroadcast(new Intent(CatalogListActivity.ACTION_SELECT_NET_CHAPTER).putExtra(CatalogListActivity.SELECTED_CHAPTER, third));
        // so the reading goes on through the second chapter and the third, the last
        waitFor(() -> ends[0] == 3);
        // The cache now holds the text with "那年冬天".
        assertTrue(cached().contains("\u90a3\u5e74\u51ac\u5929")); // 那年冬天

        // back to the second chapter and on to the third again: no reading starts by itself
        int w = view.getWidth();
        // A left tap goes back a chapter. The test waits until the cache no longer holds that text
        // and the dialog has closed, then a right tap moves on again.
        touch(w / 6, w / 6);
        waitFor(() -> !cached().contains("\u90a3\u5e74\u51ac\u5929") && !ShadowDialog.getLatestDialog().isShowing());
        touch(w * 5 / 6, w * 5 / 6);
        waitFor(() -> cached().contains("\u90a3\u5e74\u51ac\u5929") && !ShadowDialog.getLatestDialog().isShowing());
        // After paging across chapters, play is still unchecked.
        assertFalse(((CompoundButton) menu().findViewById(R.id.id_btn_play)).isChecked());
    }

    /** The online book's chapter cache, rewritten with each chapter loaded. */
    private String cached() throws Exception {
        // An empty string until the cache file exists.
        return book.exists() ? new String(Files.readAllBytes(book.toPath()), "UTF-8") : "";
    }

    @Test
    public void aCloudVoiceIsRefusedInTheBasicLicenceModeAndOkReadsWithTheLocalVoice() throws Exception {
        AuthorizationModule.getInstance().hciCloudSysInit(app);
        // The licence check is refused, which leaves basic mode.
        AuthorizationModule.getInstance().hciCloudCheckAuth(app); // the licence is refused: basic mode
        writeBook("GBK", 40, 1);
        open();
        ((CompoundButton) menu().findViewById(R.id.id_btn_cloud)).setChecked(true);
        click(dialog(), R.id.id_btn_positive); // past the traffic warning

        // Asking to play with the cloud voice shows the prompt to use the local voice.
        pressPlay(true);
        assertEquals(reader.getString(R.string.message_prompt_use_local_tts),
                ((TextView) dialog().findViewById(R.id.id_tv_msg)).getText().toString());
        // Declining starts no service and unchecks play.
        click(dialog(), R.id.id_btn_negative);
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(((CompoundButton) menu().findViewById(R.id.id_btn_play)).isChecked());

        pressPlay(true);
        // Accepting plays, and the first command carries switch_play_mode false.
        click(dialog(), R.id.id_btn_positive);
        waitFor(() -> view.getReadingPosition() >= 0);
        assertFalse(commands.get(0).getBooleanExtra("switch_play_mode", false));
        // Releases the system that init set up.
        AuthorizationModule.getInstance().hciCloudSysRelease();
    }

    @Test
    public void speedVoiceAndSoundQualityChangesRestartAtTheSpokenPosition() throws Exception {
        writeBook("GBK", 200, 1);
        open();
        final List<Long> spoken = new ArrayList<Long>();
        // Records the start position each output callback reports, so restarts show up as a start
        // going back.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                spoken.add(intent.getLongExtra("TTS_READING_START_POSITION", -1));
            }
        }, new IntentFilter("com.sinovoice.action.OnOutputCallBackBroadcast"));
        pressPlay(true);
        // Past 100 characters, so a restart can go back to a span already spoken.
        waitFor(() -> view.getReadingPosition() > 100);

        // the speed bar: command 8 from the spoken position, at the new speed
        View panel = menu();
        // After the speed change, command 8 is expected.
        SeekBar speed = (SeekBar) panel.findViewById(R.id.id_sb_speed);
        speed.setProgress(80);
        shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
        assertRestartsAtTheSpokenPosition(8, spoken);

        // another local voice (from voice 1): the player is made anew and plays on from there
        click(panel, R.id.id_iv_male);
        // The male voice gives command 6 and stores LocalVoiceType 0.
        assertRestartsAtTheSpokenPosition(6, spoken);
        assertEquals(0, app.getSharedPreferences("VoiceBookSharedData", Context.MODE_PRIVATE).getInt("LocalVoiceType", -1));

        // the sound quality dialog
        click(panel, R.id.id_btn_speedup);
        // Item 0 of the quality dialog gives command 8 and stores VoiceSpeedUp 0.
        ListView qualities = (ListView) ((ViewGroup) dialog().findViewById(R.id.id_layout_custom_view)).getChildAt(0);
        qualities.performItemClick(null, 0, 0);
        click(dialog(), R.id.id_btn_positive);
        assertRestartsAtTheSpokenPosition(8, spoken);
        assertEquals(0, app.getSharedPreferences("VoiceBookSharedData", Context.MODE_PRIVATE).getInt("VoiceSpeedUp", -1));
    }

    /** The last command makes the reading go back to a span already spoken and on from there. */
    private void assertRestartsAtTheSpokenPosition(int command, final List<Long> spoken) throws Exception {
        final int before = commands.size();
        // Waits for a new command and checks its code.
        waitFor(() -> commands.size() > before);
        Intent restart = commands.get(commands.size() - 1);
        assertEquals(command, restart.getIntExtra("tts_command", 0));
        final int from = spoken.size();
        // Waits for a restart among starts reported after the command.
        waitFor(() -> restartIndex(spoken, from) > 0);
        if (command == 8) {
            // Only command 8 carries start_position, and the restart must begin there.
            assertEquals(restart.getLongExtra("start_position", -1), (long) spoken.get(restartIndex(spoken, from)));
        }
    }

    private static int restartIndex(List<Long> spoken, int from) {
        // Looks for a start no greater than the one before it, already spoken earlier, and
        // followed by a later start. For [10, 20, 30, 20, 30] from 3, index 3 qualifies because 20
        // ≤ 30, 20 appears before, and 30 > 20. Requiring a following start skips a restart that
        // goes no further. Matches are at index 1 or more, so waitFor's "> 0" means one was found.
        for (int i = Math.max(from, 1); i + 1 < spoken.size(); i++) {
            long start = spoken.get(i);
            if (start <= spoken.get(i - 1) && spoken.subList(0, i).contains(start) && spoken.get(i + 1) > start) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void aSleepTimerEndsTheReadingAndCanBeCancelled() throws Exception {
        // 4000 sentences, so reading cannot end before the timer does.
        writeBook("GBK", 4000, 1);
        open();
        pressPlay(true);
        waitFor(() -> view.getReadingPosition() >= 0);

        // 15 minutes from the list, then cancelled from the running-timer dialog
        click(menu(), R.id.id_btn_timer);
        // Item 0 sets a timer; a second press of the timer button shows the time left, and its
        // positive button cancels it.
        ListView choices = (ListView) dialog().findViewById(R.id.scheduleList);
        choices.performItemClick(null, 0, 0);
        click(dialog(), R.id.id_btn_positive);
        click(menu(), R.id.id_btn_timer);
        String left = ((TextView) dialog().findViewById(R.id.id_tv_msg)).getText().toString();
        assertTrue(left, left.contains("分钟后停止听书")); // 分钟后停止听书
        click(dialog(), R.id.id_btn_positive);

        // a typed time out of range is refused; one minute stops the reading when it runs out
        click(menu(), R.id.id_btn_timer);
        // A typed 0 is refused and the dialog stays open; 1 is accepted and the dialog closes.
        EditText typed = (EditText) dialog().findViewById(R.id.customTime);
        typed.setText("0");
        click(dialog(), R.id.id_btn_positive);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        typed.setText("1");
        click(dialog(), R.id.id_btn_positive);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The one-minute timer gets a longer wait of 90000.
        await("the timer did not stop the reading", 90000, () -> view.getReadingPosition() == -1);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // When the timer runs out, the service stops itself and ends in state 1.
        assertEquals(1, service.getTTSState());
    }
}
