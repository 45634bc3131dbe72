/*
 * Runs the Utils helpers under Robolectric, each test in its own TemporaryFolder. The helpers
 * covered are charset-name comparison, finding a file in a folder by name with or without
 * extension, writing bytes with a success flag, and decoding an image scaled to a requested size.
 */
package com.alrilio.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void sameCharsetSpelledTwiceIsSame() {
        assertTrue(Utils.isSameCharset("UTF-8", "utf8"));
        assertFalse(Utils.isSameCharset("UTF-8", "GBK"));
    }

    @Test
    public void subFileIsFoundBesideNamesWithoutDot() throws IOException {
        File readme = folder.newFile("README");
        File book = folder.newFile("book.txt");
        assertEquals(readme, Utils.getSubFile(folder.getRoot(), "README"));
        // "book" has no dot yet finds book.txt, while the README lookup shows that a file without
        // an extension is matched by its whole name.
        assertEquals(book, Utils.getSubFile(folder.getRoot(), "book"));
    }

    @Test
    public void writeContentReportsWhetherItSaved() throws IOException {
        File saved = new File(folder.getRoot(), "cache");
        assertTrue(Utils.writeContent(saved.getPath(), new byte[]{1, 2}));
        assertArrayEquals(new byte[]{1, 2}, Files.readAllBytes(saved.toPath()));
        // The folder "missing" is never created, so the file cannot be opened and writeContent
        // answers false rather than throwing.
        assertFalse(Utils.writeContent(new File(folder.getRoot(), "missing/cache").getPath(), new byte[]{1}));
    }

    @Test
    public void loadImgScalesDownToTheTargetSize() throws IOException {
        File png = folder.newFile("cover.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A 400 by 400 PNG asked for at 100 by 100 comes back 100 wide, a quarter of its source
        // width.
        assertEquals(100, Utils.loadImg(png.getPath(), 100, 100).getWidth());
    }
}
