/*
 * About screen that shows the app's version name and offers an update check; the activity itself
 * is the click listener for its back and check-update buttons. The check shows a progress dialog
 * that the UpdateMgr callback dismisses. Pause and resume are reported to the Umeng analytics
 * agent.
 */
package com.alrilio.voicebook;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alrilio.utils.Utils;
import com.alrilio.version.UpdateMgr;
import com.alrilio.version.UpdateMgr.onCheckVersionListener;
import com.alrilio.widget.CustomProgressDialog;
import com.umeng.analytics.MobclickAgent;

public class HelpActivity extends Activity implements OnClickListener {

    private CustomProgressDialog progressDialog;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.checkUpdate:
            // A new dialog is made on each click and stored in the field, so the callback below
            // dismisses the one just shown.
            progressDialog = new CustomProgressDialog(this);
            progressDialog.setTitle(getText(R.string.dialog_title_check_update));
            progressDialog.setMessage(R.string.dialog_msg_check_update);
            progressDialog.show();

            UpdateMgr updateMgr = new UpdateMgr(this);
            updateMgr.setCheckVersionListener(new onCheckVersionListener() {

                @Override
                public void onCheckVersionBack() {
                    progressDialog.dismiss();
                }
            });
            // The dialog stays up until UpdateMgr calls onCheckVersionBack.
            updateMgr.checkVersion(6000);
            break;
        case R.id.id_btn_back:
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.help_about);

        TextView versionName = (TextView) findViewById(R.id.versionName);
        versionName.setText("版本号:" + Utils.getAppVersionName(this));

        ((ImageButton) findViewById(R.id.id_btn_back)).setOnClickListener(this);
        ((Button) findViewById(R.id.checkUpdate)).setOnClickListener(this);
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Paired with the onResume call below, so the agent sees when this screen leaves and
        // returns to the foreground.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {

        super.onResume();
        MobclickAgent.onResume(this);
    }
}
