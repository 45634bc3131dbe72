/*
 * Callbacks for a charge capability query; success passes the reply's fields one by one.
 */
package com.alrilio.txboss.charge.listener;

import com.alrilio.txboss.error.TxError;

public interface GetChargeCapabilityListener {
    void onSdkError(TxError error);

    void onFail(int errorCode, String errorMessage);

    void onSuccess(int code, String message, int chargeChannelId, int chargeTypeId, String orderId,
            String paramOne, String paramTwo, String extInfo);
}
