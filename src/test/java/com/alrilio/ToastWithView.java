/*
 * Robolectric shadow that replaces Toast.makeText. It builds the default shadow toast and then
 * gives it a TextView, so app code that reads or wraps the toast's view finds a view instead of
 * null.
 */
package com.alrilio;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Toast.makeText as a phone makes it for the app's target SDK (10): with its text view, which the app's toasts
 * wrap in a layout of their own (Robolectric's text toast has no view).
 */
@Implements(Toast.class)
public class ToastWithView extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        // Delegates first, so the shadow's toast tracking, such as getTextOfLatestToast, still
        // sees this toast.
        Toast toast = ShadowToast.makeText(context, text, duration);
        toast.setView(new TextView(context));
        return toast;
    }
}
