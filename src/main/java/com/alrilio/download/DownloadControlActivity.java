/*
 * Shows every row of the download_list table in a list and joins each row with its file on disk
 * and with the live task state kept by a bound DownloadService. onCreate starts and binds the
 * service and opens the database. When the binding arrives, the activity builds the cursor adapter
 * and starts a handler loop. Every 500 ms that loop redraws the rows and advances a frame counter
 * that animates trailing dots. Tapping a row either toggles start or pause in the service, when
 * the file is not yet at its final path, or opens the finished file by its extension. onDestroy
 * undoes the setup, and it stops the service only when the user confirmed the exit dialog.
 */
package com.alrilio.download;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.sinovoice.util.debug.JTLog;
import com.alrilio.voicebook.R;
import com.alrilio.voicebook.reading.ReadingActivity;
import com.alrilio.voicebook.utils.DBHelper;
import com.alrilio.widget.CustomMessageDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.NumberFormat;
import java.util.HashMap;

public class DownloadControlActivity extends Activity implements View.OnClickListener, DownloadConsts {

	private static final String TAG = "DownloadControlActivity";

	/**
	 * What of the one message that drives the refresh loop in mHandler.
	 */
	private final int MSG_REFRESH_PROGRESS = 1;

	/**
	 * Milliseconds between two list refreshes.
	 */
	private final int DELAY_TIME = 500;

	/**
	 * Null until onServiceConnected casts the binder into it, and onResume checks it before
	 * rebuilding the list.
	 */
	private DownloadServiceControl mDownloadService;

	private Cursor mCursor;

	private ListView mListView;

	private DownloadCursorAdapter mAdapter;

	private Context mContext;

	private SQLiteDatabase mDB;

	/**
	 * Set to true only by the exit dialog's positive button; the back button sets it to false, so
	 * the started service keeps downloading after the activity finishes.
	 */
	private boolean mDestroyService;

	ImageButton btnDelete ;

	private static class ViewHolder {
		TextView control;
		TextView nameView;
		TextView progressView;
		ProgressBar progressBar;
	}

	/**
	 * Renders one download row per cursor row and records which download id was bound at each list
	 * position, so that item clicks can be mapped back to records.
	 */
	private static class DownloadCursorAdapter extends SimpleCursorAdapter {

		private Context mContext;

		private DownloadServiceControl mDownloadService;

		/**
		 * Advanced on each refresh tick and wrapped to 0 at 1000; mFrame % 3 gives 0, 1 or 2 dots
		 * after the connecting or retry text.
		 */
		private int mFrame;
		/**
		 * Maps list position to download id and is filled only as rows are bound, so getDownloadId
		 * needs a position whose row has been bound at least once; an absent key unboxes null and
		 * throws.
		 */
		private HashMap<Integer, Integer> mMapIds;

		private final String TEMP_EXP = ".tmp";// 文件下载暂时使用的扩展名

		public DownloadCursorAdapter(Context context, int layout, Cursor c, DownloadServiceControl service) {
			super(context, layout, c, new String[] {}, new int[] {});
			mContext = context;
			mDownloadService = service;
			mMapIds = new HashMap<Integer, Integer>();
		}

		public void addFrame() {
			mFrame++;

			if (mFrame >= 1000) {
				mFrame = 0;
			}
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			ViewHolder viewHolder = new ViewHolder();
			// Column 0 is _id because the list query selects all columns and the table creates _id
			// first.
			int downloadId = cursor.getInt(0);// 第一列  为id
			String filePath = cursor.getString(cursor.getColumnIndex(DownloadDBHelper.COLUMN_PATH));
			String fileName = cursor.getString(cursor.getColumnIndex(DownloadDBHelper.COLUMN_NAME));
			long size = cursor.getLong(cursor.getColumnIndex(DownloadDBHelper.COLUMN_SIZE));

			viewHolder.control = (TextView) view.findViewById(R.id.id_download_item_switch);
			viewHolder.nameView = (TextView) view.findViewById(R.id.id_download_item_name);
			viewHolder.progressView = (TextView) view.findViewById(R.id.id_download_item_progress);
			viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.id_download_item_progressbar);

			view.setTag(downloadId);

			// 由于删除某一项之后item的position会有所改变，所以将id和position保存在hashmap中，
			// 其中key是position,value是download的id
			int position = cursor.getPosition();
			mMapIds.put(position, downloadId);

