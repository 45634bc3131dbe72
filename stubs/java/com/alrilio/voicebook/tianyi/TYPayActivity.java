/*
 * Stand-in for the Tianyi pay page (the Tianyi reading service's web payment for a book or chapter). The
 * payment service is not rebuilt: the static builders make the pay URL from their arguments, and the screen
 * names what would be bought, says payment is not available, and returns RESULT_CANCELED.
 */
package com.alrilio.voicebook.tianyi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class TYPayActivity extends Activity {
    private static final String PAY_URL = "http://api.189read.com/pay/";

    /** URL paying for a whole book. */
    public static String payBookURL(String bookName, String bookId, String userId) {
        return url("book", "tag", bookName, "content_id", bookId, "user_id", userId);
    }

    /** URL paying for a book or one of its chapters, by fee type. */
    public static String getPayRequestURL(String tag, String contentId, String chapterId, String chapterIndex,
            int feeType, String userId) {
        return url("request", "tag", tag, "content_id", contentId, "chapter_id", chapterId,
                "chapter_index", chapterIndex, "fee_type", Integer.toString(feeType), "user_id", userId);
    }

    /** PAY_URL + path with the given name/value pairs as query; null values are left out. */
    private static String url(String path, String... params) {
        StringBuilder url = new StringBuilder(PAY_URL).append(path);
        char separator = '?';
        for (int i = 0; i < params.length; i += 2) {
            if (params[i + 1] != null) {
                try {
                    url.append(separator).append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
                separator = '&';
            }
        }
        return url.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // The chapter id comes as a String from the catalog list and as a long from the reader.
        Object chapterId = extras == null ? null : extras.get("chapter_id");
        String bookId = extras == null ? null : extras.getString("book_id");
        TextView info = new TextView(this);
        info.setText("图书 " + bookId + (chapterId == null ? "" : " 章节 " + chapterId) + "：天翼支付在此不可用");
        setContentView(info);
        setResult(RESULT_CANCELED);
    }
}
