/*
 * Stand-in for the Alipay page that buys Tianyi read points (阅点). The payment service is not rebuilt:
 * this plain screen says so, buys nothing and returns RESULT_CANCELED.
 */
package com.alrilio.voicebook.tianyi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class AliPayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView info = new TextView(this);
        info.setText("支付宝充值阅点在此不可用");
        setContentView(info);
        setResult(RESULT_CANCELED);
    }
}
