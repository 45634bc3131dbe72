/*
 * Holds the fixed base URL from which TTS content is downloaded.
 */
package com.alrilio.tts;

public class TtsConsts {
    public static final String TTS_DOWNLOAD_URL = "http://tts.example:8090/Content/Android/";
}
