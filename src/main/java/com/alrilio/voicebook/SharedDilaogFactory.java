/*
 * Static helpers that build dialogs for the given activity. apnInfoAlert and payAlert read the
 * network type from Utils.getNetInfo and return false without a dialog when it starts with
 * "ctwap". Otherwise they show a message dialog whose OK button opens the system APN settings, and
 * they return true, so callers can tell whether a prompt appeared. loadingDialog only builds a
 * dialog; the caller shows and dismisses it.
 */
package com.alrilio.voicebook;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.alrilio.utils.Utils;
import com.alrilio.widget.CustomMessageDialog;
import com.alrilio.widget.CustomProgressDialog;

public class SharedDilaogFactory {

    public static boolean apnInfoAlert(final Activity context) {
        String netType = Utils.getNetInfo(context);
        // A null network type fails this test and so gets the dialog.
        if (netType != null && netType.startsWith("ctwap")) {
            return false;
        } else {
            new CustomMessageDialog(context)
                    .setMessage(context.getString(R.string.ty_login_alert_info))
                    .setPositiveButton(R.string.dialog_btn_ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    Intent intent = new Intent(
                                            Settings.ACTION_APN_SETTINGS);
                                    context.startActivity(intent);
                                }
                            })
                    .setNegativeButton(R.string.dialog_btn_cancel,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                }
                            }).show();
            return true;
        }
    }

    /**
     * Touching outside does not close it, so only the caller's dismiss ends it; SettingActivity
     * keeps one instance and shows it again for each request.
     */
    public static CustomProgressDialog loadingDialog(Activity context) {
        final CustomProgressDialog dialog = new CustomProgressDialog(context);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(context.getString(R.string.data_loading));

        return dialog;
    }

    /**
     * Returns false in every case, so callers never get a prompt from it.
     */
    public static boolean loginAlert(final Activity context) {
        Utils.getNetInfo(context);
        return false;
    }

    /**
     * Same test and APN-settings action as apnInfoAlert, but it shows the payment message and adds
     * a tips title.
     */
    public static boolean payAlert(final Activity context) {
        String netType = Utils.getNetInfo(context);
        if (netType != null && netType.startsWith("ctwap")) {
            return false;
        } else {
            new CustomMessageDialog(context)
                    .setMessage(context.getString(R.string.ty_pay_alert_info))
                    .setTitle(context.getString(R.string.dialog_title_tips))
                    .setPositiveButton(R.string.dialog_btn_ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    Intent intent = new Intent(
                                            Settings.ACTION_APN_SETTINGS);
                                    context.startActivity(intent);
                                }
                            })
                    .setNegativeButton(R.string.dialog_btn_cancel,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                }
                            }).show();

            return true;
        }
    }

}
