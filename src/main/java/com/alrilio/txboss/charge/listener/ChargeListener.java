/*
 * Callbacks for a charge: SDK error, server failure, charge failure, pending or success.
 */
package com.alrilio.txboss.charge.listener;

import com.alrilio.txboss.error.TxError;

public interface ChargeListener {
    void onSdkError(TxError error);

    void onFail(int errorCode, String errorMessage);

    void onChargeFail(String msg);

    void onWait(String orderId);

    void onSuccess(String orderId);
}
