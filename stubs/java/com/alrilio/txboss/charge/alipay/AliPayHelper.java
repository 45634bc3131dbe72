// Stand-in for the Alipay SDK's secure-pay detection: no payment app is present here.
package com.alrilio.txboss.charge.alipay;

import android.content.Context;

public class AliPayHelper {

    public AliPayHelper(Context context) {
    }

    public boolean detectMobileSP() {
        return false;
    }
}
