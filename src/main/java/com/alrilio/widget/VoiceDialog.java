/*
 * Configures the superclass recorder dialog for cloud free-talk recognition. getInitParam builds
 * the init string passed to the super constructor, and getRecogParam builds the per-recognition
 * settings string, with the book domain and a maxSeconds of 20.
 */
package com.alrilio.widget;

import android.content.Context;

import com.sinovoice.hcicloudsdk.common.asr.AsrConfig;
import com.sinovoice.hcicloudsdk.common.asr.AsrInitParam;
import com.sinovoice.hcicloudui.recorder.JTAsrRecorderDialog;

public class VoiceDialog extends JTAsrRecorderDialog {

    public VoiceDialog(Context context, JTAsrListener jtAsrListener) {
        super(context, getInitParam(context), jtAsrListener);
    }

    /**
     * Static because it is evaluated as a super constructor argument, before the instance exists.
     */
    public static String getInitParam(Context context) {

        String packagePath = context.getApplicationContext().getFilesDir().getAbsolutePath();
        // Example: a files dir of /data/data/app/files becomes /data/data/app/lib; replace changes
        // every occurrence of files in the path.
        String dataPath = packagePath.replace("files", "lib");

        AsrInitParam asrInitParam = new AsrInitParam();
        asrInitParam.addParam("dataPath", dataPath);
        asrInitParam.addParam("initCapKeys", "asr.cloud.freetalk");
        asrInitParam.addParam("fileFlag", "android_so");

        return asrInitParam.getStringConfig();
    }

    public String getRecogParam() {

        AsrConfig asrConfig = new AsrConfig();
        asrConfig.addParam("audioFormat", "pcm16k16bit");
        asrConfig.addParam("capKey", "asr.cloud.freetalk");
        asrConfig.addParam("domain", "book");
        asrConfig.addParam("maxSeconds", "20");

        // 句首静音等待时长
        asrConfig.addParam("vadHead", "15000");
        // 句尾静音等待时长
        asrConfig.addParam("vadTail", "1000");
        asrConfig.addParam("realtime", "yes");

        // Speex编码压缩
        asrConfig.addParam("encode", "speex");

        return asrConfig.getStringConfig();
    }
}
