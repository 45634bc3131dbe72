/*
 * Starts an Alipay payment for an order string built elsewhere. The constructor validates its
 * inputs and reports problems through the listener. handleProtocol then checks that the Alipay
 * service is on the device before passing the order string, listener and context to AliPayer,
 * which reports results to that listener.
 */
package com.alrilio.txboss.charge.handler;

import android.content.Context;

import com.alrilio.txboss.charge.alipay.AliPayHelper;
import com.alrilio.txboss.charge.alipay.AliPayer;
import com.alrilio.txboss.charge.listener.AliPayListener;
import com.alrilio.txboss.error.TxError;
import com.alrilio.txboss.handler.BaseHandler;

/**
 * 支付宝充值Handler
 * 
 */

public class AliPayHandler extends BaseHandler {
    private Context context;
    private String orderInfo; // 支付宝支付的订单串号
    private AliPayListener listener;

    public AliPayHandler(Context context, String orderInfo, AliPayListener listener) {
        // The listener is checked first because every other problem is reported through it; the
        // fields and isInitedSuccess are set only when all three inputs are non-null.
        if (listener == null) {
            throw new NullPointerException(TxError.MISS_LISTENER.toString());
        } else if (context == null) {
            listener.onSdkError(TxError.SDK_NOT_INITED);
        } else if (orderInfo == null) {
            listener.onSdkError(TxError.MISS_PARAM);
        } else {
            this.context = context;
            this.orderInfo = orderInfo;
            this.listener = listener;
            isInitedSuccess = true;
        }
    }

    @Override
    protected void handleProtocol() {
        // 判断用户设备是否支持支付宝支付服务
        AliPayHelper mspHelper = new AliPayHelper(context);
        boolean isMobileSPExist = mspHelper.detectMobileSP();
        if (!isMobileSPExist) {
            listener.onChargeFail("支付服务不存在");
        } else {
            // 调用接口，支付
            AliPayer msp = new AliPayer();
            // 支付模式参数为1
            msp.pay(orderInfo, listener, 1, context);
        }
    }
}
