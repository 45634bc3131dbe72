/*
 * Reads the display's pixel width and height from the context's resource DisplayMetrics. These
 * follow the current configuration, so the two values swap after a rotation.
 */
package com.alrilio.voicebook.utils;

import android.content.Context;

/**
 * Screen helpers for windows that size themselves to the display.
 */
public class Util {

    /**
     * Width of the display in pixels.
     */
    public static int screenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Height of the display in pixels.
     */
    public static int screenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
