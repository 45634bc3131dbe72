/*
 * Checks the layout_ty_account row of AccountManagerActivity against the VoiceBookSharedData
 * preferences. With key_token_implicit and key_ty_user_id stored before launch the row shows;
 * choosing unbind in the row's popup removes both keys and hides the row.
 */
package com.alrilio.voicebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Tianyi account row of the account manager: a stored token shows it, unbinding removes it. */
@RunWith(RobolectricTestRunner.class)
public class AccountManagerActivityTest {
    @Test
    public void unbindRemovesTheStoredAccount() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("VoiceBookSharedData", Context.MODE_PRIVATE);
        // commit writes at once, so both values are present when the activity reads them during
        // setup.
        prefs.edit().putString("key_token_implicit", "token").putString("key_ty_user_id", "7").commit();
        AccountManagerActivity activity = Robolectric.setupActivity(AccountManagerActivity.class);
        View row = activity.findViewById(R.id.layout_ty_account);
        assertEquals(View.VISIBLE, row.getVisibility());

        row.performClick();
        // The row's click opens a PopupWindow; the latest one registered with the application is
        // taken as that menu.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.btn_unbind).performClick();

        assertFalse(prefs.contains("key_token_implicit"));
        assertFalse(prefs.contains("key_ty_user_id"));
        assertEquals(View.GONE, row.getVisibility());
    }
}
