// Stand-in for the HciCloud speech SDK's file utility JTFileUtil.
package com.sinovoice.util.file;

import android.os.Environment;

public class JTFileUtil {

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
