/*
 * Holds one version-check reply: the XML parser fills its public fields one by one and the update
 * manager reads them, while printInfo only logs them.
 */
package com.alrilio.version;

import com.sinovoice.util.debug.JTLog;

public class CheckVersionBackData
{
    private final String TAG = CheckVersionBackData.class.getSimpleName();

    /**
     * Values for code; in the update manager only CODE_TYPE_HAVE_NEW_VERSION leads to an update
     * prompt, and every other value is handled as no new version.
     */
    public static final int CODE_TYPE_NO_NEW_VERSION = 0;
    public static final int CODE_TYPE_HAVE_NEW_VERSION = 1;
    public static final int CODE_TYPE_CURR_VERSION_ERROR = 2;
    public static final int CODE_TYPE_PARAM_ERROR = 3;
    public static final int CODE_TYPE_NO_FIND_APP = 4;

    public int code;
    public String message;
    public String version;
    public String downloadUrl;
    public String description;
    //是否强制更新
    public int force_update;

    /**
     * Values for force_update; any other number makes the update manager show no dialog for a new
     * version.
     */
    public static final int FORCE_UPDATE_FALSE = 0;
    public static final int FORCE_UPDATE_TRUE = 1;

    public void printInfo()
    {
        JTLog.v(TAG, "code:" + code);
        JTLog.v(TAG, "message:" + message);
        JTLog.v(TAG, "version:" + version);
        JTLog.v(TAG, "downloadUrl:" + downloadUrl);
        JTLog.v(TAG, "description:" + description);
        JTLog.v(TAG, "force_update:" + force_update);
    }
}
