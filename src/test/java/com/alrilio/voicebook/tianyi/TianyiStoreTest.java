/*
 * Drives the store screens end to end under Robolectric against the local servers from
 * StandInServers: the ChannelActivity tab host, its list tabs, catalog and search, the book
 * preview, the reader, payments and ChapterLoadService. The TabHost starts no tab activities here,
 * so each tab screen is built with tab and parented to the store, and content reads which activity
 * a tab would start. Asynchronous loads are awaited with MainLooperWait.await polling a condition,
 * and lists are checked by drawing their adapter rows through rows and names. Setup marks external
 * storage mounted, registers its stats and opens DBHelper, which closeDatabase destroys after each
 * test. Sign-in is simulated by writing the user token and id straight into shared preferences.
 */
package com.alrilio.voicebook.tianyi;

import static com.alrilio.MainLooperWait.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.alrilio.voicebook.R;
import com.alrilio.voicebook.VoiceBookPreferenceHelper;
import com.alrilio.voicebook.netbook.TxRecommendActivity;
import com.alrilio.voicebook.reading.CatalogAndBookmarkActivity;
import com.alrilio.voicebook.reading.CatalogListActivity;
import com.alrilio.voicebook.reading.ReadView;
import com.alrilio.voicebook.reading.ReadingActivity;
import com.alrilio.voicebook.reading.ReadingService;
import com.alrilio.voicebook.utils.DBHelper;
import com.alrilio.widget.CustomProgressDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServers;

