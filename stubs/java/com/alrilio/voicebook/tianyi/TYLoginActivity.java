/*
 * Stand-in for the Tianyi account sign-in page (the Tianyi reading service's login, which issues the user
 * token). The sign-in service is not rebuilt: this plain screen says so, stores no token and returns
 * RESULT_CANCELED.
 */
package com.alrilio.voicebook.tianyi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class TYLoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView info = new TextView(this);
        info.setText("天翼账号登录在此不可用");
        setContentView(info);
        setResult(RESULT_CANCELED);
    }
}
