/*
 * Shows an animated loading image and a message in a dialog whose content is built in onCreate,
 * which the platform runs when the dialog is first created or shown. A message set before then is
 * kept in a field and written once the window gains focus.
 */
package com.alrilio.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;

import com.alrilio.voicebook.R;

public class CustomProgressDialog extends Dialog {

    private static final String TAG = CustomProgressDialog.class.getSimpleName();

    private String message;

    private ImageView ivLoading;
    private AnimationDrawable animLoading;

    private TextSizeSelfAdaptTextView tvMessage;

    public CustomProgressDialog(Context context) {
        this(context, R.style.custom_progress_dialog);
    }

    CustomProgressDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.custom_progress_dialog);
        getWindow().getAttributes().gravity = Gravity.CENTER;

        // Taps outside the window do not close it.
        setCanceledOnTouchOutside(false);

        tvMessage = (TextSizeSelfAdaptTextView) findViewById(R.id.id_tv_msg);

        ivLoading = (ImageView) findViewById(R.id.id_iv_loading);
        // Casts on the assumption that the layout gives this ImageView an AnimationDrawable.
        animLoading = (AnimationDrawable) ivLoading.getDrawable();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Also runs when focus is lost, so start is called on every focus change.
        animLoading.start();

        if (message != null && tvMessage != null)
            tvMessage.setText(message);
    }

    public void setMessage(int resId) {
        setMessage(getContext().getString(resId));
    }

    public void setMessage(String message) {
        if (tvMessage != null)
            tvMessage.setText(message);
        else
            this.message = message;
    }
}
