/*
 * Receives the result of a login: a failure code and message, an SDK error, or the signed-in
 * user's session details.
 */
package com.alrilio.txboss.account.listener;

import com.alrilio.txboss.error.TxError;

public interface LoginListener {
    void onFail(int errorCode, String message);

    void onSdkError(TxError txError);

    void onSuccess(int userid, String session, int userFee, int userType, String userNick, String platToken);
}
