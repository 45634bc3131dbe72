/*
 * Writes BOOK to temporary files in GBK and UTF-8 and checks both searchers against the bytes on
 * disk. Each hit's start position is decoded back from the file with textAt and must begin with
 * the text the hit shows. The catalog test covers heading forms, a BOM, CRLF and a null encoding.
 * The content tests cover the snippet format, a hit at the file start, a word split between two
 * reads, and hits handed out fifty at a time.
 */
package com.alrilio.voicebook.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Full-text search (BookContentSearcher) and the local catalog (BookCatalogSearcher): every hit
 * carries a byte offset in the book's own encoding, which the reader jumps to.
 */
public class BookSearchersTest {

    /**
     * Three lines are headings in different forms: plain, indented with ideographic spaces and
     * ending in CRLF, and numbered with digits. The third line starts like a heading but is plain
     * prose. The content-search word appears only on the second and fifth lines.
     */
    private static final String BOOK = "\u7b2c\u4e00\u7ae0 \u98ce\u7b5d\n"          // 第一章 风筝
            + "\u90a3\u5e74\u51ac\u5929\uff0c\u6211\u4eec\u5728\u6cb3\u8fb9\u653e\u98ce\u7b5d\u3002\n" // 那年冬天，我们在河边放风筝。
            + "\u7b2c\u4e00\u6b21\u89c1\u9762\u662f\u5728\u5e02\u573a\u3002\n"                   // 第一次见面是在市场。 (no heading)
            + "\u3000\u3000\u7b2c\u4e8c\u7ae0\u3000\u8ffd\u98ce\u7b5d\u7684\u4eba\r\n"             // 　　第二章　追风筝的人 (CRLF)
            + "\u4ed6\u8d70\u5411\u6cb3\u8fb9\uff0c\u98ce\u7b5d\u5df2\u7ecf\u843d\u4e0b\u4e86\u3002\n" // 他走向河边，风筝已经落下了。
            + "\u7b2c12\u56de \u5f52\u6765\n";                                             // 第12回 归来

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The head bytes go before the encoded text, so a BOM can be put in front without being part
     * of the string.
     */
    private File write(String name, byte[] head, String text, String encoding) throws IOException {
        File file = folder.newFile(name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(head);
        out.write(text.getBytes(encoding));
        out.close();
        return file;
    }

    /**
     * Decodes from the byte offset to the end and keeps the first chars characters; the offset
     * must fall on a character boundary, or the first characters come out wrong.
     */
    private static String textAt(File file, long offset, String encoding, int chars) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        String rest = new String(bytes, (int) offset, bytes.length - (int) offset, Charset.forName(encoding));
        return rest.substring(0, Math.min(chars, rest.length()));
    }

    @Test
    public void catalogListsChapterHeadingsAtTheirByteOffsetsInGbkAndUtf8() throws IOException {
        byte[] bom = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };
        // The GBK copy has no BOM; the UTF-8 copy starts with the three-byte UTF-8 BOM.
        File gbk = write("gbk.txt", new byte[0], BOOK, "GBK");
        File utf8 = write("utf8.txt", bom, BOOK, "UTF-8");
        // Titles come back trimmed: the indented heading loses its leading ideographic spaces, and
        // the one between its parts becomes an ordinary space.
        List<String> titles = Arrays.asList("\u7b2c\u4e00\u7ae0 \u98ce\u7b5d", "\u7b2c\u4e8c\u7ae0 \u8ffd\u98ce\u7b5d\u7684\u4eba",
                "\u7b2c12\u56de \u5f52\u6765");

