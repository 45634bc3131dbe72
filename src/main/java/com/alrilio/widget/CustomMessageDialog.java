/*
 * Extends CustomDialog with a message line placed in the custom-view area, keeping message text
 * set before that view exists and applying it when the dialog shows.
 */
package com.alrilio.widget;

import android.content.Context;
import android.widget.TextView;

import com.alrilio.voicebook.R;

public class CustomMessageDialog extends CustomDialog {

	private static final String TAG = CustomMessageDialog.class.getSimpleName();

	private CharSequence mMessage;

	private TextView tvMessage;

	public CustomMessageDialog(Context context) {
		this(context, DialogType.TYPE_TWO_BUTTONS);
	}

	public CustomMessageDialog(Context context, DialogType dialogType) {
		super(context, dialogType);

		// Must run before the lookup below: the message TextView is in the dialog only after
		// view_message is inflated into the custom frame.
		setCustomView(R.layout.view_message);

		tvMessage = (TextView) mDialog.findViewById(R.id.id_tv_msg);
	}

	@Override
	public void onShow() {

		super.onShow();

		if (mMessage != null && tvMessage != null)
			tvMessage.setText(mMessage);
	}

	public CustomMessageDialog setMessage(int resid) {
		return setMessage(mContext.getText(resid));
	}

	public CustomMessageDialog setMessage(CharSequence message) {

		if (tvMessage != null)
			tvMessage.setText(message);
		else
			mMessage = message;

		return this;
	}

}
