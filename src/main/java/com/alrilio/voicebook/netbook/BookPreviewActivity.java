/*
 * Shows the details of one online book passed in the starting intent and drives its buy, pay,
 * download and read flow from a single button. The button's text holds the state:
 * updateDownloadBtnText picks buy, download or read from mIsPurchared, the price and whether the
 * file exists, and the click listener dispatches on that text. Buying and paying run as
 * SendDataTask requests whose callbacks post messages to mHandler. The handler parses each reply
 * on the UI thread, chains a successful buy to a pay prompt, and chains a successful payment to
 * downloadBook. Downloads are queued in the download_list table and handed to DownloadService, and
 * a broadcast carrying the book path flips the button to read when that file is done. Each
 * onResume re-queries the purchase state on a background thread before refreshing the button.
 */
package com.alrilio.voicebook.netbook;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.sinovoice.util.debug.JTLog;
import com.alrilio.boss.activity.AccountBindActivity;
import com.alrilio.boss.activity.ChargeActivity;
import com.alrilio.boss.activity.LoginActivity;
import com.alrilio.boss.activity.TxBossAccountSession;
import com.alrilio.download.DownloadDBHelper;
import com.alrilio.download.DownloadService;
import com.alrilio.net.SendDataTask;
import com.alrilio.txboss.account.db.PreferenceHelper;
import com.alrilio.txboss.account.util.NetRequester;
import com.alrilio.txboss.json.JSONResponseBase;
import com.alrilio.utils.Utils;
import com.alrilio.voicebook.R;
import com.alrilio.voicebook.netbook.json.JSONBookListResponse;
import com.alrilio.voicebook.netbook.json.JSONBuyGoodsRequest;
import com.alrilio.voicebook.netbook.json.JSONBuyGoodsResponse;
import com.alrilio.voicebook.netbook.json.JSONDownloadResourceRequest;
import com.alrilio.voicebook.netbook.json.JSONPayOrderRequest;
import com.alrilio.voicebook.netbook.json.JSONPayOrderResponse;
import com.alrilio.voicebook.netbook.json.JSONSearchBookRequest;
import com.alrilio.voicebook.reading.ReadingActivity;
import com.alrilio.voicebook.utils.DBHelper;
import com.alrilio.voicebook.utils.MenuGridAdapter;
import com.alrilio.widget.CustomDialog;
import com.alrilio.widget.CustomMessageDialog;
import com.alrilio.widget.CustomProgressDialog;
import com.alrilio.widget.TextToast;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.DecimalFormat;
import java.util.List;

public class BookPreviewActivity extends Activity
{

	private final String TAG = BookPreviewActivity.class.getSimpleName();

	/**
	 * Every request on this screen (buy, pay, purchase check and download) is posted to this one
	 * endpoint. It is also stored as the url column of download_list rows and used again to find
	 * those rows.
	 */
	private static final String BOOK_MALL_API_ADDRESS = "http://voicebook.example:21000";

	private Context 	 	mContext;
	private ImageButton  	mIbtnBack;
	private Button 		 	mBtnDownload;
	
	/**
	 * Read from the CurrentFile extra in onCreate; its mIsPurchared is rewritten both by the
	 * onResume thread and by a successful payment.
	 */
	private FileDataSet  	mCurrentFile;	// 当前预览的电子书
	private PreferenceHelper pref;
	private TextToast toast;
	

	private AsyncListContentLoader mContentLoader;
	/**
	 * Created in onCreate on the main thread, so messages posted from request callbacks are
	 * handled on the UI thread.
	 */
	private Handler mHandler;

	public static final int MSG_WHAT_BUY_GOODS_REQ_FAIL = 1;	// 购买请求失败
	public static final int MSG_WHAT_BUY_GOODS_REQ_SUCCESS = 2;// 购买请求成功
	public static final int MSG_WHAT_PAY_ORDER_REQ_FAIL = 3;	// 支付请求失败
	public static final int MSG_WHAT_PAY_ORDER_REQ_SUCCESS = 4;// 支付请求成功

	/**
	 * Kept so the loading dialog's cancel listener and onDestroy can mark the running buy request
	 * dirty and drop it.
	 */
	private SendDataTask buyGoodsTask;
	private SendDataTask payOrderTask;
	
	/**
	 * Shown while a buy request or the onResume purchase check runs; it is created in onCreate
	 * before onResume first uses it.
	 */
	private CustomProgressDialog loadingDialog; 
	
	public static final int REQUEST_CODE_CHARGE_CENTER = 1;			// 请求码：进入充值中心
	
