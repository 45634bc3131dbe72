/*
 * Checks that a text colour and gravity set on a TextSizeSelfAdaptTextView after it is built reach
 * its textPaint, which the test reads straight from the field, with Robolectric providing the
 * Android context.
 */
package com.alrilio.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextSizeSelfAdaptTextViewTest {

    @Test
    public void colourAndGravityChangedAtRuntimeReachTheTextPaint() {
        TextSizeSelfAdaptTextView view = new TextSizeSelfAdaptTextView(RuntimeEnvironment.getApplication());
        view.setTextColor(Color.RED);
        view.setGravity(2); // right: drawn at x = width, so the text must end there
        assertEquals(Color.RED, view.textPaint.getColor());
        assertEquals(Paint.Align.RIGHT, view.textPaint.getTextAlign());
    }
}
