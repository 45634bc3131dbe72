/*
 * Asks a remote endpoint whether a newer app version exists and, depending on the reply, prompts
 * the user to open the download link. checkVersion sends a GET through SendDataTask, parses the
 * reply in the task's success callback and posts a Message to a Handler. The Handler first
 * notifies the listener, then picks a dialog from the reply code and force flag. Silent mode,
 * switched on by checkVersionSilence, hides the no-update and failure dialogs and honours a
 * version the user chose to skip, which is kept in shared preferences.
 */
package com.alrilio.version;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sinovoice.util.debug.JTAssert;
import com.sinovoice.util.debug.JTLog;
import com.alrilio.net.SendDataTask;
import com.alrilio.utils.phone.JT_phone_util;
import com.alrilio.voicebook.R;
import com.alrilio.widget.CustomDialog;
import com.alrilio.widget.CustomMessageDialog;

public class UpdateMgr
{

    private final String TAG = UpdateMgr.class.getSimpleName();

    private Context context;

    //更新地址
    private String updateUrl = "http://updates.example/products/checkversion?app_no=25&current_version={version}&developerkey=YOUR_DEVELOPER_KEY";

    //静默检查更新标识，设置为true后不会再被复位。
    private boolean isSilenceCheckVersion;

    /**
     * Message.what values. requestSuccess never sets what, so it relies on a freshly obtained
     * Message having what 0, which equals MSG_WHAT_REQUEST_SUCCESS.
     */
    private static final int MSG_WHAT_REQUEST_SUCCESS = 0;
    private static final int MSG_WHAT_REQUEST_FAIL = 1;

    /**
     * Optional; called on every reply, success or failure, before any dialog is shown.
     */
    private onCheckVersionListener listener;

    public interface onCheckVersionListener
    {
        public void onCheckVersionBack();
    }

    public UpdateMgr(Context context)
    {
        this.context = context;
    }

