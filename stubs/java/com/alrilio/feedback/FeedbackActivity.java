// Stand-in for UMeng's feedback conversation screen (com.alrilio.feedback.FeedbackActivity): the feedback
// service is not rebuilt, so this plain screen only says it is not available here.
package com.alrilio.feedback;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class FeedbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("意见反馈");
        TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setText("意见反馈服务在此不可用");
        setContentView(message);
    }
}