			if (mDownloadService != null) {
				viewHolder.nameView.setText(fileName);
				// A file at the final path means the download finished; an unfinished download is
				// written to path + TEMP_EXP.
				if (new File(filePath).exists()) {// 文件已经存在
					if (fileName.endsWith(".voclib")) {
						viewHolder.control.setText(R.string.str_download_libs_description);
					} else {
						viewHolder.control.setText(R.string.str_download_open);
					}
					viewHolder.progressView.setText(R.string.str_download_state_competion);
					viewHolder.progressView.setTextColor(mContext.getResources().getColor(R.color.font_color_cyan));
					viewHolder.progressBar.setProgress(100);
				} else {// 文件不存在时，可能正在下载
					viewHolder.progressView.setTextColor(mContext.getResources().getColor(R.color.color_blue_green));
					int progress = 0;
					// 已知文件大小时，按临时文件的长度计算进度，否则初始为0
					if (size > 0) {
						// Multiplying before dividing keeps integer precision: a tmp file of
						// 500000 bytes against a size of 2000000 gives 500000*100/2000000 = 25.
						progress = (int) (new File(filePath + TEMP_EXP).length() * 100 / size);
					}
					viewHolder.progressBar.setProgress(progress);

					// 随帧数变化的点的数目，只是为了增强用户体验
					StringBuffer buffer = new StringBuffer();
					for (int i = 0; i < mFrame % 3; i++) {
						buffer.append(".");
					}

					// 取得downloadControl对象
					DownloadService.DownloadControl downloadControl = mDownloadService.getDownloadControl(downloadId);
					if (downloadControl != null) {
						if (downloadControl.getDownloadState() == DownloadConsts.DOWNLOAD_STATE_PAUSE) {
							viewHolder.control.setText(R.string.str_download_continue);
							viewHolder.progressView.setText(R.string.str_download_state_pause);// 暂停时进度bar条显示时为：暂停
						} else if (downloadControl.getDownloadState() == DownloadConsts.DOWNLOAD_STATE_FILE_CANNOT_CREATE) {
							viewHolder.control.setText(R.string.str_download_begin);
							viewHolder.progressView.setText(R.string.str_download_state_file_cannot_create);
						} else if (downloadControl.getDownloadState() == DownloadConsts.DOWNLOAD_STATE_CONNECTING) {
							viewHolder.control.setText(R.string.str_download_pause);
							String string = context.getString(R.string.str_download_state_connect) + buffer.toString();
							viewHolder.progressView.setText(string);
						} else if (downloadControl.getDownloadState() == DownloadConsts.DOWNLOAD_STATE_RETRY) {
							viewHolder.control.setText(R.string.str_download_pause);
							String string = context.getString(R.string.str_download_state_retry) + buffer.toString();
							viewHolder.progressView.setText(string);
						} else if (downloadControl.getDownloadState() == DownloadConsts.DOWNLOAD_STATE_DOWNLOADING) {
							viewHolder.control.setText(R.string.str_download_pause);
							String string = lengthToString(downloadControl.now) + "/" + lengthToString(downloadControl.length);

							viewHolder.progressView.setText(string);
						} else if (downloadControl.getDownloadState() == DownloadConsts.DOWNLOAD_STATE_NO_SPACE) {
							viewHolder.control.setText(R.string.str_download_begin);

							String string = context.getString(R.string.str_download_state_no_space);

							viewHolder.progressView.setText(string);

						} else if (downloadControl.getDownloadState() == DownloadConsts.DOWNLOAD_STATE_CONNECT_FAIL) {
							viewHolder.control.setText(R.string.str_download_begin);

							String string = context.getString(R.string.str_download_tip_service_err);

							viewHolder.progressView.setText(string);
						}

						// 根據下載的情況畫progress bar
						if (size == 0) {// 指的是原始就沒有數據，直接從download中取數據
							if (downloadControl.length != 0) {
								progress = (int) (downloadControl.now * 100 / downloadControl.length);
							} else {
								progress = 0;
							}
						}
						viewHolder.progressBar.setProgress(progress);
					} else {
						viewHolder.control.setText(R.string.str_download_begin);
						viewHolder.progressView.setText(R.string.str_download_state_pause);
						viewHolder.progressBar.setProgress(progress);
					}
				}
			}
		}

