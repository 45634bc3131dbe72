/*
 * Drives the store package's network client classes under Robolectric against the local servers
 * that StandInServers starts before each test. Tests get a public token through
 * PublicTokenRequester and build request URLs with TYURLFactory or
 * ChapterLoadService.getChapterURL. They then run TYNetTask subclasses through run, which blocks
 * on the background part and drains the main looper, so every callback has fired before the
 * assertions. RecordingTask keeps what reaches onLoadOver and onPostExecute, which tells the
 * network path, the locally served path and the server-down path apart. Answers are parsed into
 * the response classes with fastjson.
 */
package com.alrilio.voicebook.tianyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alrilio.voicebook.VoiceBookPreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.StandInServers;

/** The Tianyi client classes against the stand-in of api.189read.com. */
@RunWith(RobolectricTestRunner.class)
public class TianyiClientTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Started before every test so that each URL reaches a live server, and so that whileDown
        // has a running server to take down.
        StandInServers.start();
        context = RuntimeEnvironment.getApplication();
    }

    /** A task recording what reaches onLoadOver and onPostExecute; onLoadBegin answers servedLocally. */
    private static class RecordingTask extends TYNetTask {
        /**
         * Returned from onLoadBegin: true makes the task skip the request, so onLoadOver never
         * runs and onPostExecute gets null.
         */
        private final boolean servedLocally;
        /**
         * Every argument onLoadOver receives, null included, so its size shows whether the load
         * step ran at all.
         */
        final List<String> loaded = new ArrayList<String>();
        /**
         * Starts non-null so assertNull can tell "posted null" apart from "never posted".
         */
        String posted = "not posted";

        RecordingTask(String url, boolean servedLocally) {
            super(url);
            this.servedLocally = servedLocally;
        }

        @Override
        protected boolean onLoadBegin() {
            return servedLocally;
        }

        @Override
        protected void onLoadOver(String result) {
            loaded.add(result);
        }

        @Override
        protected void onPostExecute(String result) {
            posted = result;
        }
    }

    /** Runs the task as the app does: in the background, then onPostExecute on the main looper. */
    private static <T extends TYNetTask> T run(T task) throws Exception {
        task.execute();
        // The 20 second bound makes a hung request fail the test with a timeout instead of
        // blocking the run.
        task.get(20, TimeUnit.SECONDS);
        // onPostExecute is queued on the main looper, which Robolectric runs only when idled;
        // without this, posted would still hold "not posted".
        shadowOf(Looper.getMainLooper()).idle();
        return task;
    }

    @Test
    public void publicTokenIsObtainedStoredAndOpensTheSearch() {
        Token token = PublicTokenRequester.request();
        assertNotNull(token.getAccess_token());
        new VoiceBookPreferenceHelper(context).setPublicToken(token.getAccess_token());
        assertEquals(token.getAccess_token(), TYSharedHelper.getPublicToken(context));

        NetBookSearcher searcher = NetBookSearcher.getInstance();
        searcher.setToken(TYSharedHelper.getPublicToken(context));
        // NetBookSearcher is a single shared instance, so its token and results outlive this test;
        // accept takes in what search returned.
        searcher.accept(searcher.search("林秋"));
        assertEquals("林秋", searcher.getKey());
        List<String> names = new ArrayList<String>();
        for (SearchResult result : searcher.getSearchResultList()) {
            names.add(result.getContent_id() + " " + result.getContent_name());
        }
        assertEquals("[1001 灯塔看守人, 1003 剑影江南]", names.toString());
        assertTrue(searcher.isSearchOver());

        // The second search leaves one result, which shows that each accepted search replaces the
        // list rather than adding to it.
        searcher.accept(searcher.search("茶馆"));
        assertEquals(1, searcher.getSearchResultList().size());
        assertEquals("雨巷茶馆", searcher.getSearchResultList().get(0).getContent_name());
    }

    @Test
    public void chapterListIsReadInPages() throws Exception {
        String token = PublicTokenRequester.request().getAccess_token();
        int count = JSON.parseObject(run(new RecordingTask(TYURLFactory.getChapterCount(token, "1002"), false)).posted,
                ResponseJSONChapterCount.class).getChapterCount();
        assertEquals(5, count);
        List<Chapter> chapters = new ArrayList<Chapter>();
        // Pages of 2 from offset chapters.size(): offsets 0, 2 and 4 give sizes 2, 2 and min(2, 5
        // - 4) = 1, and the loop stops at 5.
        while (chapters.size() < count) {
            String url = TYURLFactory.getChapterList(token, "1002", chapters.size(), 2);
            List<Chapter> page = JSON.parseObject(run(new RecordingTask(url, false)).posted,
                    ResponseJSONChapterList.class).getChapterList();
            assertEquals(Math.min(2, count - chapters.size()), page.size());
            chapters.addAll(page);
        }
        StringBuilder read = new StringBuilder();
        for (Chapter chapter : chapters) {
            read.append(chapter.getChapter_id()).append(chapter.isFree() ? " free, " : " charged, ");
            // Chapters chain by id: 100201 points to 100202, and the last chapter points to 0.
            assertEquals(chapter == chapters.get(count - 1) ? 0 : chapter.getChapter_id() + 1, chapter.getNext_chapter_id());
        }
        assertEquals("100201 free, 100202 free, 100203 charged, 100204 charged, 100205 charged, ", read.toString());
    }

    @Test
    public void netTaskSkipsTheRequestWhenServedLocallyAndGivesNullWhenTheServerIsDown() throws Throwable {
        String url = TYURLFactory.getChapterCount("t", "1001");
        RecordingTask requested = run(new RecordingTask(url, false));
        // On the network path the raw body is posted and the same string reaches onLoadOver first.
        assertEquals("{\"response\":{\"count\":3}}", requested.posted);
        assertEquals(requested.posted, requested.loaded.get(0));

        RecordingTask local = run(new RecordingTask(url, true));
        assertNull(local.posted);
        assertTrue(local.loaded.isEmpty());

        // While the server is down, onLoadOver still runs once with null, onPostExecute gets null,
        // and the token request returns null rather than throwing.
        StandInServers.whileDown(() -> {
            RecordingTask down = run(new RecordingTask(url, false));
            assertNull(down.posted);
            assertEquals(1, down.loaded.size());
            assertNull(down.loaded.get(0));
            assertNull(PublicTokenRequester.request());
        });
    }

    @Test
    public void aCancelledDownloadKeepsNoFileAndReportsAnError() {
        File dir = new File(context.getFilesDir(), "covers");
        FileDownloader downloader = new FileDownloader(dir.getPath(), "1001.png", "1001");
        // Cancelled before doInBackground, which is called straight on the test thread: it must
        // return ERROR and leave no partial file behind.
        downloader.cancel();
        assertEquals(FileDownloader.ERROR, (int) downloader.doInBackground("http://api.189read.com/covers/1001.png"));
        assertFalse(new File(dir, "1001.png").exists());
    }

    @Test
    public void chapterTextIsCachedAsPlainTextAndChargedChaptersAreRefused() throws Exception {
        File cache = new File(context.getFilesDir(), "1001.txt");
        // chapter id 0, as after 试读, asks for the first chapter; no user token, as before sign-in
        String url = ChapterLoadService.getChapterURL(null, "1001", 0);
        ChapterContentLoadTask first = run(new ChapterContentLoadTask(url, cache.getPath()));
        assertEquals(100101, first.getChapter().getChapter_id());
        assertNull(first.getErrorMsg());
        String text = new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8);
        // The cache starts with a byte order mark, and each paragraph ends with a newline.
        assertEquals("\uFEFF岛上只有一座灯塔，也只有一个看守人。老周每天傍晚爬上一百二十级台阶，把灯点亮，再把玻璃擦干净。\n"
                + "他说，海上的船看不见他，可是看得见灯，这就够了。\n", text);
        // The tags and CRLF are dropped, the leading space is trimmed, &nbsp; becomes a space and
        // &amp;, &lt; and &gt; are decoded, giving "二 & <三>"; null input gives "".
        assertEquals("一\n二 & <三>\n", ChapterParser.parserContent("<p>一</p>\r\n<p> 二&nbsp;&amp; &lt;三&gt;<br/></p>"));
        assertEquals("", ChapterParser.parserContent(null));

        File other = new File(context.getFilesDir(), "1002.txt");
        // Charged chapter 100203 under the public token alone is refused as not signed in; under a
        // user token it is refused as not purchased, with a message; neither writes 1002.txt.
        String charged = ChapterLoadService.getChapterURL(PublicTokenRequester.request().getAccess_token(), "1002", 100203);
        ChapterContentLoadTask refused = run(new ChapterContentLoadTask(charged, other.getPath()));
        assertEquals(Chapter.ERROR_NOT_LOGIN, refused.getErrorCode());
        assertNull(refused.getChapter());
        charged = ChapterLoadService.getChapterURL("user-1", "1002", 100203);
        refused = run(new ChapterContentLoadTask(charged, other.getPath()));
        assertEquals(Chapter.ERROR_NOT_PURCHASED, refused.getErrorCode());
        assertNotNull(refused.getErrorMsg());
        assertFalse(other.exists());
    }
}
