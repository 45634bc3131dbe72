/*
 * Configures the superclass recorder dialog for cloud free-talk recognition with the same init
 * string as VoiceDialog. Its recognition settings differ from VoiceDialog's: no domain, a
 * maxSeconds of 25 instead of 20, and punctuation added to results.
 */
package com.alrilio.widget;

import android.content.Context;

import com.sinovoice.hcicloudsdk.common.asr.AsrConfig;
import com.sinovoice.hcicloudsdk.common.asr.AsrInitParam;
import com.sinovoice.hcicloudui.recorder.JTAsrRecorderDialog;

public class VoiceDialogOfFreetalk extends JTAsrRecorderDialog {

    public VoiceDialogOfFreetalk(Context context, JTAsrListener jtAsrListener) {
        super(context, getInitParam(context), jtAsrListener);
    }

    /**
     * Static because the super constructor call needs it before the instance exists; dataPath is
     * the files dir path with every files turned into lib, e.g. /data/data/app/files to
     * /data/data/app/lib.
     */
    public static String getInitParam(Context context) {
        String packagePath = context.getApplicationContext().getFilesDir().getAbsolutePath();
        String dataPath = packagePath.replace("files", "lib");

        AsrInitParam asrInitParam = new AsrInitParam();
        asrInitParam.addParam("dataPath", dataPath);
        asrInitParam.addParam("initCapKeys", "asr.cloud.freetalk");
        asrInitParam.addParam("fileFlag", "android_so");
        return asrInitParam.getStringConfig();
    }

    /**
     * Builds a fresh AsrConfig on each call, so the returned string always carries these fixed
     * settings.
     */
    public String getRecogParam() {
        AsrConfig asrConfig = new AsrConfig();
        asrConfig.addParam("audioFormat", "pcm16k16bit");
        asrConfig.addParam("capKey", "asr.cloud.freetalk");
        asrConfig.addParam("maxSeconds", "25");

        // 句首静音等待时长
        asrConfig.addParam("vadHead", "15000");
        // 句尾静音等待时长
        asrConfig.addParam("vadTail", "1000");
        // 结果返回方式
        asrConfig.addParam("realtime", "yes");

        // 添加标点符号
        asrConfig.addParam("addPunc", "yes");

        // Speex编码压缩
        asrConfig.addParam("encode", "speex");

        return asrConfig.getStringConfig();
    }

}