		/**
		 * Used by the item click listener to turn the clicked position into the record id.
		 */
		public int getDownloadId(int position) {
			return mMapIds.get(position);
		}
	}

	private ServiceConnection serviceConn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder the service returns must implement DownloadServiceControl, or this cast
			// throws.
			mDownloadService = (DownloadServiceControl) service;

			// This is the only place that sends the first refresh message, so the loop never runs
			// before mAdapter exists.
			if (mDB != null && mDB.isOpen()) {
				setListAdapter();
				mHandler.sendEmptyMessage(MSG_REFRESH_PROGRESS);
			}

			JTLog.i(TAG, "download service Conn");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			JTLog.i(TAG, "download service disConn");
		}

	};

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Each tick re-posts itself, so a single message keeps the loop alive until onDestroy
			// removes it; notifyDataSetChanged makes bindView re-read the task states of visible
			// rows.
			mAdapter.notifyDataSetChanged();
			mHandler.sendEmptyMessageDelayed(MSG_REFRESH_PROGRESS, DELAY_TIME);

			mAdapter.addFrame();
		}
	};

	// 取得长度的字符串,打印在progressbar上显示
	private static String lengthToString(long length) {
		NumberFormat format = NumberFormat.getNumberInstance();
		format.setMinimumFractionDigits(2);// 精确到后面小数点两位
		format.setMaximumFractionDigits(2);

		if (length < 1024)
			return (length + "K");
		else
			return (format.format((float) length / 1024f) + "M");
	}

	/**
	 * Updates or inserts a reading-history row keyed by absolute path: an existing row only gets a
	 * fresh read_time, while a new one starts with read_chars 0. The lookup cursor is closed on
	 * both paths.
	 */
	private void insertDB(File file) {
		Cursor cursor = DBHelper.query("history_reading", null, "file_path=?", new String[] { file.getAbsolutePath() }, null, null, null);
		if (cursor != null && cursor.moveToNext()) {
			ContentValues values = new ContentValues();
			values.put("read_time", System.currentTimeMillis());
			DBHelper.update("history_reading", values, "file_path=?", new String[] { file.getAbsolutePath() });
		} else {
			ContentValues values = new ContentValues();
			values.put("file_path", file.getAbsolutePath());
			values.put("read_chars", 0);
			values.put("read_time", System.currentTimeMillis());
			DBHelper.insert("history_reading", null, values);
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Finishes this activity when the app-wide exit broadcast arrives; it is registered in
	 * onCreate and unregistered in onDestroy, and that pairing must be kept because unregistering
	 * a receiver that was never registered throws.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent i) {
			if ("com.sinovoice.action.EXIT_APP".equals(i.getAction())) {
				finish();
			}
		}
	};

	private void registBroadcast() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.sinovoice.action.EXIT_APP");
		registerReceiver(receiver, filter);
	}

	private void unregistBroadcast() {
		unregisterReceiver(receiver);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.download_progress);
		mContext = getApplicationContext();

		// DBHelper must be initialised before insertDB queries the history_reading table.
		DBHelper.init(this);
		
		Intent downloadService = new Intent(mContext, DownloadService.class);
		// The service is started as well as bound, so it keeps running after unbindService in
		// onDestroy until stopService is called.
		startService(downloadService);
		bindService(downloadService, serviceConn, DownloadService.BIND_AUTO_CREATE);

		// This is a separate helper instance, not getInstance, and onDestroy closes the database
		// it opens.
		mDB = new DownloadDBHelper(mContext).getWritableDatabase();

		mListView = (ListView) findViewById(R.id.id_download_list);
		((ImageButton) findViewById(R.id.id_btn_back)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.id_btn_download_exit)).setOnClickListener(this);
		
		btnDelete = (ImageButton) findViewById(R.id.id_btn_download_delete);
		btnDelete.setOnClickListener(this);

		// ListView中的Button优先响应，可通过mListView.setItemsCanFocus(true);来解决
		mListView.setItemsCanFocus(true);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				int downloadId = mAdapter.getDownloadId(position);
				String where = DownloadDBHelper.COLUMN_ID + " = " + downloadId;
				Cursor cursor = mDB.query(DownloadDBHelper.TABLE_DOWNLOAD_LIST, null, where, null, null, null, null);
				String downloadPath = "";
				if (cursor != null) {
					if (cursor.moveToNext()) {
						downloadPath = cursor.getString(cursor.getColumnIndex(DownloadDBHelper.COLUMN_PATH));
					}
				}
				if (cursor != null) {
					cursor.close();
				}

				// With no recorded path, or no file yet at the final path, the tap toggles the
				// download instead of opening anything.
				if ("".equals(downloadPath) || !new File(downloadPath).exists()) {// 若文件已经存在,不可以点击开始或暂停，只有在文件不存在的情况下才可点击
					mDownloadService.startOrPauseDownload(downloadId);
					return;
				}

				// 若文件已经存在,可以直接访问已经下载好的文件
				int index1 = downloadPath.lastIndexOf(".");
				int index2 = downloadPath.length();
				index2--;

				// Returns when the path has no dot, or when the dot is the last character: for
				// "book." both indexes are 4. For "a.txt", index1 is 1 and index2 is 4, so the
				// extension is "txt".
				if (index1 == -1 || index1 >= index2) {
					return;
				}

				String extension = downloadPath.substring(index1 + 1);
				if ("so".equals(extension)) {// 下载的是so库时什么也不做。
					return;
				}

				// Only apk and txt are acted on; any other extension, such as .voclib, falls
				// through and does nothing.
				if ("apk".equals(extension)) {// 下载的是android文件直接安装
					DownloadTools.installAPK(mContext, downloadPath);
				} else if ("txt".equals(extension)) {// 下载的是在线阅读的电子书

					File txtFile = new File(downloadPath);
					insertDB(txtFile);// 将文件记录到阅读历史中
					Intent intent;
					intent = new Intent(mContext, ReadingActivity.class);
					intent.putExtra("BOOK_PATH", txtFile.getAbsolutePath());
					startActivity(intent);
				}

			}
		});

		registBroadcast();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(serviceConn);

		// The service is stopped only after a confirmed exit, and a null check covers a binding
		// that never arrived.
		if (mDestroyService && mDownloadService != null) {
			mDownloadService.stopService();
		}

		if (mCursor != null) {
			mCursor.close();
		}

		if (mDB != null) {
			mDB.close();
		}

		// Removing the pending message ends the refresh loop, which would otherwise keep
		// re-posting after destruction.
		mHandler.removeMessages(MSG_REFRESH_PROGRESS);
		unregistBroadcast();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.id_btn_download_exit) {
			CustomMessageDialog dialog = new CustomMessageDialog(this);
			dialog.setMessage(R.string.str_download_tip_download_exit)
					.setTitle(R.string.str_download_dialog_exit)
					.setPositiveButton(R.string.str_download_btn_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									mDestroyService = true;
									finish();
								}

							})
					.setNegativeButton(R.string.dialog_btn_cancel, null).show();
		} else if (v.getId() == R.id.id_btn_back) {
			mDestroyService = false;
			finish();
		}else if (v.getId() == R.id.id_btn_download_delete) {
			Intent intent = new Intent(mContext,DownloadDeleteActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Closes the previous cursor before requerying all rows, builds a fresh adapter with the
	 * current service, and enables the delete button only when at least one record exists.
	 */
	private void setListAdapter() {
		if (mCursor != null) {
			mCursor.close();
		}

		mAdapter = null;

		mCursor = mDB.query(DownloadDBHelper.TABLE_DOWNLOAD_LIST, null, null, null, null, null, null);
		JTLog.v(TAG, "download record count:" + mCursor.getCount());

		mAdapter = new DownloadCursorAdapter(mContext, R.layout.download_item, mCursor, mDownloadService);
		mListView.setAdapter(mAdapter);
		if(mAdapter.getCount()==0){
			btnDelete.setEnabled(false);
		}else{
			btnDelete.setEnabled(true);
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		TextView txtTitle = (TextView) findViewById(R.id.title);
		txtTitle.setText(title);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Umeng analytics needs onPause and onResume called in pairs to measure page sessions.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

		// On the first resume the service is usually not bound yet, so the list is built in
		// onServiceConnected; later resumes, for example after DownloadDeleteActivity, requery so
		// that deleted rows disappear.
		if (mDownloadService != null) {
			setListAdapter();
		}
	}
}
