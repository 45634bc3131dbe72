/*
 * Writes info-level logcat messages only in debug builds; release builds drop them.
 */
package com.alrilio.txboss.debug;

import android.util.Log;

import com.alrilio.voicebook.BuildConfig;

public class Debugger {

    public static void i(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.i(tag, msg);
        }
    }
}
