// Stand-in for the HciCloud speech SDK's voice input dialog (JTAsrRecorderDialog). There is no
// recorder here: show() shows the dialog with that message and reports it through onError.
package com.sinovoice.hcicloudui.recorder;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import java.util.ArrayList;

public class JTAsrRecorderDialog extends Dialog {

    public static final int ERROR_NO_RECORDER = 1;
    private static final String MSG_NO_RECORDER = "没有可用的录音设备";

    public interface JTAsrListener {
        void onError(int errorCode, String msg);

        void onProcess(ArrayList<String> partialResult);

        void onResult(ArrayList<String> result);
    }

    private final JTAsrListener listener;

    public JTAsrRecorderDialog(Context context, String initConfig, JTAsrListener listener) {
        super(context);
        this.listener = listener;
        TextView message = new TextView(context);
        message.setText(MSG_NO_RECORDER);
        setContentView(message);
    }

    /**
     * Both arguments go unused and no result ever arrives, whereas the SDK dialog records speech
     * and recognises it with them.
     */
    public void show(String recogConfig, String grammar) {
        show();
        listener.onError(ERROR_NO_RECORDER, MSG_NO_RECORDER);
    }

    public void destroy() {
        dismiss();
    }
}
