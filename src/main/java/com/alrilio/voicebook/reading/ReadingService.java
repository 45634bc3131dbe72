/*
 * Background service that turns start intents into playback on a TTS player wrapper and keeps the
 * book's progress and foreground notification in step. Each onStart intent is queued, and a
 * handler run waits until no command has arrived for about a second, then execCommand folds the
 * whole queue into one action: reinit, play-mode switch, fresh play, resume or pause. Registered
 * broadcasts either stop the service or store the current reading position into readingSet and the
 * history_reading table, and call-state changes pause and later resume speech. Bound clients reach
 * the same instance through ServiceBinder for state queries, stopping and reinitialisation.
 */
package com.alrilio.voicebook.reading;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.sinovoice.hcicloudsdk.android.tts.player.TTSPlayer;
import com.alrilio.tts.TtsPlayerNewWrapper;
import com.alrilio.voicebook.R;
import com.alrilio.voicebook.utils.DBHelper;
import com.alrilio.voicebook.utils.HistoryReadingSet;
import com.alrilio.widget.TextToast;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * 
 * ReadingService.java<br/>
 * 作用：播放的后台服务
 */
public class ReadingService extends Service {
	// //////////////////////
	// 参数设置
	private static final String TAG = "ReadingService";

	/**
	 * Intent extra keys read by execCommand; PLAY_PARAMS carries a parcelable HistoryReadingSet.
	 */
	public static final String PLAY_PARAMS = "readingSet";// 播放的参数集
	public static final String START_POSITION = "start_position";// 从播放内容中的特定位置开始读
	public static final String FILE_ENCODING = "file_encoding";// 播放内容的编码类型
	public static final String SEEK_POSITION = "seek_position";// 拖动位置
	public static final String SWITCH_PLAY_MODE = "switch_play_mode";// 切换播放類型

	// /////////////////////////////
	// TTS相关成员定义

	/**
	 * 用来控制TTS插件发声
	 */
	private TtsPlayerNewWrapper mTTSPlayerWrapper;
	/**
	 * Replaced by play and reinit commands that carry PLAY_PARAMS; playTTS and the position
	 * receiver both read it.
	 */
	private HistoryReadingSet readingSet;// 播放参数集

	/**
	 * Time of the last executed batch, or of the latest command that arrived while a batch was
	 * pending; starting at 0 means the first command is not held back by it.
	 */
	private long lastCommandTime;// 定义命令执行的最后一次执行时间
	/**
	 * Quiet period in milliseconds that must pass after lastCommandTime before a batch runs.
	 */
	private long interval = 1000;// 当命令间隔小于该interval时间时，延后执行命令

	/**
	 * Commands waiting for the next batch; filled by onStart and emptied by execCommand, both
	 * under locker.
	 */
	private ArrayList<Intent> commands;
	/**
	 * True from the moment a run is posted until that run executes the batch, so onStart keeps at
	 * most one run pending.
	 */
	private boolean isStartExecuteCommand;
	private Object locker = new Object();
	private Handler handler;
	/**
	 * Set in onUnbind after the receivers are unregistered, so onDestroy does not unregister them
	 * a second time, which would throw IllegalArgumentException.
	 */
	private boolean isUnbound;

	// ///////////////////////////
	// 其它成员定义（和TTS无关）

	/**
	 * 本地配置数据
	 */
	private SharedPreferences sharedData;
	/**
	 * 前台服务通知的ID
	 */
	private static final int NOTIFICATION_ID = 1000;
	/**
	 * 代替startForeground方法，将程序设置为前台进程
	 */
	NotificationManager nm;
	/**
	 * Looked up by reflection in onCreate; while null, the foreground helpers below use their
	 * fallback path.
	 */
	Method startForeground;
	Method stopForeground;
	/**
	 * Parameter signatures for that lookup: startForeground(int, Notification) and
	 * stopForeground(boolean).
	 */
	Class[] startForegroundParams = new Class[] { int.class, Notification.class };
	Class[] stopForegroundParams = new Class[] { boolean.class };

	private TextToast toast;

	public ReadingService() {
		super();
		commands = new ArrayList<Intent>();
		isStartExecuteCommand = false;
		// Created in the constructor, so posted runs execute on the thread that built the service,
		// the main thread for a service.
		handler = new Handler();
		lastCommandTime = 0;

	}

	private void addCommand(Intent i) {
		synchronized (locker) {
			commands.add(i);
		}
	}

