/*
 * Process-wide accessor to the private txboss_account preferences. getInstance creates one
 * instance the first time it is called. The getters read the stored login values, returning 0,
 * null or false when a key was never written.
 */
package com.alrilio.txboss.account.db;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * TX 账号的登录信息。登录成功时才会写入，没有登录时 token 为 null。
 */
public class PreferenceHelper {
    private static final String PREF_NAME = "txboss_account";
    private static final String KEY_LOGIN_TXID = "login_txid";
    private static final String KEY_LOGIN_EID = "login_eid";
    private static final String KEY_LOGIN_PASSWORD = "login_password";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_BINDED = "binded";

    private static PreferenceHelper instance;

    private SharedPreferences sp;

    private PreferenceHelper(Context context) {
        // The application context is kept so the singleton does not hold on to the caller's
        // Activity. Later getInstance calls ignore their Context.
        sp = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized PreferenceHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceHelper(context);
        }
        return instance;
    }

    public int getLoginTXID() {
        return sp.getInt(KEY_LOGIN_TXID, 0);
    }

    public int getLoginEID() {
        return sp.getInt(KEY_LOGIN_EID, 0);
    }

    public String getLoginPassword() {
        return sp.getString(KEY_LOGIN_PASSWORD, null);
    }

    public String getToken() {
        return sp.getString(KEY_TOKEN, null);
    }

    public boolean isBinded() {
        return sp.getBoolean(KEY_BINDED, false);
    }

    public void removeLoginInfo() {
        // Clears the login ids, password and token in one synchronous commit but leaves the bound
        // flag untouched.
        sp.edit().remove(KEY_LOGIN_TXID).remove(KEY_LOGIN_EID).remove(KEY_LOGIN_PASSWORD).remove(KEY_TOKEN)
                .commit();
    }
}
