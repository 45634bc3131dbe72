/*
 * Runs the app's three-tab main screen and ties app-wide startup and shutdown to its lifecycle.
 * onCreate warns when no SD card is present, initialises the database and the HciCloud system, and
 * builds the bookshelf, channel and settings tabs. It then opens the shared "VoiceBookSharedData"
 * preferences and registers two receivers: one finishes the activity on an exit broadcast, and the
 * other rechecks authorisation when a network becomes available. onDestroy unregisters both
 * receivers. Back first returns to tab 0; from there a second press within one second finishes the
 * activity and releases the billing and account singletons.
 */
package com.alrilio.voicebook;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.Toast;

import com.sinovoice.hcicloudsdk.api.HciCloudSys;
import com.sinovoice.util.debug.JTLog;
import com.alrilio.auth.AuthorizationModule;
import com.alrilio.boss.activity.TxBossAccountSession;
import com.alrilio.txboss.TxBossBilling;
import com.alrilio.txboss.TxBossCharge;
import com.alrilio.utils.Utils;
import com.alrilio.voicebook.tianyi.ChannelActivity;
import com.alrilio.voicebook.utils.DBHelper;
import com.alrilio.widget.CustomDialog;
import com.alrilio.widget.CustomMessageDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

public class VoiceBookMainTabActivity extends TabActivity {
	private static final int MSG_GUIDE = 0;

	/**
	 * Assigned in onCreate before the receivers are registered, so netWorkReceiver can already
	 * write through it when the first connectivity broadcast arrives.
	 */
	private SharedPreferences mSharedData;

	/**
	 * Parallel to tabIconContentDescription: index i gives the icon and the spoken label of tab i,
	 * in the order onCreate adds the tabs.
	 */
	private int[] tabIcons = new int[] { R.drawable.book_self_icon, R.drawable.book_center_icon,
			R.drawable.setting_icon };
	private int[] tabIconContentDescription = new int[] { R.string.content_description_book_self,
			R.string.content_description_book_center, R.string.content_description_setting };

	private TabHost mTabHost;

	/**
	 * Set by the first Back press on tab 0 and cleared by a timer 1000 ms later; a second press
	 * while it is true finishes the activity.
	 */
	private boolean isWaitingForBackSecondPress;
	private boolean haveGuided;

	/**
	 * Two-press exit. For example, a press at 0 ms shows the toast and sets the flag, and a press
	 * at 600 ms finishes. A press at 1200 ms finds the flag cleared and starts over with a new
	 * toast.
	 */
	private void alertExit() {
		if (isWaitingForBackSecondPress) {
			try {
				// Finishes first, then releases the charge, billing and account-session
				// singletons; an exception from a release is only printed, so the activity still
				// closes.
				this.finish();
				TxBossCharge.release();
				TxBossBilling.release();
				TxBossAccountSession.getInstance().release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(this, R.string.press_back_again_to_exit, Toast.LENGTH_SHORT).show();
			isWaitingForBackSecondPress = true;

			// Each first press creates its own Timer, and the reset runs on that timer's thread
			// rather than on the UI thread.
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					isWaitingForBackSecondPress = false;
				}
			}, 1000);
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	/**
	 * Inflates a tab_indicator view and fills its icon with the given drawable and a content
	 * description read from the given string resource.
	 */
	private View createTab(int tabIconId, int tabIconContentDescriptionId) {
		View view = getLayoutInflater().inflate(R.layout.tab_indicator, null);

		ImageView iconImage = (ImageView) view.findViewById(R.id.icon);
		iconImage.setImageResource(tabIconId);
		iconImage.setContentDescription(getResources().getString(tabIconContentDescriptionId));

		return view;
	}

	/**
	 * 监听退出广播
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null && action.equals("com.sinovoice.action.EXIT_APP")) {
				finish();
			}
		}
	};

	/**
	 * 加入网络状态监听
	 */
	private BroadcastReceiver netWorkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String netTypeName = null;

