/*
 * Callbacks for a charge point query; success hands over the reply's code, message and points.
 */
package com.alrilio.txboss.charge.listener;

import com.alrilio.txboss.charge.entity.ChargePoint;
import com.alrilio.txboss.error.TxError;

import java.util.List;

public interface GetChargePointsListener {
    void onSdkError(TxError error);

    void onFail(int errorCode, String errorMessage);

    void onSuccess(int code, String message, List<ChargePoint> chargePoints);
}
