// Stand-in for the TX account binding screen, which is not rebuilt here: a plain screen saying the
// account service is not available (TxBossAccount is never initialised).
package com.alrilio.boss.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.alrilio.txboss.error.TxError;
import com.alrilio.voicebook.R;

public class AccountBindActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.txbossaccount_activity_account_bind);
        ((TextView) findViewById(R.id.message)).setText(TxError.SDK_NOT_INITED.toString());
    }
}