	/**
	 * Folds the queued intents in order into flags, so later commands override earlier ones, then
	 * performs one action. Example: PLAY then PAUSE in one batch leaves isStartPlay true and
	 * isPlay false, so the file is started and paused straight away; PAUSE then RESUME only
	 * resumes.
	 */
	private void execCommand() {

		synchronized (locker) {
			Log.v(TAG, "execCommand");

			boolean isPlay = false;
			boolean isStartPlay = false;
			boolean isCloudTTS = false;
			boolean reInitPlayer = false;
			boolean isSwitchPlayMode = false;
			long seek_pos = 0;
			String encoding = "utf-8";

			if (commands.size() > 0) {
				for (Intent i : commands) {
					int command = i.getIntExtra("tts_command", -1);
					toast.showToast("ReadingService#onStart::command=" + command);
					// 累计所有命令的状态，最后统一执行
					switch (command) {
					case TtsPlayerNewWrapper.COMMAND_PLAY: {
						// 开始播放
						readingSet = i.getParcelableExtra(PLAY_PARAMS);
						isCloudTTS = i.getBooleanExtra(SWITCH_PLAY_MODE,
								false);
						isStartPlay = true;
						isPlay = true;
						break;
					}
					case TtsPlayerNewWrapper.COMMAND_PAUSE: {
						// 读书暂停
						isPlay = false;
						break;
					}
					case TtsPlayerNewWrapper.COMMAND_RESUME: {
						// 继续播放
						isPlay = true;
						break;
					}
					case TtsPlayerNewWrapper.COMMAND_REINIT: {
						// 切换发音类型，需要重新初始化播放器
						if (i.hasExtra(PLAY_PARAMS)) {
							// 带有播放参数时，重新初始化后开始播放
							readingSet = i.getParcelableExtra(PLAY_PARAMS);
							isCloudTTS = i.getBooleanExtra(SWITCH_PLAY_MODE,
									false);
							isPlay = true;
						}
						reInitPlayer = true;
						break;
					}
					case TtsPlayerNewWrapper.COMMAND_ONLINE_OFFLINE_SWITCH: {
						// 切换播放模式
						seek_pos = i.getLongExtra(START_POSITION, 0);
						// Unlike codes 1 and 6, this code defaults to the cloud voice when the
						// extra is absent.
						isCloudTTS = i.getBooleanExtra(SWITCH_PLAY_MODE, true);
						// Null when the extra is absent; the value is passed to switchPlayMode as
						// it is.
						encoding = i.getStringExtra(FILE_ENCODING);
						isSwitchPlayMode = true;
						isPlay = true;
						break;
					}
					default: {
						toast.showToast("错误的命令！command=" + command);
						// The whole batch is dropped, so the bad command does not block the next ones.
						commands.clear();
						return;
					}
					}
				}

				// With isPlay set, a reinit wins over a mode switch, which wins over a fresh play;
				// a batch holding only RESUME commands resumes.
				if (isPlay) {
					if (reInitPlayer) {
						reInitTtsPlayer(true, isCloudTTS);
					} else if (isSwitchPlayMode) {
						switchPlayMode(seek_pos, encoding, isCloudTTS);
					} else if (isStartPlay) {
						playTTS(isCloudTTS);
					} else {
						resumeTTS();
					}
				} else {
					if (isStartPlay) {
						playTTS(isCloudTTS);
					}
					pauseTTS();
					if (reInitPlayer) {
						// Without isPlay, a reinit happens after the pause and does not start
						// playback.
						reInitTtsPlayer();
					}
				}

				// Reached only when every intent in the batch had a known command.
				commands.clear();
			}
		}

	}

	/**
	 * 初始化TTS
	 * */
	private void initTTS(int voiceType) {

		if (mTTSPlayerWrapper == null) {
			toast.showLongToast("initTTS#TTS没初始化！");
			return;
		}

		// Speed comes from preferences, 5 by default, and is set before the library is initialised
		// with the voice type.
		float voiceSpeed = sharedData.getFloat("VoiceSpeedFloat", 5);
		mTTSPlayerWrapper.setVoiceSpeed(voiceSpeed);
		mTTSPlayerWrapper.initTTSLib(voiceType);
	}

	/**
	 * 暂停播放
	 * */
	private void pauseTTS() {
		if (mTTSPlayerWrapper == null) {
			toast.showLongToast("pauseTTS#TTS没初始化！");
			return;
		}
		mTTSPlayerWrapper.pause();

	}