	public static final String BOOK_PATH_IN_ACTION   = "book_path";		// Action表中的book_path键值
	public static final String BOOK_DOWNLOAD_OVER_ACTION = "BOOK_DOWNLOAD_OVER_ACTION";
	
	/**
	 * The bottom menu popup; it is null whenever the popup is not showing, since every dismissal
	 * also clears the field.
	 */
	private PopupWindow mBackgroundWindow;
	private MenuGridAdapter mBackgroundAdapter;
	private GridView mBackgoundGridView;

	/**
	 * Icons for the two menu grid cells, matched by index with the label_net_book_menu strings;
	 * index 0 finishes the screen and index 1 returns to the bookshelf.
	 */
	private int[] BACKGROUND_PICTURES = new int[]{
			R.drawable.menu_back, R.drawable.menu_bookself,
	};
	
	/**
	 * Registered in onCreate for three actions and unregistered in onDestroy. The
	 * return-to-bookshelf and exit actions close this screen. A download-finished action changes
	 * the button only when its book_path extra equals the current book's path, so other finished
	 * downloads leave it alone.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("com.alrilio.voicebook.action.ReturnBookselfBroadcast")
					|| "com.sinovoice.action.EXIT_APP".equals(action)){
				finish();
				
			} else if(BOOK_DOWNLOAD_OVER_ACTION.equals(action)){
				// 收到下载完毕的Action后，更新预览界面按钮显示
				
				String downBookPath = intent.getStringExtra(BOOK_PATH_IN_ACTION);
				if(mCurrentFile.mPath.equals(downBookPath)){
					mBtnDownload.setText(mContext.getResources().getString(R.string.label_preiew_btn_read));

				}
			}	

		}
	};
	
	/**
	 * Posts a buy request for the current goods id and shows the loading dialog until a reply
	 * arrives. The callbacks only package the result into a message for mHandler: a failure
	 * carries the code in arg1 and the text in obj, and a success carries the raw reply bytes.
	 */
	private void buyGoods() {
		String postData = JSONBuyGoodsRequest.toJSON(PreferenceHelper.getInstance(mContext),mCurrentFile.mGoodsId);
		
		JTLog.v(TAG, postData);
		// The cancel listener is set before show, so a user cancel marks the pending task dirty
		// and drops the reference; onDestroy then has nothing left to clean up for it.
		loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if(buyGoodsTask != null){
					buyGoodsTask.setDirty();
					buyGoodsTask = null;
				}
			}
		});
		loadingDialog.show();

		buyGoodsTask = new SendDataTask(mContext, BOOK_MALL_API_ADDRESS, postData.getBytes(), 1, null) {
			
			@Override
			public void requestFail(int code, String errMessage) {
				JTLog.v(TAG, "requestFail, code:" + code + ", " + errMessage);
				
				Message msg = Message.obtain();
				msg.what = MSG_WHAT_BUY_GOODS_REQ_FAIL;
				msg.arg1     = code;
				msg.obj      = errMessage;
				
				BookPreviewActivity.this.mHandler.sendMessage(msg);
			}
			
			@Override
			public void requestSuccess(byte[] responeText) {
				Message msg = Message.obtain();
				msg.what = MSG_WHAT_BUY_GOODS_REQ_SUCCESS;
				msg.obj = responeText;
				BookPreviewActivity.this.mHandler.sendMessage(msg);
			}
		};
		
		buyGoodsTask.start();
	}
	
	/**
	 * Same pattern as buyGoods, but for the order id returned by the buy reply, posting the pay
	 * fail or success message; no loading dialog is shown while it runs.
	 */
	private void payOrder(String orderId) {
		String postData = JSONPayOrderRequest.toJSON(PreferenceHelper.getInstance(mContext),orderId);
		
		JTLog.v(TAG, postData);
		
		payOrderTask = new SendDataTask(mContext, BOOK_MALL_API_ADDRESS, postData.getBytes(), 1, null) {
			
			@Override
			public void requestFail(int code, String errMessage) {
				JTLog.v(TAG, "requestFail, code:" + code + ", " + errMessage);
				
				Message msg = Message.obtain();
				msg.what = MSG_WHAT_PAY_ORDER_REQ_FAIL;
				msg.arg1     = code;
				msg.obj      = errMessage;
				
				BookPreviewActivity.this.mHandler.sendMessage(msg);
				
			}
			
			@Override
			public void requestSuccess(byte[] responeText) {
				Message msg = Message.obtain();
				msg.what = MSG_WHAT_PAY_ORDER_REQ_SUCCESS;
				msg.obj = responeText;
				BookPreviewActivity.this.mHandler.sendMessage(msg);
			}
		};
		
		payOrderTask.start();
	}
	
	/**
	 * Decides whether the book is free from the price that applies. With mExpencetype 1 it uses
	 * the promotion price when mIsPromotion is 1 and the normal price otherwise; any other type is
	 * judged by mPriceCredit. For example, type 1, promotion 1, promotion price 0 and normal price
	 * 30 counts as free.
	 */
	private boolean isFreeGoods(){
		boolean isFree = false;
		
		if(mCurrentFile.mExpencetype == 1){	// 虚拟币
			
			if(mCurrentFile.mIsPromotion == 1){ // 打折
				
				if(mCurrentFile.mPriceTxMoneySalesPromotion == 0){
					// 打折价格为：0，免费
					isFree = true;
				}
				
			} else {
				// 非打折商品, 价格为0，免费
				if(mCurrentFile.mPriceTxMoney == 0){
					isFree = true;
				}
			}
			
		} else {	// 积分
			// 积分为0，免费
			if(mCurrentFile.mPriceCredit == 0){
				isFree = true;
			}
		}
		
		return isFree;
	}
	
	/**
	 * Values under 1024 are printed as they are with K; larger ones are divided by 1024, shown
	 * with at most one decimal and given M. For example, 512 gives 512K, 1536 gives 1.5M and 2048
	 * gives 2M because the pattern drops a zero fraction, while 1000 gives 1,000K because of the
	 * grouping.
	 */
	private String length2String(long contentLength) {
		String fileSize;

		if(contentLength < 1024){
			fileSize = new DecimalFormat("###,###,###.#").format(contentLength) + "K";
		} else {
			fileSize   = new DecimalFormat("###,###,###.#").format(contentLength / 1024f) + "M";
		}

		return fileSize;
	}
	
	// 添加到书籍
	private void addToBookself(File file){
		// 保存进数据库
		// 未保存过，即不存在该路径的文件
		String bookPath = file.getAbsolutePath();
		
		// Inserts into history_reading only when no row has the same file_path, so opening the
		// same book twice does not duplicate it; DBHelper must already be initialised, which
		// onCreate does.
		Cursor historyCursor = DBHelper.query(
				"history_reading", 
				null, 
				"file_path" + "=?", 
				new String[]{bookPath}, null, null, null);
		
		if(!historyCursor.moveToNext()){
			File dataFile             = new File(bookPath);
			long contentLength        = dataFile.length();                                    // 文本字数/文件大小
			// The stored name is the file name up to its last dot, so abc.txt is stored as abc;
			// the name is expected to carry an extension.
			String dataName           = dataFile.getName().substring(0, dataFile.getName().lastIndexOf("."));
			System.currentTimeMillis();
			// Null for books outside the netbook folder or without a cached image, and that null
			// is stored as it is.
			String imagePath          = getBookCoverPath(dataFile);
			
			ContentValues values = new ContentValues(); 

			values.put("file_path", bookPath);
			values.put("image_path", imagePath);
			values.put("name", dataName);
			values.put("text_length", contentLength);  // 不是实际的文本长度，有误差
			
			DBHelper.insert("history_reading", null, values);
		}
		
		historyCursor.close();
	}
	
	/**
	 * Finds a cached cover for a book that sits directly in the netbook folder by matching base
	 * names: book abc.txt matches cache/img/abc.jpg or abc.png. Subfolders are skipped, image
	 * names without a dot are compared whole, and the first match in listFiles order wins.
	 */
	private String getBookCoverPath(File bookFile) {
		
		// 不是网络书库的文件，无封面
		File parent = bookFile.getParentFile();
		if(!parent.equals(new File(Utils.getSDcardPath() + "/alrilio/VoiceBook/netbook/"))){
			return null;
		}
		
		String dataName = bookFile.getName().substring(0, bookFile.getName().lastIndexOf("."));
		
		File imageCache = new File(Utils.getSDcardPath() + "/alrilio/VoiceBook/cache/img/" );
		File[] fileList = imageCache.listFiles();
		// 缓存目录不存在或不可读
		if(fileList == null){
			return null;
		}
		for(File file : fileList){
			if(!file.isDirectory()){
				
				String imageName = file.getName();
				// 去掉后缀名
				int index = imageName.lastIndexOf(".");
				if(index != -1){
					imageName = imageName.substring(0, index);
				}
				
				if(imageName.equals(dataName)){
					return file.getAbsolutePath();
				}
			}
		}
		
		return null;
	}
	
	
	/**
	 * Records the download in download_list and starts DownloadService with the row's id. A row is
	 * matched by url and goods_id, so downloading the same goods again rewrites the existing row
	 * instead of adding one. The row also keeps the request method and the body built here.
	 */
	private void downloadBook(){
		String bookName = mCurrentFile.mName;
		String bookPath = mCurrentFile.mPath;
		// The cover name is the picture path with every slash turned into an underscore, so
		// a/b.jpg becomes a_b.jpg; a missing picture stays null.
		String imageName = mCurrentFile.mPic == null ? null : mCurrentFile.mPic.replaceAll("/", "_");
		
		// 加入到下载信息表
		// 开始下载
		String postData = JSONDownloadResourceRequest.toJSON(PreferenceHelper.getInstance(mContext), mCurrentFile.mGoodsId);
		JTLog.v(TAG, postData);
		
		JTLog.e(TAG, "the download path is:" + bookPath);
		
		DownloadDBHelper dbHelper = new DownloadDBHelper(mContext);
		SQLiteDatabase dbWriter   = dbHelper.getWritableDatabase();
		
		String selection = "url" + " = '" + BOOK_MALL_API_ADDRESS 
				+ "' and " + "goods_id" + " = " + mCurrentFile.mGoodsId;
		JTLog.v(TAG, selection);
		
		ContentValues values = new ContentValues();
		
		values.put("name", bookName);
		values.put("path", bookPath);
		values.put("img_path", imageName);
		values.put("url", BOOK_MALL_API_ADDRESS);
		values.put("date", System.currentTimeMillis());
		values.put("request_type", "POST");
		values.put("goods_id", mCurrentFile.mGoodsId);
		values.put("post_data", postData.getBytes());
		
		int downId = -1;
		// When a row exists, its first column is taken as the id and the row is rewritten;
		// otherwise the new row id from insert is used, which is -1 if the insert failed.
		Cursor recordCursor = dbWriter.query("download_list", null, selection, null, null, null, null);
		if(recordCursor != null && recordCursor.moveToNext()){
			downId = recordCursor.getInt(0);
			dbWriter.update("download_list", values, selection, null);
		} else {
			downId = (int)dbWriter.insert("download_list", null, values);
		}
		
		if(recordCursor != null){
			recordCursor.close();
		}
		dbWriter.close();
		
		// Only the row id goes to the service; the name, path and request live in the row written
		// above.
		Intent intent = new Intent(mContext, DownloadService.class);
		intent.putExtra("download_id", downId);
		mContext.startService(intent);
	}
	
	/**
	 * Maps the purchase state to the button label that the click listener later dispatches on.
	 * State 1 shows buy unless the goods are free, in which case it behaves like state 2. State 2
	 * shows read when a file already exists at mPath and download otherwise. Any other value only
	 * logs a warning and leaves the label unchanged.
	 */
	private void updateDownloadBtnText() {
		if(mCurrentFile.mIsPurchared == 1) {
			
			if(isFreeGoods()){

				File tempFile = new File(mCurrentFile.mPath);
				
				if(tempFile.exists()){
					mBtnDownload.setText(getString(R.string.label_preiew_btn_read));	
				} else {
					mBtnDownload.setText(getString(R.string.label_preiew_btn_download));
					
				}
				
			} else {
				mBtnDownload.setText(R.string.label_preiew_btn_buy);
			}
			
		} else if(mCurrentFile.mIsPurchared == 2){
			
			File tempFile = new File(mCurrentFile.mPath);
			
			if(tempFile.exists()){
				mBtnDownload.setText(getString(R.string.label_preiew_btn_read));	
			} else {
				mBtnDownload.setText(getString(R.string.label_preiew_btn_download));
				
			}
			
		} else {
			JTLog.w(TAG, "未定义的购买状态，mIsPurchared:" + mCurrentFile.mIsPurchared);
		}
	}
	
	/**
	 * Chooses the action by comparing the button's current text with the three label strings, so
	 * the labels must stay distinct and every label change must go through updateDownloadBtnText
	 * or the receiver.
	 */
	private View.OnClickListener downloadListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View view)
		{
			if(mBtnDownload.getText().equals(getString(R.string.label_preiew_btn_buy))){
				buyGoods();
				
			} else if(mBtnDownload.getText().equals(getString(R.string.label_preiew_btn_download))){	// 已购买，未下载
				
				askForDownload();
				
			} else if(mBtnDownload.getText().equals(getString(R.string.label_preiew_btn_read))){	// 已购买，已下载

				// Reading first adds the book to the bookshelf history and then opens
				// ReadingActivity with its absolute path.
				File file = new File(mCurrentFile.mPath);

				addToBookself(file);
				
				Intent intent =new Intent(mContext, ReadingActivity.class);
				intent.putExtra("BOOK_PATH", file.getAbsolutePath());
				
				startActivity(intent);
			}
		}
	};
	
	/**
	 * Downloading starts only after the user confirms; cancel just closes the dialog.
	 */
	private void askForDownload() {
		
		CustomMessageDialog dialog = new CustomMessageDialog(BookPreviewActivity.this);
		dialog.setMessage(R.string.str_download_dialog_message)
			  .setTitle(R.string.str_download_dialog_title)
			  .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						downloadBook();
					}
				})
				.setNegativeButton(R.string.dialog_btn_cancel, null)
				.show();
	}
	
	/**
	 * One-button dialog whose OK only closes it; used for every error or result message on this
	 * screen.
	 */
	private void showTipsDialog(String tipsText){
		
		CustomMessageDialog dialog = new CustomMessageDialog(this, CustomDialog.DialogType.TYPE_ONE_BUTTON);
		dialog.setMessage(tipsText)
			  .setTitle(R.string.dialog_title_tips)
			  .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.show();
	
	}
	
	/**
	 * Appends the charge center prompt to the server message and offers to open the charge center;
	 * used when payment fails with error code 3101.
	 */
	private void askForSwith2ChargeCenter(String tipsText) {
		
		CustomMessageDialog dialog = new CustomMessageDialog(BookPreviewActivity.this);
		dialog.setMessage(tipsText + getText(R.string.dialog_prompt_ask_switch_2_charge_center))
			  .setTitle(R.string.dialog_title_tips)
			  .setPositiveButton(R.string.dialog_btn_switch_2_charge_center, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch2ChargeCenter();
				}
			})
			.setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 没有什么操作
				}
			}).show();
	}
	
	/**
	 * Shows the buy reply's message and pays the given order only when the user confirms; orderId
	 * is final so the click listener can capture it.
	 */
	private void askForPayOrder(String tipsText, final String orderId) {
		
		CustomMessageDialog dialog = new CustomMessageDialog(BookPreviewActivity.this);
		dialog.setMessage(tipsText)
			  .setTitle(R.string.dialog_title_tips)
			  .setPositiveButton(R.string.dialog_btn_pay_order, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					payOrder(orderId);
				}
			})
			.setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 没有什么操作
				}
			}).show();
	
	}
	
	/**
	 * Builds a two-column bottom popup from BACKGROUND_PICTURES and the menu labels. Picking cell
	 * 0 finishes this screen, and any other cell sends the return-to-bookshelf broadcast, which
	 * this screen's own receiver also answers by finishing; either way the popup is dismissed.
	 */
	private void showMenuWindow() {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View menuView = inflater.inflate(R.layout.menu_one, null);
		menuView.setFocusable(true);
		
		String[] menuLabels = getResources().getStringArray(R.array.label_net_book_menu);
		
		mBackgoundGridView = (GridView)menuView.findViewById(R.id.id_Menu_Grid);
		mBackgoundGridView.setNumColumns(2);
		mBackgroundAdapter = new MenuGridAdapter(this, BACKGROUND_PICTURES, menuLabels);
		mBackgoundGridView.setAdapter(mBackgroundAdapter);
		mBackgoundGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JTLog.e(TAG, "Background on Click ===" + position);
				
				if(position == 0){
					// 返回
					finish();
				} else {
					// 回到书架
					Intent intent = new Intent("com.alrilio.voicebook.action.ReturnBookselfBroadcast");
					sendBroadcast(intent);
				}
				
				if(mBackgroundWindow != null){
					mBackgroundWindow.dismiss();
					mBackgroundWindow = null;
				}
				mBackgroundAdapter.notifyDataSetChanged();
			}
		});
		mBackgoundGridView.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back and menu key presses close the popup; returning false lets the key still
				// reach other handlers.
				if(event.getAction() == KeyEvent.ACTION_DOWN){
					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						if(mBackgroundWindow != null){
							mBackgroundWindow.dismiss();
							mBackgroundWindow = null;
						}
						break;
						
					case KeyEvent.KEYCODE_MENU:
						if(mBackgroundWindow != null){
							mBackgroundWindow.dismiss();
							mBackgroundWindow = null;
						}
						break;
						
					default:
						break;
					}
				}
				return false;
			}
		});
		
		mBackgroundWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mBackgroundWindow.showAtLocation(getWindow().peekDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		// Focus is set after showing and applied by update, so the grid can receive the key events
		// handled above.
		mBackgroundWindow.setFocusable(true);
		mBackgroundWindow.update();
	}
	
	private void switch2ChargeCenter() {
		// With a logged-in session the charge center opens directly; otherwise login opens with
		// ChargeActivity passed as the extra naming where to go next.
		if(TxBossAccountSession.getInstance().getUser() != null){
			Intent intent = new Intent(BookPreviewActivity.this, ChargeActivity.class);
			startActivity(intent);
			
		} else {
			// 登录成功，跳到充值中心
			Intent intent = new Intent(BookPreviewActivity.this, LoginActivity.class);
			intent.putExtra("ACTION_AFTER_LOGIN_SUCCESS", ChargeActivity.class);
			startActivity(intent);
			
		}
	}
	
	/**
	 * Called when the buy reply carries error code 55: a bound account goes to login, and an
	 * unbound one goes to account binding first.
	 */
	private void switch2LoginOrBindActivity() {
		PreferenceHelper pref = PreferenceHelper.getInstance(mContext);
		if(pref.isBinded()){ // 已绑定
			Intent intent = new Intent(BookPreviewActivity.this, LoginActivity.class);
			startActivity(intent);
			
		} else { // 未绑定
			Intent intent = new Intent(BookPreviewActivity.this, AccountBindActivity.class);
			startActivity(intent);
			
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.book_preview);

		// The application context is kept for the toast, requests and image loader, while dialogs
		// are built with the activity itself.
		mContext = this.getApplicationContext();
		toast = new TextToast(mContext);
		pref = PreferenceHelper.getInstance(this);
		// All four request results arrive here. The buy success path parses the reply, reacts to
		// errors and, when data is present, asks to pay the returned order.
		mHandler= new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				JTLog.v(TAG, "msg.what:" + msg.what);
				
				switch (msg.what) {
				case MSG_WHAT_BUY_GOODS_REQ_FAIL:
				{
					loadingDialog.dismiss();
					JTLog.v(TAG, "code:" + msg.arg1 + ", " + (String)msg.obj);
					showTipsDialog((String)msg.obj);
				}
					break;
					
				case MSG_WHAT_BUY_GOODS_REQ_SUCCESS:
				{
					loadingDialog.dismiss();
					byte[] bytes = (byte[])msg.obj;
					
					String result = new String(bytes);
					JTLog.v(TAG, result);
					JSONBuyGoodsResponse resp = null;
					try {
						resp = JSON.parseObject(result, JSONBuyGoodsResponse.class);
					} catch (JSONException e) {
						JTLog.e(TAG, "" + e);
					}
					// A reply that fails to parse or parses to null ends in a generic error tip
					// and stops handling of this message.
					if(resp == null){
						showTipsDialog("加载数据异常");
						break;
					}
					
					// No break follows the error handling, so the data part is still checked and
					// may raise a second dialog when both are present.
					JSONResponseBase.Error respError = resp.getError();
					if(respError != null){
						int code = respError.getCode();
						String errMessage = respError.getMessage();
						
						JTLog.e(TAG, "MSG_WHAT_BUY_GOODS_REQ_SUCCESS, error! code:" + code + ", " + errMessage);
						
						if(code == 55){
							switch2LoginOrBindActivity();
							
						} else {
							showTipsDialog(errMessage);
						}
					}
					
					// The data message becomes the text of the pay prompt for the returned order
					// id.
					JSONBuyGoodsResponse.Data data = resp.getData();
					if(data != null){
						data.getCode();
						String errMessage = data.getMessage();
						String orderId = data.getOrderId();
						
						askForPayOrder(errMessage, orderId);
					}
					
				}
					break;
					
				case MSG_WHAT_PAY_ORDER_REQ_FAIL:
				{
					JTLog.v(TAG, "code:" + msg.arg1 + ", " + (String)msg.obj);
					showTipsDialog((String)msg.obj);
				}
					break;
					
				case MSG_WHAT_PAY_ORDER_REQ_SUCCESS:
				{
					byte[] bytes = (byte[])msg.obj;
					
					String result = new String(bytes);
					JTLog.v(TAG, result);
					JSONPayOrderResponse resp = null;
					try {
						resp = JSON.parseObject(result, JSONPayOrderResponse.class);
					} catch (JSONException e) {
						JTLog.e(TAG, "" + e);
					}
					if(resp == null){
						showTipsDialog("加载数据异常");
						break;
					}
					
					JSONResponseBase.Error respError = resp.getError();
					if(respError != null){
						int code = respError.getCode();
						String errMessage = respError.getMessage();
						
						JTLog.e(TAG, "MSG_WHAT_PAY_ORDER_REQ_SUCCESS, error! code:" + code + ", " + errMessage);
						
						// Error 3101 offers the charge center; other errors only show the message.
						if(code == 3101){
							
							askForSwith2ChargeCenter(errMessage);
							
						} else  {
							
							showTipsDialog(errMessage);
						}
					}
					
					// A data part marks the book as purchased (state 2), tells other screens
					// through the Purchared broadcast with the goods id, and starts the download
					// at once without asking.
					JSONPayOrderResponse.Data data = resp.getData();
					if(data != null){
						data.getCode();
						String errMessage = data.getMessage();
						showTipsDialog(errMessage);
						
						mCurrentFile.mIsPurchared = 2;
						// 发送Action到活动列表
						Intent broadcastIntent = new Intent("com.alrilio.voicebook.action.Purchared");
						broadcastIntent.putExtra("key_goods_id", mCurrentFile.mGoodsId);
						
						sendBroadcast(broadcastIntent);
						
						downloadBook();
					}
				}
					break;
				
				}
				
			}
		};
		// Must run before addToBookself queries history_reading.
		DBHelper.init(this);
		
		IntentFilter filter=new IntentFilter();
		filter.addAction("com.alrilio.voicebook.action.ReturnBookselfBroadcast");
		filter.addAction(BOOK_DOWNLOAD_OVER_ACTION);
		filter.addAction("com.sinovoice.action.EXIT_APP");
		registerReceiver(broadcastReceiver, filter);
		
		mIbtnBack = (ImageButton)findViewById(R.id.id_btn_back);
		mIbtnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// The book to preview must arrive in the CurrentFile extra; every later step reads
		// mCurrentFile.
		mCurrentFile = getIntent().getParcelableExtra("CurrentFile");

		final ImageView image = (ImageView)findViewById(R.id.id_preview_image);
		mContentLoader = new AsyncListContentLoader(mContext);
		AsyncListContentLoader.ContentCallback callback = new AsyncListContentLoader.ContentCallback()
		{

			@Override
			public void imageLoaded(Drawable imageDrawable, String path)
			{
				if(image != null && imageDrawable != null){
					image.setImageDrawable(imageDrawable);	
				}
			}
		};
		
		// A drawable returned at once is shown directly; the callback also sets the image whenever
		// it reports a non-null one.
		Drawable drawable = mContentLoader.loadDrawable(mCurrentFile.mPic, callback, mCurrentFile.mName);
		if(drawable != null){
			image.setImageDrawable(drawable);
		}

		TextView bookTitle = (TextView)findViewById(R.id.id_preview_book_title);
		bookTitle.setText(mCurrentFile.mName);
		bookTitle.setSelected(true);
		
		TextView bookAuthor = (TextView)findViewById(R.id.id_preview_book_author);
		bookAuthor.setText(getString(R.string.label_preiew_txt_author) + Utils.isBlank(mCurrentFile.mAuthor, "未知"));
		
		TextView bookRankLabel = (TextView)findViewById(R.id.id_preview_book_rank_lable);
		bookRankLabel.setText(R.string.label_preiew_txt_rank);
		
		RatingBar rankBar = (RatingBar)findViewById(R.id.id_preview_book_rank);
		// The rank is halved for the star bar, so a rank of 7 gives a rating of 3.5.
		rankBar.setRating(mCurrentFile.mRank/2.0f);
		
		TextView bookSize = (TextView)findViewById(R.id.id_preview_book_size);
		bookSize.setText(getString(R.string.label_preiew_txt_size) + length2String(mCurrentFile.mSize));
		
		TextView bookPrice = (TextView)findViewById(R.id.id_preview_book_price_value);
		TextView bookOrigPrice = (TextView)findViewById(R.id.id_preview_book_price_original);
		
		String alrilioMoney = getResources().getText(R.string.expence_type_tx_money).toString();
		String credit        = getResources().getText(R.string.expence_type_credit).toString();
		
		// Virtual money uses the promotion price when on promotion, with the normal price shown
		// struck through beside it; a sale price of 0 or less shows the free label in an accent
		// colour.
		if(mCurrentFile.mExpencetype == FileDataSet.EXPENCE_TYPE_TX_MONEY){ // 虚拟币
			
			int salePrice = 0;
			
			if(mCurrentFile.mIsPromotion == FileDataSet.IS_PROMOTION){
				salePrice = mCurrentFile.mPriceTxMoneySalesPromotion;
				
				// 设置原价显示
				bookOrigPrice.setText( mCurrentFile.mPriceTxMoney + alrilioMoney );
				bookOrigPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
				bookOrigPrice.setVisibility(View.VISIBLE);
				
			} else {
				
				salePrice = mCurrentFile.mPriceTxMoney;
				bookOrigPrice.setVisibility(View.INVISIBLE);
					
			}
			
			if(salePrice > 0){
				bookPrice.setText(salePrice + alrilioMoney);
			} else {
				bookPrice.setTextColor(0xFFED8D40);
				bookPrice.setText(R.string.price_free);
			}
			
		} else if(mCurrentFile.mExpencetype == FileDataSet.EXPENCE_TYPE_CREDIT ){ // 积分
			
			if(mCurrentFile.mPriceCredit > 0){
				bookPrice.setText(mCurrentFile.mPriceCredit + credit);
				
			} else {
				bookPrice.setTextColor(0xFFED8D40);
				bookPrice.setText(R.string.price_free);
			}
			
			// 隐藏原价显示
			bookOrigPrice.setVisibility(View.INVISIBLE);
			
		} else {
			JTLog.w(TAG, "未知支付类型, expenceType:" + mCurrentFile.mExpencetype);
		}
		
		// 简介
		TextView bookAbstruct = (TextView)findViewById(R.id.id_preview_book_abstruct_content);
		// Four leading spaces indent the first line of the abstract.
		bookAbstruct.setText("    " + mCurrentFile.mAbstruct);

		mBtnDownload = (Button)findViewById(R.id.id_preview_button);
		mBtnDownload.setOnClickListener(downloadListener);
		
		// Created before updateDownloadBtnText and before onResume, which shows it straight away.
		loadingDialog = new CustomProgressDialog(this);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setMessage(getString(R.string.loading));
		
		// Sets the label from the purchase state carried in the intent; onResume refreshes it once
		// the server check returns.
		updateDownloadBtnText();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Paired with registerReceiver in onCreate; pending buy and pay tasks are then marked
		// dirty, destroyed and cleared.
		unregisterReceiver(broadcastReceiver);
		
		if(buyGoodsTask != null){
			buyGoodsTask.setDirty();
			buyGoodsTask.destroy();
			buyGoodsTask = null;
		}
		if(payOrderTask != null){
			payOrderTask.setDirty();
			payOrderTask.destroy();
			payOrderTask = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event) {
	     // The menu key is consumed and does nothing; the back key keeps its default handling
	     // after a log line.
	     switch(keyCode){
		 	case KeyEvent.KEYCODE_MENU:
                return true;
                
		 	case KeyEvent.KEYCODE_BACK:
		 		JTLog.e(TAG, "onKeyDown KEYCODE_BACK");
		 		return super.onKeyDown(keyCode, event);
	     }
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Analytics pause report for this screen; the matching resume report is sent in onRestart.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		MobclickAgent.onResume(this);
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		
		// The dialog covers the purchase check below and is always dismissed by the finally block.
		loadingDialog.show();
		
		new Thread() {
			@Override
			public void run() {
				
				// 获取是否已购买
				String request = JSONSearchBookRequest.toJSON(pref, mCurrentFile.mGoodsId, "", 1);		
				try {
					String url = BOOK_MALL_API_ADDRESS;
					NetRequester requester = new NetRequester()
					.setUrl(url)
					.setPostBody(request)
					.setEncoding("UTF-8")
					.setRequestMethod(NetRequester.RequestMethod.POST);

					Log.i(TAG, "" + requester);
					String result = requester.requestText();
					Log.i(TAG, "" + result);
					
					JSONBookListResponse resp = JSON.parseObject(result, JSONBookListResponse.class);
					
					if(resp != null){
						JSONBookListResponse.Data data = resp.getData();
						resp.getError();
						
						if(data != null){
							List<BookEntry> items = data.getItems();
							
							if(items != null && items.size() > 0){
								BookEntry entry = items.get(0);
								
								int purchasedValue = entry.getIsPurchared();
								// Written here on the background thread and read on the UI thread
								// by updateDownloadBtnText, which the finally block posts
								// afterwards.
								mCurrentFile.mIsPurchared = purchasedValue;
								
							}
						}
					}
					
				} catch (MalformedURLException e) {
					Log.e(TAG, "" + e);
					
				} catch (IOException e) {
					Log.e(TAG, "" + e);
					
				} catch (InterruptedException e) {
					Log.e(TAG, "" + e);
					
				} catch (JSONException e) {
					Log.e(TAG, "" + e);
					
				} finally {
					
					// Runs after success or any caught failure, so the dialog never stays up; on
					// failure the earlier purchase state is kept and the button reflects it.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							loadingDialog.dismiss();
							updateDownloadBtnText();
						}
					});
				}
			}
		}.start();
		
	}
}
