/*
 * Opens RecommandAppDisplayActivity and checks that its list holds five apps. It taps the first
 * one, confirms the dialog, and reads the ACTION_VIEW intent started with that app's download
 * address.
 */
package com.alrilio.voicebook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Recommended apps: the first app's "download" hands its address to a browser. */
@RunWith(RobolectricTestRunner.class)
public class RecommandAppDisplayActivityTest {
    @Test
    public void downloadOpensTheAppAddressInABrowser() {
        RecommandAppDisplayActivity activity = Robolectric.setupActivity(RecommandAppDisplayActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.lv_applist);
        assertEquals(5, list.getAdapter().getCount());

        list.performItemClick(null, 0, 0);
        // The item click shows an AlertDialog, whose positive button is the download choice.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets anything the button posted run before the started intent is read.
        ShadowLooper.idleMainLooper();

        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.appvendor.example/public/download/AlriLioInput.apk",
                browser.getDataString());
    }
}
