/*
 * Checks FileEncodingUtils.getFileEncoding through encodingOf, which writes byte arrays into a
 * fresh temporary file and asks for that file's encoding. A byte-order header decides over
 * whatever bytes follow it. Without a header, valid UTF-8 gives "UTF-8" and anything else gives
 * "GBK", including an empty file and one that does not exist.
 */
package com.alrilio.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileEncodingUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The parts are written back to back, so a header array followed by text forms one file; with
     * no parts the file stays empty.
     */
    private String encodingOf(byte[]... parts) throws IOException {
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (byte[] part : parts) {
                out.write(part);
            }
        }
        return FileEncodingUtils.getFileEncoding(file);
    }

    @Test
    public void headersDecideFirst() throws IOException {
        // These GBK bytes would not pass as UTF-8, so each assertion shows that the header alone
        // decides.
        byte[] text = "第一章 风筝".getBytes("GBK");
        assertEquals("UTF-8", encodingOf(FileEncodingUtils.UTF8_HEADER, text));
        assertEquals("UTF-16LE", encodingOf(FileEncodingUtils.UNICODE_HEADER, text));
        assertEquals("UTF-16BE", encodingOf(FileEncodingUtils.UNICODE_BE_HEADER, text));
    }

    @Test
    public void withoutHeaderValidUtf8IsUtf8AndAnythingElseGbk() throws IOException {
        assertEquals("UTF-8", encodingOf("第一章 风筝".getBytes("UTF-8")));
        assertEquals("UTF-8", encodingOf("Chapter one".getBytes("UTF-8")));
        assertEquals("GBK", encodingOf("第一章 风筝".getBytes("GBK")));
        // only the first 1024 bytes count, and a character cut there still passes as UTF-8
        byte[] utf8 = new String(new char[400]).replace('\0', '字').getBytes("UTF-8");
        assertEquals("UTF-8", encodingOf(Arrays.copyOf(utf8, 1025)));
        // an empty or unreadable file is taken as GBK
        assertEquals("GBK", encodingOf());
        assertEquals("GBK", FileEncodingUtils.getFileEncoding(new File(folder.getRoot(), "missing.txt")));
    }
}
