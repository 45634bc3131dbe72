package com.alrilio.voicebook.tianyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.alrilio.voicebook.R;
import com.alrilio.voicebook.VoiceBookPreferenceHelper;
import com.alrilio.voicebook.netbook.TxRecommendActivity;
import com.alrilio.voicebook.utils.DBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTabHost;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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
            Field tabSpecs = ShadowTabHost.class.getDeclaredField("tabSpecs");
            tabSpecs.setAccessible(true);
            ((List<?>) tabSpecs.get(this)).clear();
        }
    }

    /** The activity a tab of the store would start. */
    private static String content(ChannelActivity store, String tag) {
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
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
        DBHelper.init(app);
    }

    @After
    public void closeDatabase() {
        DBHelper.destory();
    }

    /** Idles the main looper until the code's own callbacks have made done true, at most 10 s. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The store tab as the main screen builds it. */
    private ChannelActivity store() {
        return Robolectric.setupActivity(ChannelActivity.class);
    }

    /** The Tianyi store, chosen before. */
    private ChannelActivity tyStore() {
        pref.setSelectedBooksotre(ChannelActivity.TY_BOOKSTORE_ID);
        return store();
    }

    /** A tab screen of the store (the TabHost starts none under Robolectric). */
    private static <T extends Activity> ActivityController<T> tab(Class<T> type, Activity parent, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        shadowOf(controller.get()).setParent(parent);
        return controller;
    }

    private static int titleImage(ChannelActivity store) {
        ImageView title = (ImageView) store.findViewById(R.id.id_iv_title);
        return shadowOf(title.getDrawable()).getCreatedFromResId();
    }

    private static void chooseStore(ChannelActivity store, int row) {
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
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    private static String names(ListView list) {
        StringBuilder names = new StringBuilder();
        for (View row : rows(list)) {
            boolean book = row.findViewById(R.id.bookInfoView).getVisibility() == View.VISIBLE;
            names.append(book ? text(row, R.id.book_name) + " " : "|" + text(row, R.id.alertInfo));
        }
        return names.toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int count(ListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    @Test
    public void storeOpensOnTheSimsOrTheChosenStoreAndTheTitleSwitchesStores() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSubscriberId("460030912345678");
        ChannelActivity store = store();
        assertEquals(R.drawable.title_tianyi_book_market, titleImage(store));
        assertEquals(RecommandActivity.class.getName(), content(store, ChannelActivity.tabIds[0]));
        assertEquals(FreeActivity.class.getName(), content(store, ChannelActivity.tabIds[4]));
        assertEquals(CatalogActivity.class.getSimpleName(), store.getTabHost().getCurrentTabTag());
        assertEquals(ChannelActivity.TY_BOOKSTORE_ID, pref.getSelectedBookstore());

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
        hotTab.get().fetch_count = 2;
        final ListView hot = (ListView) hotTab.setup().get().findViewById(R.id.listView);
        waitFor(() -> count(hot) > 0);
        assertNotNull(pref.getPublicToken());
        // Drawing the footer row asks for the next page, until a short page ends the list.
        String no = store.getString(R.string.no_more_to_update);
        final String[] shown = new String[1];
        waitFor(() -> (shown[0] = names(hot)).endsWith(no));
        assertEquals("剑影江南 灯塔看守人 雨巷茶馆 星门之外 |" + no, shown[0]);
        final ImageView cover = (ImageView) hot.getAdapter().getView(0, null, hot).findViewById(R.id.book_cover);
        final Drawable standIn = cover.getDrawable();
        waitFor(() -> cover.getDrawable() != standIn);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "alrilio/VoiceBook/cache/img/剑影江南").exists());

        String[] expected = { "雨巷茶馆 剑影江南 灯塔看守人 星门之外 ", "星门之外 剑影江南 雨巷茶馆 灯塔看守人 ",
                "灯塔看守人 星门之外 " };
        Class<?>[] tabs = { RecommandActivity.class, NewestActivity.class, FreeActivity.class };
        for (int i = 0; i < tabs.length; i++) {
            @SuppressWarnings("unchecked")
            final ListView list = (ListView) tab((Class<Activity>) tabs[i], store, null).setup().get()
                    .findViewById(R.id.listView);
            waitFor(() -> count(list) > 0);
            assertEquals(expected[i] + "|" + no, names(list));
        }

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
        waitFor(() -> count(catalogs) > 0);
        assertEquals(4, count(catalogs));
        View row = catalogs.getAdapter().getView(1, null, catalogs);
        assertEquals("武侠仙侠", ((TextView) row.findViewById(R.id.catelog_name)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.catelog_icon)).getDrawable());
        catalogs.performItemClick(row, 1, 1);
        waitFor(() -> books.getVisibility() == View.VISIBLE);
        assertEquals("剑影江南 |" + store.getString(R.string.no_more_to_update), names(books));
        assertTrue(catalog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.VISIBLE, catalogs.getVisibility());
        assertEquals(View.GONE, books.getVisibility());

        store.findViewById(R.id.searchBtn).performClick();
        assertEquals(SearchActivity.class.getName(), content(store, "search"));
        assertEquals(null, content(store, ChannelActivity.tabIds[2]));
        SearchActivity search = tab(SearchActivity.class, store, null).setup().get();
        final ListView results = (ListView) search.findViewById(R.id.resultListView);
        ((TextView) search.findViewById(R.id.keyWordInput)).setText("林");
        search.findViewById(R.id.searchBtn).performClick();
        waitFor(() -> count(results) > 0);
        assertEquals("灯塔看守人 剑影江南 |" + store.getString(R.string.no_more_to_update), names(results));

        ((TextView) search.findViewById(R.id.keyWordInput)).setText("不存在的书");
        search.findViewById(R.id.searchBtn).performClick();
        waitFor(() -> count(results) == 0);

        search.findViewById(R.id.backBtn).performClick();
        assertEquals(HotActivity.class.getName(), content(store, ChannelActivity.tabIds[2]));
    }
}