    /**
     * Sets only an update button, whose click opens the reply's download URL.
     */
    private void showForceUpdate(final CheckVersionBackData checkVersionBackData)
    {
        CustomMessageDialog dialog;
        dialog = new CustomMessageDialog(context);
        dialog.setMessage(checkVersionBackData.description).setTitle(R.string.dialog_update_prompt).setPositiveButton(context.getString(R.string.dialog_update_btn_update),
                new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        doUpdate(checkVersionBackData.downloadUrl);
                    }
                }).show();
    }

    private void showUnforcedUpdate(final CheckVersionBackData checkVersionBackData)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.view_unforced_update, null);
        TextView textView = (TextView) view.findViewById(R.id.id_tv_msg);
        textView.setText(checkVersionBackData.description);

        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.id_cb_skip);
        // The skip checkbox is offered only on silent checks, the only case in which the stored
        // skip version is read back.
        if (isSilenceCheckVersion)
        {
            checkBox.setVisibility(View.VISIBLE);
        } else
        {
            checkBox.setVisibility(View.GONE);
        }

        CustomDialog dialog = new CustomDialog(context);
        dialog.setTitle(R.string.dialog_update_prompt).setCustomView(view)
                .setPositiveButton(context.getString(R.string.dialog_update_btn_update),
                        new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                doUpdate(checkVersionBackData.downloadUrl);
                            }
                        }).setNegativeButton(context.getString(R.string.dialog_update_btn_cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Only the cancel button can store a skip; choosing update ignores the checkbox.
                if (checkBox.isChecked())
                {
                    saveSkipVersion(checkVersionBackData.version);
                }
            }
        }).show();
    }

    //跳转到浏览器下载
    private void doUpdate(String downLoadUrl)
    {
        // Hands the URL to whatever activity handles ACTION_VIEW. If no activity can handle it,
        // startActivity throws ActivityNotFoundException.
        Uri uri = Uri.parse(downLoadUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }


    /**
     * Created with the looper of the thread that constructs UpdateMgr, so replies are handled and
     * dialogs shown on that thread; construct it on the main thread.
     */
    private Handler dealUpdateHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            if (listener != null)
            {
                listener.onCheckVersionBack();
            }

            switch (msg.what)
            {
                case MSG_WHAT_REQUEST_SUCCESS:
                    int returncode = msg.arg1;
                    CheckVersionBackData checkVersionBackData = (CheckVersionBackData) msg.obj;
                    // Only code 1 leads to a prompt; codes 0, 2, 3 and 4 all fall into the
                    // no-new-version branch.
                    if (returncode == CheckVersionBackData.CODE_TYPE_HAVE_NEW_VERSION)
                    {
                        int forceUpdate = checkVersionBackData.force_update;
                        // Example: on a silent check, if the user earlier skipped 2.1 and the
                        // reply's version is 2.1, the break leaves the switch with no dialog,
                        // while a reply of 2.2 is shown again.
                        if (isSilenceCheckVersion)
                        {
                            String skipVersion = getSkipVersion();
                            if (skipVersion != null)
                            {
                                if (skipVersion.equals(checkVersionBackData.version))
                                {
                                    break;
                                }
                            }
                        }
                        // A force_update other than 0 or 1 shows nothing.
                        if (forceUpdate == CheckVersionBackData.FORCE_UPDATE_FALSE)
                        {
                            showUnforcedUpdate(checkVersionBackData);
                        } else if (forceUpdate == CheckVersionBackData.FORCE_UPDATE_TRUE)
                        {
                            showForceUpdate(checkVersionBackData);
                        }
                    } else
                    {
                        //服务器未返回新版本，非静默检查时提示用户当前已经是最新版本
                        if (!isSilenceCheckVersion)
                        {
                            CharSequence title = context.getText(R.string.dialog_title_tips);
                            CharSequence message = context.getText(R.string.dialog_msg_no_new_version);
                            showMessageDialog(title, message);
                        }
                    }
                    break;

                // arg1 and obj carry the failure code and text, but only requestFail logs them;
                // this branch doesn't read them.
                case MSG_WHAT_REQUEST_FAIL:
                    if (!isSilenceCheckVersion)
                    {
                        CharSequence title = context.getText(R.string.dialog_title_tips);
                        CharSequence message = context.getText(R.string.dialog_msg_check_version_fail);
                        showMessageDialog(title, message);
                    }
                    break;
                default:
                    // Only the two constants are ever sent, so any other what is unexpected.
                    JTAssert.assertTrue("未处理的msg.what:" + msg.what, false);
                    break;
            }
            // Returning false lets Handler.handleMessage run as well, and that method does nothing
            // on this plain Handler.
            return false;
        }
    });

    private void showMessageDialog(CharSequence title, CharSequence message)
    {
        // Single-button dialog whose OK listener is empty.
        CustomMessageDialog dialog = new CustomMessageDialog(context, CustomDialog.DialogType.TYPE_ONE_BUTTON);
        dialog.setMessage(message.toString())
                .setTitle(title)
                .setPositiveButton(context.getText(R.string.dialog_ok),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which)
                            {
                            }
                        });
        dialog.show();
    }

    /**
     * 直接检测新版本
     */
    public void checkVersion(int time)
    {

        //更新地址
        int currentVersion = JT_phone_util.getAppVersionCode(context);
        // Replaces the placeholder in the field itself, so after the first call the placeholder is
        // gone and later calls on this instance resend the first version number; for example,
        // version code 42 yields current_version=42.
        updateUrl = updateUrl.replace("{version}", Integer.toString(currentVersion));

        // time is passed to SendDataTask unchanged; checkVersionSilence passes 60000.
        SendDataTask sendDataTask = new SendDataTask(context, updateUrl, null, SendDataTask.REQUEST_METHOD_GET, null, time)
        {

            // One Message per task, filled by whichever callback runs and then sent.
            private Message message = Message.obtain();

            @Override
            public void requestFail(int resultCode, String result)
            {
                JTLog.e(TAG, "检查产品版本Http连接失败，" + "code:" + resultCode + ", " + result);
                message.what = MSG_WHAT_REQUEST_FAIL;
                message.arg1 = resultCode;
                message.obj = result;
                dealUpdateHandler.sendMessage(message);
            }

            @Override
            public void requestSuccess(byte[] data)
            {
                // Decodes the reply with the platform default charset before parsing.
                String xml = new String(data);
                JTLog.v(TAG, xml);
                JT_xml_common_parser jt_xml_common_parser = new JT_xml_common_parser();
                CheckVersionBackData checkVersionBackData = jt_xml_common_parser.parse(xml);
                // The reply's own code travels in arg1, and the handler branches on it.
                message.arg1 = checkVersionBackData.code;
                message.obj = checkVersionBackData;
                dealUpdateHandler.sendMessage(message);
            }
        };
        sendDataTask.start();

    }

    /**
     * 静默检查版本升级
     */
    public void checkVersionSilence()
    {
        // Never reset, so once a silent check has run, later checkVersion calls on this instance
        // are silent too.
        isSilenceCheckVersion = true;
        checkVersion(60000);
    }

    public void setCheckVersionListener(onCheckVersionListener listener)
    {
        this.listener = listener;
    }

    private void saveSkipVersion(String skipVersion)
    {
        // The skip version is stored under one key, so skipping a newer version replaces the older
        // one; getSkipVersion returns null until a skip has been saved.
        SharedPreferences sharedPreferences = context.getSharedPreferences("VoiceBookSharedData", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("key_skip_update_version", skipVersion).commit();
    }

    private String getSkipVersion()
    {
        return context.getSharedPreferences("VoiceBookSharedData", Context.MODE_PRIVATE).getString("key_skip_update_version", null);
    }
}
