/*
 * Runs the bookstore screen as a TabActivity that rebuilds its own tab host to show one of two
 * bookstores or a search page. onCreate picks the store with getBookstoreId and calls initTYTabs
 * or initTXTabs. The title layout opens a popup whose picks call enterTYbookstore or
 * enterTXbookstore, and the search button swaps the tabs for a single search tab. Every later
 * rebuild starts with clearTabs, and pageIndex records which page is showing so onClick knows
 * where search leads. Both init methods save the chosen store to preferences, so the next launch
 * reopens it.
 */
package com.alrilio.voicebook.tianyi;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;

import com.alrilio.utils.Utils;
import com.alrilio.voicebook.R;
import com.alrilio.voicebook.VoiceBookPreferenceHelper;
import com.alrilio.voicebook.netbook.TxFreeActivity;
import com.alrilio.voicebook.netbook.TxHotActivity;
import com.alrilio.voicebook.netbook.TxNewActivity;
import com.alrilio.voicebook.netbook.TxRecommendActivity;
import com.alrilio.voicebook.netbook.TxSearchActivity;

import java.io.File;

/**
 * 书城主Activity,包含天翼书城和天行书城。
 */
public class ChannelActivity extends TabActivity implements View.OnClickListener {
	/**
	 * Set at the end of onCreate, so getInstance returns null until the first instance is created,
	 * and after that returns the most recent one.
	 */
	private static ChannelActivity instance = null;

	public static ChannelActivity getInstance() {
		return instance;
	}

	public static final String ACTION_TAB_CHOOSE = "com.alrilio.voicebook.ACTION_TAB_CHOOSE";
	public static final String EXTRA_TAB_ID = "com.alrilio.voicebook.EXTRA_TAB_ID";
	/**
	 * 天翼数据源中TabId
	 */
	public static final String[] tabIds = {
			RecommandActivity.class.getSimpleName(),
			NewestActivity.class.getSimpleName(),
			HotActivity.class.getSimpleName(),
			CatalogActivity.class.getSimpleName(),
			FreeActivity.class.getSimpleName() };

	/**
	 * Kept aligned by index with tabIcons, tabContentDescription and tabIds. Both stores register
	 * their five tabs under the same tabIds, in the same order.
	 */
	private String[] tabTitles = { "推荐", "最新", "最热", "分类", "免费" };
	private int[] tabContentDescription = {
			R.string.content_description_recommend,
			R.string.content_description_lastest,
			R.string.content_description_hotest,
			R.string.content_description_category,
			R.string.content_description_free };
	private int[] tabIcons = { R.drawable.tab_recommand, R.drawable.tab_newest,
			R.drawable.tab_hot, R.drawable.tab_catelog, R.drawable.tab_free };

	private final static String TY_BOOKSTORE = "天翼书城";
	private final static String TX_BOOKSTORE = "天行书城";
	private static final String[] bookstoreList = { TY_BOOKSTORE, TX_BOOKSTORE };
	/**
	 * 天翼书城标志id
	 */
	public static final int TY_BOOKSTORE_ID = 0;
	/**
	 * 天行书城标志id
	 */
	public static final int TX_BOOKSTORE_ID = 1;
	/**
	 * 未定义书城标志id
	 */
	public static final int UNDEFINE_BOOKSTORE_ID = -1;

	/**
	 * 切换书城列表对应的图标
	 */
	private static final int[] BOOK_MARKET_NAME_RES = {
			R.drawable.btn_text_tianyi_book_market,
			R.drawable.btn_text_alrilio_book_market };
	/**
	 * Parallel to BOOK_MARKET_NAME_RES. Each entry's list position must equal its store id (0 for
	 * TY_BOOKSTORE_ID, 1 for TX_BOOKSTORE_ID), because the popup's click handler switches on
	 * position.
	 */
	private static final int[] BOOK_MARKET_CONTENT_DESCRIPTION_RES = {
			R.string.content_description_ty, R.string.content_description_tx };

	private static final int PAGE_INDEX_TY = 0;
	private static final int PAGE_INDEX_TY_SEARCH = 1;
	private static final int PAGE_INDEX_TX = 2;
	/**
	 * Search pages set PAGE_INDEX_TY_SEARCH, and onClick's search branch acts on neither value, so
	 * a search click then does nothing.
	 */
	private int pageIndex;

