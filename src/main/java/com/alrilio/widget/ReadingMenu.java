/*
 * Builds a full-screen popup reading menu whose four panels (main, listen, read, more) share one
 * inflated layout; goMenu hides all four and shows one, and showAtLocation resets to the main
 * panel on every show. The class is itself the click, touch, item-click, seek-bar and
 * checked-change listener, so widget events funnel into those handlers, which split first by list
 * membership and then by view id. Setting changes go out through OnReadSettingsChangeListener and
 * commands through MenuCallBack, and every call site null-checks both. bindData pushes a
 * ReadSettings snapshot into the widgets without echoing it back to either listener.
 */
package com.alrilio.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.alrilio.voicebook.R;
import com.alrilio.voicebook.utils.Util;

import java.util.ArrayList;

public class ReadingMenu extends PopupWindow
		implements View.OnClickListener, View.OnTouchListener,
		AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener,
		CompoundButton.OnCheckedChangeListener {
	
	/**
	 * Receives setting changes made in the menu; indices match the positions in this class's
	 * parallel arrays and lists.
	 */
	public interface OnReadSettingsChangeListener {
		public void onLanguageChanged(int languageIndex);
		public void onSpeedChanged(float speed);
		public void onLocalLanguageChanged(int localLanguageIndex);
		public void onCloudChanged(boolean isCloud);
		public void onBackgroundChanged(int backgroundIndex);
		public void onBrightnessChanged(int brightness);
		public void onScreenSaverChanged(boolean isScreenConstantLight);
		public void onReadProgressChanged(int progress);
	}
	
	/**
	 * Receives one-shot commands from the menu's buttons; back is sent only after the popup has
	 * actually closed.
	 */
	public interface MenuCallBack {
		public void back();
		public void play();
		public void pause();
		public void callList();
		public void callSearch();
		public void addBookmark();
		public void callCharEncode();
		public void callTimer();
		public void callSpeedUp();
		public void listenCurrent();
		public void backToListen();
		public void decreaseProgress();
		public void increaseProgress();
		public void increaseFontSize();
		public void decreaseFontSize();
	}

	/**
	 * Normal-state icons for the cloud voices. This array, LANGUAGE_DRAWABLE_SELECTEDS and
	 * LANGUAGE_CONTENT_DESCRIPTION are parallel: the constructor walks this array's length and
	 * indexes the other two with the same i, so all three must keep the same length and order.
	 */
	private static final int LANGUAGE_DRAWABLES[] = {
		R.drawable.chinese_female_normal,
		R.drawable.chinese_male_normal,
		R.drawable.yueyu_female_normal,
		R.drawable.spanish_male_normal,
		R.drawable.english_female_normal,
		R.drawable.english_male_normal,
		R.drawable.american_female_normal,
		R.drawable.american_male_normal,
		R.drawable.french_female_normal,
		R.drawable.french_male_normal,
		R.drawable.german_female_normal,
		R.drawable.german_male_normal,
		R.drawable.japanese_female_normal,
		R.drawable.korean_male_normal,
		R.drawable.thai_female_normal,
		R.drawable.russian_female_normal,
		R.drawable.spanish_female_normal,
		R.drawable.portuguese_female_normal,
		R.drawable.arabic_male_normal,
		R.drawable.indonesian_female_normal,
		R.drawable.italian_female_normal
	};
	/**
	 * Highlighted icon for each cloud voice; selectLanguage swaps it in at the same index used in
	 * LANGUAGE_DRAWABLES.
	 */
	private static final int LANGUAGE_DRAWABLE_SELECTEDS[] = {
		R.drawable.chinese_female_press,
		R.drawable.chinese_male_press,
		R.drawable.yueyu_female_press,
		R.drawable.spanish_male_press,
		R.drawable.english_female_press,
		R.drawable.english_male_press,
		R.drawable.american_female_press,
		R.drawable.american_male_press,
		R.drawable.french_female_press,
		R.drawable.french_male_press,
		R.drawable.german_female_press,
		R.drawable.german_male_press,
		R.drawable.japanese_female_press,
		R.drawable.korean_male_press,
		R.drawable.thai_female_press,
		R.drawable.russian_female_press,
		R.drawable.spanish_female_press,
		R.drawable.portuguese_female_press,
		R.drawable.arabic_male_press,
		R.drawable.indonesian_female_press,
		R.drawable.italian_female_press
	};
	/**
	 * Accessibility text for each cloud voice, read by the constructor at the matching index.
	 */
	private static final int LANGUAGE_CONTENT_DESCRIPTION[] = {
		R.string.content_description_chinese_female,
		R.string.content_description_chinese_male,
		R.string.content_description_yueyu_female,
		R.string.content_description_spanish_male,
		R.string.content_description_english_female,
		R.string.content_description_english_male,
		R.string.content_description_american_female,
		R.string.content_description_american_male,
		R.string.content_description_french_female,
		R.string.content_description_french_male,
		R.string.content_description_german_female,
		R.string.content_description_german_male,
		R.string.content_description_japanese_female,
		R.string.content_description_korean_male,
		R.string.content_description_thai_female,
		R.string.content_description_russian_female,
		R.string.content_description_spanish_female,
		R.string.content_description_portuguese_female,
		R.string.content_description_arabic_male,
		R.string.content_description_indonesian_female,
		R.string.content_description_italian_female
	};
	
	/**
	 * Views for the local voices. Their position in this array becomes the index passed to
	 * onLocalLanguageChanged, and it also picks the icons from the two parallel drawable arrays
	 * below.
	 */
	private static final int LOCAL_LANGUAGE_VIEW_IDS[] = {
		R.id.id_iv_male,
		R.id.id_iv_female,
		R.id.id_iv_child,
		R.id.id_iv_yueyu,
	};
	private static final int LOCAL_LANGUAGE_DRAWABLES[] = {
		R.drawable.male_local_normal,
		R.drawable.female_local_normal,
		R.drawable.child_local_normal,
		R.drawable.yueyu_local_normal
	};
	private static final int LOCAL_LANGUAGE_DRAWABLE_SELECTEDS[] = {
		R.drawable.male_local_press,
		R.drawable.female_local_press,
		R.drawable.child_local_press,
		R.drawable.yueyu_local_press
	};
	
	/**
	 * Background choice views. Their order defines the index that is reported to
	 * onBackgroundChanged and stored in ReadSettings.
	 */
	private static final int BACKGROUND_VIEW_IDS[] = {
		R.id.id_btn_bg_options_1,
		R.id.id_btn_bg_options_2,
		R.id.id_btn_bg_options_3,
		R.id.id_btn_bg_options_4
	};
	
	private MenuCallBack menuCallBack;
	private Context context;
	private View contentView;
	/**
	 * -1 means no cloud voice is highlighted yet, so the first selectLanguage call has nothing to
	 * restore.
	 */
	private int languageSelected = -1;
	private int localLanguageSelected = -1;
	/**
	 * Starts at 0, so the first selectReadBackground call clears the tick on the first background
	 * view before placing the new one.
	 */
	private int backgroundSelected;
	private OnReadSettingsChangeListener onReadSettingsChangeListener;
	private HorizonalListView hlvLanguageHolder;
	private View localLanguageHolder;
	private ToggleButton btnCloud;
	private ToggleButton btnScreenSaver;
	private ArrayList<View> languageList;
	private ArrayList<ImageView> localLanguageList;
	/**
	 * currentMenu stays null until goMenu runs, which init does on each showAtLocation; back()
	 * compares against it.
	 */
	private View mainMenu, listenMenu, readMenu, moreMenu, currentMenu = null;
	private ArrayList<ImageView> backgroundList;
	private SeekBar sbSpeed, sbBrightness, sbReadProgress;
	private TextView tvReadProgress;
	private ImageButton btnList, btnSearch, btnAddBookmark;
	private ImageButton btnCharEncode, btnTimer, btnSpeedUp;
	private ImageButton btnListenCurrent, btnBackToListen;
	private ToggleButton btnPlay;
	private ImageButton btnIncreaseProgress, btnDecreaseProgress;
	private ImageButton btnIncreaseFontSize, btnDecreaseFontSize;

	/**
	 * Inflates the layout, sizes the popup to the full screen and wires every interactive child to
	 * this instance.
	 */
	public ReadingMenu(Context context) {
		super(context);
		this.context = context;
		contentView = LayoutInflater.from(context)
				.inflate(R.layout.popup_window_reading_menu, null);
		setContentView(contentView);
		// Touches on the centre area fall into onTouch's default branch, which dismisses the menu.
		contentView.findViewById(R.id.id_rlly_menu_center).setOnTouchListener(this);
		setWidth(Util.screenWidth(context));
		setHeight(Util.screenHeight(context));
		// A null background drawable leaves the popup with no background of its own.
		setBackgroundDrawable(null);
		//通用
		hlvLanguageHolder = (HorizonalListView) contentView.findViewById(R.id.id_hlv_language);
		// Builds one ImageView per cloud voice; its position in languageList is the index that
		// selectLanguage and onItemClick use.
		languageList = new ArrayList<View>();
		for(int i = 0; i < LANGUAGE_DRAWABLES.length; i++) {
			int imageResource = LANGUAGE_DRAWABLES[i];
			ImageView childView = new ImageView(context);
			childView.setImageResource(imageResource);
			childView.setContentDescription(context.getResources()
					.getString(LANGUAGE_CONTENT_DESCRIPTION[i]));
			languageList.add(childView);
		}
		hlvLanguageHolder.addChildren(languageList);
		hlvLanguageHolder.setOnItemClickListener(this);
		localLanguageHolder = contentView.findViewById(R.id.id_lnly_local_language);
		localLanguageList = new ArrayList<ImageView>();
		for(int i = 0; i < LOCAL_LANGUAGE_VIEW_IDS.length; i++) {
			// Each local voice view is kept in list order so onClick can map a clicked view back
			// to its index with indexOf.
			ImageView iv = (ImageView) contentView.findViewById(LOCAL_LANGUAGE_VIEW_IDS[i]);
			iv.setOnClickListener(this);
			localLanguageList.add(iv);
		}
		//菜单模式分发类
		mainMenu = contentView.findViewById(R.id.id_rlly_menu_main);
		listenMenu = contentView.findViewById(R.id.id_rlly_menu_listen);
		readMenu = contentView.findViewById(R.id.id_rlly_menu_read);
		moreMenu = contentView.findViewById(R.id.id_rlly_menu_more);
		contentView.findViewById(R.id.id_btn_listen_setting).setOnClickListener(this);
		contentView.findViewById(R.id.id_btn_read_setting).setOnClickListener(this);
		contentView.findViewById(R.id.id_btn_more).setOnClickListener(this);
		btnCloud = (ToggleButton) contentView.findViewById(R.id.id_btn_cloud);
		btnCloud.setOnCheckedChangeListener(this);
		contentView.findViewById(R.id.id_btn_back).setOnClickListener(this);
		// Kept as a list so onClick can find a clicked background view by indexOf before falling
		// through to the id switch.
		backgroundList = new ArrayList<ImageView>();
		for(int backgroundViewId : BACKGROUND_VIEW_IDS) {
			ImageView ivBackground = (ImageView) contentView.findViewById(backgroundViewId);
			ivBackground.setOnClickListener(this);
			backgroundList.add(ivBackground);
		}
		sbSpeed = (SeekBar) contentView.findViewById(R.id.id_sb_speed);
		sbBrightness = (SeekBar) contentView.findViewById(R.id.id_sb_bright);
		sbReadProgress = (SeekBar) contentView.findViewById(R.id.id_sb_read_progress);
		tvReadProgress = (TextView) contentView.findViewById(R.id.id_tv_read_progress);
		sbSpeed.setOnSeekBarChangeListener(this);
		sbBrightness.setOnSeekBarChangeListener(this);
		sbReadProgress.setOnSeekBarChangeListener(this);
		// The percentage label is hidden until the user starts dragging the progress bar or
		// presses a progress button.
		tvReadProgress.setVisibility(View.GONE);
		btnIncreaseFontSize = (ImageButton) contentView.findViewById(R.id.id_btn_increase_font_size);
		btnDecreaseFontSize = (ImageButton) contentView.findViewById(R.id.id_btn_decrease_font_size);
		btnSearch = (ImageButton) contentView.findViewById(R.id.id_btn_search);
		btnList = (ImageButton) contentView.findViewById(R.id.id_btn_list);
		btnAddBookmark = (ImageButton) contentView.findViewById(R.id.id_btn_add_bookmark);
		btnCharEncode = (ImageButton) contentView.findViewById(R.id.id_btn_char_encode);
		btnTimer = (ImageButton) contentView.findViewById(R.id.id_btn_timer);
		btnScreenSaver = (ToggleButton) contentView.findViewById(R.id.id_btn_screen_saver);
		btnSpeedUp = (ImageButton) contentView.findViewById(R.id.id_btn_speedup);
		btnListenCurrent = (ImageButton) contentView.findViewById(R.id.id_btn_listen_current);
		btnBackToListen = (ImageButton) contentView.findViewById(R.id.id_btn_back_to_listen);
		btnPlay = (ToggleButton) contentView.findViewById(R.id.id_btn_play);
		btnIncreaseProgress = (ImageButton) contentView.findViewById(R.id.id_btn_progress_increase);
		btnDecreaseProgress = (ImageButton) contentView.findViewById(R.id.id_btn_progress_decrease);
		btnIncreaseFontSize.setOnClickListener(this);
		btnDecreaseFontSize.setOnClickListener(this);
		btnSearch.setOnClickListener(this);
		btnList.setOnClickListener(this);
		btnAddBookmark.setOnClickListener(this);
		btnCharEncode.setOnClickListener(this);
		btnTimer.setOnClickListener(this);
		btnScreenSaver.setOnCheckedChangeListener(this);
		btnSpeedUp.setOnClickListener(this);
		btnListenCurrent.setOnClickListener(this);
		btnBackToListen.setOnClickListener(this);
		btnPlay.setOnCheckedChangeListener(this);
		btnIncreaseProgress.setOnClickListener(this);
		btnDecreaseProgress.setOnClickListener(this);
		// The progress buttons get both listeners: onTouch shows and hides the percentage label
		// while pressed, and onClick sends the step command.
		btnIncreaseProgress.setOnTouchListener(this);
		btnDecreaseProgress.setOnTouchListener(this);
	}
	
	/**
	 * Called from showAtLocation so each opening starts on the main panel, whatever panel was open
	 * when the menu was last dismissed.
	 */
	private void init() {
		goMenu(mainMenu);
	}
	
	/**
	 * Restores the normal icon on the previous choice, then highlights the new one. An
	 * out-of-range index, such as -1, only clears the old highlight and leaves languageSelected
	 * unchanged.
	 */
	private void selectLanguage(int index) {
		if(languageSelected >= 0 && languageSelected < languageList.size()) {
			((ImageView) languageList.get(languageSelected))
			.setImageResource(LANGUAGE_DRAWABLES[languageSelected]);
		}
		if(index >= 0 && index < languageList.size()) {
			((ImageView) languageList.get(index))
			.setImageResource(LANGUAGE_DRAWABLE_SELECTEDS[index]);
			languageSelected = index;
		}
	}
	
	/**
	 * Same swap as selectLanguage, but for the local voices. An out-of-range index clears the old
	 * icon and keeps the stored selection.
	 */
	private void selectLocalLanguage(int index) {
		if(localLanguageSelected >= 0
				&& localLanguageSelected < localLanguageList.size()) {
			localLanguageList.get(localLanguageSelected)
			.setImageResource(LOCAL_LANGUAGE_DRAWABLES[localLanguageSelected]);
		}
		if(index >= 0 && index < localLanguageList.size()) {
			localLanguageList.get(index)
			.setImageResource(LOCAL_LANGUAGE_DRAWABLE_SELECTEDS[index]);
			localLanguageSelected = index;
		}
	}
	
	/**
	 * Moves the tick image from the old background to the new one. Unlike the language selectors,
	 * it stores the index even when that index is out of range, so a later call then has nothing
	 * to clear.
	 */
	private void selectReadBackground(int index) {
		if(backgroundSelected >= 0 && backgroundSelected < backgroundList.size()) {
			backgroundList.get(backgroundSelected).setImageDrawable(null);
		}
		if(index >= 0 && index < backgroundList.size()) {
			backgroundList.get(index).setImageResource(R.drawable.tick);
		}
		backgroundSelected = index;
	}
	
	/**
	 * Cloud mode shows the horizontal cloud-voice list, and local mode shows the local-voice row;
	 * only one of the two is ever visible after this call.
	 */
	private void enableCloud(boolean isCloud) {
		if(isCloud) {
			hlvLanguageHolder.setVisibility(View.VISIBLE);
			localLanguageHolder.setVisibility(View.GONE);
		} else {
			hlvLanguageHolder.setVisibility(View.GONE);
			localLanguageHolder.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Hides all four panels, then shows the requested one and records it for back().
	 */
	private void goMenu(View menuView) {
		mainMenu.setVisibility(View.GONE);
		listenMenu.setVisibility(View.GONE);
		readMenu.setVisibility(View.GONE);
		moreMenu.setVisibility(View.GONE);
		menuView.setVisibility(View.VISIBLE);
		this.currentMenu = menuView;
	}
	
	/**
	 * Turns a 0..1 fraction into a percentage with two decimals; for example, 0.1234 gives
	 * "12.34%".
	 */
	private void setReadProgress(float readProgress) {
		tvReadProgress.setText(String.format("%.2f%%", readProgress * 100));
	}
	
	/**
	 * Makes the label visible and fades it in over 500 ms.
	 */
	private void showReadProgress() {
		tvReadProgress.setVisibility(View.VISIBLE);
		AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
		aa.setDuration(500);
		tvReadProgress.startAnimation(aa);
	}
	
	/**
	 * Hides the label and starts a 500 ms fade from full to zero opacity.
	 */
	private void dismissReadProgress() {
		tvReadProgress.setVisibility(View.GONE);
		AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
		aa.setDuration(500);
		tvReadProgress.startAnimation(aa);
	}

	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		// Resets to the main panel before the popup becomes visible.
		init();
		View rllyTop = contentView.findViewById(R.id.id_rlly_top);
		View frmlyBottom = contentView.findViewById(R.id.id_frmly_bottom);
		// The same fade-in animation instance drives both the top and bottom bars, so the two fade
		// together over 500 ms.
		AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
		aa.setDuration(500);
		rllyTop.startAnimation(aa);
		frmlyBottom.startAnimation(aa);
		Toast.makeText(context, R.string.content_description_show_menu, Toast.LENGTH_SHORT).show();
		super.showAtLocation(parent, gravity, x, y);
	}
	
	@Override
	public void dismiss() {
		// Both back() and the centre-area touch go through this override, so every close shows the
		// toast.
		Toast.makeText(context, R.string.content_description_dismiss_menu, Toast.LENGTH_SHORT).show();
		super.dismiss();
	}

	@Override
	public void onClick(View v) {
		// Local-voice and background views are matched by identity in their lists first, because
		// their index matters more than their id. Each branch returns so the id switch below never
		// sees them.
		int index = localLanguageList.indexOf(v);
		if(index != -1) {
			selectLocalLanguage(index);
			if(onReadSettingsChangeListener != null) {
				onReadSettingsChangeListener.onLocalLanguageChanged(index);
			}
			return;
		}
		index = backgroundList.indexOf(v);
		if(index != -1) {
			selectReadBackground(index);
			if(onReadSettingsChangeListener != null) {
				onReadSettingsChangeListener.onBackgroundChanged(index);
			}
			return;
		}
		switch (v.getId()) {
		case R.id.id_btn_listen_setting:
			goMenu(listenMenu);
			break;
		case R.id.id_btn_read_setting:
			goMenu(readMenu);
			break;
		case R.id.id_btn_more:
			goMenu(moreMenu);
			break;
		case R.id.id_btn_back:
			// From a sub-panel, back() only returns to the main panel and the popup stays open, so
			// menuCallBack.back() fires only when back() actually dismissed it.
			back();
			if(!isShowing() && menuCallBack != null) {
				menuCallBack.back();
			}
			break;
		case R.id.id_btn_increase_font_size:
			if(menuCallBack != null) menuCallBack.increaseFontSize();
			break;
		case R.id.id_btn_decrease_font_size:
			if(menuCallBack != null) menuCallBack.decreaseFontSize();
			break;
		case R.id.id_btn_search:
			if(menuCallBack != null) menuCallBack.callSearch();
			break;
		case R.id.id_btn_list:
			if(menuCallBack != null) menuCallBack.callList();
			break;
		case R.id.id_btn_add_bookmark:
			if(menuCallBack != null) menuCallBack.addBookmark();
			break;
		case R.id.id_btn_char_encode:
			if(menuCallBack != null) menuCallBack.callCharEncode();
			break;
		case R.id.id_btn_timer:
			if(menuCallBack != null) menuCallBack.callTimer();
			break;
		case R.id.id_btn_speedup:
			if(menuCallBack != null) menuCallBack.callSpeedUp();
			break;
		case R.id.id_btn_listen_current:
			if(menuCallBack != null) menuCallBack.listenCurrent();
			break;
		case R.id.id_btn_back_to_listen:
			if(menuCallBack != null) menuCallBack.backToListen();
			break;
		case R.id.id_btn_progress_decrease:
			if(menuCallBack != null) menuCallBack.decreaseProgress();
			break;
		case R.id.id_btn_progress_increase:
			if(menuCallBack != null) menuCallBack.increaseProgress();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position is treated directly as an index into languageList and the three language
		// arrays.
		selectLanguage(position);
		if(onReadSettingsChangeListener != null) {
			onReadSettingsChangeListener.onLanguageChanged(position);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Skips changes made by setProgress in bindData, so loading settings never reports
		// brightness back or rewrites the label.
		if(!fromUser) return;
		// Speed is not handled here; it is reported only when the drag ends, in
		// onStopTrackingTouch. Read progress only updates the label live, while brightness is
		// reported on every user step.
		switch (seekBar.getId()) {
		case R.id.id_sb_read_progress:
			// The bar works in ten-thousandths: progress 1234 gives 0.1234, which is shown as
			// "12.34%".
			setReadProgress(progress / 10000.0f);
			break;
		case R.id.id_sb_bright:
			if(onReadSettingsChangeListener != null) {
				onReadSettingsChangeListener.onBrightnessChanged(progress);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Reveals the percentage label only while the read-progress bar is being dragged.
		switch (seekBar.getId()) {
		case R.id.id_sb_read_progress:
			showReadProgress();
			break;
		default:
			break;
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		switch (seekBar.getId()) {
		case R.id.id_sb_read_progress:
			if(onReadSettingsChangeListener != null) {
				// Sends the raw bar value, not a fraction; a bar at 1234 reports 1234, which is
				// 12.34%.
				onReadSettingsChangeListener.onReadProgressChanged(seekBar.getProgress());
			}
			dismissReadProgress();
			break;
		case R.id.id_sb_speed:
			if(onReadSettingsChangeListener != null) {
				// The bar holds speed ×10, so progress 15 reports a speed of 1.5.
				onReadSettingsChangeListener.onSpeedChanged(seekBar.getProgress() / 10.0f);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.id_btn_progress_decrease:
		case R.id.id_btn_progress_increase:
			// The label is shown while a progress button is held and hidden on release; it mirrors
			// the drag behaviour of the bar.
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				showReadProgress();
			} else if(event.getAction() == MotionEvent.ACTION_UP) {
				dismissReadProgress();
			}
			break;
		default:
			// Any other touch reaching here comes from the centre area, and it closes the menu.
			dismiss();
			break;
		}
		// Returning false leaves the event unconsumed, so the progress buttons still receive their
		// clicks.
		return false;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.id_btn_cloud:
			enableCloud(isChecked);
			if(onReadSettingsChangeListener != null) {
				onReadSettingsChangeListener.onCloudChanged(isChecked);
			}
			// The accessibility text describes the action the next tap will take, so a checked
			// button gets the "uncheck" text.
			if(isChecked) {
				btnCloud.setContentDescription(context.getResources()
					.getString(R.string.content_description_cloud_uncheck));
			} else {
				btnCloud.setContentDescription(context.getResources()
					.getString(R.string.content_description_cloud));
			}
			// The speed-up button is usable only in local mode.
			btnSpeedUp.setEnabled(!isChecked);
			break;
		case R.id.id_btn_screen_saver:
			if(onReadSettingsChangeListener != null) {
				onReadSettingsChangeListener.onScreenSaverChanged(isChecked);
			}
			if(isChecked) {
				btnScreenSaver.setContentDescription(context.getResources()
					.getString(R.string.content_description_screen_bright_uncheck));
			} else {
				btnScreenSaver.setContentDescription(context.getResources()
					.getString(R.string.content_description_screen_bright));
			}
			break;
		case R.id.id_btn_play:
			// While playing, the timer is enabled and the char-encode button is disabled; when
			// paused, the reverse holds.
			btnTimer.setEnabled(isChecked);
			btnCharEncode.setEnabled(!isChecked);
			// The content description update and the play or pause command both happen only when a
			// MenuCallBack is set.
			if(menuCallBack != null) {
				if(isChecked) {
					btnPlay.setContentDescription(context.getResources()
							.getString(R.string.content_description_stop_play));
					menuCallBack.play();
				} else {
					btnPlay.setContentDescription(context.getResources()
							.getString(R.string.content_description_play));
					menuCallBack.pause();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Closes the popup from the main panel, and otherwise steps back to the main panel. It relies
	 * on currentMenu having been set by goMenu.
	 */
	public void back() {
		if(currentMenu.equals(mainMenu)) {
			dismiss();
		} else {
			goMenu(mainMenu);
		}
	}
	
	/**
	 * Loads a saved state into the widgets. Checked-change listeners are detached around each
	 * setChecked, so loading fires no onCloudChanged, onScreenSaverChanged, play or pause. The
	 * side effects those handlers would have applied are then set here directly.
	 */
	public void bindData(ReadSettings readSettings) {
		selectLanguage(readSettings.getLanguage());
		selectLocalLanguage(readSettings.getLocalLanguage());
		// Speed is stored ×10 on its bar; for example, 1.5 becomes 15.
		sbSpeed.setProgress((int)(readSettings.getSpeed() * 10));
		selectReadBackground(readSettings.getBackground());
		sbBrightness.setProgress(readSettings.getBrightness());
		// Progress is stored in ten-thousandths; for example, 0.5 becomes 5000.
		sbReadProgress.setProgress((int)(readSettings.getReadProgress() * 10000));
		// Both step buttons are enabled first, then disabled at the ends: a progress of 0 or less
		// blocks decreasing, and 0.99 or more blocks increasing.
		btnDecreaseProgress.setEnabled(true);
		btnIncreaseProgress.setEnabled(true);
		if(readSettings.getReadProgress() <= 0) {
			btnDecreaseProgress.setEnabled(false);
		}
		if(readSettings.getReadProgress() >= 0.99f) {
			btnIncreaseProgress.setEnabled(false);
		}
		setReadProgress(readSettings.getReadProgress());
		btnCloud.setOnCheckedChangeListener(null);
		btnCloud.setChecked(readSettings.isCloud());
		if(readSettings.isCloud()) {
			btnCloud.setContentDescription(context.getResources()
					.getString(R.string.content_description_cloud_uncheck));
		} else {
			btnCloud.setContentDescription(context.getResources()
					.getString(R.string.content_description_cloud));
		}
		btnCloud.setOnCheckedChangeListener(this);
		// Called explicitly because the cloud listener was detached and did not switch the
		// language panels.
		enableCloud(readSettings.isCloud());
		btnPlay.setOnCheckedChangeListener(null);
		btnPlay.setChecked(readSettings.isPlay());
		btnPlay.setOnCheckedChangeListener(this);
		btnScreenSaver.setOnCheckedChangeListener(null);
		btnScreenSaver.setChecked(readSettings.isScreenConstantLight());
		if(readSettings.isScreenConstantLight()) {
			btnScreenSaver.setContentDescription(context.getResources()
					.getString(R.string.content_description_screen_bright_uncheck));
		} else {
			btnScreenSaver.setContentDescription(context.getResources()
					.getString(R.string.content_description_screen_bright));
		}
		btnScreenSaver.setOnCheckedChangeListener(this);
		// Repeats the play and cloud enablement rules from onCheckedChanged, since those handlers
		// were bypassed above.
		btnTimer.setEnabled(readSettings.isPlay());
		btnCharEncode.setEnabled(!readSettings.isPlay());
		btnSpeedUp.setEnabled(!readSettings.isCloud);
		setFontSizeButtonGroupState(readSettings.getFontSizeButtonGroupState());
	}
	
	public void setOnReadSettingsChangeListener(OnReadSettingsChangeListener onReadSettingsChangeListener) {
		this.onReadSettingsChangeListener = onReadSettingsChangeListener;
	}

	public void setMenuCallBack(MenuCallBack menuCallBack) {
		this.menuCallBack = menuCallBack;
	}

	/**
	 * Plain holder for bindData. Language, local language and background are array indices. Read
	 * progress is a 0..1 fraction, and speed is stored ×10 on its bar.
	 */
	public static class ReadSettings {
		private int language;
		private float speed;
		private int localLanguage;
		/**
		 * Picks which voice picker bindData shows, and disables speed-up when true.
		 */
		private boolean isCloud;
		private int background;
		private int brightness;
		private boolean isScreenConstantLight;
		/**
		 * A 0..1 fraction; 0.99 or more disables the increase-progress button in bindData.
		 */
		private float readProgress;
		private int fontSizeButtonGroupState;
		/**
		 * Sets btnPlay's checked state in bindData and decides the timer and char-encode
		 * enablement, without calling play or pause.
		 */
		private boolean isPlay;
		
		public int getLanguage() {
			return language;
		}
		public void setLanguage(int language) {
			this.language = language;
		}
		public float getSpeed() {
			return speed;
		}
		public void setSpeed(float speed) {
			this.speed = speed;
		}
		public int getLocalLanguage() {
			return localLanguage;
		}
		public void setLocalLanguage(int localLanguage) {
			this.localLanguage = localLanguage;
		}
		public boolean isCloud() {
			return isCloud;
		}
		public void setCloud(boolean isCloud) {
			this.isCloud = isCloud;
		}
		public int getBackground() {
			return background;
		}
		public void setBackground(int background) {
			this.background = background;
		}
		public int getBrightness() {
			return brightness;
		}
		public void setBrightness(int brightness) {
			this.brightness = brightness;
		}
		public boolean isScreenConstantLight() {
			return isScreenConstantLight;
		}
		public void setScreenConstantLight(boolean isScreenConstantLight) {
			this.isScreenConstantLight = isScreenConstantLight;
		}
		public float getReadProgress() {
			return readProgress;
		}
		public void setReadProgress(float readProgress) {
			this.readProgress = readProgress;
		}
		public int getFontSizeButtonGroupState() {
			return fontSizeButtonGroupState;
		}
		public void setFontSizeButtonGroupState(int fontSizeButtonGroupState) {
			this.fontSizeButtonGroupState = fontSizeButtonGroupState;
		}
		public boolean isPlay() {
			return isPlay;
		}
		public void setPlay(boolean isPlay) {
			this.isPlay = isPlay;
		}
		
	}

	// -1: smallest font size, 1: largest font size, otherwise both directions allowed
	public void setFontSizeButtonGroupState(int state) {
		switch (state) {
		case -1:
			btnDecreaseFontSize.setEnabled(false);
			btnIncreaseFontSize.setEnabled(true);
			break;
		case 1:
			btnDecreaseFontSize.setEnabled(true);
			btnIncreaseFontSize.setEnabled(false);
			break;
		default:
			btnDecreaseFontSize.setEnabled(true);
			btnIncreaseFontSize.setEnabled(true);
			break;
		}
	}
	
}
