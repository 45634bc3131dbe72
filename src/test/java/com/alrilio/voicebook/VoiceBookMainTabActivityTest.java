/*
 * Launches VoiceBookMainTabActivity directly, always as the process's first run, because DBHelper
 * is destroyed before and after every test. Without external storage it shows a warning dialog,
 * yet it still builds its three tabs and an empty database that has the version table. With
 * storage mounted, Back on tabs 1 and 2 returns to tab 0. Back on tab 0 asks for a second press
 * through a toast, and that second press finishes the activity and clears the TxBossAccountSession
 * user. The exit and connectivity broadcasts reach receivers that destroy() unregisters.
 */
package com.alrilio.voicebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TabHost;
import android.widget.TextView;

import com.alrilio.boss.activity.TxBossAccountSession;
import com.alrilio.txboss.account.entity.TxUser;
import com.alrilio.utils.Utils;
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

/** The main tab screen: the start without an SD card, Back and exit, and its two receivers. */
@RunWith(RobolectricTestRunner.class)
public class VoiceBookMainTabActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The controller is kept so the last test can drive pause, stop and destroy after the launch.
     */
    private ActivityController<VoiceBookMainTabActivity> controller;
    private VoiceBookMainTabActivity main;

    @Before
    public void firstRun() {
        // The first run of the process: no database helper yet.
        DBHelper.destroy();
    }

    @After
    public void closeDatabase() {
        DBHelper.destroy();
    }

    /**
     * setup() carries the activity through resume, so the storage and licence checks have run when
     * launch() returns.
     */
    private void launch() {
        controller = Robolectric.buildActivity(VoiceBookMainTabActivity.class).setup();
        main = controller.get();
    }

    /**
     * Sent through dispatchKeyEvent, so the activity's whole key handling sees the press, not just
     * onKeyDown.
     */
    private void back() {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void withoutSdCardItWarnsAndStartsWithAnEmptyShelf() {
        // MEDIA_REMOVED sends the launch down the no-card path, so no StatFs figures are
        // registered.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        launch();

        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals(main.getString(R.string.warning),
                ((TextView) warning.findViewById(R.id.id_tv_title)).getText().toString());
        assertEquals(main.getString(R.string.no_sdcard_warning),
                ((TextView) warning.findViewById(R.id.id_tv_msg)).getText().toString());
        // The warning is dismissed; the tabs and the database must exist regardless of the card.
        warning.findViewById(R.id.id_btn_positive).performClick();

        for (String tab : new String[] { "0", "1", "2" }) {
            assertNotNull(shadowOf(main.getTabHost()).getSpecByTag(tab));
        }
        assertTrue(Utils.tableExist(main, DBHelper.TABLE_DATABASE_VERSION));
        Cursor books = DBHelper.query(DBHelper.TABLE_HISTORY_READING, null, null, null, null, null, null);
        // The database was created, but without a card no bundled book is put on the shelf.
        assertEquals(0, books.getCount());
        books.close();
    }

    @Test
    public void backReturnsToTheShelfThenTwoBacksExitAndReleaseTheSessions() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
        launch();
        assertNull(ShadowDialog.getLatestDialog());
        // A user is set so that the exit can be seen to release the session.
        TxBossAccountSession.getInstance().setUser(new TxUser());
        TabHost tabs = main.getTabHost();

        // From tabs 1 and 2, Back only switches to tab 0, with no toast and no finish.
        for (int tab = 1; tab <= 2; tab++) {
            tabs.setCurrentTab(tab);
            back();
            assertEquals(0, tabs.getCurrentTab());
            assertFalse(main.isFinishing());
        }
        assertNull(ShadowToast.getTextOfLatestToast());

        // On tab 0 the first Back shows the press-again toast, and the second one finishes the
        // activity.
        back();
        assertEquals(main.getString(R.string.press_back_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        back();
        assertTrue(main.isFinishing());
        assertNull(TxBossAccountSession.getInstance().getUser());
    }

    @Test
    public void exitBroadcastClosesTheAppAndANetworkChangeLeavesTheLicenceRefused() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
        launch();
        // The launch's licence check found no licence: the basic mode is on.
        assertTrue(app.getSharedPreferences("VoiceBookSharedData", 0).getBoolean("is_authorization_basic", false));

        // After a network change the basic-mode flag is still true and the activity keeps running.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.getSharedPreferences("VoiceBookSharedData", 0).getBoolean("is_authorization_basic", false));
        assertFalse(main.isFinishing());

        // The exit action finishes the activity once the main looper delivers the broadcast.
        app.sendBroadcast(new Intent("com.sinovoice.action.EXIT_APP"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());

        // Destroying unregisters both receivers, so afterwards no receiver matches either action.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("com.sinovoice.action.EXIT_APP")).isEmpty());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
    }
}