	/**
	 * 播放readingSet对应的文件，并设置前台通知
	 * */
	private void playTTS(boolean isCloudTTS) {
		if (mTTSPlayerWrapper == null) {
			toast.showLongToast("playTTS#TTS没初始化！");
			return;
		}
		if (readingSet == null) {
			toast.showLongToast("playTTS#readingSet参数没有！");
			return;
		}

		if (readingSet.getFilePath() == null) {
			throw new RuntimeException("readingset的filepath竟然是空的。。。");
		}
		mTTSPlayerWrapper.playFile(readingSet.getFilePath(),
				readingSet.getReadChars(), readingSet.getTextEncoding(),
				isCloudTTS);

		// 设置通知，使本程序成为前台进程
		String bookName = readingSet.getFilePath();
		bookName = bookName.substring(bookName.lastIndexOf(File.separator) + 1);
		int extIndex = bookName.lastIndexOf(".");
		if (extIndex >= 0) {
			bookName = bookName.substring(0, extIndex);
		}
		Notification notification = new Notification(R.drawable.icon,
				"开始听书", System.currentTimeMillis());
		// An ongoing notification cannot be cleared by the user; tapping it opens ReadingActivity
		// with BOOK_PATH set to the playing file.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		Intent notificationIntent = new Intent(this, ReadingActivity.class);
		notificationIntent.putExtra("BOOK_PATH", readingSet.getFilePath());
		notification.setLatestEventInfo(this, "天行听书", "《" + bookName + "》",
				PendingIntent.getActivity(this, 0, notificationIntent, 0));
		startForegroundMethod(NOTIFICATION_ID, notification);

	}

	/*
	 * 彻底释放mTTSPlayerWrapper资源。
	 */
	private void releaseTTS() {
		if (mTTSPlayerWrapper == null) {
			toast.showLongToast("releaseTTS#TTS没初始化！");
			return;
		}
		mTTSPlayerWrapper.release();
	}

	/**
	 * 恢复播放
	 * */
	private void resumeTTS() {
		if (mTTSPlayerWrapper == null) {
			toast.showLongToast("resumeTTS#TTS没初始化！");
			return;
		}
		mTTSPlayerWrapper.resume();
	}

	/**
	 * 切换播放模式
	 * */
	private void switchPlayMode(long position, String encoding,
			boolean isCloudTTS) {
		if (mTTSPlayerWrapper == null) {
			toast.showLongToast("switchPlayMode#TTS没初始化！");
			return;
		}
		mTTSPlayerWrapper.switchPlayMode(position, encoding, isCloudTTS);
	}

	/**
	 * 获取TTS状态
	 * */
	public int getTTSState() {
		// Returns 0 while no wrapper exists, including the gap while reInitTtsPlayer builds a new
		// one.
		int state = 0;
		if (mTTSPlayerWrapper != null) {
			state = mTTSPlayerWrapper.getPlayerState();
		}

		return state;
	}

	/**
	 * Handed out by onBind so bound clients in this process can call the service's public methods
	 * directly.
	 */
	public class ServiceBinder extends Binder {
		public ReadingService getService() {
			return ReadingService.this;
		}
	}

	private ServiceBinder binder = new ServiceBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {

		sharedData = getSharedPreferences("VoiceBookSharedData",
				Context.MODE_PRIVATE);

		DBHelper.init(this);

		this.nm = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			// getMethod also finds inherited public methods, so this succeeds wherever Service
			// declares them; on platforms without them, NoSuchMethodException leaves the fields
			// null and the fallback in place.
			startForeground = getClass().getMethod("startForeground",
					startForegroundParams);
			stopForeground = getClass().getMethod("stopForeground",
					stopForegroundParams);
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
			startForeground = null;
			Log.i(TAG, "没找到startForeground方法");
		}

		// 注册；播放内容远程控制广播
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.sinovoice.action.OnOutputCallBackBroadcast");
		intentFilter.addAction("com.sinovoice.action.OnTTSCompleteBroadcast");
		intentFilter.addAction("com.sinovoice.action.onPlayerEventPlayerError");
		intentFilter.addAction("com.sinovoice.action.EXIT_TTS");
		intentFilter.addAction("com.sinovoice.action.EXIT_APP");
		// Both receivers registered here are unregistered in onUnbind, or in onDestroy when the
		// service was never unbound.
		this.registerReceiver(mBroadcastReceiver, intentFilter);

