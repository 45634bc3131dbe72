/*
 * Wraps one reusable Toast, so each call replaces the text of the toast already on screen. The
 * available flag, on by default, gates showToast and showLongToast; only showToast echoes text to
 * standard output when printText is set.
 */
package com.alrilio.widget;

import android.content.Context;
import android.widget.Toast;

public class TextToast {

	private Context context;

	private Toast toast;

	private boolean available, printText;

	public TextToast(Context context) {
		this.context = context;

		toast = Toast.makeText(context, "", Toast.LENGTH_LONG);
		available = true;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	public void setPrintText(boolean printText) {
		this.printText = printText;
	}

	/**
	 * Ignores available and keeps whatever duration was last set, LENGTH_LONG until a short toast
	 * is shown.
	 */
	public void show(int resId) {
		toast.setText(context.getResources().getString(resId));
		toast.show();
	}

	public void show(String text) {
		toast.setText(text);
		toast.show();
	}

	public void showLongToast(int resId) {
		showLongToast(context.getResources().getString(resId));
	}

	public void showLongToast(String text) {

		if (available) {
			toast.setText(text);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.show();
		}
	}

	public void showToast(int resId) {
		showToast(context.getResources().getString(resId));
	}

	public void showToast(String text) {

		if (available) {

			if (printText)
				System.out.println(text);

			toast.setText(text);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.show();
		}
	}

}
