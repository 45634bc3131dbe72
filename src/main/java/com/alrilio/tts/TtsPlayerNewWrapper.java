/*
 * Reads a text file aloud through the SDK's TTSPlayer in chunks and reports progress by broadcast.
 * Public calls record state and post command messages to m_TTSEventHandler, which handles them one
 * at a time, in order, on the thread that built the wrapper, and drives the player there; playFile
 * also loads the first chunk on the caller's thread. loadReadingContent reads about 3000
 * characters starting at a byte offset in the file. The player listener turns spoken character
 * ranges back into byte offsets and broadcasts them. At each end of speech it either broadcasts
 * completion or posts a seek to the next chunk. initTTSLib must run before any playback, because
 * its INIT command is what creates the player.
 */
package com.alrilio.tts;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sinovoice.hcicloudsdk.android.tts.player.TTSPlayer;
import com.sinovoice.hcicloudsdk.common.tts.TtsConfig;
import com.sinovoice.hcicloudsdk.common.tts.TtsInitParam;
import com.sinovoice.hcicloudsdk.player.TTSCommonPlayer;
import com.sinovoice.hcicloudsdk.player.TTSPlayerListener;
import com.sinovoice.util.debug.JTAssert;
import com.sinovoice.util.debug.JTLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class TtsPlayerNewWrapper {

	/**
	 * Log tag taken from the runtime class name, so a subclass logs under its own name.
	 */
	private final String TAG = getClass().getSimpleName();

	//导入入本地TTS播放库的模块标识
    public static final String CAP_KEY_NAME_MAN = "tts.local.baisong_barron.v6";
    public static final String CAP_KEY_NAME_WOMAN = "tts.local.xiaokun_cameal.v6";
    public static final String CAP_KEY_NAME_CHILDREN = "tts.local.xixi_xixi.v6";
    public static final String CAP_KEY_NAME_YUEYU = "tts.local.shuyi.v6";
    //TTS参数值speedUp的四个等级值
    public static final int PARAM_KEY_SPEED_UP_0 = 0;
    public static final int PARAM_KEY_SPEED_UP_1 = 1;
    public static final int PARAM_KEY_SPEED_UP_2 = 2;
    public static final int PARAM_KEY_SPEED_UP_3 = 3;
    //本地声音类型
    private static final int VOICE_TYPE_INDEX_MAN = 0;
    private static final int VOICE_TYPE_INDEX_WOMAN = 1;
    private static final int VOICE_TYPE_INDEX_CHILDREN = 2;
    private static final int VOICE_TYPE_INDEX_YUEYU = 3;
    //本地模块数组
    public static final String[] TTS_LOCAL_LANGUAGES = {"阳刚男声", "甜美女声", "可爱宝宝", "粤语"};
    /**
     * Parallel to TTS_LOCAL_LANGUAGES: the display name at index i belongs to the cap key at index
     * i, and indexes 0 to 3 match the VOICE_TYPE_INDEX constants.
     */
    public static final String[] TTS_LOCAL_CAPACITY = {CAP_KEY_NAME_MAN, CAP_KEY_NAME_WOMAN, CAP_KEY_NAME_CHILDREN, CAP_KEY_NAME_YUEYU};
    //云模块数组
    public static final String[] TTS_CLOUD_LANGUAGES = {"中文女声", "中文男声", "中文粤语女声", "西班牙语男声", "英式英语女声", "英式英语男声", "美式英语女声", "美式英语男声", "法语女声", "法语男声", "德语女声", "德语男声", "日语女声", "韩语男声", "泰语女声", "俄语女声", "西班牙语女声", "葡萄牙语女声", "阿拉伯语男声", "印尼语女声", "意大利语女声"};
    /**
     * Parallel to TTS_CLOUD_LANGUAGES; both hold 21 entries, so a stored CloudVoiceType must lie
     * in 0 to 20 or getTTSConfig throws.
     */
    public static final String[] TTS_CLOUD_CAPACITY = {"tts.cloud.xiaokun", "tts.cloud.haobo", "tts.cloud.xiaojie", "tts.cloud.diego", "tts.cloud.serena", "tts.cloud.daniel", "tts.cloud.julie", "tts.cloud.paul", "tts.cloud.audrey-ml", "tts.cloud.thomas", "tts.cloud.steffi", "tts.cloud.sebastien", "tts.cloud.misaki", "tts.cloud.junwoo", "tts.cloud.narisa", "tts.cloud.milena", "tts.cloud.violeta", "tts.cloud.vera", "tts.cloud.maged", "tts.cloud.damayanti", "tts.cloud.alice-ml"};

    //播放状态命令
    public static final String TTS_COMMAND = "tts_command";
    /**
     * These values travel as Message.what to m_TTSEventHandler.
     */
    public static final int COMMAND_STOP = 0;
    public static final int COMMAND_PLAY = 1;
    public static final int COMMAND_PAUSE = 2;
    public static final int COMMAND_RESUME = 3;
    public static final int COMMAND_RELEASE = 4;
    public static final int COMMAND_INIT = 5;
    public static final int COMMAND_REINIT = 6;
    public static final int COMMAND_SEEK = 7;
    public static final int COMMAND_ONLINE_OFFLINE_SWITCH = 8;

    //播放事件
    public static final String EVENT_TTS_COMPLETE_ACTION = "com.sinovoice.action.OnTTSCompleteBroadcast";
    public static final String EVENT_TTS_ERROR = "com.sinovoice.action.onPlayerEventPlayerError";
    public static final String EVENT_OUTPUT_CALLBACK_ACTION = "com.sinovoice.action.OnOutputCallBackBroadcast";
    public static final String TTS_ERROR_CODE = "TTS_ERROR_CODE";

    //离线TTS参数
    private final String INIT_CAP_KEYS = "tts.local.xiaokun_cameal.v6";
    public static final String DOWNLOAD_HCI_RESOURCE_PATH = "/alrilio/voicebook/lib/";
    public static final String TTS_READING_START_POSITION = "TTS_READING_START_POSITION";
    public static final String TTS_READING_END_POSITION = "TTS_READING_END_POSITION";

    /**
     * Preferences read by getTTSConfig on every play: voice index, speed and speedUp.
     */
    private SharedPreferences mSharedData;

    //TTS命令同步锁
    private static final Object ttsLock = new Object();
    private Context context;

    //朗读起始位置指针
    private long readingStartPosition;
    //朗读结束位置指针
    private long readingEndPosition;

    //语音播放接口
    private TTSPlayer m_TTSPlayer;

    private File playFile;
    private String playFilePath;
    private String playFileEncoding;
    private String playText;
    private boolean isCloudTTS;
    /**
     * Overwritten from preferences each time getTTSConfig builds a config.
     */
    private String currCapKey = "tts.local.xiaokun_cameal.v6";
    private float speed = 5.0f;

    //TTS云本地模式切换时是否是手动点击
    private boolean manualOperate;

    /**
     * Byte offset in the file where the current playText begins; progress offsets are computed
     * relative to it.
     */
    private long paragraphStartPosition;

    /**
     * Written by loadReadingContent: true when the last chunk reached end of file, which tells the
     * END handler to broadcast completion instead of loading more.
     */
    private boolean loadTextOver;
    //TTS初始化所需资源文件地址
    private String ttsDirPath;

    /**
     * Maps 0 to 3 to the local cap keys; any other position trips JTAssert and, if that returns,
     * yields null.
     */
    public static String getCapkey(int position) {
        String capkey = null;
        switch (position) {
            case VOICE_TYPE_INDEX_MAN:
                capkey = CAP_KEY_NAME_MAN;
                break;
            case VOICE_TYPE_INDEX_WOMAN:
                capkey = CAP_KEY_NAME_WOMAN;
                break;
            case VOICE_TYPE_INDEX_CHILDREN:
                capkey = CAP_KEY_NAME_CHILDREN;
                break;
            case VOICE_TYPE_INDEX_YUEYU:
                capkey = CAP_KEY_NAME_YUEYU;
                break;
            default:
                JTAssert.assertTrue("未定义的position.", false);
                break;
        }
        return capkey;
    }

    public TtsPlayerNewWrapper(Context context) {
        super();
        this.context = context;
        // Reads and writes go to the private preferences file shared under this name.
        mSharedData = context.getSharedPreferences("VoiceBookSharedData", Context.MODE_PRIVATE);
    }

    /**
     * 返回本地TTS播放语音类别
     */
    public String[] getVoiceTypesNameArray() {
        return TTS_LOCAL_LANGUAGES;
    }

    //处理文件播放事件
    private TTSPlayerListener m_Listener = new TTSPlayerListener() {

        /** 播放错误 */
        public void onPlayerEventPlayerError(
                TTSCommonPlayer.PlayerEvent eventID, int errorCode) {
            JTLog.e(TAG, eventID.toString() + "errorCode:" + errorCode);
            Log.i(TAG, "player event->" + eventID + " error code->" + errorCode);
            Intent intent = new Intent(EVENT_TTS_ERROR);
            intent.putExtra(TTS_ERROR_CODE, errorCode);
            context.sendBroadcast(intent);
            // Later configs fall back to local voices, and the END event that may follow the error
            // is treated as manual so no next chunk is loaded.
            isCloudTTS = false;
            manualOperate = true;
        }

        /** 进度回调 */
        public void onPlayerEventProgressChange(
                TTSCommonPlayer.PlayerEvent eventID, int iBeginPos, int iEndPos) {
            // Clamping keeps substring in range; for example, with playText of length 10, begin -2
            // and end 15 become 0 and 10.
            try {
                // 开始位置不能小于0
                int startReading = 0 > iBeginPos ? 0 : iBeginPos;
                // 开始位置不能大于播放内容的长度
                startReading = startReading > playText.length() ? playText.length() : startReading;
                // 结束位置不能小于开始位置
                int endReading = startReading > iEndPos ? startReading : iEndPos;
                // 结束位置不能大于播放内容的长度
                endReading = endReading > playText.length() ? playText.length() : endReading;
                // 得到朗读起始位置和结束
                String readText = playText.substring(startReading, endReading);
                // Character positions are converted to byte offsets in the file's encoding: with
                // paragraphStartPosition 300 and an encoding of three bytes per character, a begin
                // of 4 characters gives 312, and a 2-character span ends at 318.
                readingStartPosition = paragraphStartPosition + playText.substring(0, startReading).getBytes(playFileEncoding).length;
                readingEndPosition = readingStartPosition + readText.getBytes(playFileEncoding).length;

                Intent intent = new Intent(EVENT_OUTPUT_CALLBACK_ACTION);
                intent.putExtra(TTS_READING_START_POSITION, readingStartPosition);
                intent.putExtra(TTS_READING_END_POSITION, readingEndPosition);
                context.sendBroadcast(intent);
                // Leaves the field at the end of the reported span; the next callback recomputes
                // both values from paragraphStartPosition anyway.
                readingStartPosition = readingEndPosition;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // 播放状态发生改变
        public void onPlayerEventStateChange(
                TTSCommonPlayer.PlayerEvent eventID) {
            Log.i(TAG, "player event state change->" + eventID);
            // 播放结束
            if (eventID == TTSCommonPlayer.PlayerEvent.PLAYER_EVENT_END) {
                // A stop that manualStop or an error requested ends playback here without loading
                // further text, and the flag is reset for the next end.
                if (manualOperate) {
                    manualOperate = false;
                } else {
                    if (loadTextOver) {
                        Intent intent = new Intent(EVENT_TTS_COMPLETE_ACTION);
                        context.sendBroadcast(intent);
                    } else {
                        // 本段读完，继续加载并播放下一段
                        try {
                            // Advances by the byte length of the chunk just spoken: a
                            // 2500-character chunk at two bytes per character moves the start from
                            // 0 to 5000, and changeReadingPosition then posts STOP and SEEK for
                            // that offset.
                            paragraphStartPosition += playText.getBytes(playFileEncoding).length;
                            readingStartPosition = paragraphStartPosition;
                            changeReadingPosition(readingStartPosition);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    };

    /**
     * 导入TTS的本地lib文件库
     */
    public void initTTSLib(int position) {
        JTLog.v(TAG, "position:" + position);
        currCapKey = getCapkey(position);
        // ttsDirPath must be set before INIT is handled, because INIT passes it as dataPath.
        initTtsDirPath(currCapKey);
        init();
    }

    private void init() {
        synchronized (ttsLock) {
            Message msg = new Message();
            msg.what = TtsPlayerNewWrapper.COMMAND_INIT;
            // The player is created later on the handler thread, so m_TTSPlayer may still be null
            // right after this returns, and pause, resume, switchPlayMode and release do nothing
            // until then.
            m_TTSEventHandler.sendMessage(msg);
        }
    }

    /**
     * 播放事件的处理
     */
    private Handler m_TTSEventHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 初始化离线播放器
                case COMMAND_INIT: {
                    // Each INIT builds a fresh player and replaces the field; the listener reports
                    // events for it.
                    m_TTSPlayer = new TTSPlayer();
                    TtsInitParam param = new TtsInitParam();
                    param.addParam("dataPath", ttsDirPath);
                    param.addParam("fileFlag", "android_so");
                    Log.i(TAG, "初始化TTS参数：" + param.getStringConfig());
                    m_TTSPlayer.init(param.getStringConfig(), m_Listener);
                    m_TTSPlayer.setPlayerStopFlag(0);
                    Log.i(TAG, "TTSPLAYER state:" + m_TTSPlayer.getPlayerState());

                }
                break;
                // 开始播放（仅在空闲状态1时）
                case COMMAND_PLAY: {
                    // PLAY only starts from the idle state; in any other state the request is
                    // logged and dropped.
                    if (m_TTSPlayer != null && m_TTSPlayer.getPlayerState() == TTSPlayer.PLAYER_STATE_IDLE) {
                        Log.i(TAG, "" + getTTSConfig());
                        m_TTSPlayer.play(playText, getTTSConfig());
                    } else {
                        Log.i(TAG, "播放失败:" + getPlayerState());
                    }
                }
                break;
                //停止播放
                case COMMAND_STOP: {
                    if (m_TTSPlayer != null && m_TTSPlayer.canStop()) {
                        m_TTSPlayer.stop();
                    }
                    // Cleared here when the handler runs STOP, which can be before or after the
                    // END event that the stop produces.
                    manualOperate = false;
                }
                break;
                // 暂停播放（仅在播放状态2时）
                case COMMAND_PAUSE: {
                    if (m_TTSPlayer != null && m_TTSPlayer.getPlayerState() == TTSPlayer.PLAYER_STATE_PLAYING) {
                        m_TTSPlayer.pause();
                    }
                }
                break;
                // 恢复播放（仅在暂停状态3时）
                case COMMAND_RESUME: {
                    if (m_TTSPlayer != null && m_TTSPlayer.getPlayerState() == TTSPlayer.PLAYER_STATE_PAUSE) {
                        m_TTSPlayer.resume();
                    }
                }
                break;
                // 释放播放器（状态0为未初始化）
                case COMMAND_RELEASE:
                    if (m_TTSPlayer != null && m_TTSPlayer.getPlayerState() != TTSPlayer.PLAYER_STATE_NOT_INIT) {
                        // Release runs off the handler thread so the handler is not blocked.
                        // m_TTSPlayer stays non-null afterwards. The thread releases the player of
                        // this command, not one that a later INIT has put in the field.
                        final TTSPlayer player = m_TTSPlayer;
                        new Thread() {
                            public void run() {
                                player.release();
                            }
                        }.start();
                    } else {
                        System.out.println("释放命令没执行！");
                    }
                    break;
                case COMMAND_SEEK: {
                    // SEEK and the online/offline switch reload a chunk from the byte offset in
                    // msg.obj; they play it only if the preceding STOP has already left the player
                    // idle.
                    readingStartPosition = (Long) msg.obj;
                    paragraphStartPosition = readingStartPosition;
                    playText = loadReadingContent(playFile, readingStartPosition, playFileEncoding, MAX_PLAY_TEXT_LENGTH);
                    if (m_TTSPlayer != null && m_TTSPlayer.getPlayerState() == TTSPlayer.PLAYER_STATE_IDLE) {
                        m_TTSPlayer.play(playText, getTTSConfig());
                    }
                }
                break;
                case COMMAND_ONLINE_OFFLINE_SWITCH:
                    readingStartPosition = (Long) msg.obj;
                    paragraphStartPosition = readingStartPosition;
                    playText = loadReadingContent(playFile, readingStartPosition, playFileEncoding, MAX_PLAY_TEXT_LENGTH);
                    if (m_TTSPlayer != null && m_TTSPlayer.getPlayerState() == TTSPlayer.PLAYER_STATE_IDLE) {
                        m_TTSPlayer.play(playText, getTTSConfig());
                    }
                // The switch case has no break of its own and continues into default, which only
                // breaks.
                default:
                    break;
            }
        }
    };

    /**
     * Builds the play config: the voice comes from stored preferences rather than from the
     * constructor arguments. The cloud speed is truncated to an integer, so 5.7 is sent as "5".
     * The local speed is sent as "5.7" together with speedUp, whose default is level 2.
     */
    private String getTTSConfig() {
        //读文本API接口的配置类
        TtsConfig ttsConfig = new TtsConfig();
        // 音频格式为PCM格式,采样率:16kHz,采样精度:16bit
        ttsConfig.addParam("audioFormat", "pcm16k16bit");
        if (isCloudTTS) {
            int cloudVoiceType = mSharedData.getInt("CloudVoiceType", 0);
            // A stored index outside the array stops playback with an exception instead of sending
            // a wrong cap key.
            if (cloudVoiceType < 0 || cloudVoiceType > TTS_CLOUD_CAPACITY.length - 1) {
                throw new IndexOutOfBoundsException();
            }
            currCapKey = TTS_CLOUD_CAPACITY[cloudVoiceType];
        } else {
            int localVoiceType = mSharedData.getInt("LocalVoiceType", VOICE_TYPE_INDEX_WOMAN);
            if (localVoiceType < 0 || localVoiceType > TTS_LOCAL_CAPACITY.length - 1) {
                throw new IndexOutOfBoundsException();
            }
            currCapKey = TTS_LOCAL_CAPACITY[localVoiceType];
        }
        float speed = mSharedData.getFloat("VoiceSpeedFloat", 5.0f);
        // 文档播放使用的模块
        ttsConfig.addParam("capKey", currCapKey);
        ttsConfig.addParam("digitMode", "auto_number");
        if (isCloudTTS) {
            ttsConfig.addParam("speed", Integer.toString((int) speed));
        } else {
            ttsConfig.addParam("speed", Float.toString(speed));
            ttsConfig.addParam("speedUp", String.valueOf(mSharedData.getInt("VoiceSpeedUp", PARAM_KEY_SPEED_UP_2)));
        }
        Log.i(TAG, "" + ttsConfig.getStringConfig());
        return ttsConfig.getStringConfig();
    }

    /**
     * 设置播放语音的速度
     *
     * @param aSpeed 输入0～9.9之间的数字，其它在范围之外，则断言失败
     */
    public void setVoiceSpeed(float aSpeed) {
        // Accepts 0 through 9.9 inclusive, as checked by JTAssert, and stores the value in the
        // speed field.
        JTAssert.assertTrue("speed value is out of range.", aSpeed >= 0 && aSpeed <= 9.9);
        speed = aSpeed;
    }

    /**
     * 从指定字节位置开始播放文本文件
     *
     * @param isCloudTTS 是否使用云TTS
     */
    public void playFile(String aFilePath, long readingStartPosition, String playFileEncoding, boolean isCloudTTS) {
        playFilePath = aFilePath;
        playFile = new File(aFilePath);
        this.readingStartPosition = readingStartPosition;
        paragraphStartPosition = readingStartPosition;
        this.playFileEncoding = playFileEncoding;
        this.isCloudTTS = isCloudTTS;
        // The file is read on the caller's thread before PLAY is posted, so the handler plays the
        // chunk that was set up here.
        playText = loadReadingContent(playFile, readingStartPosition, playFileEncoding, MAX_PLAY_TEXT_LENGTH);
        play();
    }

    public void playFile(String aFilePath, long readingStartPosition, String playFileEncoding) {
        playFile(aFilePath, readingStartPosition, playFileEncoding, false);
    }

    public void changeReadingPosition(long readingPosition) {
        synchronized (ttsLock) {

            // STOP is queued ahead of SEEK on the same handler, so the old speech is stopped
            // before the new chunk is loaded and played.
            Message stopMsg = new Message();
            stopMsg.what = TtsPlayerNewWrapper.COMMAND_STOP;
            m_TTSEventHandler.sendMessage(stopMsg);

            Message msg = new Message();
            msg.what = TtsPlayerNewWrapper.COMMAND_SEEK;
            msg.obj = readingPosition;
            m_TTSEventHandler.sendMessage(msg);
        }
    }

    public void switchPlayMode(long readingPosition, String playFileEncoding, boolean isCloudTTS) {
        JTLog.i(TAG, "switchPlayMode()");
        if (m_TTSPlayer != null) {
            synchronized (ttsLock) {
                // manualStop resets isCloudTTS to false, so the requested mode is assigned after
                // it; in the other order the switch would always end up local.
                manualStop();
                this.isCloudTTS = isCloudTTS;
                // A null or empty encoding keeps the one set by playFile.
                if (playFileEncoding != null && playFileEncoding.length() > 0) {
                    this.playFileEncoding = playFileEncoding;
                }
                Message msg = new Message();
                msg.what = TtsPlayerNewWrapper.COMMAND_ONLINE_OFFLINE_SWITCH;
                msg.obj = readingPosition;
                m_TTSEventHandler.sendMessage(msg);
            }
        }
    }

    public void setIsCloudTTS(boolean isCloudTTS) {
        this.isCloudTTS = isCloudTTS;
    }

    public void manualStop() {
        // Set before STOP is posted so that the END event triggered by the stop does not load the
        // next chunk.
        manualOperate = true;
        isCloudTTS = false;
        synchronized (ttsLock) {
            Message msg = new Message();
            msg.what = TtsPlayerNewWrapper.COMMAND_STOP;
            m_TTSEventHandler.sendMessage(msg);
        }
    }

    /**
     * 播放
     */
    private void play() {
        synchronized (ttsLock) {
            Message msg = new Message();
            msg.what = TtsPlayerNewWrapper.COMMAND_PLAY;
            m_TTSEventHandler.sendMessage(msg);
        }
    }

    /**
     * 暂停播放
     */
    public void pause() {
        JTLog.i(TAG, "pause()");
        if (m_TTSPlayer != null) {
            synchronized (ttsLock) {
                Message msg = new Message();
                msg.what = TtsPlayerNewWrapper.COMMAND_PAUSE;
                m_TTSEventHandler.sendMessage(msg);
            }
        }
    }

    /**
     * 恢复播放
     */
    public void resume() {
        JTLog.i(TAG, "resume()");
        if (m_TTSPlayer != null) {
            synchronized (ttsLock) {
                Message msg = new Message();
                msg.what = TtsPlayerNewWrapper.COMMAND_RESUME;
                m_TTSEventHandler.sendMessage(msg);
            }
        }
    }

    public TTSPlayer getPlayer() {
        return m_TTSPlayer;
    }

    public int getPlayerState() {
        // Returns 0 while no player exists, the value the RELEASE comment treats as not
        // initialised.
        int ttsState = 0;
        if (m_TTSPlayer != null) {
            ttsState = m_TTSPlayer.getPlayerState();
        }
        return ttsState;
    }


    /**
     * TTS播放资源释放
     */
    public void release() {
        JTLog.i(TAG, "release()");
        if (m_TTSPlayer != null) {
            synchronized (ttsLock) {
                // STOP is queued before RELEASE, so the player is stopped before it is released.
                manualStop();
                Message msg = new Message();
                msg.what = TtsPlayerNewWrapper.COMMAND_RELEASE;
                m_TTSEventHandler.sendMessage(msg);
            }
        }
    }

    public int getState() {
        // Unlike getPlayerState, this needs the player to exist, that is, INIT must already have
        // been handled.
        return m_TTSPlayer.getPlayerState();
    }

    private static final int MAX_PLAY_TEXT_LENGTH = 3000;

    /**
     * Skips startPos bytes, then decodes characters one by one until end of file or until
     * maxLength + 1 characters have been read. When the limit is hit, the text is cut after the
     * last newline: with 3001 characters read and the last newline at 2500, the first 2500 are
     * returned. With no newline, all 3001 are returned. On an exception it returns an empty
     * string.
     */
    private String loadReadingContent(File textFile, long startPos, String encoding, int maxLength) {
        InputStreamReader reader = null;
        String textContent = "";
        try {
            FileInputStream stream = new FileInputStream(textFile);
            // 按字节跳到起始位置
            stream.skip(startPos);
            reader = new InputStreamReader(stream, encoding);
            // 需要读取到的内容
            StringBuilder readTextContent = new StringBuilder();
            // 是否需要断句
            int separatePos = 0;
            // 读取到的内容的长度
            int endPos = 0;
            while (true) {
                // The check precedes the read, so at most maxLength + 1 characters are read;
                // because of that, endPos not above maxLength below means end of file was reached.
                if (endPos > maxLength) {
                    break;
                }
                int iRead = reader.read();
                // Every successful read resets this to false, so a chunk cut at the limit leaves
                // it false and the END handler will load the next chunk.
                loadTextOver = iRead == -1;
                if (loadTextOver) {
                    break;
                }
                char cRead = (char) iRead;
                readTextContent.append(cRead);
                endPos++;
                if (cRead == '\n') {
                    // Holds the count of characters up to and including the latest newline, used
                    // below as the cut point.
                    separatePos = endPos;
                }
            }

            // The whole text is kept when end of file was reached or when no newline was found.
            if (endPos <= maxLength || separatePos <= 0) {
                textContent = readTextContent.toString();
            } else {
                textContent = readTextContent.substring(0, separatePos);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Log.i(TAG, "加载完一段[" + startPos + ", " + maxLength + "]");
        }
        return textContent;
    }

    private void initTtsDirPath(String currCapKey) {
        if (currCapKey.equals(INIT_CAP_KEYS)) {
            // Only this cap key loads its resources from the app's own lib directory; every other
            // key uses the download directory on external storage.
            ttsDirPath = "/data/data/" + context.getPackageName() + "/lib/";
        } else {
            ttsDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + DOWNLOAD_HCI_RESOURCE_PATH;
        }
    }

    /**
     * Same choice as initTtsDirPath, for callers that have a Context but no wrapper instance.
     */
    public static String getTtsDirPath(Context context, String currCapKey) {
        String path;
        if (currCapKey.equals(CAP_KEY_NAME_WOMAN)) {
            path = "/data/data/" + context.getPackageName() + "/lib/";
        } else {
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + DOWNLOAD_HCI_RESOURCE_PATH;
        }
        return path;
    }

    /**
     * Instance variant of the static method above that uses the wrapper's own context.
     */
    public String getTtsDirPath(String currCapKey) {
        String path;
        if (currCapKey.equals(CAP_KEY_NAME_WOMAN)) {
            path = "/data/data/" + context.getPackageName() + "/lib/";
        } else {
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + DOWNLOAD_HCI_RESOURCE_PATH;
        }
        return path;
    }
}