/** The Tianyi store from the store tab (main tab 1) against the stand-in of api.189read.com. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TianyiStoreTest.ClearableTabHost.class)
public class TianyiStoreTest {
    /**
     * Robolectric's TabHost keeps its tabs in its shadow and its TabActivity hands out a TabHost that was never
     * set up, so clearAllTabs (the store switch, the search page) fails; this clears the shadow's tabs instead.
     */
    @Implements(TabHost.class)
    public static class ClearableTabHost extends ShadowTabHost {
        @Implementation
        protected void clearAllTabs() throws ReflectiveOperationException {
            // Reads ShadowTabHost's private tabSpecs list by reflection, so this depends on that
            // field keeping its name.
            Field tabSpecs = ShadowTabHost.class.getDeclaredField("tabSpecs");
            tabSpecs.setAccessible(true);
            ((List<?>) tabSpecs.get(this)).clear();
        }
    }

    /** The activity a tab of the store would start. */
    private static String content(ChannelActivity store, String tag) {
        // Looks the spec up by tag in the shadow; null means no such tab, as for tabIds[2] while
        // the search page holds that slot.
        TabHost.TabSpec spec = ((ShadowTabHost) Shadow.extract(store.getTabHost())).getSpecByTag(tag);
        return spec == null ? null : shadowOf(spec).getContentAsIntent().getComponent().getClassName();
    }

    private Context app;
    private VoiceBookPreferenceHelper pref;

    @Before
    public void setUp() throws Exception {
        StandInServers.start();
        app = RuntimeEnvironment.getApplication();
        pref = new VoiceBookPreferenceHelper(app);
        // The cover cache and downloaded books asserted below live under external storage, so it
        // is reported mounted and given stats before any screen is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
        // Opened per test and paired with DBHelper.destroy in closeDatabase, so no test sees
        // another's database.
        DBHelper.init(app);
    }

    @After
    public void closeDatabase() {
        DBHelper.destroy();
    }

    /** The store tab as the main screen builds it. */
    private ChannelActivity store() {
        return Robolectric.setupActivity(ChannelActivity.class);
    }

    /** The Tianyi store, chosen before. */
    private ChannelActivity tyStore() {
        // Saved before the activity is built, so the store opens on this choice whatever the SIM
        // says.
        pref.setSelectedBookstore(ChannelActivity.TY_BOOKSTORE_ID);
        return store();
    }

    /** A tab screen of the store (the TabHost starts none under Robolectric). */
    private static <T extends Activity> ActivityController<T> tab(Class<T> type, Activity parent, Intent intent) {
        // Built but not set up: callers call setup themselves, after the parent is set, so the
        // screen sees its parent from onCreate on.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        shadowOf(controller.get()).setParent(parent);
        return controller;
    }

    private static int titleImage(ChannelActivity store) {
        ImageView title = (ImageView) store.findViewById(R.id.id_iv_title);
        // Compares by the resource id the title drawable was made from, since a drawable has no
        // equals to compare by.
        return shadowOf(title.getDrawable()).getCreatedFromResId();
    }

    private static void chooseStore(ChannelActivity store, int row) {
        // A click on the title opens a popup holding the two stores; row 0 is the store with the
        // tianyi title and row 1 the one with the alrilio title.
        store.findViewById(R.id.id_layout_title).performClick();
        ListView stores = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.bookstore_list);
        assertEquals(2, stores.getAdapter().getCount());
        stores.performItemClick(null, row, row);
    }

    /** The rows of a book list, drawn as the list draws them (the footer row loads the next page). */
    private static List<View> rows(ListView list) {
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView draws every row fresh; drawing the last, footer row is what makes
            // the list ask for its next page.
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    private static String names(ListView list) {
        StringBuilder names = new StringBuilder();
        for (View row : rows(list)) {
            // A row with bookInfoView visible is a book, written as its name plus a space; the
            // footer is written as "|" and its alert text, e.g. "剑影江南 灯塔看守人 |" followed by the
            // no-more text.
            boolean book = row.findViewById(R.id.bookInfoView).getVisibility() == View.VISIBLE;
            names.append(book ? text(row, R.id.book_name) + " " : "|" + text(row, R.id.alertInfo));
        }
        return names.toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int count(ListView list) {
        // The adapter stays null until the first load arrives; that counts as 0.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    @Test
    public void storeOpensOnTheSimsOrTheChosenStoreAndTheTitleSwitchesStores() {
        // With the phone permission granted and a subscriber id set, and no store chosen yet, the
        // store opens on the tianyi store and saves that choice.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSubscriberId("460030912345678");
        ChannelActivity store = store();
        assertEquals(R.drawable.title_tianyi_book_market, titleImage(store));
        assertEquals(RecommandActivity.class.getName(), content(store, ChannelActivity.tabIds[0]));
        assertEquals(FreeActivity.class.getName(), content(store, ChannelActivity.tabIds[4]));
        // The store opens on its catalog tab, whose tag is the CatalogActivity simple name.
        assertEquals(CatalogActivity.class.getSimpleName(), store.getTabHost().getCurrentTabTag());
        assertEquals(ChannelActivity.TY_BOOKSTORE_ID, pref.getSelectedBookstore());

        // Row 1 changes the title image, the activity of tabIds[0] and the saved preference all at
        // once.
        chooseStore(store, 1);
        assertEquals(R.drawable.title_alrilio_book_market, titleImage(store));
        assertEquals(TxRecommendActivity.class.getName(), content(store, ChannelActivity.tabIds[0]));
        assertEquals(ChannelActivity.TX_BOOKSTORE_ID, pref.getSelectedBookstore());

        // The choice wins over the SIM the next time.
        store = store();
        assertEquals(R.drawable.title_alrilio_book_market, titleImage(store));
        chooseStore(store, 0);
        assertEquals(R.drawable.title_tianyi_book_market, titleImage(store));
        assertEquals(CatalogActivity.class.getName(), content(store, ChannelActivity.tabIds[3]));
        assertEquals(ChannelActivity.TY_BOOKSTORE_ID, pref.getSelectedBookstore());
    }

    @Test
    public void channelTabsListTheServersBooksWithCoversAndPageOn() throws Exception {
        ChannelActivity store = tyStore();
        ActivityController<HotActivity> hotTab = tab(HotActivity.class, store, null);
        // Set before setup, so every page the tab fetches holds 2 books and the four books take
        // several pages.
        hotTab.get().fetch_count = 2;
        final ListView hot = (ListView) hotTab.setup().get().findViewById(R.id.listView);
        await(() -> count(hot) > 0);
        // No token was saved in setUp, so the list must have fetched and stored one itself.
        assertNotNull(pref.getPublicToken());
        // Drawing the footer row asks for the next page, until a short page ends the list.
        String no = store.getString(R.string.no_more_to_update);
        final String[] shown = new String[1];
        // The wait itself draws the rows, which pulls in each next page; shown[0] keeps the exact
        // text the wait saw for the assertion.
        await(() -> (shown[0] = names(hot)).endsWith(no));
        assertEquals("剑影江南 灯塔看守人 雨巷茶馆 星门之外 |" + no, shown[0]);
        final ImageView cover = (ImageView) hot.getAdapter().getView(0, null, hot).findViewById(R.id.book_cover);
        // The first drawable is the placeholder; the wait ends once the downloaded cover replaces
        // it, and the file is named after the book under cache/img.
        final Drawable standIn = cover.getDrawable();
        await(() -> cover.getDrawable() != standIn);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "alrilio/VoiceBook/cache/img/剑影江南").exists());

        String[] expected = { "雨巷茶馆 剑影江南 灯塔看守人 星门之外 ", "星门之外 剑影江南 雨巷茶馆 灯塔看守人 ",
                "灯塔看守人 星门之外 " };
        Class<?>[] tabs = { RecommandActivity.class, NewestActivity.class, FreeActivity.class };
        // Each tab lists the same books in its own order and ends with the footer.
        for (int i = 0; i < tabs.length; i++) {
            @SuppressWarnings("unchecked")
            final ListView list = (ListView) tab((Class<Activity>) tabs[i], store, null).setup().get()
                    .findViewById(R.id.listView);
            await(() -> count(list) > 0);
            assertEquals(expected[i] + "|" + no, names(list));
        }

        // Row 1 of the hot list is 灯塔看守人, so the preview must carry the Book with id 1001 in the
        // "book" extra.
        hot.performItemClick(hot.getAdapter().getView(1, null, hot), 1, 1);
        Intent preview = shadowOf(hotTab.get()).getNextStartedActivity();
        assertEquals(TYBookPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(1001, ((Book) preview.getSerializableExtra("book")).getBook_id());
    }

    @Test
    public void catalogListsItsBooksAndSearchFindsBooksByKeyword() throws Exception {
        ChannelActivity store = tyStore();
        CatalogActivity catalog = tab(CatalogActivity.class, store, null).setup().get();
        final ListView catalogs = (ListView) catalog.findViewById(R.id.id_category_listView);
        final ListView books = (ListView) catalog.findViewById(R.id.id_book_listView);
        await(() -> count(catalogs) > 0);
        assertEquals(4, count(catalogs));
        View row = catalogs.getAdapter().getView(1, null, catalogs);
        assertEquals("武侠仙侠", ((TextView) row.findViewById(R.id.catelog_name)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.catelog_icon)).getDrawable());
        // A catalog click hides the catalog list and shows its books; back is consumed (true) and
        // swaps the lists back instead of leaving.
        catalogs.performItemClick(row, 1, 1);
        await(() -> books.getVisibility() == View.VISIBLE);
        assertEquals("剑影江南 |" + store.getString(R.string.no_more_to_update), names(books));
        assertTrue(catalog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.VISIBLE, catalogs.getVisibility());
        assertEquals(View.GONE, books.getVisibility());

        // The search button swaps the screen at tabIds[2] for the "search" tab; this needs
        // ClearableTabHost, because clearAllTabs runs.
        store.findViewById(R.id.searchBtn).performClick();
        assertEquals(SearchActivity.class.getName(), content(store, "search"));
        assertEquals(null, content(store, ChannelActivity.tabIds[2]));
        SearchActivity search = tab(SearchActivity.class, store, null).setup().get();
        final ListView results = (ListView) search.findViewById(R.id.resultListView);
        ((TextView) search.findViewById(R.id.keyWordInput)).setText("林");
        search.findViewById(R.id.searchBtn).performClick();
        await(() -> count(results) > 0);
        assertEquals("灯塔看守人 剑影江南 |" + store.getString(R.string.no_more_to_update), names(results));

        ((TextView) search.findViewById(R.id.keyWordInput)).setText("不存在的书");
        search.findViewById(R.id.searchBtn).performClick();
        // A keyword with no match must empty the list, not keep the previous results.
        await(() -> count(results) == 0);

        // Back puts HotActivity back at tabIds[2].
        search.findViewById(R.id.backBtn).performClick();
        assertEquals(HotActivity.class.getName(), content(store, ChannelActivity.tabIds[2]));
    }

    @Test
    public void anEmptySearchOnAFreshInstallClosesTheLoadingDialogOnceTheTokenArrives() {
        SearchActivity search = tab(SearchActivity.class, tyStore(), null).setup().get();
        // The token is cleared after setup, so the search must fetch one; the wait needs both the
        // new token and the loading dialog gone.
        pref.setPublicToken(null);
        search.findViewById(R.id.searchBtn).performClick();
        final Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        await(() -> pref.getPublicToken() != null && !loading.isShowing());
    }

    @Test
    public void aSearchThatFoundTheServerDownRunsAgainForTheSameText() throws Throwable {
        // Set first so the search needs no token fetch and only the server outage matters.
        pref.setPublicToken("pub-1");
        SearchActivity search = tab(SearchActivity.class, tyStore(), null).setup().get();
        final ListView results = (ListView) search.findViewById(R.id.resultListView);
        ((TextView) search.findViewById(R.id.keyWordInput)).setText("灯塔");
        // The failed search shows the network toast; pressing search again for the same text after
        // the server is back must fetch results, not treat the text as already searched.
        StandInServers.whileDown(() -> {
            search.findViewById(R.id.searchBtn).performClick();
            String down = search.getString(R.string.network_not_work_and_check_you_network);
            await(() -> down.equals(ShadowToast.getTextOfLatestToast()));
        });
        search.findViewById(R.id.searchBtn).performClick();
        await(() -> count(results) > 0);
        // The searcher outlives the screen: end on a search that finds nothing, as a later search screen expects.
        ((TextView) search.findViewById(R.id.keyWordInput)).setText("不存在的书");
        search.findViewById(R.id.searchBtn).performClick();
        await(() -> count(results) == 0);
    }

    /** Signs in as TYLoginActivity would on success (the stand-in refuses): the user token and id are stored. */
    private void signIn() {
        // commit writes synchronously, so the next screen or service command already sees the user
        // token "usr-1" and id.
        app.getSharedPreferences("VoiceBookSharedData", Context.MODE_PRIVATE).edit()
                .putString("key_token_implicit", "usr-1").putString("key_ty_user_id", "10001").commit();
    }

    /** The preview of a book as a list row opens it, after the list has fetched the public token. */
    private TYBookPreviewActivity preview(long id, String name) throws Exception {
        if (pref.getPublicToken() == null) {
            // Only when no token is saved, so a test's own token, such as an expired one, is kept.
            pref.setPublicToken(PublicTokenRequester.request().getAccess_token());
        }
        Book book = new Book();
        book.setBook_id(id);
        book.setBook_name(name);
        TYBookPreviewActivity preview = Robolectric.buildActivity(TYBookPreviewActivity.class,
                new Intent().putExtra("book", book)).setup().get();
        final ListView chapters = (ListView) preview.findViewById(R.id.catalogList);
        // More than one row and pre_read enabled mean that both the chapter list and the detail
        // have arrived.
        await(() -> count(chapters) > 1 && preview.findViewById(R.id.pre_read).isEnabled());
        return preview;
    }

    /** Taps a chapter of the preview's list. */
    private static void tapChapter(Activity screen, int id, int position) {
        ListView chapters = (ListView) screen.findViewById(id);
        chapters.performItemClick(chapters.getAdapter().getView(position, null, chapters), position, position);
    }

    private static String read(File file) {
        try {
            // exists and readAllBytes can race with the reader rewriting the file, so a vanished
            // file reads as "" and the wait polls again.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (NoSuchFileException e) {
            return ""; // the cache is being written anew; a wait asks again
        } catch (IOException e) {
            // Unchecked so that read can be called inside await conditions.
            throw new UncheckedIOException(e);
        }
    }

    /** Taps the reader's page at x and waits for the chapter text that must then be in the book's cache. */
    private static void tapAndWaitFor(final ReadView page, float x, final File cache, final String text) throws Exception {
        // A down and an up at the same point make a tap at height 100; a tap near the right edge
        // pages forward and one near the left pages back.
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 100, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 100, 0));
        await(() -> read(cache).contains(text) && page.isInited());
    }

    @Test
    public void previewShowsTheBookAndAFreeChapterOpensInTheReaderWhichMovesAndJumpsThroughTheOnlineCatalog()
            throws Exception {
        // The cover is copied into the image cache beforehand, so the preview shows it without
        // downloading it.
        File coverCache = new File(Environment.getExternalStorageDirectory(), "alrilio/VoiceBook/cache/img/灯塔看守人");
        coverCache.getParentFile().mkdirs();
        Files.copy(StandInServers.data("tianyi/covers/1001.png").toPath(), coverCache.toPath());
        signIn();
        app.getSharedPreferences("VoiceBookSharedData", Context.MODE_PRIVATE).edit()
                .putBoolean("key_have_guided_reading", true).putInt("LocalVoiceType", 1).commit();
        TYBookPreviewActivity preview = preview(1001, "灯塔看守人");
        assertEquals("林秋", text(preview.getWindow().getDecorView(), R.id.book_author));
        assertEquals("短篇小品", text(preview.getWindow().getDecorView(), R.id.book_catelog));
        assertEquals("海岛上的老看守人和他的最后一个冬天。", text(preview.getWindow().getDecorView(), R.id.book_desc));
        // The title shows 3 chapters while the adapter, checked below, holds 4 rows.
        assertTrue(text(preview.getWindow().getDecorView(), R.id.catalogTitle).endsWith("(3)"));
        assertNotNull(((ImageView) preview.findViewById(R.id.book_cover)).getDrawable());
        ListView chapters = (ListView) preview.findViewById(R.id.catalogList);
        View first = chapters.getAdapter().getView(0, null, chapters);
        assertEquals("第一章 潮声 免费", text(first, R.id.chapterName) + " " + text(first, R.id.chapterFeeType));
        assertEquals(4, count(chapters));

        tapChapter(preview, R.id.catalogList, 0);
        Intent reading = shadowOf(preview).getNextStartedActivity();
        assertEquals(ReadingActivity.class.getName(), reading.getComponent().getClassName());
        // The reader gets the path of the book's text cache, chapterCache/<book name>.txt under
        // the files dir.
        File cache = new File(reading.getStringExtra("BOOK_PATH"));
        assertEquals(new File(app.getFilesDir(), "chapterCache/灯塔看守人.txt"), cache);
        // The reader binds its speaking service, which Robolectric does not start.
        ReadingService speaker = Robolectric.buildService(ReadingService.class).create().get();
        // Binding the reading service's component returns the binder of the service built above.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, ReadingService.class), speaker.onBind(null));
        ReadingActivity reader = Robolectric.buildActivity(ReadingActivity.class, reading).setup().get();
        ReadView page = (ReadView) reader.findViewById(R.id.id_ReadView_CurrentReading);
        await(() -> read(cache).contains("岛上只有一座灯塔") && page.isInited());

        int width = reader.getWindowManager().getDefaultDisplay().getWidth();
        // Paging forward past the first chapter must load the next chapter's text; paging back
        // must bring the first one back.
        tapAndWaitFor(page, width - 1, cache, "一个起雾的早晨");
        tapAndWaitFor(page, 1, cache, "岛上只有一座灯塔");

        // The menu key opens a popup whose list button starts CatalogAndBookmarkActivity.
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.id_btn_list).performClick();
        Intent catalogs = shadowOf(reader).getNextStartedActivity();
        Activity catalogAndMarks = Robolectric.buildActivity(CatalogAndBookmarkActivity.class, catalogs).setup().get();
        // Built as the tab of CatalogAndBookmarkActivity, from the same intent, which carries the
        // book.
        CatalogListActivity catalog = tab(CatalogListActivity.class, catalogAndMarks, catalogs).setup().get();
        final ListView online = (ListView) catalog.findViewById(R.id.listView);
        // The online catalog shows 4 rows; tapping row 2 closes it and the reader loads the third
        // chapter into the cache.
        await(() -> count(online) == 4 && online.getVisibility() == View.VISIBLE);
        tapChapter(catalog, R.id.listView, 2);
        assertTrue(catalog.isFinishing());
        await(() -> read(cache).contains("那年冬天，新的看守人上了岛"));
    }

    @Test
    public void chargedChapterLeadsToSignInAndToPaymentsThatAllRefuse() throws Exception {
        TYBookPreviewActivity preview = preview(1002, "雨巷茶馆");
        // Only the first three characters are compared: the price reads "5阅点" and more text may
        // follow.
        assertEquals("5阅点" , text(preview.getWindow().getDecorView(), R.id.book_price).substring(0, 3));
        // Signed out, a charged chapter opens TYLoginActivity; the local server refuses the login,
        // so the result is cancelled and no user token is stored.
        tapChapter(preview, R.id.catalogList, 2);
        Intent login = shadowOf(preview).getNextStartedActivity();
        assertEquals(TYLoginActivity.class.getName(), login.getComponent().getClassName());
        TYLoginActivity refused = Robolectric.buildActivity(TYLoginActivity.class, login).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
        assertEquals(null, TYSharedHelper.getUserToken(app));

        signIn();
        preview = preview(1002, "雨巷茶馆");
        final Button buy = (Button) preview.findViewById(R.id.buy);
        // Once signed in, the buy button is enabled when the preview has loaded.
        await(() -> buy.isEnabled());
        assertEquals(preview.getString(R.string.buy), buy.getText().toString());
        tapChapter(preview, R.id.catalogList, 2);
        final TYBookPreviewActivity charged = preview;
        // The payment method dialog is the latest dialog that is showing and is not the progress
        // dialog.
        await(() -> !(ShadowDialog.getLatestDialog() instanceof CustomProgressDialog)
                && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ListView methods = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // Row 0 starts TYPayActivity with a pay_url for chapter 100203; the server refuses, so it
        // finishes cancelled.
        methods.performItemClick(null, 0, 0);
        Intent pay = shadowOf(charged).getNextStartedActivity();
        assertEquals(TYPayActivity.class.getName(), pay.getComponent().getClassName());
        assertTrue(pay.getStringExtra("pay_url").contains("chapter_id=100203"));
        Activity tyPay = Robolectric.buildActivity(TYPayActivity.class, pay).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(tyPay).getResultCode());

        // Row 1 starts YueDianPayActivity: a balance of 0 minus the price of 5 gives -5, so the
        // charge button says money_not_enough.
        methods.performItemClick(null, 1, 1);
        Intent readPoints = shadowOf(charged).getNextStartedActivity();
        assertEquals("100203", readPoints.getStringExtra("chapterId"));
        final YueDianPayActivity yueDian = Robolectric.buildActivity(YueDianPayActivity.class, readPoints).setup().get();
        final Button charge = (Button) yueDian.findViewById(R.id.charge);
        await(() -> charge.getVisibility() == View.VISIBLE);
        assertEquals("您的账户余额为: 0阅点", text(yueDian.getWindow().getDecorView(), R.id.accountInfo));
        assertEquals("支付完成后余额: -5阅点", text(yueDian.getWindow().getDecorView(), R.id.lastInfo));
        assertEquals(yueDian.getString(R.string.money_not_enough), charge.getText().toString());
        // Charging opens AliPayActivity, which the server also refuses.
        charge.performClick();
        Intent aliPay = shadowOf(yueDian).getNextStartedActivity();
        Activity topUp = Robolectric.buildActivity(AliPayActivity.class, aliPay).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(topUp).getResultCode());
    }

    @Test
    public void previewStaysUpWhenTheBookDetailIsNotJson() {
        // Under this token the book detail that comes back is not JSON; the preview must hide its
        // progress bar and keep pre_read disabled rather than crash.
        pref.setPublicToken("portal");
        Book book = new Book();
        book.setBook_id(1001);
        TYBookPreviewActivity preview = Robolectric.buildActivity(TYBookPreviewActivity.class,
                new Intent().putExtra("book", book)).setup().get();
        await(() -> preview.findViewById(R.id.load_progress_bar).getVisibility() == View.GONE);
        assertFalse(preview.findViewById(R.id.pre_read).isEnabled());
    }

    /**
     * Depth first, in child order, returning the first view of the type found, or null when there
     * is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void chapterLoadServiceDownloadsTheFollowingChaptersSignedInAndAsksForASignInOtherwise() throws Exception {
        // Command 0 for book 1001 from chapter 100102; with no user token the service starts
        // TYLoginActivity instead of loading.
        Intent load = new Intent(app, ChapterLoadService.class).putExtra(ChapterLoadService.PARAM_COMMAND, 0)
                .putExtra(ChapterLoadService.PARAM_BOOK_ID, "1001").putExtra(ChapterLoadService.PARAM_CHAPTER_ID, 100102L);
        ServiceController<ChapterLoadService> service = Robolectric.buildService(ChapterLoadService.class, load).create()
                .startCommand(0, 1);
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TYLoginActivity.class.getName(), login.getComponent().getClassName());

        signIn();
        final List<Long> lengths = new ArrayList<Long>();
        // Records each broadcast length and checks that every broadcast names book 1001.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                assertEquals("1001", intent.getStringExtra(ChapterLoadService.BOOK_ID));
                lengths.add(intent.getLongExtra(ChapterLoadService.NEW_BOOK_FILE_LENGTH, 0));
            }
        }, new IntentFilter(ChapterLoadService.BROADCAST_LOAD_CHAPTER_LENGTH));
        // Signed in after the service was made: the next command loads.
        service.startCommand(0, 2);
        // Two broadcasts arrive; the second length must equal the finished file's length.
        await(() -> lengths.size() == 2);
        // The user token must not leak into a toast.
        assertFalse(ShadowToast.getTextOfLatestToast().contains("usr-1"));
        File book = new File(Environment.getExternalStorageDirectory(), "alrilio/VoiceBook/netbook/灯塔看守人.txt");
        String text = read(book);
        // Loading starts at chapter 100102, so the file begins with a byte order mark and that
        // chapter's text and ends with the last chapter.
        assertTrue(text.startsWith("\uFEFF一个起雾的早晨"));
        assertTrue(text.endsWith("灯塔已经亮了。\n"));
        assertEquals(Long.valueOf(book.length()), lengths.get(1));
    }

    @Test
    public void listSaysTheServerIsDownAndRetryLoadsIt() throws Exception {
        ChannelActivity store = tyStore();
        // whileDown returns the lambda's result; a screen built during the outage shows the
        // network_anomaly alert.
        HotActivity hot = StandInServers.whileDown(() -> {
            HotActivity screen = tab(HotActivity.class, store, null).setup().get();
            final View alert = screen.findViewById(R.id.alertInfoView);
            await(() -> alert.getVisibility() == View.VISIBLE);
            assertEquals(screen.getString(R.string.network_anomaly), text(alert, R.id.alertInfoTextView));
            return screen;
        });
        // Retrying once the server is back loads 5 rows (four books and the footer) and hides the
        // alert.
        hot.findViewById(R.id.retry).performClick();
        final ListView list = (ListView) hot.findViewById(R.id.listView);
        await(() -> count(list) == 5);
        assertEquals(View.GONE, hot.findViewById(R.id.alertInfoView).getVisibility());
    }

    @Test
    public void aListRefusedForAnExpiredTokenLoadsOnRetryWithANewToken() {
        // The first load is refused for the expired token; retry must get a new token before it
        // loads.
        pref.setPublicToken("expired");
        HotActivity hot = tab(HotActivity.class, tyStore(), null).setup().get();
        final View alert = hot.findViewById(R.id.alertInfoView);
        await(() -> alert.getVisibility() == View.VISIBLE);
        hot.findViewById(R.id.retry).performClick();
        final ListView list = (ListView) hot.findViewById(R.id.listView);
        await(() -> count(list) == 5);
    }

    @Test
    public void catalogsAndBooksRefusedForAnExpiredTokenAreNotCached() {
        ChannelActivity store = tyStore();
        // The refused answer is not cached: retry fetches the 4 catalogs anew.
        pref.setPublicToken("expired");
        CatalogActivity catalog = tab(CatalogActivity.class, store, null).setup().get();
        final View alert = catalog.findViewById(R.id.alertInfoView);
        await(() -> alert.getVisibility() == View.VISIBLE);
        catalog.findViewById(R.id.retry).performClick();
        final ListView catalogs = (ListView) catalog.findViewById(R.id.id_category_listView);
        await(() -> count(catalogs) == 4);

        // Another screen still on the expired token lists the cached catalogs; its books are refused.
        pref.setPublicToken("expired");
        final ListView refused = (ListView) tab(CatalogActivity.class, store, null).setup().get()
                .findViewById(R.id.id_category_listView);
        await(() -> count(refused) == 4);
        refused.performItemClick(refused.getAdapter().getView(0, null, refused), 0, 0);
        final Dialog loading = ShadowDialog.getLatestDialog();
        await(() -> !loading.isShowing());
        // The first screen still opens the books, although the saved token is expired again.
        catalogs.performItemClick(catalogs.getAdapter().getView(0, null, catalogs), 0, 0);
        final ListView books = (ListView) catalog.findViewById(R.id.id_book_listView);
        await(() -> books.getVisibility() == View.VISIBLE);
    }

    @Test
    public void catalogsAreCachedTheListReturnsOnAnotherTabAndTheStoreClearsTheCacheWhenClosed() throws Throwable {
        // Kept as a controller so destroy can run later; the store is chosen before setup.
        ActivityController<ChannelActivity> storeController = Robolectric.buildActivity(ChannelActivity.class);
        pref.setSelectedBookstore(ChannelActivity.TY_BOOKSTORE_ID);
        ChannelActivity store = storeController.setup().get();
        CatalogActivity catalog = tab(CatalogActivity.class, store, null).setup().get();
        final ListView catalogs = (ListView) catalog.findViewById(R.id.id_category_listView);
        final ListView books = (ListView) catalog.findViewById(R.id.id_book_listView);
        await(() -> count(catalogs) == 4);
        catalogs.performItemClick(catalogs.getAdapter().getView(0, null, catalogs), 0, 0);
        await(() -> books.getVisibility() == View.VISIBLE);
        assertEquals("雨巷茶馆 |" + store.getString(R.string.no_more_to_update), names(books));
        File cache = new File(app.getFilesDir(), "BookListInfo");
        // The catalog list and the clicked catalog's first page of books are both written under
        // BookListInfo.
        assertTrue(new File(cache, "channel_catalog.json").exists());
        assertTrue(new File(cache, "catalog_content_list_11_0.json").exists());

        // Moving to another tab returns the catalog screen from its books to the catalog list.
        store.getTabHost().setCurrentTab(2);
        await(() -> catalogs.getVisibility() == View.VISIBLE && books.getVisibility() == View.GONE);

        // With the server down, a new catalog screen still lists the 4 catalogs from the cache.
        StandInServers.whileDown(() -> {
            CatalogActivity offline = tab(CatalogActivity.class, store, null).setup().get();
            final ListView cached = (ListView) offline.findViewById(R.id.id_category_listView);
            await(() -> count(cached) == 4);
        });
        // Destroying the store must empty BookListInfo.
        storeController.destroy();
        assertEquals(0, cache.list().length);
    }
}
