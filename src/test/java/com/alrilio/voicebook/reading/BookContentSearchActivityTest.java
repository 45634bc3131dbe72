/*
 * Checks the in-book search screen on a small UTF-8 book passed as a HistoryReadingSet. An empty
 * keyword is refused with a toast, and a hit, once tapped, finishes the screen with RESULT_OK and
 * the match's byte offset in new_position.
 */
package com.alrilio.voicebook.reading;

import static com.alrilio.MainLooperWait.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.alrilio.voicebook.R;
import com.alrilio.voicebook.utils.HistoryReadingSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BookContentSearchActivityTest {

    @Test
    public void searchesTheOpenBookAndReturnsTheChosenMatchPosition() throws Exception {
        File book = new File(RuntimeEnvironment.getApplication().getFilesDir(), "book.txt");
        FileOutputStream out = new FileOutputStream(book);
        // 第一章\n那年冬天，我们在河边放风筝。\n
        out.write("\u7b2c\u4e00\u7ae0\n\u90a3\u5e74\u51ac\u5929\uff0c\u6211\u4eec\u5728\u6cb3\u8fb9\u653e\u98ce\u7b5d\u3002\n"
                .getBytes("UTF-8"));
        out.close();
        // Offsets are counted in the book's encoding: the three heading characters take 3 bytes
        // each in UTF-8, plus 1 for the newline, which gives the 10 expected below.
        HistoryReadingSet set = new HistoryReadingSet();
        set.setFilePath(book.getPath());
        set.setTextEncoding("UTF-8");
        Activity activity = Robolectric.buildActivity(BookContentSearchActivity.class,
                new Intent().putExtra("book_info", set)).setup().get();
        EditText input = (EditText) activity.findViewById(R.id.keyWordInput);
        ListView list = (ListView) activity.findViewById(R.id.resultListView);

        // Searching with nothing typed only shows a toast.
        activity.findViewById(R.id.searchBtn).performClick();
        assertEquals(activity.getString(R.string.alert_input_search_keyword), ShadowToast.getTextOfLatestToast());

        input.setText("\u98ce\u7b5d"); // 风筝
        activity.findViewById(R.id.searchBtn).performClick();
        // The search result list fills off the main thread, so the test waits for its first row.
        await(() -> list.getAdapter().getCount() > 0);
        assertEquals(2, list.getAdapter().getCount()); // the match and the "search over" row
        // Tapping the match hands its position back to the caller.
        list.performItemClick(null, 0, 0);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // the snippet starts at the match's line, 10 bytes in (after "第一章\n")
        assertEquals(10, shadowOf(activity).getResultIntent().getLongExtra("new_position", -1));
    }
}
