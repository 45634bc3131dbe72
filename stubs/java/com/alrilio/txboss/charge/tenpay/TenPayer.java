// Stand-in for the TenPay SDK's pay call: no payment app is present here, so nothing is paid.
package com.alrilio.txboss.charge.tenpay;

import android.content.Context;

public class TenPayer {

    public void pay(Context context, String url) {
    }
}
