/*
 * Runs the full charge flow for one charge point and reports to the caller's ChargeListener. It
 * asks for charge capability and starts payment on the channel the server returns. For Alipay the
 * chain is AliPayHandler and then, on payment success, a GetChargeOrderStateHandler query whose
 * state picks onSuccess, onChargeFail or onWait. The nested listeners read this instance's fields
 * when their callbacks run.
 */
package com.alrilio.txboss.charge.handler;

import android.content.Context;

import com.alrilio.txboss.TxBossCharge;
import com.alrilio.txboss.charge.listener.AliPayListener;
import com.alrilio.txboss.charge.listener.ChargeListener;
import com.alrilio.txboss.charge.listener.GetChargeCapabilityListener;
import com.alrilio.txboss.charge.listener.GetChargeOrderStateListener;
import com.alrilio.txboss.error.TxError;
import com.alrilio.txboss.handler.BaseHandler;

import java.util.Map;

/**
 * 充值Handler
 * 
 */

public class ChargeHandler extends BaseHandler {
    private Context context;
    /**
     * url is not used for the capability request; it is only the address of the order-state query
     * made after an Alipay payment succeeds.
     */
    private String url;
    private int chargePointId;
    private String outOrderId;
    private String signType;
    private Map<String, String> headers;
    private ChargeListener listener;

    public ChargeHandler(Context context, String url, int chargePointId, String outOrderId, String signType,
            Map<String, String> headers, ChargeListener listener) {
        if (listener == null) {
            throw new NullPointerException(TxError.MISS_LISTENER.toString());
        } else if (context == null || url == null) {
            listener.onSdkError(TxError.SDK_NOT_INITED);
        } else if (outOrderId == null || signType == null) {
            listener.onSdkError(TxError.MISS_PARAM);
        } else {
            this.context = context;
            this.url = url;
            this.chargePointId = chargePointId;
            this.outOrderId = outOrderId;
            this.signType = signType;
            this.headers = headers;
            this.listener = listener;
            isInitedSuccess = true;
        }
    }

    @Override
    protected void handleProtocol() {
        TxBossCharge.getChargeCapability(chargePointId, outOrderId, signType, getChargeCapabilityListener);
    }

    /*
     * 处理获取充值能力的回调：支付宝渠道发起支付宝充值，成功后查询订单状态；
     * 财付通渠道发起财付通充值，并回调等待；其他渠道不处理
     */
    private GetChargeCapabilityListener getChargeCapabilityListener = new GetChargeCapabilityListener() {
        @Override
        public void onSdkError(TxError error) {
            listener.onSdkError(error);
        }

        @Override
        public void onFail(int errorCode, String errorMessage) {
            listener.onFail(errorCode, errorMessage);
        }

        @Override
        public void onSuccess(int code, String message, int chargeChannelId, int chargeTypeId, String orderId,
                String paramOne, String paramTwo, String extInfo) {
            // paramTwo carries the payment string for both channels, and orderId is the server's
            // order id that the caller later receives; a channel other than ALIPAY or TENPAY ends
            // here and no callback reaches the caller.
            TxBossCharge.ChargeChannel chargeChannel = TxBossCharge.ChargeChannel.getChargeChannel(chargeChannelId);

            switch (chargeChannel) {
            case ALIPAY:
                CAliPayListener aliPayListener = new CAliPayListener();
                aliPayListener.setOrderId(orderId);
                AliPayHandler aliPayHandler = new AliPayHandler(context, paramTwo, aliPayListener);
                aliPayHandler.execute();
                break;
            case TENPAY:
                // Tenpay results go straight to the caller's listener, and onWait is sent as soon
                // as execute returns, with no order-state query.
                TenPayHandler tenPayHandler = new TenPayHandler(context, paramTwo, listener);
                tenPayHandler.execute();
                listener.onWait(orderId);
                break;
            default:
                break;
            }
        }
    };

    /**
     * Carries the server orderId into the Alipay callbacks; setOrderId is called before execute so
     * that the later status query and the caller's callbacks get the id.
     */
    private class CAliPayListener implements AliPayListener {
        private String orderId;

        public void setOrderId(String orderId) {
            this.orderId = orderId;
        }

        @Override
        public void onSdkError(TxError error) {
            listener.onSdkError(error);
        }

        @Override
        public void onFail(int errorCode, String errorMessage) {
            listener.onFail(errorCode, errorMessage);
        }

        @Override
        public void onSuccess(String result) {
            // An Alipay success is not reported as final. The order state is queried with the same
            // url and headers, and that state decides the result the caller gets.
            CGetChargeOrderStateListener getChargeOrderStateListener = new CGetChargeOrderStateListener();
            getChargeOrderStateListener.setOrderId(orderId);
            GetChargeOrderStateHandler getChargeOrderInfoHandler = new GetChargeOrderStateHandler(context, url, orderId,
                    headers, getChargeOrderStateListener);
            getChargeOrderInfoHandler.execute();
        }

        @Override
        public void onChargeFail(String msg) {
            listener.onChargeFail(msg);
        }

    }

    private class CGetChargeOrderStateListener implements GetChargeOrderStateListener {
        private String orderId;

        public void setOrderId(String orderId) {
            this.orderId = orderId;
        }

        /**
         * Query errors and failures do not report a failure: the caller gets onWait with the
         * orderId, so the result stays open after Alipay reported success.
         */
        @Override
        public void onSdkError(TxError error) {
            listener.onWait(orderId);
        }

        @Override
        public void onFail(int errorCode, String errorMessage) {
            listener.onWait(orderId);
        }

        @Override
        public void onSuccess(int code, String message, int state) {
            TxBossCharge.ChargeOrderState chargeOrderState = TxBossCharge.ChargeOrderState.getChargeOrderState(state);
            // Only CHARGE_ALRILIO_SUCCESS_FINISH gives onSuccess, and only
            // CHARGE_THIRD_PARTY_FAIL_FINISH gives onChargeFail with that state's info text as the
            // message; every other state becomes onWait.
            switch (chargeOrderState) {
            case CHARGE_ALRILIO_SUCCESS_FINISH:
                listener.onSuccess(orderId);
                break;
            case CHARGE_THIRD_PARTY_FAIL_FINISH:
                listener.onChargeFail(TxBossCharge.ChargeOrderState.CHARGE_THIRD_PARTY_FAIL_FINISH.getInfo());
                break;
            default:
                listener.onWait(orderId);
                break;
            }
        }
    }

}
