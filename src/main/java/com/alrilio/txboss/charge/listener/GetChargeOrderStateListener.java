/*
 * Callbacks for an order state query: SDK error, server failure or success.
 */
package com.alrilio.txboss.charge.listener;

import com.alrilio.txboss.error.TxError;

public interface GetChargeOrderStateListener {
    void onSdkError(TxError error);

    void onFail(int errorCode, String errorMessage);

    void onSuccess(int code, String message, int state);
}
