/*
 * Drives the store's TX tabs under Robolectric against StandInServers. Each test opens
 * ChannelActivity with the TX store selected, then builds a tab's screen through tab() with the
 * store as parent, and waits on the main looper for lists, prompts, dialogs and toasts. List
 * helpers count books without the adapter's trailing loading row, and calling loadingRow plays the
 * part of scrolling to the end, which fetches the next page. Failures come from running steps
 * inside StandInServers.whileDown or whileAnswering, whose lambdas can return the screen they
 * built so the test can go on once the server answers again.
 */
package com.alrilio.voicebook.netbook;

import static com.alrilio.MainLooperWait.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alrilio.boss.activity.AccountBindActivity;
import com.alrilio.download.DownloadService;
import com.alrilio.txboss.error.TxError;
import com.alrilio.voicebook.R;
import com.alrilio.voicebook.reading.ReadingActivity;
import com.alrilio.voicebook.tianyi.ChannelActivity;
import com.alrilio.voicebook.utils.DBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;
import java.util.function.IntFunction;

import standin.StandInServers;

/** The TX store from the store tab (tianyi.ChannelActivity showing the TX tabs), against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TxStoreTest {
    /**
     * The tab host activity, built anew before every test; every tab screen and the search page
     * are given it as their parent.
     */
    private ChannelActivity store;

    @BeforeClass
    public static void startServers() throws Exception {
        // Started once for the whole class, because the tabs, previews and the download in every
        // test fetch from it.
        StandInServers.start();
    }

    @Before
    public void openStore() {
        // Mounted external storage lets the download in the free-book test write its file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The StatFs entry for that directory reports 1000 blocks, all free and available, so a
        // free-space check sees room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        // commit returns only once the value is written, so ChannelActivity already sees bookstore
        // 1 when setupActivity creates it and shows the TX tabs.
        RuntimeEnvironment.getApplication().getSharedPreferences("VoiceBookSharedData", 0).edit()
                .putInt("key_selected_bookstore", 1).commit();
        store = Robolectric.setupActivity(ChannelActivity.class);
    }

    @After
    public void closeDatabase() {
        // Releases DBHelper after every test, whatever its outcome; the free-book test reads
        // history_reading through it.
        DBHelper.destroy();
    }

    /** The screen of the store's tab with this tag, built with the store as its parent (no tab is started here). */
    private <T extends Activity> ActivityController<T> tab(String tag) throws Exception {
        // The tab spec keeps the intent naming the screen class, so the class can be read back
        // here and built by hand instead of the tab host starting it.
        Intent intent = shadowOf(shadowOf(store.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
        // The class comes from the intent's component name, so the cast to T is unchecked and a
        // wrong T only fails where the caller uses the result.
        ActivityController<T> controller = Robolectric.buildActivity(
                (Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
        // The parent must be set before setup, because the screen's onCreate runs during setup and
        // would otherwise find no parent.
        shadowOf(controller.get()).setParent(store);
        return controller.setup();
    }

    private static ListView list(Activity screen, int id) {
        return (ListView) screen.findViewById(id);
    }

    /** Waits until the list holds this many books (plus its loading row). */
    private static void awaitBooks(final ListView list, final int books) throws Exception {
        // Every list here ends with one extra row (loading, no more, or failure), so a first page
        // of 20 books shows as 21 adapter rows; the categories list follows the same rule.
        await(() -> list.getAdapter().getCount() == books + 1);
    }

    private static String name(ListView list, int position) {
        // Callers pass book positions only, below getCount() - 1, since the last row is not a
        // book.
        return ((BookEntry) list.getAdapter().getItem(position)).getName();
    }

    /** Shows the loading row at the end, as scrolling to it does; it loads the next page or says there is no more. */
    private static TextView loadingRow(ListView list) {
        // Asking for the last row with no view to reuse builds it afresh, which is the step that
        // starts the next page load.
        ListAdapter adapter = list.getAdapter();
        // The tip view shows loading_more, no_more_to_update or the network failure text,
        // depending on the adapter's state at that moment.
        return (TextView) adapter.getView(adapter.getCount() - 1, null, list).findViewById(R.id.id_online_book_request_tip);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps the row with this name and opens the preview it starts. */
    private static BookPreviewActivity preview(ListView list, String name) throws Exception {
        // The scan stops before the last row, which is the loading row.
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            if (name.equals(name(list, i))) {
                // A null view is enough here, since only the position and id are used; the list
                // starts BookPreviewActivity, which Robolectric records instead of launching.
                list.performItemClick(null, i, i);
                Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                assertEquals(BookPreviewActivity.class.getName(), intent.getComponent().getClassName());
                // The recorded intent is built and set up by hand, so the preview gets the book
                // extras the list put in it.
                final BookPreviewActivity preview = Robolectric.buildActivity(BookPreviewActivity.class, intent)
                        .setup().get();
                // The preview shows a dialog while it looks up whether the book is bought; the
                // wait ends when that dialog closes, so a dialog must exist by then.
                await(() -> !ShadowDialog.getLatestDialog().isShowing()); // the purchase state lookup
                return preview;
            }
        }
        // Reached only when no book row carries this name.
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void subFieldListsLoadPageOnAndRetryAfterAFailure() throws Exception {
        // Each entry is a tab tag, the first book's name and the first page size: 3 for the
        // recommended tab, 20 for the others.
        String[][] firsts = { { "RecommandActivity", "灯塔守夜人", "3" }, { "NewestActivity", "月亮上的兔子", "20" },
                { "HotActivity", "纸船", "20" }, { "FreeActivity", "灯塔守夜人", "20" } };
        for (String[] first : firsts) {
            ListView books = list(tab(first[0]).get(), R.id.bookListView);
            awaitBooks(books, Integer.parseInt(first[2]));
            assertEquals(first[0], first[1], name(books, 0));
        }
        ListView newest = list(tab("NewestActivity").get(), R.id.bookListView);
        awaitBooks(newest, 20);
        // At 21 rows, building the loading row shows loading_more and starts the second page; its
        // 7 books make 28 rows, with the 27th book at position 26, and the row then reads
        // no_more_to_update.
        assertEquals(newest.getContext().getString(R.string.loading_more), loadingRow(newest).getText().toString());
        awaitBooks(newest, 27);
        assertEquals("四季短章一", name(newest, 26));
        assertEquals(newest.getContext().getString(R.string.no_more_to_update), loadingRow(newest).getText().toString());

        // whileDown returns what its lambda returns, so the Free screen that failed to load is
        // kept for the retry once the server is back.
        Activity free = StandInServers.whileDown(() -> {
            Activity screen = tab("FreeActivity").get();
            await(() -> screen.findViewById(R.id.exceptionPrompt).getVisibility() == View.VISIBLE);
            assertEquals("网络异常", text(screen, R.id.promptInfo));
            return screen;
        });
        // Retrying with the server up loads the first page and hides the failure prompt again.
        free.findViewById(R.id.retryBtn).performClick();
        awaitBooks(list(free, R.id.bookListView), 20);
        assertEquals(View.GONE, free.findViewById(R.id.exceptionPrompt).getVisibility());
    }

    @Test
    public void aFailedNextPageSaysSoOnItsRowAndATapRetriesIt() throws Exception {
        ListView hot = list(tab("HotActivity").get(), R.id.bookListView);
        awaitBooks(hot, 20);
        // Only the next-page request runs while the server is down, so the 20 books stay listed
        // and only the row's text turns to the network failure string.
        TextView row = StandInServers.whileDown(() -> {
            TextView loading = loadingRow(hot);
            await(() -> hot.getContext().getString(R.string.netwrok_not_work).equals(loading.getText().toString()));
            return loading;
        });
        // The loading row sits at position 20, just after the 20 books; tapping it with the server
        // back retries the same page, which brings the list to 27 books.
        hot.performItemClick((View) row.getParent(), 20, 20);
        awaitBooks(hot, 27);
    }

    @Test
    public void categoriesListAndOpenTheirBooksAndBackReturnsToThem() throws Exception {
        Activity catalog = tab("CatalogActivity").get();
        ListView dirs = list(catalog, R.id.dirListView);
        // Three categories plus the trailing row, which reports no more at once.
        awaitBooks(dirs, 3);
        assertEquals("散文", name(dirs, 1));
        assertEquals(catalog.getString(R.string.no_more_to_update), loadingRow(dirs).getText().toString());

        // Opening a category swaps the category list for the book list inside the same activity.
        dirs.performItemClick(null, 1, 1);
        ListView books = list(catalog, R.id.bookListView);
        await(() -> books.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, dirs.getVisibility());
        // Three rows here are two books and the trailing row, checked right after the book list
        // shows.
        assertEquals(3, books.getAdapter().getCount());
        assertEquals("纸船", name(books, 0));
        assertEquals("老街的钟", name(books, 1));
        assertEquals("老街的钟", text(preview(books, "老街的钟"), R.id.id_preview_book_title));

        // Back with a category open is consumed (true) and brings back the categories unchanged,
        // still four rows.
        assertTrue(catalog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.VISIBLE, dirs.getVisibility());
        assertEquals(View.GONE, books.getVisibility());
        assertEquals(4, dirs.getAdapter().getCount());
        // on the categories Back is left to the tab host
        assertFalse(catalog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        // a category with more than a page pages on
        dirs.performItemClick(null, 0, 0);
        // Category 0 holds more than a page: 20 books first, then building the loading row fetches
        // the remaining 3.
        awaitBooks(books, 20);
        loadingRow(books);
        awaitBooks(books, 23);
    }

    @Test
    public void aPageStillLoadingWhenBackLeavesACategoryStaysOutOfTheNextOne() throws Exception {
        Activity catalog = tab("CatalogActivity").get();
        ListView dirs = list(catalog, R.id.dirListView);
        awaitBooks(dirs, 3);
        dirs.performItemClick(null, 0, 0);
        ListView books = list(catalog, R.id.bookListView);
        awaitBooks(books, 20);
        loadingRow(books);
        // The adapter's loadMoreThread holds the thread that the loading row started for the
        // second page; it is read before Back so the test can wait for it.
        Thread secondPage = ReflectionHelpers.getField(books.getAdapter(), "loadMoreThread");
        catalog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Joining before the next category opens lets the stale page finish first, so the check
        // below covers its result arriving late rather than being still in flight.
        secondPage.join(); // its page waits on the main looper
        dirs.performItemClick(null, 1, 1);
        await(() -> books.getVisibility() == View.VISIBLE);
        // Category 1 shows only its own two books plus the trailing row, with nothing from
        // category 0's second page appended.
        assertEquals(3, books.getAdapter().getCount());
        assertEquals("纸船", name(books, 0));
    }

    @Test
    public void aRecycledRowKeepsTheCoverOfItsNewBookWhenTheOldOneArrivesLate() throws Exception {
        TxBookListBaseActivity screen = this.<TxBookListBaseActivity>tab("HotActivity").get();
        ListView hot = list(screen, R.id.bookListView);
        awaitBooks(hot, 20);
        ListAdapter adapter = hot.getAdapter();
        // The content loader's imageCache is keyed by the screen's path plus the book's cover, the
        // same key that cover builds.
        Map<?, ?> loaded = ReflectionHelpers.getField(ReflectionHelpers.getField(adapter, "mContentLoader"),
                "imageCache");
        IntFunction<String> cover = i -> screen.path + screen.bookList.get(i).getCover();
        // A row built with no view to reuse starts loading its cover.
        adapter.getView(4, null, hot); // rows below the first screenful
        await(() -> loaded.containsKey(cover.apply(4)));
        // Row 5's view starts its cover load and is then handed straight back to show row 4, so
        // row 4's cover is cached while row 5's is still coming.
        View row = adapter.getView(5, null, hot);
        adapter.getView(4, row, hot); // recycled before the cover of row 5 arrives
        await(() -> loaded.containsKey(cover.apply(5)));
        // Idling runs whatever the late cover posted to the main looper before the view is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The recycled view must hold the same cached drawable as a fresh row 4, not row 5's late
        // cover.
        assertSame(((ImageView) adapter.getView(4, null, hot).findViewById(R.id.icon)).getDrawable(),
                ((ImageView) row.findViewById(R.id.icon)).getDrawable());
    }

    @Test
    public void anErrorPageForTheCategoriesOrABuyIsReportedNotACrash() throws Throwable {
        // The recommended list is loaded before the error window so that its preview can be opened
        // during it.
        ListView recommended = list(tab("RecommandActivity").get(), R.id.bookListView);
        awaitBooks(recommended, 3);
        // While StandInServers answers with this HTML page in place of data, both the categories
        // request and the buy request get an answer that cannot be read.
        StandInServers.whileAnswering(21000, "<html><body>502 Bad Gateway</body></html>", () -> {
            Activity catalog = tab("CatalogActivity").get();
            await(() -> "加载数据异常".equals(text(catalog, R.id.promptInfo)));
            preview(recommended, "山城雨季").findViewById(R.id.id_preview_button).performClick();
            await(() -> {
                // The loading dialog has no id_tv_msg view, so findViewById gives null and the
                // check stays false until the message dialog is the latest one.
                View message = ShadowDialog.getLatestDialog().findViewById(R.id.id_tv_msg); // not the loading one
                return message instanceof TextView && "加载数据异常".equals(((TextView) message).getText().toString());
            });
        });
    }

    @Test
    public void categoriesRetryAfterAFailureAndAFailedCategoryStaysOnTheCategories() throws Throwable {
        // The categories fail to load with the server down; the screen is returned out of
        // whileDown for the retry.
        Activity catalog = StandInServers.whileDown(() -> {
            Activity screen = tab("CatalogActivity").get();
            await(() -> screen.findViewById(R.id.exceptionPrompt).getVisibility() == View.VISIBLE);
            assertEquals("网络异常", text(screen, R.id.promptInfo));
            return screen;
        });
        catalog.findViewById(R.id.retryBtn).performClick();
        ListView dirs = list(catalog, R.id.dirListView);
        awaitBooks(dirs, 3);
        assertEquals(View.GONE, catalog.findViewById(R.id.exceptionPrompt).getVisibility());

        StandInServers.whileDown(() -> {
            // Opening category 2 with the server down reports the failure in a toast and stays on
            // the categories.
            dirs.performItemClick(null, 2, 2);
            await(() -> "网络异常".equals(ShadowToast.getTextOfLatestToast()));
        });
        assertEquals(View.VISIBLE, dirs.getVisibility());
        assertEquals(View.GONE, catalog.findViewById(R.id.bookListView).getVisibility());
    }

    /** The store's search button swaps the tabs for the search page (Robolectric's TabHost gets the parts clearAllTabs uses). */
    private ActivityController<TxSearchActivity> searchPage() throws Exception {
        // Robolectric's TabHost leaves these two fields unset, but the search button clears all
        // tabs, which needs them, so they are pointed at the store's own tab widget and content
        // views first.
        ReflectionHelpers.setField(store.getTabHost(), "mTabWidget", store.getTabWidget());
        ReflectionHelpers.setField(store.getTabHost(), "mTabContent", store.findViewById(android.R.id.tabcontent));
        store.findViewById(R.id.searchBtn).performClick();
        // The hidden tab widget shows that the search page has replaced the tabs; it is then built
        // under the tag search like any tab.
        assertEquals(View.GONE, store.getTabWidget().getVisibility());
        return tab("search");
    }

    private static ListView search(Activity page, String keyWord) {
        ((EditText) page.findViewById(R.id.keyWordInput)).setText(keyWord);
        // The returned list may still be empty; callers wait on it.
        page.findViewById(R.id.searchBtn).performClick();
        return list(page, R.id.resultListView);
    }

    @Test
    public void searchFindsPagesOnAndKeepsTheLastResult() throws Exception {
        ActivityController<TxSearchActivity> controller = searchPage();
        ListView results = search(controller.get(), "四季");
        // The keyword gives a first page of 20 results, and the loading row then fetches one more,
        // 21 in all.
        awaitBooks(results, 20);
        assertEquals("四季短章一", name(results, 0));
        loadingRow(results);
        awaitBooks(results, 21);
        assertEquals(controller.get().getString(R.string.no_more_to_update), loadingRow(results).getText().toString());

        // Pausing and stopping the page, then building the search tab anew, checks that the
        // keyword and the 21 results (22 rows) come back without a new search.
        controller.pause().stop();
        TxSearchActivity again = this.<TxSearchActivity>tab("search").get();
        assertEquals("四季", ((EditText) again.findViewById(R.id.keyWordInput)).getText().toString());
        ListView kept = list(again, R.id.resultListView);
        assertEquals(22, kept.getAdapter().getCount());
        assertEquals("四季短章二十一", name(kept, 20));

        // The page's back button restores the tab widget and the title bar that the search button
        // hid.
        again.findViewById(R.id.backBtn).performClick();
        assertEquals(View.VISIBLE, store.getTabWidget().getVisibility());
        assertEquals(View.VISIBLE, store.findViewById(R.id.title_bar).getVisibility());
    }

    @Test
    public void searchSaysWhenNothingIsFoundOrTheKeyWordIsEmptyOrTheServerIsDown() throws Throwable {
        TxSearchActivity page = searchPage().get();
        ListView results = search(page, "白露");
        // Two results, so three rows with the trailing one.
        awaitBooks(results, 2);
        search(page, "没有这本书");
        // A keyword with no hits shows alertInfo and hides the result list.
        await(() -> page.findViewById(R.id.alertInfo).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, results.getVisibility());

        // A blank keyword is refused at once with a toast, so no wait is needed.
        search(page, "  ");
        assertEquals("关键字不能为空", ShadowToast.getTextOfLatestToast());
        StandInServers.whileDown(() -> {
            search(page, "纸船");
            // With the server down, the search ends in a toast rather than an empty list.
            await(() -> "网络链接失败".equals(ShadowToast.getTextOfLatestToast()));
        });
    }

    @Test
    public void voiceInputIsRefusedInTheBasicLicenceMode() throws Exception {
        SharedPreferences shared = RuntimeEnvironment.getApplication().getSharedPreferences("VoiceBookSharedData", 0);
        shared.edit().putBoolean("is_authorization_basic", true).commit(); // as AuthorizationModule leaves it
        TxSearchActivity page = searchPage().get();
        // With the basic flag set, the voice button only shows a toast and opens no recognition
        // dialog.
        page.findViewById(R.id.voiceInputBtn).performClick();
        assertEquals("语音识别需要联网，请您确保网络通畅！", ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertTrue(shared.getBoolean("is_authorization_basic", false)); // the licence re-check refuses
    }

    @Test
    public void previewShowsDetailPriceAndStateAndBuyingEndsAtTheAccountRefusal() throws Exception {
        ListView recommended = list(tab("RecommandActivity").get(), R.id.bookListView);
        awaitBooks(recommended, 3);
        BookPreviewActivity preview = preview(recommended, "山城雨季");
        assertEquals("作者：周晴", text(preview, R.id.id_preview_book_author));
        assertEquals("200天行币", text(preview, R.id.id_preview_book_price_value));
        assertEquals(preview.getString(R.string.label_preiew_btn_buy), text(preview, R.id.id_preview_button));

        // The buy step finishes off the main thread, so the test waits until a started activity is
        // recorded, peeking without taking it.
        preview.findViewById(R.id.id_preview_button).performClick();
        await(() -> shadowOf(preview).peekNextStartedActivity() != null);
        Intent account = shadowOf(preview).getNextStartedActivity();
        assertEquals(AccountBindActivity.class.getName(), account.getComponent().getClassName());
        Activity bind = Robolectric.buildActivity(AccountBindActivity.class, account).setup().get();
        // The bind screen shows TxError.SDK_NOT_INITED as its message, which is where buying ends
        // here.
        assertEquals(TxError.SDK_NOT_INITED.toString(), text(bind, R.id.message));
    }

    @Test
    public void previewPricesFollowTheExpenceTypeAndThePromotion() throws Exception {
        ListView hot = list(tab("HotActivity").get(), R.id.bookListView);
        awaitBooks(hot, 20);
        BookPreviewActivity promoted = preview(hot, "老街的钟");
        // A promoted book shows the promotion price, with its original price visible beside it.
        assertEquals("80天行币", text(promoted, R.id.id_preview_book_price_value));
        assertEquals("150天行币", text(promoted, R.id.id_preview_book_price_original));
        assertEquals(View.VISIBLE, promoted.findViewById(R.id.id_preview_book_price_original).getVisibility());
        assertEquals("大小：1K", text(promoted, R.id.id_preview_book_size));
        // A book priced in credit shows its credit price and still offers a buy button.
        BookPreviewActivity credit = preview(hot, "月亮上的兔子");
        assertEquals("50积分", text(credit, R.id.id_preview_book_price_value));
        assertEquals(credit.getString(R.string.label_preiew_btn_buy), text(credit, R.id.id_preview_button));
        // A free credit book shows the free label, hides the original price and offers a download.
        BookPreviewActivity freeCredit = preview(hot, "会说话的风");
        assertEquals("免费", text(freeCredit, R.id.id_preview_book_price_value));
        assertEquals(View.INVISIBLE, freeCredit.findViewById(R.id.id_preview_book_price_original).getVisibility());
        assertEquals(freeCredit.getString(R.string.label_preiew_btn_download),
                text(freeCredit, R.id.id_preview_button));
    }

    @Test
    public void previewShowsASizeOverAMegabyteToOneDecimal() throws Exception {
        ListView hot = list(tab("HotActivity").get(), R.id.bookListView);
        awaitBooks(hot, 20);
        hot.performItemClick(null, 0, 0);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        FileDataSet book = intent.getParcelableExtra("CurrentFile");
        // The size is in K: 20416 / 1024 = 19.9375, shown to one decimal as 19.9M.
        book.mSize = 20416; // K
        // The preview started by the click is never set up; its intent is reused with the changed
        // book put back.
        BookPreviewActivity preview = Robolectric.buildActivity(BookPreviewActivity.class,
                intent.putExtra("CurrentFile", book)).setup().get();
        // Waits for the same purchase-state dialog to close, as preview() does.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("大小：19.9M", text(preview, R.id.id_preview_book_size));
    }

    @Test
    public void aDirectoryEntryStaysADirectoryThroughAParcel() {
        FileDataSet dir = new FileDataSet();
        dir.mIsDir = true;
        Parcel parcel = Parcel.obtain();
        dir.writeToParcel(parcel, 0);
        // The parcel must be rewound to its start before the entry just written can be read back.
        parcel.setDataPosition(0);
        assertTrue(FileDataSet.CREATOR.createFromParcel(parcel).mIsDir);
        parcel.recycle();
    }

    @Test
    public void aFreeBookDownloadsTurnsToReadOpensInTheReaderAndStandsOnTheShelf() throws Exception {
        ListView recommended = list(tab("RecommandActivity").get(), R.id.bookListView);
        awaitBooks(recommended, 3);
        BookPreviewActivity preview = preview(recommended, "灯塔守夜人");
        assertEquals("免费", text(preview, R.id.id_preview_book_price_value));
        preview.findViewById(R.id.id_preview_button).performClick();
        // The download button asks first; the positive button confirms.
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.id_btn_positive).performClick();

        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        // Robolectric records started services without running them, so DownloadService is built
        // from the recorded intent and given a start command by hand.
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        // The button label turns to read once the download has finished.
        await(() -> preview.getString(R.string.label_preiew_btn_read).equals(text(preview, R.id.id_preview_button)));
        File book = new File(Environment.getExternalStorageDirectory(), "alrilio/VoiceBook/netbook/灯塔守夜人.txt");
        // The saved file has the same length as the server's data file for this book.
        assertEquals(StandInServers.data("txstore/books/5001.txt").length(), book.length());

        preview.findViewById(R.id.id_preview_button).performClick();
        // Tapping read opens ReadingActivity with the book's absolute path.
        Intent reader = shadowOf(preview).getNextStartedActivity();
        assertEquals(ReadingActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(book.getAbsolutePath(), reader.getStringExtra("BOOK_PATH"));
        // Opening the book also leaves exactly one history_reading row for that path, with the
        // book's name.
        Cursor shelf = DBHelper.query("history_reading", new String[] { "name" }, "file_path=?",
                new String[] { book.getAbsolutePath() }, null, null, null);
        assertTrue(shelf.moveToNext());
        assertEquals("灯塔守夜人", shelf.getString(0));
        assertFalse(shelf.moveToNext());
        shelf.close();
    }
}
