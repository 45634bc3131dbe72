/*
 * Wraps a platform Dialog whose layout and wired buttons depend on a DialogType, and forwards
 * button clicks to DialogInterface.OnClickListener callbacks with itself as the dialog. Setters
 * return this for chaining. Each setter writes text straight into its view when the constructor
 * found that view, and otherwise keeps the text in a field. When the inner dialog is shown, its
 * show listener calls onShow, which copies kept text into any views that exist.
 */
package com.alrilio.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alrilio.voicebook.R;

public class CustomDialog implements DialogInterface, View.OnClickListener {

	private static final String TAG = CustomDialog.class.getSimpleName();

	protected OnClickListener mPositiveButtonListener;
	protected OnClickListener mNegativeButtonListener;

	Context mContext;
	Dialog mDialog;

	private FrameLayout layoutCustomView;
	private TextView tvTitle;

	private Button btnNegative;
	private Button btnPositive;

	private CharSequence mTitle;
	private CharSequence mPositiveText;
	private CharSequence mNegativeText;

	/**
	 * Chooses the content layout: TYPE_ONE_BUTTON wires only the positive button, TYPE_TWO_BUTTONS
	 * wires both, and TYPE_NO_BUTTON leaves both button fields null.
	 */
	public enum DialogType {
		TYPE_NO_BUTTON, TYPE_ONE_BUTTON, TYPE_TWO_BUTTONS
	}

	public CustomDialog(Context context) {
		this(context, DialogType.TYPE_TWO_BUTTONS);
	}

	public CustomDialog(Context context, DialogType dialogType) {

		mContext = context;

		mDialog = new Dialog(mContext, R.style.custom_dialog_style);

		switch (dialogType) {
		case TYPE_NO_BUTTON:
			mDialog.setContentView(R.layout.custom_no_button_dialog);
			break;
		case TYPE_ONE_BUTTON:
			mDialog.setContentView(R.layout.custom_one_button_dialog);
			btnPositive = (Button) mDialog.findViewById(R.id.id_btn_positive);
			btnPositive.setOnClickListener(this);
			break;
		case TYPE_TWO_BUTTONS:
			mDialog.setContentView(R.layout.custom_two_buttons_dialog);
			btnPositive = (Button) mDialog.findViewById(R.id.id_btn_positive);
			btnPositive.setOnClickListener(this);

			btnNegative = (Button) mDialog.findViewById(R.id.id_btn_negative);
			btnNegative.setOnClickListener(this);
			break;
		}

		// Looked up for every type, so these stay null only if the chosen layout lacks the id.
		tvTitle = (TextView) mDialog.findViewById(R.id.id_tv_title);
		layoutCustomView = (FrameLayout) mDialog.findViewById(R.id.id_layout_custom_view);

		// Going through the overridable onShow lets a subclass apply its own kept text at the same
		// moment.
		mDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				CustomDialog.this.onShow();
			}
		});
	}

	/**
	 * Cancels first, so the dialog is already closing when the listener runs; the listener
	 * receives this wrapper, not the inner Dialog.
	 */
	protected void callNegativeButtonListener() {
		cancel();
		if (mNegativeButtonListener != null)
			mNegativeButtonListener.onClick(this, BUTTON_NEGATIVE);
	}

	/**
	 * Same order as the negative path, but closes through dismiss rather than cancel.
	 */
	protected void callPositiveButtonListener() {
		dismiss();
		if (mPositiveButtonListener != null)
			mPositiveButtonListener.onClick(this, BUTTON_POSITIVE);
	}

	@Override
	public void cancel() {
		mDialog.cancel();
	}

	@Override
	public void dismiss() {
		mDialog.dismiss();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.id_btn_positive:
			callPositiveButtonListener();
			break;
		case R.id.id_btn_negative:
			callNegativeButtonListener();
			break;
		}
	}

	public void onShow() {

		if (mTitle != null && tvTitle != null)
			tvTitle.setText(mTitle);

		if (mPositiveText != null && btnPositive != null)
			btnPositive.setText(mPositiveText);

		if (mNegativeText != null && btnNegative != null)
			btnNegative.setText(mNegativeText);
	}

	public CustomDialog setCustomView(int resId) {
		// Inflating with a null parent drops the root's layout_ attributes, so the view takes the
		// FrameLayout's defaults when added.
		return setCustomView(LayoutInflater.from(mContext).inflate(resId, null));
	}

	public CustomDialog setCustomView(View view) {
		// Each call adds another view; earlier ones stay in the frame, stacked.
		layoutCustomView.addView(view);
		return this;
	}

	public CustomDialog setNegativeButton(int resId, OnClickListener listener) {
		return setNegativeButton(mContext.getText(resId), listener);
	}

	public CustomDialog setNegativeButton(CharSequence text, OnClickListener listener) {

		// Without a negative button the text is only kept, and onShow skips it because btnNegative
		// is still null; the listener is stored either way, but no click can reach it.
		if (btnNegative != null)
			btnNegative.setText(text);
		else
			this.mNegativeText = text;

		this.mNegativeButtonListener = listener;

		return this;
	}

	public CustomDialog setPositiveButton(int resId, OnClickListener listener) {
		return setPositiveButton(mContext.getText(resId), listener);
	}

	public CustomDialog setPositiveButton(CharSequence text, OnClickListener listener) {

		if (btnPositive != null)
			btnPositive.setText(text);
		else
			this.mPositiveText = text;

		this.mPositiveButtonListener = listener;

		return this;
	}

	public CustomDialog setTitle(int resId) {
		return setTitle(mContext.getText(resId));
	}

	public CustomDialog setTitle(CharSequence text) {
		if (tvTitle != null)
			tvTitle.setText(text);
		else
			this.mTitle = text;

		return this;
	}

	public void show() {
		mDialog.show();
	}
}
