// Stand-in for the HciCloud speech SDK's Android TTSPlayer. No sound: play walks the text sentence
// by sentence on its own thread, reports each sentence's character span, waits a little per
// character (less at a higher "speed"), then turns idle and reports PLAYER_EVENT_END. States:
// 0 not initialised/released, 1 idle, 2 playing, 3 paused; pause/resume/stop/release change the
// state before they return, and nothing is reported after a stop.
package com.sinovoice.hcicloudsdk.android.tts.player;

import com.sinovoice.hcicloudsdk.player.TTSCommonPlayer.PlayerEvent;
import com.sinovoice.hcicloudsdk.player.TTSPlayerListener;

public class TTSPlayer {

    public static final int PLAYER_STATE_NOT_INIT = 0;
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSE = 3;

    /** Milliseconds per character at the normal speed 5. */
    private static final long MS_PER_CHAR = 5;
    /** Longest span reported at once, so a span stays shorter than a page. */
    private static final int MAX_SPAN = 100;

    private final Object lock = new Object();
    private int state = PLAYER_STATE_NOT_INIT;
    /** Bumped by every play, stop and release; a play thread runs only while it matches. */
    private int generation;
    private TTSPlayerListener listener;

    public void init(String initConfig, TTSPlayerListener listener) {
        synchronized (lock) {
            this.listener = listener;
            state = PLAYER_STATE_IDLE;
        }
    }

    public void setPlayerStopFlag(int flag) {
    }

    public int getPlayerState() {
        synchronized (lock) {
            return state;
        }
    }

    public boolean canStop() {
        synchronized (lock) {
            return state == PLAYER_STATE_PLAYING || state == PLAYER_STATE_PAUSE;
        }
    }

    public void play(final String text, String config) {
        final int myGeneration;
        synchronized (lock) {
            if (state != PLAYER_STATE_IDLE) {
                return;
            }
            state = PLAYER_STATE_PLAYING;
            myGeneration = ++generation;
        }
        final long msPerChar = msPerChar(config);
        new Thread("TTSPlayer") {
            public void run() {
                speak(text == null ? "" : text, msPerChar, myGeneration);
            }
        }.start();
    }

    public void pause() {
        synchronized (lock) {
            if (state == PLAYER_STATE_PLAYING) {
                state = PLAYER_STATE_PAUSE;
            }
        }
    }

    public void resume() {
        synchronized (lock) {
            if (state == PLAYER_STATE_PAUSE) {
                state = PLAYER_STATE_PLAYING;
                lock.notifyAll();
            }
        }
    }

    public void stop() {
        synchronized (lock) {
            if (state == PLAYER_STATE_PLAYING || state == PLAYER_STATE_PAUSE) {
                state = PLAYER_STATE_IDLE;
                generation++;
                lock.notifyAll();
            }
        }
    }

    public void release() {
        synchronized (lock) {
            state = PLAYER_STATE_NOT_INIT;
            generation++;
            lock.notifyAll();
        }
    }

    private void speak(String text, long msPerChar, int myGeneration) {
        int begin = 0;
        while (begin < text.length()) {
            int end = sentenceEnd(text, begin);
            TTSPlayerListener l;
            synchronized (lock) {
                if (generation != myGeneration) {
                    return;
                }
                l = listener;
            }
            l.onPlayerEventProgressChange(PlayerEvent.PLAYER_EVENT_PROGRESS, begin, end);
            if (!waitFor((end - begin) * msPerChar, myGeneration)) {
                return;
            }
            begin = end;
        }
        TTSPlayerListener l;
        synchronized (lock) {
            if (generation != myGeneration) {
                return;
            }
            state = PLAYER_STATE_IDLE;
            l = listener;
        }
        l.onPlayerEventStateChange(PlayerEvent.PLAYER_EVENT_END);
    }

    /** Waits the given playing time, not counting pauses; false once stopped or released. */
    private boolean waitFor(long millis, int myGeneration) {
        synchronized (lock) {
            long left = millis;
            while (generation == myGeneration && (left > 0 || state == PLAYER_STATE_PAUSE)) {
                try {
                    if (state == PLAYER_STATE_PAUSE) {
                        lock.wait();
                    } else {
                        long start = System.currentTimeMillis();
                        lock.wait(left);
                        left -= System.currentTimeMillis() - start;
                    }
                } catch (InterruptedException e) {
                    return false;
                }
            }
            return generation == myGeneration;
        }
    }

    private static int sentenceEnd(String text, int begin) {
        int limit = Math.min(text.length(), begin + MAX_SPAN);
        for (int i = begin; i < limit; i++) {
            if ("。！？；!?;\n".indexOf(text.charAt(i)) >= 0) {
                return i + 1;
            }
        }
        return limit;
    }

    /** "speed" runs from 0 to 9.9, 5 being normal; faster speech waits less per character. */
    private static long msPerChar(String config) {
        float speed = 5;
        if (config != null) {
            for (String param : config.split(",")) {
                if (param.startsWith("speed=")) {
                    try {
                        speed = Float.parseFloat(param.substring(6));
                    } catch (NumberFormatException e) {
                        // keeps the normal speed
                    }
                }
            }
        }
        speed = Math.max(0, Math.min(9.9f, speed));
        return Math.round(MS_PER_CHAR * (10 - speed) / 5);
    }
}
