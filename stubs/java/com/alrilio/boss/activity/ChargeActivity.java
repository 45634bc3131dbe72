// Stand-in for the TX charge (top-up) screen, which is not rebuilt here: it asks TxBossCharge for
// the charge points and shows the refusal it gets (the charge service is never initialised).
package com.alrilio.boss.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.alrilio.txboss.TxBossCharge;
import com.alrilio.txboss.charge.entity.ChargePoint;
import com.alrilio.txboss.charge.listener.GetChargePointsListener;
import com.alrilio.txboss.error.TxError;
import com.alrilio.voicebook.R;

import java.util.List;

public class ChargeActivity extends Activity {
    private TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.txbossaccount_activity_charge);
        message = (TextView) findViewById(R.id.message);
        TxBossCharge.getChargePoints(new GetChargePointsListener() {
            @Override
            public void onSdkError(TxError error) {
                showFail(error.toString());
            }

            @Override
            public void onFail(int errorCode, String errorMessage) {
                showFail(errorMessage);
            }

            @Override
            public void onSuccess(int code, String msg, List<ChargePoint> chargePoints) {
                // 计费服务从未初始化，不会走到这里
            }
        });
    }

    private void showFail(final String reason) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                message.setText(getString(R.string.prompt_recharge_fail) + "：" + reason);
            }
        });
    }
}
