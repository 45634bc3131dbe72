// Stand-in for the TX account sign-in service (its SDK facade), which is not rebuilt here.
// It is never initialised: every call is refused with TxError.SDK_NOT_INITED.
package com.alrilio.txboss;

import com.alrilio.txboss.account.listener.GetUserInfoListener;
import com.alrilio.txboss.account.listener.LoginListener;
import com.alrilio.txboss.error.TxError;

public class TxBossAccount {

    public static boolean isInitialized() {
        return false;
    }

    /**
     * 未初始化，没有选定的服务器
     */
    public static String getServerAddressType() {
        return null;
    }

    public static void login(String txid, String password, int type, LoginListener listener) {
        listener.onSdkError(TxError.SDK_NOT_INITED);
    }

    public static void getUserInfo(int fieldsMask, GetUserInfoListener listener) {
        listener.onSdkError(TxError.SDK_NOT_INITED);
    }
}
