/*
 * Robolectric tests for the download manager screens, DownloadService and DownloadTask, which talk
 * HTTP to local servers started once for the class. setUp mounts a card with free space, opens the
 * download_list database and creates the service, and it hands that service's binder to any screen
 * that binds. Rows are written straight into download_list. The manager is opened through the
 * Settings click, so the intent under test is the one the app sends. Background tasks are awaited
 * with a bounded get or MainLooperWait, and the main looper is then idled so their posted UI
 * updates run before the assertions.
 */
package com.alrilio.download;

import static com.alrilio.MainLooperWait.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alrilio.txboss.account.db.PreferenceHelper;
import com.alrilio.voicebook.R;
import com.alrilio.voicebook.SettingActivity;
import com.alrilio.voicebook.VoiceBookMainTabActivity;
import com.alrilio.voicebook.netbook.json.JSONDownloadResourceRequest;
import com.alrilio.voicebook.reading.ReadingActivity;
import com.alrilio.voicebook.utils.DBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import standin.StandInServers;

/** The download manager (from Settings' downloads row), DownloadService and DownloadTask against the TX stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Port 21000 serves the store; the failure test's port 21001 gets no store reply.
     */
    private static final String TX_URL = "http://voicebook.example:21000";
    private Application app;
    /**
     * alrilio/VoiceBook/netbook on the card; every book file and its .tmp partial live here.
     */
    private File netbook;
    /**
     * Kept open for the whole test so rows can be inserted and read back directly; closed in
     * tearDown.
     */
    private SQLiteDatabase db;
    private ServiceController<DownloadService> service;
    /**
     * Kept so a test can destroy the manager and then check that the service stopped itself.
     */
    private ActivityController<DownloadControlActivity> managerScreen;

    @BeforeClass
    public static void servers() throws Exception {
        // Started once for the class, so every test shares the same servers.
        StandInServers.start();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Reset to mounted before every test, because some tests remove the card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File sd = Environment.getExternalStorageDirectory();
        // Registers 1000 total, free and available blocks, so the free-space check passes; a later
        // test drops these to zero.
        ShadowStatFs.registerStats(sd, 1000, 1000, 1000);
        netbook = new File(sd, "alrilio/VoiceBook/netbook");
        netbook.mkdirs();
        // DBHelper holds the shelf and history tables as static state, hence init here and destroy
        // in tearDown.
        DBHelper.init(app);
        db = new DownloadDBHelper(app).getWritableDatabase();
        // The screens bind the service: hand them the binder of a service built here, as the system would.
        service = Robolectric.buildService(DownloadService.class).create();
        // Without this binding, bindService from the screens would never connect. control() reads
        // the same binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                service.get().onBind(null));
    }

    @After
    public void tearDown() {
        service.destroy();
        db.close();
        DBHelper.destroy();
    }

    private static byte[] book(int goodsId) throws Exception {
        // The bytes the store serves for goodsId, which a completed download must match exactly.
        return Files.readAllBytes(StandInServers.data("txstore/books/" + goodsId + ".txt").toPath());
    }

    /** A download_list row for a TX store good, as BookPreviewActivity writes it; a partial file when given. */
    private int row(String name, int goodsId, byte[] partial) throws Exception {
        // The finished path; a download in progress writes path plus .tmp beside it.
        File path = new File(netbook, name + ".txt");
        if (partial != null) {
            // A .tmp of partial bytes makes the task resume from that length; the first test uses
            // 100.
            FileOutputStream out = new FileOutputStream(path.getPath() + ".tmp");
            out.write(partial);
            out.close();
        }
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("path", path.getPath());
        values.put("url", TX_URL);
        // With a partial file the full length is recorded so progress can be computed, e.g. 100
        // bytes of a 1000-byte book reads 10.
        values.put("size", partial == null ? 0 : book(goodsId).length);
        values.put("request_type", "POST");
        values.put("goods_id", goodsId);
        // The POST body the store expects, built from the account preferences and the goods id.
        values.put("post_data", JSONDownloadResourceRequest.toJSON(PreferenceHelper.getInstance(app), goodsId)
                .getBytes());
        // The new _id is the download id that the service, control() and the download_id extra
        // use.
        return (int) db.insert("download_list", null, values);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settings' downloads row opens the manager; it is built from that intent and bound to the service. */
    private DownloadControlActivity openManager() {
        VoiceBookMainTabActivity main = Robolectric.setupActivity(VoiceBookMainTabActivity.class);
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class);
        // Settings runs as a tab under the main activity, so the parent is set before setup.
        shadowOf(settings.get()).setParent(main);
        settings.setup().get().findViewById(R.id.downloadItem).performClick();
        Intent intent = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(DownloadControlActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the captured intent, so any extras Settings added reach the manager.
        managerScreen = Robolectric.buildActivity(DownloadControlActivity.class, intent).setup();
        // Lets the bind callback and the list load, both posted to the main looper, run.
        idle();
        return managerScreen.get();
    }

    private static View item(ListView list, int position) {
        // Builds a fresh row view each call, so its texts reflect the adapter's current state.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    private static void tap(ListView list, int position) {
        // Passes the position as both position and id, then idles so the work the click posts
        // completes.
        list.performItemClick(item(list, position), position, position);
        idle();
    }

    private DownloadService.DownloadControl control(int id) {
        // Reaches the service's per-id control through the binder; it is null when that id was
        // never started.
        return ((DownloadServiceControl) service.get().onBind(null)).getDownloadControl(id);
    }

    /** Waits (bounded) for a running task's own result, then lets its onPostExecute run. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Bounded at 20 s so a hung download fails the test instead of blocking; get rethrows any
        // failure from the task.
        task.get(20, TimeUnit.SECONDS);
        // onPostExecute is posted to the main looper, which Robolectric runs only when idled.
        idle();
    }

    private Cursor history(String path) {
        // Shelf entries are rows in the reading-history table, matched here by file_path.
        return DBHelper.query(DBHelper.TABLE_HISTORY_READING, new String[] {"name"}, "file_path=?",
                new String[] {path}, null, null, null);
    }

    @Test
    public void managerListsTasksOpensAFinishedBookAndATapResumesAPartialDownloadToTheShelf() throws Exception {
        File done = new File(netbook, "纸船.txt");
        Files.write(done.toPath(), "读完的书".getBytes("UTF-8"));
        // A row with only a name and the path of an existing file, with no url or goods id, is
        // listed as already finished.
        ContentValues finished = new ContentValues();
        finished.put("name", "纸船");
        finished.put("path", done.getPath());
        db.insert("download_list", null, finished);
        byte[] book = book(5001);
        // Only the first 100 bytes exist, so this row starts paused with partial progress.
        int id = row("灯塔守夜人", 5001, Arrays.copyOf(book, 100));
        File path = new File(netbook, "灯塔守夜人.txt");
        // An array, so the anonymous receiver can record the broadcast's book_path.
        final String[] over = new String[1];
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                over[0] = intent.getStringExtra("book_path");
            }
        }, new IntentFilter("BOOK_DOWNLOAD_OVER_ACTION"));

        DownloadControlActivity manager = openManager();
        ListView list = (ListView) manager.findViewById(R.id.id_download_list);
        assertEquals(2, list.getAdapter().getCount());
        View first = item(list, 0);
        assertEquals("纸船", text(first, R.id.id_download_item_name));
        assertEquals("打开", text(first, R.id.id_download_item_switch));
        assertEquals("下载完成", text(first, R.id.id_download_item_progress));
        View second = item(list, 1);
        assertEquals("开始", text(second, R.id.id_download_item_switch));
        assertEquals("已暂停", text(second, R.id.id_download_item_progress));
        // Progress is a percentage of size in integer math: 100 * 100 / book.length, e.g. 2 for a
        // 5000-byte book.
        assertEquals(100 * 100 / book.length,
                ((ProgressBar) second.findViewById(R.id.id_download_item_progressbar)).getProgress());

        // A finished .txt joins the shelf and opens in the reader.
        tap(list, 0);
        Intent reader = shadowOf(manager).getNextStartedActivity();
        assertEquals(ReadingActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(done.getPath(), reader.getStringExtra("BOOK_PATH"));
        Cursor shelf = history(done.getPath());
        assertEquals(1, shelf.getCount());
        shelf.close();

        // The paused one resumes from its 100 bytes: the stand-in sends the rest with Content-Range.
        list.performItemClick(item(list, 1), 1, 1);
        assertEquals(manager.getString(R.string.str_download_tip_begin_download), ShadowToast.getTextOfLatestToast());
        // control(id).task is the AsyncTask the click started for this row.
        finish(control(id).task);
        // The whole file equals the served book, so the remainder was appended after the first 100
        // bytes.
        assertArrayEquals(book, Files.readAllBytes(path.toPath()));
        // On completion the .tmp is gone and the finished broadcast carries the final path.
        assertFalse(new File(path.getPath() + ".tmp").exists());
        assertEquals(path.getPath(), over[0]);
        shelf = history(path.getPath());
        assertTrue(shelf.moveToNext());
        assertEquals("灯塔守夜人", shelf.getString(0));
        shelf.close();
        // The row now offers 打开, the same as the row that was finished from the start.
        assertEquals("打开", text(item(list, 1), R.id.id_download_item_switch));
    }

    @Test
    public void aTapPausesADownloadThatIsRetryingWhileTheStoreIsDown() throws Throwable {
        // A null partial leaves size 0 and no .tmp, so the task starts from byte 0.
        int id = row("山城雨季", 5005, null);
        DownloadControlActivity manager = openManager();
        ListView list = (ListView) manager.findViewById(R.id.id_download_list);
        // While the servers are down the task keeps retrying instead of failing.
        StandInServers.whileDown(() -> {
            // Started as the book preview starts it.
            service.withIntent(new Intent(app, DownloadService.class).putExtra("download_id", id)).startCommand(0, 1);
            DownloadService.DownloadControl control = control(id);
            AsyncTask<?, ?, ?> task = control.task;
            // Polls for up to 10 s without idling, because the worker thread sets the retry state.
            long deadline = System.currentTimeMillis() + 10000;
            while (control.getDownloadState() != DownloadConsts.DOWNLOAD_STATE_RETRY
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            // While retrying, the row still shows 暂停 together with a retrying message.
            assertEquals("暂停", text(item(list, 0), R.id.id_download_item_switch));
            assertTrue(text(item(list, 0), R.id.id_download_item_progress).startsWith("连接失败，正在重试"));

            // Pausing a retrying task cancels it at once rather than waiting for the next attempt.
            tap(list, 0);
            assertEquals(manager.getString(R.string.str_download_tip_pause), ShadowToast.getTextOfLatestToast());
            assertTrue(task.isCancelled());
            assertEquals("继续", text(item(list, 0), R.id.id_download_item_switch));
            assertEquals("已暂停", text(item(list, 0), R.id.id_download_item_progress));

            // A restart before the paused task has ended keeps the restarted task.
            control.start();
            AsyncTask<?, ?, ?> paused = control.task;
            control.pause();
            control.start();
            AsyncTask<?, ?, ?> restarted = control.task;
            // The paused task's completion is processed during these idles, and control.task must
            // still be the restarted one.
            await(() -> paused.getStatus() == AsyncTask.Status.FINISHED);
            assertEquals(restarted, control.task);
        });
    }

    @Test
    public void deleteScreenRemovesTheSelectedRowsAndExitStopsTheService() throws Exception {
        // Three rows; tapping positions 0 and 2 on the delete screen selects 甲 and 丙 and leaves 乙.
        row("甲", 5001, null);
        int kept = row("乙", 5005, null);
        row("丙", 5006, null);
        DownloadControlActivity manager = openManager();
        manager.findViewById(R.id.id_btn_download_delete).performClick();
        Intent intent = shadowOf(manager).getNextStartedActivity();
        assertEquals(DownloadDeleteActivity.class.getName(), intent.getComponent().getClassName());
        DownloadDeleteActivity delete = Robolectric.buildActivity(DownloadDeleteActivity.class, intent).setup().get();
        idle();
        ListView list = (ListView) delete.findViewById(R.id.id_text_delete_list);
        tap(list, 0);
        tap(list, 2);
        // Deleting removes the selected rows from download_list as well as from the list on
        // screen.
        delete.findViewById(R.id.id_text_delete_delete).performClick();
        assertEquals(1, list.getAdapter().getCount());
        Cursor rows = db.query("download_list", new String[] {"_id"}, null, null, null, null, null);
        assertTrue(rows.moveToNext());
        assertEquals(kept, rows.getInt(0));
        assertEquals(1, rows.getCount());
        rows.close();

        // Exit asks for confirmation. The positive button finishes the manager, and once the
        // manager is destroyed the service stops itself.
        manager.findViewById(R.id.id_btn_download_exit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.id_btn_positive).performClick();
        assertTrue(manager.isFinishing());
        managerScreen.destroy();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    private DownloadTask task(String name, int goodsId, String url) {
        // Built directly rather than through the service, and run on the thread pool so that
        // several tasks run at once.
        DownloadTask task = new DownloadTask(app, 1, new File(netbook, name + ".txt").getPath(), 0, "POST",
                JSONDownloadResourceRequest.toJSON(PreferenceHelper.getInstance(app), goodsId).getBytes());
        // No retries, so a failed connection ends the task at once with its result.
        task.setMaxRetryCount(0);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        return task;
    }

    @Test
    public void aRefusedPricedGoodOrADownServerEndsInServiceErrorWithoutABookAndAFullOrRemovedCardInNoSpace() throws Exception {
        // A priced good is refused without Content-Range: no empty book is taken for finished.
        DownloadTask refused = task("山城雨季", 5002, TX_URL);
        // Port 21001 gets no store reply, so this task ends at connect.
        DownloadTask down = task("纸船", 5001, "http://voicebook.example:21001");
        // get returns the task's result code, and the state getter must agree with it.
        assertEquals(DownloadConsts.DOWNLOAD_STATE_CONNECT_FAIL, (int) refused.get(20, TimeUnit.SECONDS));
        assertEquals(DownloadConsts.DOWNLOAD_STATE_CONNECT_FAIL, refused.getDownloadState());
        assertFalse(new File(netbook, "山城雨季.txt").exists());
        assertEquals(DownloadConsts.DOWNLOAD_STATE_CONNECT_FAIL, (int) down.get(20, TimeUnit.SECONDS));
        assertFalse(new File(netbook, "纸船.txt").exists());

        // The card now reports zero free and available blocks, so the space check fails and no
        // book file is written.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1, 0, 0);
        DownloadTask full = task("灯塔守夜人", 5001, TX_URL);
        // The result is DOWNLOAD_NO_SPACE while the state is DOWNLOAD_STATE_NO_SPACE: two separate
        // constants for one outcome.
        assertEquals(DownloadConsts.DOWNLOAD_NO_SPACE, (int) full.get(20, TimeUnit.SECONDS));
        assertEquals(DownloadConsts.DOWNLOAD_STATE_NO_SPACE, full.getDownloadState());
        assertFalse(new File(netbook, "灯塔守夜人.txt").exists());

        // A card unmounted while a download runs leaves no space either.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With the card removed the storage check fails, and it reports no space as well.
        assertEquals(DownloadConsts.DOWNLOAD_NO_SPACE, (int) task("会说话的风", 5001, TX_URL).get(20, TimeUnit.SECONDS));
    }

    @Test
    public void withoutAnSdCardNothingStartsAndTheExitBroadcastStopsTheService() throws Exception {
        int id = row("会说话的风", 5005, null);
        DownloadControlActivity manager = openManager();
        // Unmounted after the manager has opened, so the list is built but the tap is refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        tap((ListView) manager.findViewById(R.id.id_download_list), 0);
        assertEquals(manager.getString(R.string.str_download_tip_no_sdcard), ShadowToast.getTextOfLatestToast());
        // No control exists for the id, so the service never started the download.
        assertEquals(null, control(id));

        // The app-wide exit broadcast both stops the service and finishes the manager.
        app.sendBroadcast(new Intent("com.sinovoice.action.EXIT_APP"));
        idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(manager.isFinishing());
    }
}
