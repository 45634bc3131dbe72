// Stand-in for the HciCloud speech SDK's system API (HciCloudSys). Init and release work; the
// licence is never granted: hciCheckAuth always refuses and there is no auth file (111), so the
// app stays in its basic mode. No engine files are ever missing.
package com.sinovoice.hcicloudsdk.api;

import android.content.Context;

import com.sinovoice.hcicloudsdk.common.AuthExpireTime;
import com.sinovoice.hcicloudsdk.common.CapabilityResult;
import com.sinovoice.hcicloudsdk.common.CheckUpdateResult;

public class HciCloudSys {

    public static final int HCI_ERR_NONE = 0;
    public static final int HCI_ERR_SYS_ALREADY_INIT = 101;
    public static final int HCI_ERR_SYS_AUTHFILE_INVALID = 111;

    private static boolean initialized;

    /**
     * config and context go unused here, and only a second call without hciRelease is refused,
     * whereas the SDK reads its settings from config.
     */
    public static synchronized int hciInit(String config, Context context) {
        if (initialized) {
            return HCI_ERR_SYS_ALREADY_INIT;
        }
        initialized = true;
        return HCI_ERR_NONE;
    }

    public static synchronized int hciRelease() {
        initialized = false;
        return HCI_ERR_NONE;
    }

    /** No licence here: always a refusal. */
    public static int hciCheckAuth() {
        return HCI_ERR_SYS_AUTHFILE_INVALID;
    }

    /** No auth file: 111, the expiry stays unset. */
    public static int hciGetAuthExpireTime(AuthExpireTime authExpireTime) {
        return HCI_ERR_SYS_AUTHFILE_INVALID;
    }

    /** No licensed capabilities: the list stays empty. */
    public static int hciGetCapabilityList(String filter, CapabilityResult result) {
        return HCI_ERR_NONE;
    }

    /** The engine files are all present: 0 with an empty list. */
    public static int hciCheckUpdate(String capKey, String dstPath, CheckUpdateResult result) {
        return HCI_ERR_NONE;
    }
}
