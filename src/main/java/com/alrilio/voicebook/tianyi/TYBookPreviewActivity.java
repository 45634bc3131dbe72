/*
 * Shows a preview of one book and leads the user to reading or paying for it. onCreate takes the
 * Book from the intent and shows its basic fields. It then loads the stored tokens, because every
 * request URL is built from them. It requests the book detail and the chapter count, and the count
 * request chains into the first page of the chapter list; later pages are fetched by the adapter's
 * onLoadMore. Tapping a chapter sends the user to login when there is no user token, opens free or
 * purchased chapters, and otherwise checks the order status by book or by chapter before reading
 * or choosing a payment method. Opening a chapter upserts a history_reading row, then starts
 * ReadingActivity with a cache file path.
 */
package com.alrilio.voicebook.tianyi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alrilio.utils.Utils;
import com.alrilio.voicebook.R;
import com.alrilio.voicebook.reading.ReadingActivity;
import com.alrilio.voicebook.utils.DBHelper;
import com.alrilio.widget.CustomDialog;
import com.alrilio.widget.CustomMessageDialog;
import com.alrilio.widget.CustomProgressDialog;
import com.alrilio.widget.TextToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 天翼的书本预览类
 *
 */
public class TYBookPreviewActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Intent extra key; onCreate casts its value to Book, so callers must put a Serializable Book
	 * under it.
	 */
	public static final String INTENT_EXTRA_BOOK = "book";
	
	/**
	 * Request codes let onActivityResult tell login, payment and read-point results apart; the
	 * read-point result is received but does nothing.
	 */
	private static final int REQUEST_CODE_GET_TOKEN = 0;
	private static final int REQUEST_CODE_PAY = 1;
	private static final int REQUEST_CODE_READPOINT_PAY = 2;
	
	/**
	 * Page size for chapter requests; the offset is the current list size, so after two pages the
	 * next request asks for 40 starting at 80.
	 */
	private static final int FETCH_COUNT=40;
	
	//检查书本是否已订购的接口
	private static final String CHECK_BOOK_CHARGED_OR_NOT_URL = "http://api.189read.com/api/is_content_ordered.json";
	//检查章节是否已订购的接口
	private static final String CHECK_CHAPTER_CHARGED_OR_NOT_URL = "http://api.189read.com/api/is_chapter_ordered.json";
	/**
	 * Used both to encode URL parameters and as the text_encoding stored in a new history row.
	 */
	private static final String ENCODING = "UTF-8";
	
	private CustomProgressDialog loadingDialog;
	
	private ImageView bookCover;
	private TextView bookName;
	private TextView bookAuthor;
	private TextView bookPrice;
	private TextView bookCatelog;
	private TextView bookDescription;
	private Button preViewBtn;
	private Button buyBtn;
	private ProgressBar loadBar;
	
	//标签头
	private TextView descTitle;  //大致信息
	private TextView chapterTitle; //章节列表
	private ListView chapterListView; //章节表
	private ChapterListAdapter chapterListAdapter;
	/**
	 * Null until the detail response parses; toChapter and the preview/buy clicks read it
	 * directly.
	 */
	private BookDetail bookDetail;
	private Token publicToken;
	/**
	 * Set only when a stored user token exists; null means not logged in and routes clicks to
	 * TYLoginActivity.
	 */
	private Token implicitToken;
	private Book book;
	
	private Context context;
	private SharedPreferences sharedData;
	private TextToast toast;
	
	/**
	 * Shared with chapterListAdapter and only ever appended to, so its size is both the row count
	 * and the offset of the next page.
	 */
	private ArrayList<Chapter> chapterList = new ArrayList<Chapter>();
	/**
	 * Remembered first visible row, restored with setSelection after each page is appended.
	 */
	private int chapterListIndex;
	
	/**
	 * Total chapter count from the server; zero until that response arrives, and the list counts
	 * as fully loaded once its size reaches it.
	 */
	private int chapterCount;
	
	/**
	 * Order matters: showPaymentMethods maps position 0 and 1 to the two pay pages.
	 */
	private String[] paymentMethods={"天翼支付","阅点支付"};
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Closes this screen when the app-wide exit broadcast arrives; registered in onCreate
			// and removed in onDestroy.
			if (intent.getAction().equals("com.sinovoice.action.EXIT_APP")) {
				finish();
			}
		}
	};
	
	/**
	 * 章节列表的滚动监听
	 */
	AbsListView.OnScrollListener chapterListScrollListener=new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Only the position is tracked; scroll state changes are ignored.
			chapterListIndex = firstVisibleItem;
		}
	};
	
	/**
	 * 章节标题获得焦点时隐藏简单描述，章节多于一个时显示章节列表
	 */
	View.OnFocusChangeListener chapterListTitleFocusChangeListener = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus) {
				bookDescription.setVisibility(View.GONE);
				// A single-chapter book keeps the list hidden even on the chapter tab.
				if(chapterList.size() > 1) {
					chapterListView.setVisibility(View.VISIBLE);
				}
			}
		}
	};
	
	/**
	 * 描述标题获得焦点时显示大致描述，隐藏章节列表
	 */
	View.OnFocusChangeListener descTitleFocusChangeListener = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus) {
				bookDescription.setVisibility(View.VISIBLE);
				chapterListView.setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * 点击章节列表item的监听类
	 */
	AdapterView.OnItemClickListener chapterListItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Rows whose tag has no holder or chapter are ignored, as are taps before bookDetail
			// has loaded.
			ChapterListAdapter.ViewAndDataHolder holder = (ChapterListAdapter.ViewAndDataHolder) view.getTag();
			if(holder != null && holder.chapter != null && bookDetail != null) {
				// Login comes first, even for free chapters, because the order checks and history
				// need the user token.
				if(implicitToken == null) {
					toGetToken();
				} else if(holder.chapter.isFree() || holder.chapter.hasPurchased()) {
					toChapter(holder.chapter);
				} else { //收费
					// The charge mode picks which order check runs; both end in toChapter or the
					// payment chooser.
					if(bookDetail.isChargeByBook()) {//按书收费
						checkBookChargedOrNot(holder.chapter);
					} else {//按章收费
						checkChapterChargedOrNot(holder.chapter);
					}
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ty_book_preview);
		context = this;
		sharedData = getSharedPreferences("VoiceBookSharedData", Context.MODE_PRIVATE);
		toast = new TextToast(this);
		toast.setAvailable(true);
		toast.setPrintText(false);
		//初始化数据库
		DBHelper.init(this);
		
		//UI的各个组件初始化
		initUIComponents();
		// Views are bound first because displayBookInfo writes to them, and tokens are loaded
		// before the requests because the URL builders read them.
		book = (Book) getIntent().getSerializableExtra(INTENT_EXTRA_BOOK);
		displayBookInfo(book);
		getStoredPublicToken();
		getStoredImplicitToken();
		// The detail and count requests run independently; only the count response triggers the
		// chapter list request.
		requestBookDetail();
		requestChapterCount();
		registerBroadcast();
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_GET_TOKEN:
				if(resultCode == RESULT_OK) {
					// Reloads the user token saved by the login screen, then refreshes the buy
					// button through the book order check.
					getStoredImplicitToken();
					//提供授权，继续检查是否已经购买，然后根据情况
					checkBookChargedOrNot();
					toast.showToast("授权成功！现在可以查看书籍内容了！");
				}
				break;
			case REQUEST_CODE_PAY:
				if(resultCode == RESULT_OK) {
					// After a successful payment, re-checking the order lets the buy button switch
					// to purchased.
					checkBookChargedOrNot();
				}
				break;
			case REQUEST_CODE_READPOINT_PAY:
				break;
	
			default:
				break;
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerBroadcast in onCreate.
		unregisterReceiver(mBroadcastReceiver);
	}
	
	/**
	 * 注册退出应用的广播
	 */
	private void registerBroadcast() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.sinovoice.action.EXIT_APP");
		registerReceiver(mBroadcastReceiver, filter);
	}
	
	/**
	 * 根据书籍id请求大致描述信息
	 */
	private void requestBookDetail() {
		// Uses the public token, so the detail loads without login.
		new TYNetTask(getBookDetailURL(book.getBook_id())) {
			@Override
			protected void onPostExecute(String result) {
				// The progress bar hides on every outcome, success or failure.
				loadBar.setVisibility(View.GONE);
				if(result == null) {
					toast.showLongToast(getString(R.string.network_not_work_and_check_you_network));
				}else {
					ResponseJSONBookDetail detail = null;
					try {
						// A parse failure leaves detail null, so the views keep the intent's
						// values and the buttons stay disabled.
						detail = JSON.parseObject(result, ResponseJSONBookDetail.class);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(detail != null) {
						bookDetail = detail.getBookDetail();
						if(bookDetail != null) {
							// Server values replace what displayBookInfo showed from the intent
							// Book.
							bookName.setText(bookDetail.getBook_name());
							bookAuthor.setText(bookDetail.getAuthor_name());
							bookCatelog.setText(bookDetail.getCatalog_name());
							bookPrice.setText(bookDetail.getPrice());
							bookDescription.setText(bookDetail.getShort_description());
							// Preview is enabled only now because its click handler reads
							// bookDetail.
							preViewBtn.setEnabled(true);
							// Without a user token the buy button is enabled so a tap leads to
							// login; with one, the order check sets its state and text.
							if(implicitToken == null) {
								buyBtn.setEnabled(true);
							} else {
								checkBookChargedOrNot();
							}
						}
					}
				}
			}
			
		}.execute();
	}
	
	/**
	 * 获取总共的章节数
	 */
	private void requestChapterCount(){
		String url = generateRequestURLOfChapterCount();
		new TYNetTask(url) {
			
			// Carries the parsed response from onLoadOver to onPostExecute.
			private ResponseJSONChapterCount responseJSON;
			
			@Override
			protected void onLoadOver(String result) {
				try {
					responseJSON=JSON.parseObject(result, ResponseJSONChapterCount.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			protected void onPostExecute(String result) {
				// A zero count is treated like a failed request, and the chapter list is then
				// never requested.
				if(responseJSON==null||responseJSON.getChapterCount()==0){
					toast.showLongToast(getString(R.string.network_not_work_and_check_you_network));
				}else{
					chapterCount=responseJSON.getChapterCount();
					// Appends the total in parentheses to the tab title, e.g. 120 chapters adds
					// "(120)"; this runs once per onCreate.
					chapterTitle.append("("+chapterCount+")");
					requestChapterList();
				}
			}
			
		}.execute();
	}
	
	/**
	 * 根据URL获取章节列表
	 */
	private void requestChapterList() {
		String url = generateRequestURLOfChapterList();
		new TYNetTask(url) {
			
			ArrayList<Chapter> list;
			
			@Override
			protected void onLoadOver(String result) {
				try {
					ResponseJSONChapterList responseJSON = JSON.parseObject(result, ResponseJSONChapterList.class);
					if(responseJSON != null) {
						list = responseJSON.getChapterList();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			
			@Override
			protected void onPostExecute(String result) {
				// A failed or unparsable page leaves chapterList unchanged and only shows a toast.
				if(list == null){
					toast.showLongToast(getString(R.string.network_not_work_and_check_you_network));
				}else{
					chapterList.addAll(list);
					chapterListAdapter.notifyDataSetChanged();
					// With 95 chapters, pages end at 40, 80 and 95, so load-over turns true after
					// the third page.
					chapterListAdapter.setLoadOver(chapterList.size()>=chapterCount);
					chapterListView.setSelection(chapterListIndex);
				}
			}
			
		}.execute();
	}
	
	/**
	 * 生成检查章节是否已订购的URL
	 * @param chapter
	 * @return
	 */
	private  String generateCheckChapterChargedOrNotURL(Chapter chapter) {
		Map<String, String> paras = new HashMap<String, String>();
		// Requires implicitToken; the item click listener only gets here after checking it is set.
		paras.put("access_token", implicitToken.getAccess_token());
		paras.put("book_id", book.getBook_id() + "");
		paras.put("chapter_id", chapter.getChapter_id() + "");
		return Utils.generateURL(CHECK_CHAPTER_CHARGED_OR_NOT_URL, paras, ENCODING);
	}
	
	/**
	 * 获取查询书籍内容详细的URL
	 * @param content_id
	 * @return
	 */
	private String getBookDetailURL(long content_id) {
		Map<String, String> paras = new HashMap<String, String>();
		// Builds the detail URL from the public token.
		paras.put("access_token", publicToken.getAccess_token());
		paras.put("content_id", content_id + "");
		return Utils.generateURL("http://api.189read.com/api/get_base_content.json", paras, ENCODING);
	}
	
	
	/**
	 * 生产获取章节总数的URL
	 * @return URL
	 */
	private String generateRequestURLOfChapterCount() {
		String access_token = publicToken.getAccess_token();
		String content_id = book.getBook_id()+"";
		return TYURLFactory.getChapterCount(access_token, content_id);
	}
	
	private String generateRequestURLOfChapterList() {
		String userToken = TYSharedHelper.getUserToken(this);
		// Prefers the user token and falls back to the public token, so the list loads before
		// login.
		String access_token = userToken==null ? TYSharedHelper.getPublicToken(this) : userToken;
		String content_id = book.getBook_id()+"";
		// Offset equals the rows already held, so pages follow on without overlap.
		int cur = chapterList.size();
		int cnt = TYBookPreviewActivity.FETCH_COUNT;
		return TYURLFactory.getChapterList(access_token, content_id, cur, cnt);
	}
	
	/**
	 * 获取本地的USER token
	 */
	private void getStoredImplicitToken() {
		String token = TYSharedHelper.getUserToken(this);
		String user_id=TYSharedHelper.getUserId(this);
		// With no stored token the field keeps its previous value rather than being cleared.
		if(token != null) {
			implicitToken = new Token();
			implicitToken.setAccess_token(token);
			// The user id is read separately and may be null even when the token is set; the pay
			// URL builders read it later.
			implicitToken.setUser_id(user_id);
		} 
	}
	
	/**
	 * 获取本地的Public token
	 */
	private void getStoredPublicToken() {
		String token = TYSharedHelper.getPublicToken(this);
		if(token != null) {
			publicToken = new Token();
			publicToken.setAccess_token(token);
		} 
	}
	
	/**
	 * 检查是否已经购买了书本，然后设置相应的按钮值
	 */
	private void checkBookChargedOrNot() {
		// Needs implicitToken set; callers run it after detail load with a token or after a login
		// result.
		new TYNetTask(TYURLFactory.isBookOrderedURL(implicitToken.getAccess_token(), Long.toString(book.getBook_id()))) {
			
			ResponseJSONResultCode resultCode;
			
			@Override
			protected void onLoadOver(String result) {
				try {
					resultCode = JSON.parseObject(result, ResponseJSONResultCode.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			protected void onPostExecute(String result) {
				// A failed request leaves the button as it was and only shows a toast.
				if(resultCode == null) {
					toast.showLongToast(R.string.netwrok_not_work);
				} else {
					if(resultCode.getCode() == 10141) { //已经购买
						buyBtn.setEnabled(false);
						buyBtn.setText(R.string.purchased);
					} else { //未购买
						buyBtn.setEnabled(true);
						buyBtn.setText(R.string.buy);
					}
				}
			}
		}.execute();
	}
	
	/**
	 * 检查是否已经购买了书本，然后跳转到阅读界面或支付界面
	 * @param chapter
	 */
	private void checkBookChargedOrNot(final Chapter chapter) {
		new TYNetTask(TYURLFactory.isBookOrderedURL(implicitToken.getAccess_token(), Long.toString(book.getBook_id()))) {
			
			ResponseJSONResultCode resultCode;
			
			@Override
			protected void onLoadOver(String result) {
				try {
					resultCode = JSON.parseObject(result, ResponseJSONResultCode.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			protected void onPostExecute(String result) {
				// Dismisses the shared loading dialog whatever the result.
				loadingDialog.dismiss();
				if(resultCode == null) {
					toast.showLongToast(R.string.netwrok_not_work);
				} else {
					if(resultCode.getCode() == 10141) { //已经购买
						toChapter(chapter);
					} else { //未购买
						// Offers payment, carrying the chapter so a chapter purchase can name it.
						showPaymentMethods(bookDetail, chapter);
					}
				}
			}
		}.execute();
	}
	
	/**
	 * 检查某章节是否已购买，然后跳转到阅读界面或支付界面
	 * @param chapter
	 */
	private void checkChapterChargedOrNot(final Chapter chapter) {
		// Checks the order of this one chapter, for books charged per chapter.
		new TYNetTask(generateCheckChapterChargedOrNotURL(chapter)) {
			
			ResponseJSONResultCode resultCode;
			
			@Override
			protected void onLoadOver(String result) {
				try {
					resultCode = JSON.parseObject(result, ResponseJSONResultCode.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			protected void onPostExecute(String result) {
				loadingDialog.dismiss();
				if(resultCode == null) {
					toast.showLongToast(R.string.netwrok_not_work);
				} else {
					if(resultCode.getCode() == 10141) { //已经购买
						toChapter(chapter);
					} else { //未购买
						showPaymentMethods(bookDetail, chapter);
					}
				}
			}
			
			@Override
			protected void onPreExecute() {
				//取消进度对话框时取消请求
				loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						cancel();
					}
				});
				loadingDialog.show();
			}
		}.execute();
	}
	
	/**
	 * 初始化UI的各个组件
	 */
	private void initUIComponents() {
		ImageButton idBtnBack = (ImageButton) findViewById(R.id.id_btn_back);
		idBtnBack.setOnClickListener(this);
		
		bookCover = (ImageView) findViewById(R.id.book_cover);
		bookName = (TextView) findViewById(R.id.book_name);
		bookAuthor = (TextView) findViewById(R.id.book_author);
		bookPrice = (TextView) findViewById(R.id.book_price);
		loadBar = (ProgressBar) findViewById(R.id.load_progress_bar);
		bookCatelog = (TextView) findViewById(R.id.book_catelog);
		bookDescription = (TextView) findViewById(R.id.book_desc);
		preViewBtn = (Button) findViewById(R.id.pre_read);
		buyBtn = (Button) findViewById(R.id.buy);
		
		descTitle = (TextView) findViewById(R.id.descTitle);
		chapterTitle = (TextView) findViewById(R.id.catalogTitle);
		chapterListView = (ListView) findViewById(R.id.catalogList);

		// The adapter subclass asks for the next page itself; its URL uses the current list size
		// as the offset.
		chapterListAdapter = new ChapterListAdapter(context, chapterList) {
			@Override
			protected void onLoadMore() {
				String url = generateRequestURLOfChapterList();
				new TYNetTask(url) {
					ArrayList<Chapter> list;
					@Override
					protected void onLoadOver(String result) {
						try {
							ResponseJSONChapterList responseJSON = JSON.parseObject(result, ResponseJSONChapterList.class);
							if(responseJSON != null) {
								list = responseJSON.getChapterList();
							}
							// isLoading is cleared on both the success and the exception path so
							// the adapter can request again.
							isLoading = false;
						} catch (Exception e) {
							isLoading = false;
						}
					}
					
					@Override
					protected void onPostExecute(String result) {
						// A failed page adds nothing and shows no toast, unlike the first request.
						if(list != null){
							chapterList.addAll(list);
							chapterListAdapter.setLoadOver(chapterList.size()>=chapterCount);
							chapterListAdapter.notifyDataSetChanged();
							chapterListView.setSelection(chapterListIndex);
						}
					}
					
				}.execute();
				
			}
		};
		chapterListView.setAdapter(chapterListAdapter);
		chapterListView.setOnScrollListener(chapterListScrollListener);
		chapterListView.setOnItemClickListener(chapterListItemClickListener);
		descTitle.setOnFocusChangeListener(descTitleFocusChangeListener);
		chapterTitle.setOnFocusChangeListener(chapterListTitleFocusChangeListener);
		
		// Both buttons start disabled until the detail response arrives.
		preViewBtn.setEnabled(false);
		buyBtn.setEnabled(false);
		preViewBtn.setOnClickListener(this);
		buyBtn.setOnClickListener(this);
		
		// One dialog instance is shared by all order-check tasks.
		createProgressDialog();
	}
	
	/**
	 * 创建加载数据的进度对话框
	 */
	private void createProgressDialog() {
		loadingDialog = new CustomProgressDialog(this);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setMessage(getString(R.string.data_loading));
	}
	
	/**
	 * 把书籍的详细信息显示出来
	 * @param book
	 */
	private void displayBookInfo(Book book) {
		// With no Book only a toast is shown; the views keep their layout defaults.
		if (null == book) {
			toast.showToast("书本信息获取失败！");
		} else {
			setBookCover(book);
			bookName.setText(book.getBook_name());
			bookAuthor.setText(book.getAuthor_name());
			bookCatelog.setText(book.getCatalog_name());
			bookDescription.setText(book.getDescription());
			// Lets a long description scroll inside its own view.
			bookDescription.setMovementMethod(ScrollingMovementMethod.getInstance());
		}
	}
	
	/**
	 * 记录阅读历史后转到章节阅读界面
	 * @param chapter
	 */
	private void toChapter(Chapter chapter) {
		String bookId = "" + bookDetail.getBook_id();
		
		// Upsert on book_id: an existing history row has its position reset, otherwise a new row
		// is created.
		if(queryBook(bookId)) { //检查数据是否存在
			updateDB(bookDetail, chapter);
		} else {
			insertDB(bookDetail, chapter);
		}
		// The path is derived from the book name, the same way insertDB derives the stored
		// file_path.
		File chapterCache = getChapterCache(bookDetail.getBook_name());
		toReadingView(chapterCache.getAbsolutePath());
	}
	
	private void updateDB(BookDetail book, Chapter chapter){
		String bookId = "" + book.getBook_id();
		String where = "book_id=?";
		String[] whereArgs = { bookId };
		ContentValues values = new ContentValues();
		// A null chapter is stored as id 0, as is its next chapter id.
		values.put("chapter_id",  chapter == null ? 0L : chapter.getChapter_id());
		values.put("next_chapter_id", chapter == null ? 0L : chapter.getNext_chapter_id());
		// Reopening through a chapter restarts the read position at zero characters and stamps the
		// current time.
		values.put("read_chars", 0);
		values.put("read_time", System.currentTimeMillis());
		DBHelper.update("history_reading", values, where, whereArgs);
	}
	private void insertDB(BookDetail book, Chapter chapter) {
		// The cache file and cover path are both looked up by book name.
		File chapterCache = getChapterCache(book.getBook_name());
		long readTime = System.currentTimeMillis();
		
		String bookImageCache = getBookCoverPath(book.getBook_name());
		ContentValues vals = new ContentValues();
		vals.put("book_id", book.getBook_id());
		vals.put("name", book.getBook_name());
		vals.put("chapter_id", chapter == null ? 0L : chapter.getChapter_id());
		vals.put("next_chapter_id", chapter == null ? 0L : chapter.getNext_chapter_id());
		vals.put("chapter_index", 0);
		vals.put("book_type", 1);//1 表示下载的书籍
		vals.put("fee_type", bookDetail.getFee_type());
		vals.put("fee_price", bookDetail.getFee_price());
		vals.put("image_path", bookImageCache);
		vals.put("file_path", chapterCache.getAbsolutePath());
		vals.put("read_chars", 0);
		// Progress counters start at zero; the text length is not known yet.
		vals.put("text_length", 0);
		vals.put("text_encoding", ENCODING);
		vals.put("read_rate", 0);
		DBHelper.insert("history_reading", null, vals);
	}
	
	/**
	 * 检测当前图书是否在历史阅读列表中
	 * @param currentId
	 * @return true 当前为历史阅读图书; false 当前为非历史阅读图书
	 */
	private boolean queryBook(String currentId){
		Cursor cursor = DBHelper.query("history_reading",
				null, 
				"book_id=?",
				new String[]{currentId}, 
				null, null, null);
		// True when at least one row matches the book id.
		boolean next = cursor.moveToNext();
		// The cursor is closed before returning on both outcomes.
		cursor.close();
		return next;
	}
	
	/**
	 * 获取章节缓存文件，位于应用私有目录的 chapterCache 下
	 * @return 章节缓存文件
	 */
	private File getChapterCache(String bookName) {
		// Lives under the app's private files directory, created on first use.
		File dir = new File(getFilesDir(), "chapterCache");
		if(!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(dir, bookName + ".txt");
		try {
			// If the name escapes the directory, only its last segment is kept: "../x" becomes
			// "x.txt", while "a/b" stays as the subpath a/b.txt.
			if(!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
				file = new File(dir, new File(bookName).getName() + ".txt");
			}
		} catch (IOException e) {
			// When the canonical path can't be resolved, the same last-segment fallback is used.
			file = new File(dir, new File(bookName).getName() + ".txt");
		}
		return file;
	}
	
	/**
	 * 获取图书封面保存路径
	 * @param bookName 图书名称
	 * @return 封面文件的绝对路径，找不到或SD卡不可用时为 null
	 */
	private String getBookCoverPath(String bookName){
		// Null when external storage is unavailable; callers store that null as image_path.
		if(!Utils.isSDcardEnable())
			return null;
		File cacheImagePath = new File(Utils.getSDcardPath() + "/alrilio/VoiceBook/cache/img/");
		File[] files = cacheImagePath.listFiles();
		if(files == null)
			return null;
		for(File file:files){
			if(!file.isDirectory()){
				String temp=file.getName();
				// Strips only the last extension, so "a.b.png" compares as "a.b"; names without a
				// dot compare whole.
				int ind=temp.lastIndexOf(".");
				if(ind!=-1){
					temp=temp.substring(0, ind);
				}
				// Returns the first match in listFiles order, whatever its extension.
				if(temp.equals(bookName)){
					return file.getAbsolutePath();
				}
			}
		}
		return null;
	}
	
	/**
	 * 获取缓存图片地址
	 * @return 
	 */
	private File getCacheImage(String bookName){
		if(!Utils.isSDcardEnable())
			return null;
		String path=Utils.getSDcardPath();
		// No extension is appended, so only a file named exactly after the book is found here.
		path+="/alrilio/VoiceBook/cache/img/"+bookName;
		return new File(path);
	}
	
	/**
	 * 转到阅读界面
	 * @param filePath
	 */
	private void toReadingView(String filePath) {
		Intent intent = new Intent(this, ReadingActivity.class);
		// ReadingActivity reads the file path from the BOOK_PATH extra.
		intent.putExtra("BOOK_PATH", filePath);
		startActivity(intent);
	}
	
	private boolean isGrantImplicitToken() {
		return implicitToken != null;
	}
	
	/**
	 * 获取用户访问权限
	 */
	private void toGetToken() {
		Intent intent = new Intent(this, TYLoginActivity.class);
		// The result returns to onActivityResult under REQUEST_CODE_GET_TOKEN.
		startActivityForResult(intent, REQUEST_CODE_GET_TOKEN);
	}
	
	/**
	 * 提示用户如何购买章节
	 */
	private void alertUserHowToBuyChapter() {
		CustomMessageDialog dialog = new CustomMessageDialog(this);
		dialog.setMessage(getString(R.string.how_to_buy_chapter))
			.setTitle(R.string.title_prompt)
			.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Focusing the chapter tab triggers its focus listener, which hides the
					// description and shows the list.
					chapterTitle.requestFocus();
				}
			}).show();
	}
	
	/**
	 * 显示支付方式列表对话框
	 */
	private void showPaymentMethods(final BookDetail book, final Chapter chapter) {
		// A new list and dialog are built on every call.
		ListView listView = new ListView(this, null, R.style.custom_list_view);
		listView.setSelector(R.color.transparent);
		listView.setDivider(getResources().getDrawable(R.drawable.list_divider));
		listView.setAdapter(new ArrayAdapter<String>(context, R.layout.payment_method_item, R.id.id_tv_payment_method_name, paymentMethods));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions follow the paymentMethods array order.
				switch (position) {
				case 0:
					toTianYiPayPage(book, chapter);
					break;

				case 1:
					toYueDianPayPage(book, chapter);
					break;
				}
			}
		});

		new CustomDialog(this, CustomDialog.DialogType.TYPE_ONE_BUTTON)
			.setCustomView(listView)
			.setTitle(R.string.payment_method)
			.setPositiveButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.show();
	}
	
	private void toTianYiPayPage(BookDetail book, Chapter chapter) {
		String payUrl = null;
		// A per-book purchase needs no chapter, which is why the buy button can pass null here; if
		// the book is charged neither way, payUrl stays null.
		if(book.isChargeByBook()) { //整本购买
			payUrl = TYPayActivity.payBookURL(book.getBook_name(), book.getBook_id()+"", implicitToken.getUser_id());
		} else if(book.isChargeByChapter()){ //分章购买
			String tag = book.getBook_name();
			String content_id = book.getBook_id() + "";
			String chapter_id = chapter.getChapter_id() + "";
			// No chapter index is sent; only the chapter id identifies the chapter.
			String chapter_index = null;
			int fee_type = book.getFee_type();
			String user_id = implicitToken.getUser_id();
			payUrl = TYPayActivity.getPayRequestURL(tag, content_id, chapter_id, chapter_index, fee_type, user_id);
		}
		String bookId = book.getBook_id()+"";
		Intent intent = new Intent(this, TYPayActivity.class);
		intent.putExtra("pay_url", payUrl);
		intent.putExtra("book_id", bookId);
		intent.putExtra("pay_type", book.getFee_type());
		// RESULT_OK from this screen re-runs the book order check.
		startActivityForResult(intent, REQUEST_CODE_PAY);
	}

	private void toYueDianPayPage(BookDetail book, Chapter chapter) {
		Intent intent = new Intent(this, YueDianPayActivity.class);
		// Fee type 3 sends both book and chapter ids, type 2 only the book id, and any other type
		// sends no extras.
		if(book.getFee_type() == 3) {
			intent.putExtra("bookId", book.getBook_id()+"");
			intent.putExtra("chapterId", chapter.getChapter_id()+"");
		} else if(book.getFee_type() == 2) {
			intent.putExtra("bookId", book.getBook_id()+"");
		}
		// The result of this screen is ignored in onActivityResult.
		startActivityForResult(intent, REQUEST_CODE_READPOINT_PAY);
	}
	
	/**
	 * 设置书的封面
	 * @param book
	 */
	private void setBookCover(Book book) {
		if(Utils.isSDcardEnable()) {
			File cacheImage=getCacheImage(book.getBook_name());
			if(cacheImage != null&&cacheImage.exists()){
				// The cover is decoded synchronously while onCreate is running.
				Bitmap bitmap = BitmapFactory.decodeFile(cacheImage.getAbsolutePath());
				bookCover.setImageBitmap(bitmap);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pre_read: //预览
			// Preview also needs login; the click returns right after starting the login screen.
			if(implicitToken==null){
				toGetToken();
				return;
			}
			String bookId = bookDetail.getBook_id()+"";
			// Unlike toChapter, an existing history row is left untouched here.
			if(!queryBook(bookId)) {
				insertDB(bookDetail, null);
			}
			File chapterCache = getChapterCache(bookDetail.getBook_name());
			toReadingView(chapterCache.getAbsolutePath());
			break;
			
		case R.id.buy: //购买
			//未授权则先获取授权；已授权则按收费方式提示购买章节或选择支付方式
			if(isGrantImplicitToken()) {
				String id = bookDetail.getBook_id()+"";
				if(!queryBook(id)) {
					insertDB(bookDetail, null);
				}
				// Per-chapter books direct the user to pick a chapter, via the prompt that focuses
				// the chapter tab.
				if(bookDetail.isChargeByChapter()) { //按章收费
					alertUserHowToBuyChapter();
				} else { //按书收费
					// Per-book purchase goes straight to the payment chooser with no chapter.
					showPaymentMethods(bookDetail, null);
				}
			} else {
				toGetToken();
			}
			break;
			
		case R.id.id_btn_back: //返回键的点击事件
			finish();
			break;
			
		default:
			break;
		}
		
	}
}
