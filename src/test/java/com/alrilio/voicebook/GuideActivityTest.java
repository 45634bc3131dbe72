/*
 * Drives GuideActivity through its GUIDE_STEP extra. The reading guide shows three background
 * images in turn, advanced by a tap or by Back. After the last one it finishes with RESULT_OK and
 * stores key_have_guided_reading, while a missing or unknown step finishes at once and stores
 * nothing. ResultAtFinish captures the result code at the moment finish runs, which is what a
 * caller would receive.
 */
package com.alrilio.voicebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    /** As on a phone, the caller gets the result set when finish() runs. */
    @Implements(Activity.class)
    public static class ResultAtFinish extends ShadowActivity {
        /**
         * Set only inside finish; it stays 0 when finish never runs.
         */
        int result;

        @Implementation
        protected void finish() {
            result = getResultCode();
            super.finish();
        }
    }

    /**
     * The drawable resource the guide view's background was created from tells which page is on
     * screen.
     */
    private static int shown(Activity activity) {
        View guide = activity.findViewById(R.id.guide);
        return shadowOf(guide.getBackground()).getCreatedFromResId();
    }

    private static void tap(Activity activity) {
        // A down and an up at the same point and time make one tap, handed straight to
        // onTouchEvent.
        long now = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    @Config(shadows = ResultAtFinish.class)
    public void readingGuideShowsThreePagesThenRemembersItWasSeen() {
        Intent intent = new Intent().putExtra(GuideActivity.GUIDE_STEP, GuideActivity.GUIDE_READING);
        Activity guide = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();

        assertEquals(R.drawable.guide_reading0, shown(guide));
        tap(guide);
        assertEquals(R.drawable.guide_reading1, shown(guide));
        // Back arrives as a key-down then key-up pair, and on a middle page it turns the page
        // instead of leaving.
        guide.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        guide.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(R.drawable.guide_reading2, shown(guide));
        assertFalse(guide.isFinishing());

        tap(guide);
        assertTrue(guide.isFinishing());
        assertEquals(Activity.RESULT_OK, ((ResultAtFinish) Shadow.extract(guide)).result);
        assertTrue(guide.getSharedPreferences("VoiceBookSharedData", Context.MODE_PRIVATE)
                .getBoolean("key_have_guided_reading", false));
    }

    @Test
    public void missingOrUnknownStepClosesTheGuideWithoutSavingIt() {
        for (Intent intent : new Intent[] { new Intent(), new Intent().putExtra(GuideActivity.GUIDE_STEP, 7) }) {
            ActivityController<GuideActivity> controller = Robolectric.buildActivity(GuideActivity.class, intent);
            Activity guide = controller.setup().get();
            // Idling runs any work the activity posted during setup before its finishing state is
            // read.
            ShadowLooper.idleMainLooper();
            assertTrue(guide.isFinishing());
            assertFalse(guide.getSharedPreferences("VoiceBookSharedData", Context.MODE_PRIVATE)
                    .contains("key_have_guided_reading"));
        }
    }
}
