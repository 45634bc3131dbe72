// Stand-in for the Alipay SDK's pay call: no payment app is present here, so every payment fails.
package com.alrilio.txboss.charge.alipay;

import android.content.Context;

import com.alrilio.txboss.charge.listener.AliPayListener;

public class AliPayer {

    public boolean pay(String orderInfo, AliPayListener listener, int mode, Context context) {
        listener.onChargeFail("支付服务不存在");
        return false;
    }
}
