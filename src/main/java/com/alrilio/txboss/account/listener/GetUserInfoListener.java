/*
 * Receives the result of a user-info request: a failure code and message, an SDK error, or the
 * user's details.
 */
package com.alrilio.txboss.account.listener;

import com.alrilio.txboss.account.entity.TxUser;
import com.alrilio.txboss.error.TxError;

public interface GetUserInfoListener {
    void onFail(int errorCode, String errorMessage);

    void onSdkError(TxError txError);

    void onSuccess(int userid, String phonenum, TxUser userInfo);
}
