/*
 * Builds request URLs for the reading API, with one static method per endpoint, each keyed by an
 * access token and a book id. The chapter count and chapter list methods put their parameters in a
 * map and pass it to Utils.generateURL with UTF-8. The cover and ordering methods concatenate the
 * query string directly, so arguments appear exactly as passed. Only the two ordering methods
 * check their arguments, and they throw before any URL is built.
 */
package com.alrilio.voicebook.tianyi;

import com.alrilio.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class TYURLFactory {
    private static final String ENCODING = "UTF-8";

    /**
     * There are no argument checks here, so the token and book id go into the map as given, null
     * included.
     */
    public static String getChapterCount(String token, String bookId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("access_token", token);
        params.put("content_id", bookId);
        return Utils.generateURL(
                "http://api.189read.com/api/get_content_dir_count.json",
                params, ENCODING);
    }

    public static String getChapterList(String token, String bookId,
            int startIndex, int chapterCount) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("access_token", token);
        params.put("content_id", bookId);
        // Negative paging values are clamped to zero rather than rejected, so a start of -5 with a
        // count of 20 sends start=0 and count=20.
        params.put("start",
                startIndex < 0 ? "0" : Integer.toString(startIndex));
        params.put("count",
                chapterCount < 0 ? "0" : Integer.toString(chapterCount));
        return Utils.generateURL(
                "http://api.189read.com/api/get_content_dir.json", params,
                ENCODING);
    }

    public static String bookCoverUrl(String accessToken, String bookId) {
        return "http://api.189read.com/api/get_content_cover.json?access_token="
                + accessToken + "&content_id=" + bookId + "&cover_size=2";
    }

    /**
     * Checks run in a fixed order: token, then a null bookId, then an empty bookId. This endpoint
     * names the book parameter book_id, not content_id.
     */
    public static String isBookOrderedURL(String token, String bookId) {
        TYURLFactory.checkToken(token);
        if (bookId == null) {
            throw new NullPointerException("bookId is null!");
        }
        if (bookId.length() == 0) {
            throw new IllegalArgumentException("bookId is blank");
        }

        return "http://api.189read.com/api/is_content_ordered.json?access_token="
                + token + "&book_id=" + bookId;
    }

    public static String isChapterOrderedURL(String token, String bookId,
            String chapterId) {
        TYURLFactory.checkToken(token);
        if (bookId == null) {
            throw new NullPointerException("bookId is null!");
        }
        if (chapterId == null) {
            throw new NullPointerException("chapterId is null!");
        }
        if (bookId.length() == 0) {
            throw new IllegalArgumentException("bookId is blank");
        }
        if (chapterId.length() == 0) {
            throw new IllegalArgumentException("chapterId is blank");
        }

        return "http://api.189read.com/api/is_chapter_ordered.json?access_token="
                + token + "&book_id=" + bookId + "&chapter_id=" + chapterId;
    }

    /**
     * Only null is rejected here, so an empty token passes.
     */
    private static void checkToken(String token) {
        if (token == null) {
            throw new NullPointerException("token is null");
        }
    }
}
