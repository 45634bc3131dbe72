/*
 * Callbacks for an Alipay payment, one for each way it can end.
 */
package com.alrilio.txboss.charge.listener;

import com.alrilio.txboss.error.TxError;

public interface AliPayListener {
    void onSdkError(TxError error);

    void onFail(int errorCode, String errorMessage);

    void onSuccess(String result);

    void onChargeFail(String msg);
}
