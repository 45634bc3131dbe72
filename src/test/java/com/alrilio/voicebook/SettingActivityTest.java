/*
 * Tests SettingActivity as a child of VoiceBookMainTabActivity, where each row starts its screen,
 * sends to binding or login first, or changes a stored setting. The account rows read
 * txboss_account, and the key_token_implicit row reads VoiceBookSharedData again on resume. The
 * version row asks the server StandInServers starts, and the start-voice switch persists in
 * PublicityWords. PreferenceHelper's static instance is cleared before and after each test, so
 * account state comes from the current test's application.
 */
package com.alrilio.voicebook;

import static com.alrilio.MainLooperWait.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alrilio.boss.activity.AccountBindActivity;
import com.alrilio.boss.activity.AccountInfoActivity;
import com.alrilio.boss.activity.ChargeActivity;
import com.alrilio.boss.activity.LoginActivity;
import com.alrilio.download.DownloadControlActivity;
import com.alrilio.feedback.FeedbackActivity;
import com.alrilio.txboss.account.db.PreferenceHelper;
import com.alrilio.voicebook.tianyi.TYLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import standin.StandInServers;

/** Settings, tab 2 of the main screen (Robolectric's TabHost starts no tab, so it is set up here). */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * Kept so tests can pause and resume the screen, which makes it read preferences again.
     */
    private ActivityController<SettingActivity> controller;
    private SettingActivity settings;

    @Before
    @After
    public void freshAccountPreferences() throws Exception {
        // PreferenceHelper keeps its first instance for the JVM, bound to the application of the test that made it.
        Field instance = PreferenceHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private void openSettings() {
        VoiceBookMainTabActivity main = Robolectric.setupActivity(VoiceBookMainTabActivity.class);
        controller = Robolectric.buildActivity(SettingActivity.class);
        // The main tab activity must exist first, and setParent comes before setup so the first
        // lifecycle calls already see it.
        shadowOf(controller.get()).setParent(main);
        settings = controller.setup().get();
    }

    /** Taps a row and returns what it started (null when nothing). */
    private Intent tap(int row) {
        settings.findViewById(row).performClick();
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity takes the intent off the queue, so each tap sees only what it
        // started itself.
        return shadowOf(settings).getNextStartedActivity();
    }

    private String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    private static void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void accountRowsMeetTheRefusalAndTheTianyiRowLogsInOrManages() {
        openSettings();
        assertEquals(settings.getString(R.string.label_not_login), text(R.id.txAccountLoginInfo));

        // No TX account yet: binding first, then the account info.
        Intent bind = tap(R.id.accountInfoItem);
        assertOpens(AccountBindActivity.class, bind);
        assertEquals(AccountInfoActivity.class, bind.getSerializableExtra("NEXT_ACTIVITY_AFTER_BIND_SUCCESS"));
        // Built from the same intent, the bind screen shows the account service's refusal in its
        // message.
        Activity bindScreen = Robolectric.buildActivity(AccountBindActivity.class, bind).setup().get();
        assertEquals("服务未初始化", ((TextView) bindScreen.findViewById(R.id.message)).getText().toString());

        // With a stored token the top-up fetches the user and gets the account service's refusal.
        prefs("txboss_account").edit().putString("token", "t").commit();
        // With a token stored, top-up starts nothing: the refusal appears as a toast and the
        // progress dialog is closed again.
        assertNull(tap(R.id.accountTopUpItem));
        assertEquals("服务未初始化", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        assertEquals(View.VISIBLE, settings.findViewById(R.id.tyLoginFlag).getVisibility());
        assertOpens(TYLoginActivity.class, tap(R.id.tianyiBookstoreItem));

        prefs("VoiceBookSharedData").edit().putString("key_token_implicit", "ty").commit();
        // The resume picks up the new token and hides the login flag; after the unbind, the next
        // resume shows it again.
        controller.pause().resume();
        assertEquals(View.GONE, settings.findViewById(R.id.tyLoginFlag).getVisibility());
        Intent manager = tap(R.id.tianyiBookstoreItem);
        assertOpens(AccountManagerActivity.class, manager);
        AccountManagerActivity accounts = Robolectric.buildActivity(AccountManagerActivity.class, manager).setup().get();
        accounts.findViewById(R.id.layout_ty_account).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btn_unbind).performClick();
        controller.pause().resume();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.tyLoginFlag).getVisibility());
    }

    @Test
    public void rowsOpenTheirScreensCheckTheVersionAndKeepTheStartVoiceSwitch() throws Exception {
        openSettings();
        assertOpens(DownloadControlActivity.class, tap(R.id.downloadItem));
        assertOpens(HelpActivity.class, tap(R.id.aboutItem));
        assertOpens(FeedbackActivity.class, tap(R.id.feedbackItem));
        Intent recommend = tap(R.id.recommandItem);
        assertOpens(RecommandAppDisplayActivity.class, recommend);
        Activity apps = Robolectric.buildActivity(RecommandAppDisplayActivity.class, recommend).setup().get();
        // "More" hands over to the ad view, which shows nothing here.
        ((ListView) apps.findViewById(R.id.lv_applist)).performItemClick(null, 4, 4);
        assertNull(shadowOf(apps).getNextStartedActivity());

        // The version row asks the update stand-in, which offers a newer version.
        StandInServers.start();
        settings.findViewById(R.id.versionUpdateItem).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // await waits until the progress dialog has closed, since the reply arrives from another
        // thread.
        await(() -> !progress.isShowing());
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update != progress && update.isShowing());
        assertEquals(settings.getString(R.string.dialog_update_prompt),
                ((TextView) update.findViewById(R.id.id_tv_title)).getText().toString());

        // A tap flips the label to label_startvoice and stores false, and a newly opened settings
        // screen shows the same label.
        assertEquals(settings.getString(R.string.label_closevoice), text(R.id.tv_voice_switch));
        tap(R.id.startvoiceItem);
        assertEquals(settings.getString(R.string.label_startvoice), text(R.id.tv_voice_switch));
        assertFalse(prefs("VoiceBookSharedData").getBoolean("PublicityWords", true));
        openSettings();
        assertEquals(settings.getString(R.string.label_startvoice), text(R.id.tv_voice_switch));
    }
    @Test
    public void aBoundAccountLogsInFirstAndBackIsLeftToTheTabHost() {
        // Set before opening, binded sends both account rows to LoginActivity, with the screen to
        // open afterwards in ACTION_AFTER_LOGIN_SUCCESS.
        prefs("txboss_account").edit().putBoolean("binded", true).commit();
        openSettings();
        Intent login = tap(R.id.accountInfoItem);
        assertOpens(LoginActivity.class, login);
        assertEquals(AccountInfoActivity.class, login.getSerializableExtra("ACTION_AFTER_LOGIN_SUCCESS"));
        login = tap(R.id.accountTopUpItem);
        assertOpens(LoginActivity.class, login);
        assertEquals(ChargeActivity.class, login.getSerializableExtra("ACTION_AFTER_LOGIN_SUCCESS"));
        // onKeyDown returns false for Back, so the key is not consumed here.
        assertFalse(settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }
}