		// 注册电话来电广播
		IntentFilter i = new IntentFilter();
		i.addAction(EVENT_PHONE_STATE_ACTION);
		i.addAction(EVENT_PHONE_OUT_ACTION);
		this.registerReceiver(phoneBroadcastReceiver, i);

		// 初始化tts
		mTTSPlayerWrapper = new TtsPlayerNewWrapper(this);
		// The voice type defaults to -1 here, while reInitTtsPlayer reads the same key with
		// default 1.
		int voiceType = sharedData.getInt("LocalVoiceType", -1);
		initTTS(voiceType);

		toast = new TextToast(this);
		toast.setPrintText(false);
		toast.setAvailable(false);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.i(TAG, "onStart");
		if (intent == null) {
			Log.i(TAG,
					"the intent argument in onStart() method is null, so it should invoke stopself() method and retrun");
			stopSelf();
			return;
		}

		addCommand(intent);
		// Only one run is pending at a time. A command that arrives while it waits moves
		// lastCommandTime to now, so the run reschedules for interval minus the time since then:
		// if it checks 300 ms after the latest command it waits another 700 ms, and the batch runs
		// once a full second passes without a new command.
		if (!isStartExecuteCommand) {
			isStartExecuteCommand = true;
			Log.v(TAG, "StartExcuteCommand");
			handler.post(new Runnable() {

				public void run() {
					long currInterval = System.currentTimeMillis();
					// After a batch, lastCommandTime is its execution time, so a command arriving
					// within a second of that batch is also held back.
					if (currInterval - lastCommandTime > interval) {
						execCommand();
						lastCommandTime = System.currentTimeMillis();
						isStartExecuteCommand = false;
					} else {
						handler.postDelayed(this, interval - currInterval
								+ lastCommandTime);
					}
				}
			});

		} else {
			lastCommandTime = System.currentTimeMillis();
		}

	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Unbinding releases the wrapper, removes the notification and unregisters both receivers.
		releaseTTS();
		stopForegroundMethod(NOTIFICATION_ID);
		this.unregisterReceiver(mBroadcastReceiver);
		this.unregisterReceiver(phoneBroadcastReceiver);
		isUnbound = true;
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		// A service that was only started, never bound, still holds the receivers here. The
		// phone listener is held in either case.
		if (!isUnbound) {
			this.unregisterReceiver(mBroadcastReceiver);
			this.unregisterReceiver(phoneBroadcastReceiver);
		}
		((TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE)).listen(listener,
				PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	// 播放内容远程控制广播
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				// Exit, completion and player-error broadcasts all just stop the service.
				if ("com.sinovoice.action.EXIT_TTS".equals(action)) { // 结束本地tts服务

					stopSelf();

				} else if ("com.sinovoice.action.EXIT_APP".equals(action)) { // 退出程序

					stopSelf();

				} else if ("com.sinovoice.action.OnTTSCompleteBroadcast"
						.equals(action)) {
					// 停止service
					stopSelf();

				} else if ("com.sinovoice.action.onPlayerEventPlayerError"
						.equals(action)) {
					// 停止service
					stopSelf();

				} else if ("com.sinovoice.action.OnOutputCallBackBroadcast"
						.equals(action)) { // 记录阅读位置
					long currentPosition = intent.getLongExtra(
							"TTS_READING_START_POSITION", -1);
					// The position is -1 when the extra is missing; it is stored in memory and in
					// the history_reading row whose file_path matches the current book.
					readingSet.setReadChars(currentPosition);
					// 历史阅读进度更新
					ContentValues values = new ContentValues();
					values.put("read_chars", currentPosition);
					DBHelper.update("history_reading", values, "file_path=?",
							new String[] { readingSet.getFilePath() });
				}
			}
		}// onReceive
	};

	/**
	 * 来电或去电时暂停播放，挂断后恢复
	 */
	private static final String EVENT_PHONE_STATE_ACTION = "android.intent.action.PHONE_STATE";
	private static final String EVENT_PHONE_OUT_ACTION = "android.intent.action.NEW_OUTGOING_CALL";

	protected BroadcastReceiver phoneBroadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// 来电或去电的监听
			if (intent.getAction().equals(EVENT_PHONE_OUT_ACTION)) {
				// 去电广播不做处理
			} else {
				TelephonyManager telManager = (TelephonyManager) context
						.getSystemService(Service.TELEPHONY_SERVICE);
				// Call states are followed through the listener only after a phone-state broadcast
				// has arrived; outgoing-call broadcasts are ignored.
				telManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
			}
		}
	};
	
	/**
	 * Player state saved when a call begins; compared with PLAYER_STATE_PLAYING on hang-up and
	 * reset to 0 afterwards.
	 */
	private int ttsStateBeforePhoneActivity;
	private final String PHONE_STATE_IDLE = "IDLE";
	private String currPhoneState = PHONE_STATE_IDLE;

	PhoneStateListener listener = new PhoneStateListener() {
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE: { // 空闲（电话挂断）
				
				// 来电前处于播放状态（2）时恢复播放
				if(ttsStateBeforePhoneActivity==TTSPlayer.PLAYER_STATE_PLAYING){
					resumeTTS();
				}
				ttsStateBeforePhoneActivity = 0;
				
				break;
			}
			case TelephonyManager.CALL_STATE_OFFHOOK: { // 摘机（接通电话）
				// An answered call keeps the state saved while it rang; an outgoing call saves it here.
				if(mTTSPlayerWrapper.getPlayerState()==TTSPlayer.PLAYER_STATE_PLAYING){
					ttsStateBeforePhoneActivity = TTSPlayer.PLAYER_STATE_PLAYING;
					pauseTTS();
				}
				
				break;
			}
			case TelephonyManager.CALL_STATE_RINGING: {// 铃声响起（来电状态）
				// The state is saved on every ring, even when not playing, so speech paused before
				// a call stays paused after it.
				ttsStateBeforePhoneActivity = mTTSPlayerWrapper.getPlayerState();
				if(mTTSPlayerWrapper.getPlayerState()==TTSPlayer.PLAYER_STATE_PLAYING){
					pauseTTS();
				}
				
				break;
			}
			}
		}
	};

	/**
	 * 重新启动实例化TtsPlayerWrapper
	 */

	public void reInitTtsPlayer() {
		// Reinitialises the player without starting playback afterwards.
		reInitTtsPlayer(false, false);
	}

	/**
	 * The release runs on a new thread: the field is cleared first so other calls see no player
	 * and only toast, then the old wrapper is released. 300 ms later, on the handler's thread, a
	 * new wrapper is built with voice type default 1 and given 200 ms after init, and if
	 * startAfterInit is set playTTS plays the stored readingSet.
	 */
	public void reInitTtsPlayer(final boolean startAfterInit,
			final boolean isCloudTTS) {
		if (mTTSPlayerWrapper != null) {
			Log.i(TAG, "重新初始化0");
			new Thread() {
				public void run() {
					final TtsPlayerNewWrapper oldWrapper = mTTSPlayerWrapper;
					mTTSPlayerWrapper = null;
					oldWrapper.release();

					handler.postDelayed(new Runnable() {

						public void run() {
							mTTSPlayerWrapper = new TtsPlayerNewWrapper(
									ReadingService.this);
							int voiceType = sharedData.getInt(
									"LocalVoiceType", 1);
							initTTS(voiceType);
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if (startAfterInit) {
								playTTS(isCloudTTS);
							}
						}
					}, 300);
				}
			}.start();
		}
	}

	// --------以下为后台进程相关方法----------start

	public void startForegroundMethod(int id, Notification notification) {
		// Arguments are boxed for the reflective invoke, which unboxes id back to int; any failure
		// is only printed.
		if (startForeground != null) {
			Object[] startForegroundArgs = new Object[2];
			startForegroundArgs[0] = id;
			startForegroundArgs[1] = notification;
			try {
				startForeground.invoke(this, startForegroundArgs);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		} else {
			// Fallback when startForeground was not found: mark the service as foreground and post
			// the notification under the same id.
			setForeground(true);
			nm.notify(id, notification);
		}
	}

	public void stopForegroundMethod(int id) {
		if (stopForeground != null) {
			Object[] stopForegroundArgs = new Object[1];
			// true asks stopForeground to remove the notification as well; the fallback only
			// cancels it.
			stopForegroundArgs[0] = true;
			try {
				stopForeground.invoke(this, stopForegroundArgs);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		} else {
			nm.cancel(id);
		}
	}

	// --------以上为后台进程相关方法----------end

	// ------------发声部分接口------
	public void stopTTS() {

		if (mTTSPlayerWrapper == null) {
			toast.showLongToast("stopTTS#TTS没初始化！");
			return;
		}

		// The notification is removed before the player is stopped by hand.
		stopForegroundMethod(NOTIFICATION_ID);

		mTTSPlayerWrapper.manualStop();
	}

}
