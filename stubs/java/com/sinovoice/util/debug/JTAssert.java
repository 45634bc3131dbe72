// Stand-in for the HciCloud speech SDK's JTAssert: logs a failed assertion and never throws (the
// callers go on after a failed one).
package com.sinovoice.util.debug;

import android.util.Log;

public class JTAssert {

    public static void assertTrue(String msg, boolean condition) {
        if (!condition) {
            Log.e("JTAssert", msg);
        }
    }
}