	private ImageButton searchBtn;
	private ImageView switchBtn;
	private View titleBar;
	private View layoutTitle;
	private PopupWindow bookstoreSwitchWindow;

	private VoiceBookPreferenceHelper pref;

	/**
	 * Starts at 0. toTXSearchPage saves the current tab here, and initTXTabs selects it again.
	 */
	private int tabIndex;

	private static final int MSG_BOOKSTORE_GUIDE = 0;
	private static final int MSG_BOOKSTORE_SWITCH_GUIDE = 1;
	private static final int MAX_GUIDE_BOOKSTORE_COUNT = 3;

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
		}
	};

	/**
	 * Inflates a new indicator view for each tab, with the icon and the string resource as its
	 * accessibility description.
	 */
	private View createTab(String tabText, int icon, int description) {
		LayoutInflater layoutInflater = getLayoutInflater();
		View view = layoutInflater.inflate(R.layout.ty_tab_indicator, null);
		ImageView imageView = (ImageView) view.findViewById(R.id.icon);
		imageView.setImageResource(icon);
		imageView.setContentDescription(getResources().getString(description));
		return view;
	}

	/**
	 * The first step of every rebuild: after selecting tab 0 and removing all tabs, the host is
	 * empty for the caller to add new specs.
	 */
	private void clearTabs() {
		TabHost tabHost = getTabHost();
		tabHost.setCurrentTab(0);
		tabHost.clearAllTabs();// 清空
		tabHost.invalidate();// 重新绘制
	}

	private void initTYTabs() {
		pageIndex = PAGE_INDEX_TY;
		// Sends MSG_BOOKSTORE_GUIDE each time the TY tabs are built, until hasGuidedBookstore
		// returns true.
		if (!pref.hasGuidedBookstore()) {
			handler.sendEmptyMessage(MSG_BOOKSTORE_GUIDE);
		}
		TabHost tabHost = getTabHost();
		getTabWidget().setVisibility(View.VISIBLE);
		titleBar.setVisibility(View.VISIBLE);
		searchBtn.setVisibility(View.VISIBLE);
		switchBtn.setImageResource(R.drawable.title_tianyi_book_market);

		// Each tab switch broadcasts ACTION_TAB_CHOOSE with the new tab's id in EXTRA_TAB_ID, for
		// example HotActivity's simple name when the third tab is picked.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				Intent intent = new Intent(ACTION_TAB_CHOOSE);
				intent.putExtra(EXTRA_TAB_ID, tabId);
				sendBroadcast(intent);
			}
		});

		Intent intent = new Intent();
		intent.setClass(this, RecommandActivity.class);

		TabHost.TabSpec spec = tabHost.newTabSpec(tabIds[0]);
		spec.setIndicator(createTab(tabTitles[0], tabIcons[0],
				tabContentDescription[0]));
		spec.setContent(intent);

		tabHost.addTab(spec);

		intent = new Intent();
		intent.setClass(this, NewestActivity.class);

		spec = tabHost.newTabSpec(tabIds[1]);
		spec.setIndicator(createTab(tabTitles[1], tabIcons[1],
				tabContentDescription[1]));
		spec.setContent(intent);

		tabHost.addTab(spec);

		intent = new Intent();
		intent.setClass(this, HotActivity.class);

		spec = tabHost.newTabSpec(tabIds[2]);
		spec.setIndicator(createTab(tabTitles[2], tabIcons[2],
				tabContentDescription[2]));
		spec.setContent(intent);

		tabHost.addTab(spec);

		intent = new Intent();
		intent.setClass(this, CatalogActivity.class);

		spec = tabHost.newTabSpec(tabIds[3]);
		spec.setIndicator(createTab(tabTitles[3], tabIcons[3],
				tabContentDescription[3]));
		spec.setContent(intent);

		tabHost.addTab(spec);

		intent = new Intent();
		intent.setClass(this, FreeActivity.class);

		spec = tabHost.newTabSpec(tabIds[4]);
		spec.setIndicator(createTab(tabTitles[4], tabIcons[4],
				tabContentDescription[4]));
		spec.setContent(intent);

		tabHost.addTab(spec);
		// Opens on index 3, the tab registered under CatalogActivity's name, instead of using
		// tabIndex.
		tabHost.setCurrentTab(3);
		pref.setSelectedBookstore(TY_BOOKSTORE_ID);
	}

	private void initTXTabs() {
		pageIndex = PAGE_INDEX_TX;
		titleBar.setVisibility(View.VISIBLE);
		TabHost tabHost = getTabHost();
		getTabWidget().setVisibility(View.VISIBLE);
		switchBtn.setImageResource(R.drawable.title_alrilio_book_market);

		Intent intent = new Intent();
		intent.setClass(this, TxRecommendActivity.class);

		// Same ids and indicators as the TY tabs, but each tab launches the netbook activity for
		// its slot, so a tab id alone does not show which store is open.
		TabHost.TabSpec spec = tabHost.newTabSpec(tabIds[0]);
		spec.setIndicator(createTab(tabTitles[0], tabIcons[0],
				tabContentDescription[0]));
		spec.setContent(intent);

		tabHost.addTab(spec);

		intent = new Intent();
		intent.setClass(this, TxNewActivity.class);

		spec = tabHost.newTabSpec(tabIds[1]);
		spec.setIndicator(createTab(tabTitles[1], tabIcons[1],
				tabContentDescription[1]));
		spec.setContent(intent);

		tabHost.addTab(spec);

		intent = new Intent();
		intent.setClass(this, TxHotActivity.class);

		spec = tabHost.newTabSpec(tabIds[2]);
		spec.setIndicator(createTab(tabTitles[2], tabIcons[2],
				tabContentDescription[2]));
		spec.setContent(intent);

		tabHost.addTab(spec);

		intent = new Intent();
		intent.setClass(this, com.alrilio.voicebook.netbook.BookListActivity.class);

		spec = tabHost.newTabSpec(tabIds[3]);
		spec.setIndicator(createTab(tabTitles[3], tabIcons[3],
				tabContentDescription[3]));
		spec.setContent(intent);

		tabHost.addTab(spec);

		intent = new Intent();
		intent.setClass(this, TxFreeActivity.class);

		spec = tabHost.newTabSpec(tabIds[4]);
		spec.setIndicator(createTab(tabTitles[4], tabIcons[4],
				tabContentDescription[4]));
		spec.setContent(intent);

		tabHost.addTab(spec);
		// Selects tabIndex, which is the tab saved by toTXSearchPage, or 0 if no TX search has
		// run.
		tabHost.setCurrentTab(tabIndex);
		pref.setSelectedBookstore(TX_BOOKSTORE_ID);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ty_channel);

		layoutTitle = findViewById(R.id.id_layout_title);
		layoutTitle.setOnClickListener(this);

		switchBtn = (ImageView) findViewById(R.id.id_iv_title);
		searchBtn = (ImageButton) findViewById(R.id.searchBtn);
		searchBtn.setOnClickListener(this);
		titleBar = findViewById(R.id.title_bar);
		pref = new VoiceBookPreferenceHelper(this);
		// Queues the switch guide while the stored count is below 3: a count of 2 still sends
		// MSG_BOOKSTORE_SWITCH_GUIDE and 3 does not. Nothing in this class changes the count.
		int count = pref.getBookstoreSwitchRepeatCount();
		if (count < MAX_GUIDE_BOOKSTORE_COUNT) {
			handler.sendEmptyMessage(MSG_BOOKSTORE_SWITCH_GUIDE);
		}
		// A stored id other than 0 or 1 builds no tabs.
		int bookstoreId = getBookstoreId();
		if (bookstoreId == TY_BOOKSTORE_ID) {
			initTYTabs();
		} else if (bookstoreId == TX_BOOKSTORE_ID) {
			initTXTabs();
		}
		ChannelActivity.instance = this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		clearNetCache();
	}

	/**
	 * 将缓存的书籍列表信息删除
	 */
	private void clearNetCache() {
		// Deletes only the direct children of BookListInfo under the app's files directory, and
		// the folder itself stays. A non-empty subfolder is left, since File.delete fails on it.
		File file = new File(getFilesDir(), "BookListInfo");
		if (file.exists()) {
			File[] children = file.listFiles();
			for (File f : children) {
				f.delete();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.searchBtn:
			if (pageIndex == PAGE_INDEX_TY) {
				toTYSearchPage();
			} else if (pageIndex == PAGE_INDEX_TX) {
				toTXSearchPage();
			}
			break;
		case R.id.id_layout_title:
			showBookstoreSwitchWindow();
			break;
		default:
			break;
		}
	}

	/**
	 * Uses the stored preference first. When none is set (UNDEFINE_BOOKSTORE_ID), TY is chosen if
	 * Utils.isChinaTelecomIMSI returns true, and TX otherwise. The choice is saved only when an
	 * init method runs.
	 */
	private int getBookstoreId() {
		int selectedBookstore = pref.getSelectedBookstore();
		if (selectedBookstore == UNDEFINE_BOOKSTORE_ID) {
			if (Utils.isChinaTelecomIMSI(this))
				return ChannelActivity.TY_BOOKSTORE_ID;
			return ChannelActivity.TX_BOOKSTORE_ID;
		}
		return selectedBookstore;
	}

	private void toTYSearchPage() {
		clearTabs();
		pageIndex = PAGE_INDEX_TY_SEARCH;
		TabHost tabHost = getTabHost();
		getTabWidget().setVisibility(View.GONE);
		titleBar.setVisibility(View.GONE);
		Intent intent = new Intent();
		intent.setClass(this, SearchActivity.class);

		// Replaces the store's tabs with a single tab holding the search activity. The widget and
		// title bar are hidden so it fills the screen.
		TabHost.TabSpec spec = tabHost.newTabSpec("search");
		spec.setIndicator("search");
		spec.setContent(intent);

		tabHost.addTab(spec);

	}

	private void toTXSearchPage() {
		// Saved before clearTabs, which would reset the current tab to 0.
		tabIndex = getTabHost().getCurrentTab();
		clearTabs();
		TabHost tabHost = getTabHost();
		pageIndex = PAGE_INDEX_TY_SEARCH;
		getTabWidget().setVisibility(View.GONE);
		titleBar.setVisibility(View.GONE);
		Intent intent = new Intent();
		intent.setClass(this, TxSearchActivity.class);

		TabHost.TabSpec spec = tabHost.newTabSpec("search");
		spec.setIndicator("search");
		spec.setContent(intent);

		tabHost.addTab(spec);

	}

	private void showBookstoreSwitchWindow() {
		// The popup is built once and then reused; later calls only show it again below
		// layoutTitle.
		if (null == bookstoreSwitchWindow) {
			LayoutInflater inflater = getLayoutInflater();
			View contentView = inflater.inflate(
					R.layout.bookstore_switch_window, null);
			ListView listView = (ListView) contentView
					.findViewById(R.id.bookstore_list);
			listView.setAdapter(new BaseAdapter() {

				@Override
				public int getCount() {
					return BOOK_MARKET_NAME_RES.length;
				}

				@Override
				public Object getItem(int position) {
					return BOOK_MARKET_NAME_RES[position];
				}

				@Override
				public long getItemId(int position) {
					return position;
				}

				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					LayoutInflater inflater = null;
					// Inflates only when no recycled row is given. A reused row gets its image and
					// description overwritten for this position.
					if (null == convertView) {
						inflater = getLayoutInflater();
						convertView = inflater.inflate(
								R.layout.book_market_item, null);
					}
					ImageView idIvBookMarketName = (ImageView) convertView
							.findViewById(R.id.id_iv_book_market_name);
					idIvBookMarketName
							.setImageResource(BOOK_MARKET_NAME_RES[position]);
					idIvBookMarketName
							.setContentDescription(getResources()
									.getString(
											BOOK_MARKET_CONTENT_DESCRIPTION_RES[position]));
					return convertView;
				}
			});
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					switch (position) {
					case TY_BOOKSTORE_ID:
						enterTYbookstore();
						break;
					case TX_BOOKSTORE_ID:
						enterTXbookstore();
						break;
					}
					// Dismissed after any pick. Picking the store already shown still rebuilds its
					// tabs.
					bookstoreSwitchWindow.dismiss();
				}
			});
			// The final true makes the popup focusable, and with the background drawable set next,
			// a touch outside it dismisses it.
			bookstoreSwitchWindow = new PopupWindow(contentView,
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
			bookstoreSwitchWindow.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.sort_list_bg));
			bookstoreSwitchWindow
					.setAnimationStyle(android.R.style.Theme_Holo_Light_Dialog);
		}
		bookstoreSwitchWindow.showAsDropDown(layoutTitle);
	}

	/**
	 * Always starts with clearTabs, because initTYTabs and initTXTabs only add tabs to the host.
	 */
	public void enterTYbookstore() {
		clearTabs();
		initTYTabs();
	}

	public void enterTXbookstore() {
		clearTabs();
		initTXTabs();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is reported as unhandled and super is not called, so this activity's
		// default back handling does not run here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {//不让退出navigation
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