        // a null encoding (an old history row) is detected from the file, as the reader does
        for (Object[] book : new Object[][] { { gbk, null, "GBK" }, { utf8, "UTF-8", "UTF-8" } }) {
            File file = (File) book[0];
            String encoding = (String) book[2];
            // book[1] is the encoding passed in and book[2] the one used to read the file back;
            // the GBK book, opened with null, is returned again when asked for under GBK.
            BookCatalogSearcher searcher = BookCatalogSearcher.getInstance(file.getPath(), (String) book[1]);
            assertFalse(searcher.isSearchOver());
            // One search call scans the whole book for the catalog.
            searcher.search();
            assertTrue(searcher.isSearchOver());

            List<ContentSearchResult> results = searcher.getSearchResultList();
            assertEquals(3, results.size());
            for (int i = 0; i < 3; i++) {
                assertEquals(titles.get(i), results.get(i).getMatchText());
            }
            // the BOM belongs to the first line; the others start right after the previous '\n'
            assertEquals(0, results.get(0).getStartPosition());
            String second = textAt(file, results.get(1).getStartPosition(), encoding, 6);
            // The second heading's offset is the start of its line with the indent included, so
            // the decoded text begins with the two ideographic spaces.
            assertEquals("\u3000\u3000\u7b2c\u4e8c\u7ae0\u3000", second);
            assertEquals("\u7b2c12\u56de", textAt(file, results.get(2).getStartPosition(), encoding, 4));
            // An index past the last result gives null rather than throwing.
            assertNull(searcher.getSearchResult(3));

            // the same book and encoding keep the scanned catalog
            assertSame(searcher, BookCatalogSearcher.getInstance(file.getPath(), encoding));
        }
    }

    @Test
    public void contentSearchFindsTheWordAndPointsAtTheShownTextInGbkAndUtf8() throws IOException {
        String river = "\u6cb3\u8fb9"; // 河边
        for (String encoding : new String[] { "GBK", "UTF-8" }) {
            File file = write("book-" + encoding + ".txt", new byte[0], BOOK, encoding);
            BookContentSearcher searcher = BookContentSearcher.getInstance(file.getPath(), encoding);
            // One call covers this small book, so the search is over afterwards.
            searcher.search(river);

            assertTrue(searcher.isSearchOver());
            List<ContentSearchResult> results = searcher.getSearchResultList();
            // The word occurs on two lines, so there are two hits.
            assertEquals(2, results.size());
            for (ContentSearchResult result : results) {
                // the snippet starts at the line start (or "..." inside a line) and holds the word in bold
                String shown = result.getMatchText().replaceFirst("^\\.\\.\\.", "");
                // before is the shown text ahead of the highlight tag; the start position must
                // decode to exactly that text followed by the two-character word.
                String before = shown.substring(0, shown.indexOf("<font"));
                assertTrue(shown.contains("<b>" + river + "</b>"));
                assertEquals(before + river, textAt(file, result.getStartPosition(), encoding, before.length() + 2));
            }
        }
    }

    @Test
    public void contentSearchCountsAHitInTheFirstCharactersFromTheFileStart() throws IOException {
        String text = "\u90a3\u5e74\u51ac\u5929\uff0c\u6211\u4eec\u5728\u6cb3\u8fb9"; // 那年冬天，我们在河边
        File file = write("start.txt", new byte[0], text, "GBK");
        BookContentSearcher searcher = BookContentSearcher.getInstance(file.getPath(), "GBK");
        searcher.search("\u6cb3\u8fb9");
        // The word starts eight characters in, so the snippet takes all eight from offset 0 yet
        // still begins with the ellipsis.
        assertEquals(0, searcher.getSearchResult(0).getStartPosition());
        assertTrue(searcher.getSearchResult(0).getMatchText().startsWith("..." + text.substring(0, 8) + "<font"));
    }

    @Test
    public void contentSearchFindsAWordSplitBetweenTwoReadsOfTheFile() throws IOException {
        StringBuilder text = new StringBuilder();
        // 1023 copies fill the first 1024-character read up to its last slot, so the word's first
        // character is the 1024th and its second falls into the next read.
        for (int i = 0; i < 1023; i++) {
            text.append('\u98ce'); // 风, then 河边 across the 1024-character read
        }
        File file = write("split.txt", new byte[0], text + "\u6cb3\u8fb9\u3002", "GBK");
        BookContentSearcher searcher = BookContentSearcher.getInstance(file.getPath(), "GBK");
        searcher.search("\u6cb3\u8fb9");
        assertEquals(1, searcher.getSearchResultList().size());
        // Each of these characters is 2 bytes in GBK; the snippet starts 25 characters before the
        // word, at character 998 (1023 - 25), which is byte 1996.
        assertEquals(2 * 998, searcher.getSearchResult(0).getStartPosition());
        // The snippet runs on to the character after the word and then ends with an ellipsis.
        assertEquals("..." + text.substring(998) + "<font color='#005AFF'><b>\u6cb3\u8fb9</b></font>\u3002...",
                searcher.getSearchResult(0).getMatchText());
    }

    @Test
    public void contentSearchReturnsFiftyHitsAtATimeAndGoesOnFromThere() throws IOException {
        StringBuilder text = new StringBuilder();
        // Sixty lines, each holding the word once followed by the line's number.
        for (int i = 0; i < 60; i++) {
            text.append("\u98ce\u7b5d").append(i).append('\n');
        }
        File file = write("many.txt", new byte[0], text.toString(), "GBK");
        BookContentSearcher searcher = BookContentSearcher.getInstance(file.getPath(), "GBK");

        // One call stops after 50 hits and leaves the search open; the next call with the same
        // word goes on from there and adds the last 10.
        searcher.search("\u98ce\u7b5d");
        assertEquals(50, searcher.getSearchResultList().size());
        assertFalse(searcher.isSearchOver());
        searcher.search("\u98ce\u7b5d");
        assertEquals(60, searcher.getSearchResultList().size());
        assertTrue(searcher.isSearchOver());
        // Hit 59 points at the last line, which starts with the word followed by 59.
        assertEquals("\u98ce\u7b5d59", textAt(file, searcher.getSearchResult(59).getStartPosition(), "GBK", 4));
    }
}
