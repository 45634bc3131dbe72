/*
 * Tests HelpActivity, the about screen: it shows the version name, and its check-update button
 * asks the server started by StandInServers. The button shows a progress dialog and then an answer
 * dialog; checkUpdate waits for that answer, which reaches the main looper from another thread.
 * The answers covered are a newer version whose button opens the download address in a browser, no
 * new version once the installed code is 2, and a failed check while the servers are down.
 */
package com.alrilio.voicebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @BeforeClass
    public static void servers() throws Exception {
        StandInServers.start();
    }

    /** Taps "check update" and waits (bounded) for UpdateMgr's answer to reach the main thread. */
    private static Dialog checkUpdate(Activity about) throws InterruptedException {
        about.findViewById(R.id.checkUpdate).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The first idle runs what the click posted; the loop then sleeps while nothing is queued,
        // until the answer is posted or ten seconds pass, and the last idle delivers it.
        shadowOf(Looper.getMainLooper()).idle();
        long deadline = System.currentTimeMillis() + 10000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
        Dialog answer = ShadowDialog.getLatestDialog();
        // The answer must be a different dialog, not the progress dialog shown again.
        assertTrue(answer != progress && answer.isShowing());
        return answer;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsVersionAndOffersTheNewerVersionForDownload() throws Exception {
        Activity about = Robolectric.setupActivity(HelpActivity.class);
        assertEquals("版本号:1.0", ((TextView) about.findViewById(R.id.versionName)).getText().toString());

        Dialog update = checkUpdate(about);
        assertEquals(about.getString(R.string.dialog_update_prompt), text(update, R.id.id_tv_title));
        assertEquals("新版本：朗读更流畅，书架更清晰。", text(update, R.id.id_tv_msg));

        update.findViewById(R.id.id_btn_positive).performClick();
        Intent browser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://files.example/voicebook-1.1.0.apk", browser.getDataString());
    }

    @Test
    public void sameVersionSaysNoNewVersionAndServerDownSaysCheckFailed() throws Throwable {
        Activity about = Robolectric.setupActivity(HelpActivity.class);
        // Raising the installed versionCode to 2 is enough to turn the same reply into the
        // no-new-version message.
        shadowOf(about.getPackageManager()).getInternalMutablePackageInfo(about.getPackageName()).versionCode = 2;
        assertEquals(about.getString(R.string.dialog_msg_no_new_version), text(checkUpdate(about), R.id.id_tv_msg));

        StandInServers.whileDown(() -> {
            assertEquals(about.getString(R.string.dialog_msg_check_version_fail),
                    text(checkUpdate(about), R.id.id_tv_msg));
        });
    }
}
