/*
 * Menu screen opened over the reading page that reports the user's choice back through its
 * activity result and then closes. onCreate builds a four-column grid from the main icon and label
 * arrays and wires the title-bar buttons and the background area to this object's listeners. A
 * grid tap either swaps the grid's adapter between the main panel and the "more" panel, tracked in
 * menuPanelIndex, or maps the tapped position through RESULT_CODE to a result code. Title-bar
 * buttons return their own codes, while a background touch or the menu or back key closes with
 * RESULT_CANCELED.
 */
package com.alrilio.voicebook.reading;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.alrilio.voicebook.R;
import com.alrilio.voicebook.utils.MenuGridAdapter;

/**
 * 
 * ReadingMenuActivity类的作用说明：从书页弹出的菜单列表
 */
public class ReadingMenuActivity extends Activity implements
		AdapterView.OnItemClickListener, View.OnTouchListener,
		View.OnClickListener {

	// 从阅读页返回时，告诉阅读页该如何处理的标志
	public static final int RESULT_CODE_NONE = 0;
	public static final int RESULT_CODE_TTS_PLAY = 1;
	public static final int RESULT_CODE_VOICE_TYPE = 2;
	public static final int RESULT_CODE_READED_RATIO = 3;
	public static final int RESULT_CODE_LIGHTLESS_RATIO = 4;
	public static final int RESULT_CODE_FONT_ZOOM = 5;
	public static final int RESULT_CODE_BACKGROUND_CHANGE = 6;
	public static final int RESULT_CODE_MORE = 7;
	public static final int RESULT_CODE_VOICE_SPEED = 8; // 语速设置
	public static final int RESULT_CODE_CHARSET_CHANGE = 9; // 设置编码
	public static final int RESULT_CODE_MENU_BACK = 10; // 返回主菜单
	/** 书签，浏览书签 */
	public static final int RESULT_CODE_BOOKMARK_LIST = 11;
	/** 书签，添加书签 */
	public static final int RESULT_CODE_BOOKMARK_ADD = 12;

	public static final int RESULT_CODE_BACK_TO_BOOKSELF = 13;

	/** 内容查找页 */
	public static final int RESULT_CODE_TO_SEARCH_PAGE = 14;

	// 菜单项顺序变化后，这个顺序代码也得跟着变化
	public static final int[] RESULT_CODE =
	// 0 1 2 3 4 5 6 7 8 9
	{
			RESULT_CODE_TTS_PLAY, RESULT_CODE_VOICE_TYPE,
			RESULT_CODE_READED_RATIO, RESULT_CODE_VOICE_SPEED,
			RESULT_CODE_LIGHTLESS_RATIO, RESULT_CODE_FONT_ZOOM,
			RESULT_CODE_BACKGROUND_CHANGE, RESULT_CODE_MORE,
			RESULT_CODE_CHARSET_CHANGE,
			RESULT_CODE_MENU_BACK };

	/**
	 * Four columns lay the eight slots of either panel out as two rows of four.
	 */
	private static final int COLUM_NUMS = 4; // GridView中的列数
	private GridView menuPanel;// 菜单面板
	/**
	 * 0 while the main panel is shown and 1 while the "more" panel is shown; onItemClick reads it
	 * to decide how a position is interpreted, so it must change together with the grid's adapter.
	 */
	private int menuPanelIndex;// 记录当前面板的索引

	// 主菜单
	public final int[] MENU_ICON_IDS_0 =
	{ R.drawable.menu_listen_book, R.drawable.menu_voice_type,
			R.drawable.menu_read_ratio, R.drawable.menu_voice_speed,
			R.drawable.menu_back_light, R.drawable.menu_font_size,
			R.drawable.menu_read_bg, R.drawable.menu_more };
	/**
	 * Index-aligned with MENU_ICON_IDS_0 and with the first eight entries of RESULT_CODE; position
	 * 7, the "more" item, opens the second panel and so never returns RESULT_CODE[7].
	 */
	public final int[] MENU_LABEL_IDS_0 =
	{ R.string.menu_listen_book, R.string.menu_voice_type,
			R.string.menu_read_ratio, R.string.menu_voice_speed,
			R.string.menu_back_light, R.string.menu_font_size,
			R.string.menu_read_bg, R.string.menu_more };

	// “更多...”子菜单，其中-1为空位
	public final int[] MENU_ICON_IDS_1 =
	{ R.drawable.menu_charset, R.drawable.menu_back, -1, -1, -1, -1, -1, -1 };
	/**
	 * Same length as the main panel so the grid keeps its shape; a position p here maps to
	 * RESULT_CODE[8 + p], so the charset item at 0 gives RESULT_CODE[8],
	 * RESULT_CODE_CHARSET_CHANGE.
	 */
	public final int[] MENU_LABEL_IDS_1 =
	{ R.string.menu_charset, R.string.menu_back, -1, -1, -1, -1, -1, -1 };

	public ReadingMenuActivity() {
		super();
	}

	/**
	 * 不需要阅读页响应结果时，直接返回RESULT_CANCELED并关闭菜单
	 */
	private void finishWithResultCode(int result) {
		setResult(RESULT_CANCELED);
		finish();
		return;
	}

	/**
	 * 到内容搜索页
	 */
	private void toSearchPage() {
		Intent intent = new Intent();
		return;
	}

	/**
	 * 按下菜单键或返回键时关闭菜单
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both keys close the menu with RESULT_CANCELED; the event is still passed on to the
		// superclass afterwards.
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_BACK:
			finishWithResultCode(RESULT_CODE_NONE);
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature has to be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Giving both flags as mask and value keeps the status bar visible and stops the screen
		// from dimming while the menu is up.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.reading_menu_activity);

		// 主要容器
		View menuContainer = findViewById(R.id.menuContiner);

		// 菜单
		this.menuPanelIndex = 0;// 默认为第0张menu面板
		this.menuPanel = (GridView) findViewById(R.id.readingMenuPanel);
		this.menuPanel.setNumColumns(ReadingMenuActivity.COLUM_NUMS);
		// The menu always opens on the main panel, matching menuPanelIndex 0 set just above.
		MenuGridAdapter menuAdapter = new MenuGridAdapter(this,
				this.MENU_ICON_IDS_0, this.MENU_LABEL_IDS_0);
		this.menuPanel.setAdapter(menuAdapter);
		this.menuPanel.setOnItemClickListener(this);

		// 顶部操作按钮
		View titleBar = findViewById(R.id.titleBar);
		ImageView bookMarkAddBtn = (ImageView) findViewById(R.id.bookMarkAddBtn);
		ImageView bookMarkListBtn = (ImageView) findViewById(R.id.bookMarkListBtn);
		ImageView bookContentSearchBtn = (ImageView) findViewById(R.id.bookContentSearchBtn);
		ImageView back2BookselfBtn = (ImageView) findViewById(R.id.back2BookselfBtn);
		titleBar.setOnClickListener(this);
		bookMarkAddBtn.setOnClickListener(this);
		bookMarkListBtn.setOnClickListener(this);
		bookContentSearchBtn.setOnClickListener(this);
		back2BookselfBtn.setOnClickListener(this);
		// 界面渐漂现效果
		AlphaAnimation animation = new AlphaAnimation(0, 1);
		// One 500 ms fade from fully transparent to opaque is shared by the title bar and the menu
		// container so both appear together.
		animation.setDuration(500);
		titleBar.startAnimation(animation);
		menuContainer.startAnimation(animation);

		// 点击旁边背景，推出
		View contentView = findViewById(R.id.contentView);
		// A touch on the surrounding content area goes to onTouch, which closes the menu.
		contentView.setOnTouchListener(this);

	}

	/**
	 * 功能： 头部四个操作按钮的功能
	 */
	public void onClick(View v) {
		// Each listed button sets its own result code and finishes; any other id, such as the
		// title bar itself, does nothing here.
		switch (v.getId()) {
		case R.id.bookMarkAddBtn: {
			setResult(ReadingMenuActivity.RESULT_CODE_BOOKMARK_ADD);
			finish();
		}
			break;
		case R.id.bookMarkListBtn: {
			setResult(ReadingMenuActivity.RESULT_CODE_BOOKMARK_LIST);
			finish();
		}
			break;
		case R.id.bookContentSearchBtn: {
			setResult(ReadingMenuActivity.RESULT_CODE_TO_SEARCH_PAGE);
			finish();
		}
			break;
		case R.id.back2BookselfBtn: {
			setResult(ReadingMenuActivity.RESULT_CODE_BACK_TO_BOOKSELF);
			finish();
		}
			break;
		}
	}

	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long arg) {
		// On the main panel the last position opens the second panel; any other position p returns
		// RESULT_CODE[p], so position 3 gives RESULT_CODE_VOICE_SPEED (8).
		if (this.menuPanelIndex == 0) {
			if (position == this.MENU_ICON_IDS_0.length - 1) {
				MenuGridAdapter menuAdapter = new MenuGridAdapter(this,
						this.MENU_ICON_IDS_1, this.MENU_LABEL_IDS_1);
				this.menuPanel.setAdapter(menuAdapter);
				this.menuPanelIndex = 1;
			} else {
				setResult(ReadingMenuActivity.RESULT_CODE[position]);
				finish();
			}
		} else if (this.menuPanelIndex == 1) {
			// The back item is matched by its icon id and checked first, so RESULT_CODE[9],
			// RESULT_CODE_MENU_BACK, is not returned from this grid; -1 slots are ignored.
			if (this.MENU_ICON_IDS_1[position] == R.drawable.menu_back) {
				MenuGridAdapter menuAdapter = new MenuGridAdapter(this,
						this.MENU_ICON_IDS_0, this.MENU_LABEL_IDS_0);
				this.menuPanel.setAdapter(menuAdapter);
				this.menuPanelIndex = 0;
			} else if (this.MENU_ICON_IDS_1[position] == -1) {
				// 无效点击
			} else {
				// 主菜单中未加入的子菜单项
				setResult(ReadingMenuActivity.RESULT_CODE[this.MENU_ICON_IDS_0.length
						+ position]);
				finish();
			}
		}

	}

	public boolean onTouch(View v, MotionEvent event) {
		// Any touch on the background, whatever its action, closes the menu; returning true
		// consumes the event.
		finishWithResultCode(RESULT_CODE_NONE);
		return true;
	}

}
