/*
 * Drives TtsPlayerNewWrapper under Robolectric. Settings go into the "VoiceBookSharedData"
 * preferences, initTTSLib makes a player, and playFile reads a GBK text file. The wrapper
 * broadcasts each spoken span and the end of the book. The main test collects those broadcasts
 * through a registered receiver and checks that the spans tile the file's bytes exactly. The other
 * tests check that playFile before initTTSLib is ignored, and that release followed by a new
 * initTTSLib stops only the earlier player.
 */
package com.alrilio.tts;

import static com.alrilio.MainLooperWait.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sinovoice.hcicloudsdk.android.tts.player.TTSPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TtsPlayerNewWrapperTest {

    @Test
    public void readsAGbkFileAloudSentenceBySentenceAndBroadcastsItsByteOffsetsAndTheEnd() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the fastest speed, so the stand-in player hardly waits between sentences
        context.getSharedPreferences("VoiceBookSharedData", Context.MODE_PRIVATE).edit()
                .putInt("LocalVoiceType", 1).putFloat("VoiceSpeedFloat", 9.9f).commit();
        // more than one 3000-character segment, so the wrapper also loads and plays the next one
        StringBuilder text = new StringBuilder();
        // Appends numbered lines until the text passes 4000 characters. Each line holds two
        // sentence ends and a newline.
        for (int i = 0; text.length() < 4000; i++) {
            text.append("\u8fd9\u662f\u7b2c").append(i).append("\u53e5\u8bdd\u3002\u98ce\u7b5d\u98de\u8d77\u6765\u4e86\uff01\n");
        }
        File book = new File(context.getFilesDir(), "book.txt");
        FileOutputStream out = new FileOutputStream(book);
        // Written as GBK, so the broadcast positions are byte offsets in that encoding, not
        // character indexes.
        out.write(text.toString().getBytes("GBK"));
        out.close();

        // Each entry holds a start and end byte offset, with -1 where the extra is absent.
        final List<long[]> spans = new ArrayList<long[]>();
        final boolean[] complete = new boolean[1];
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (TtsPlayerNewWrapper.EVENT_TTS_COMPLETE_ACTION.equals(intent.getAction())) {
                    complete[0] = true;
                } else {
                    spans.add(new long[] { intent.getLongExtra(TtsPlayerNewWrapper.TTS_READING_START_POSITION, -1),
                            intent.getLongExtra(TtsPlayerNewWrapper.TTS_READING_END_POSITION, -1) });
                }
            }
        }, filter(TtsPlayerNewWrapper.EVENT_OUTPUT_CALLBACK_ACTION, TtsPlayerNewWrapper.EVENT_TTS_COMPLETE_ACTION));

        TtsPlayerNewWrapper wrapper = new TtsPlayerNewWrapper(context);
        wrapper.initTTSLib(1);
        // Playback starts at byte 0, which is why the first span's start is checked against 0.
        wrapper.playFile(book.getPath(), 0, "GBK", false);
        // Allows up to 20 seconds, since the whole file is spoken sentence by sentence.
        await(20000, () -> complete[0]);
        assertTrue("no end of book", complete[0]);

        // one broadcast per sentence (and per line end), back to back from 0 to the file's end
        byte[] bytes = Files.readAllBytes(book.toPath());
        long expectedStart = 0;
        for (long[] span : spans) {
            assertEquals(expectedStart, span[0]);
            // Decodes exactly the span's bytes; a span that split a two-byte character would fail
            // the ending check below.
            String spoken = new String(bytes, (int) span[0], (int) (span[1] - span[0]), Charset.forName("GBK"));
            assertTrue(spoken, spoken.equals("\n") || spoken.endsWith("\u3002") || spoken.endsWith("\uff01"));
            expectedStart = span[1];
        }
        // The last span must end at the file length, so no bytes are skipped or left unspoken.
        assertEquals(bytes.length, expectedStart);
        wrapper.release();
        // Runs the main-looper work that release posted before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPlayBeforeThePlayerIsMadeIsIgnored() {
        Context context = RuntimeEnvironment.getApplication();
        TtsPlayerNewWrapper wrapper = new TtsPlayerNewWrapper(context);
        wrapper.playFile(new File(context.getFilesDir(), "book.txt").getPath(), 0, "GBK", false);
        // Idling first lets any posted play run before the state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, wrapper.getPlayerState());
    }

    @Test
    public void aReleaseFollowedByANewPlayerReleasesOnlyTheOldOne() {
        TtsPlayerNewWrapper wrapper = new TtsPlayerNewWrapper(RuntimeEnvironment.getApplication());
        wrapper.initTTSLib(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Keeps the first player so it can be watched after the wrapper has moved on.
        final TTSPlayer old = wrapper.getPlayer();
        wrapper.release();
        wrapper.initTTSLib(1);
        // The old player must reach state 0 while the wrapper's current player reports 1, so
        // release acted on the old instance only.
        await(() -> old.getPlayerState() == 0);
        assertEquals(1, wrapper.getPlayerState());
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        return filter;
    }
}