			// NetworkInfo networkInfo能过得到网络状态的信息，监听网络连接改变
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				JTLog.d("mark", "网络状态已经改变");
				ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
				// Only an active network that reports itself available counts as connected. If the
				// stored is_authorization_basic flag is then set and HciCloudSys.hciCheckAuth()
				// returns 0, the flag is cleared, so the check repeats on every reconnect until it
				// returns 0.
				if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {
					netTypeName = activeNetworkInfo.getTypeName();
					// Reads the same preferences file that mSharedData writes below, so the read
					// and the write reach one store.
					SharedPreferences sharedata = context.getSharedPreferences("VoiceBookSharedData", Context.MODE_PRIVATE);
					boolean is_authorization_basic = sharedata.getBoolean("is_authorization_basic", false);
					System.out.println("已联网");
					if (is_authorization_basic) {
						System.out.println("联网，开始");
						if (HciCloudSys.hciCheckAuth() == 0) {
							mSharedData.edit().putBoolean("is_authorization_basic", false).commit();
						}
					}
					JTLog.d("mark", "当前网络名称：" + netTypeName);

					// 当未联网的时候
				} else {
					JTLog.d("mark", "没有可用网络");

				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.tab_activity);
		if (!Utils.isSDcardEnable()) {
			new CustomMessageDialog(this, CustomDialog.DialogType.TYPE_ONE_BUTTON).setMessage(R.string.no_sdcard_warning)
					.setTitle(R.string.warning).show();
		}

		// 初始化数据库
		DBHelper.init(getApplicationContext());
		// 初始化灵云语音并检查授权，须在任何播放器和识别之前
		AuthorizationModule.getInstance().hciCloudSysInit(getApplicationContext());
		// Called after hciCloudSysInit, in the order the note above requires.
		AuthorizationModule.getInstance().hciCloudCheckAuth(getApplicationContext());
		mTabHost = getTabHost();

		// Tabs are added with tags "0", "1" and "2"; onKeyDown treats index 0, the bookshelf tab,
		// as home.
		Intent BookIntent = new Intent();
		BookIntent.setClass(this, VoiceBookActivity.class);
		TabHost.TabSpec tabSpecBook = mTabHost.newTabSpec("0");
		tabSpecBook.setIndicator(createTab(tabIcons[0], tabIconContentDescription[0]));
		tabSpecBook.setContent(BookIntent);
		mTabHost.addTab(tabSpecBook);

		Intent CenterIntent = new Intent();
		CenterIntent.setClass(this, ChannelActivity.class);
		TabHost.TabSpec tabSpecCenter = mTabHost.newTabSpec("1");
		tabSpecCenter.setIndicator(createTab(tabIcons[1], tabIconContentDescription[1]));
		tabSpecCenter.setContent(CenterIntent);
		mTabHost.addTab(tabSpecCenter);

		Intent ConfigIntent = new Intent();
		ConfigIntent.setClass(this, SettingActivity.class);
		TabHost.TabSpec tabSpecConfig = mTabHost.newTabSpec("2");
		tabSpecConfig.setIndicator(createTab(tabIcons[2], tabIconContentDescription[2]));
		tabSpecConfig.setContent(ConfigIntent);
		mTabHost.addTab(tabSpecConfig);

		mSharedData = this.getSharedPreferences("VoiceBookSharedData", Context.MODE_PRIVATE);

		haveGuided = mSharedData.getBoolean("key_have_guided_bookself", false);

		if (!haveGuided) {
			handler.sendEmptyMessage(MSG_GUIDE);
		}

		// Registration comes last, so mSharedData is already set when either receiver runs.
		this.registBroadcast();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// onCreate always registers both receivers, so both are unregistered here; unregistering a
		// receiver that was never registered would throw IllegalArgumentException.
		unregisterReceiver(this.receiver);

		unregisterReceiver(this.netWorkReceiver);

	}

	private void registBroadcast() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.sinovoice.action.EXIT_APP");

		registerReceiver(this.receiver, filter);

		// 加入网络状态监听
		IntentFilter filter2 = new IntentFilter();
		filter2.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(this.netWorkReceiver, filter2);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isKeyDownProcessed = false;
		// Back is always consumed: on tab 1 or 2 it switches to tab 0, and on tab 0 it goes to
		// alertExit. Other keys get the default handling.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (getTabHost().getCurrentTab() != 0) {
				getTabHost().setCurrentTab(0);
			} else {
				alertExit();
			}
			isKeyDownProcessed = true;
		} else {
			isKeyDownProcessed = super.onKeyDown(keyCode, event);
		}

		return isKeyDownProcessed;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with MobclickAgent.onResume in onResume, so each visible period of this screen is
		// reported with a start and an end.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

}
