/*
 * Holds one process-wide TxUser for the current run. getInstance creates the single instance on
 * first call under the class lock, setUser stores the user, and release sets it back to null.
 */
package com.alrilio.boss.activity;

import com.alrilio.txboss.account.entity.TxUser;

/**
 * 本次运行中已取得的 TX 用户信息，退出时 release()。
 */
public class TxBossAccountSession {
    private static TxBossAccountSession instance;

    private TxUser user;

    private TxBossAccountSession() {
    }

    public static synchronized TxBossAccountSession getInstance() {
        if (instance == null) {
            instance = new TxBossAccountSession();
        }
        return instance;
    }

    public TxUser getUser() {
        return user;
    }

    public void setUser(TxUser user) {
        this.user = user;
    }

    public void release() {
        user = null;
    }
}
