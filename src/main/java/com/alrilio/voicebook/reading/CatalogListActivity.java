/*
 * Shows a book's table of contents and sends the chosen chapter back by broadcast. For a local
 * book (no book id), it scans the file text with BookCatalogSearcher on a background task and
 * lists the hits. For a network book, it pages the chapter list from a web API 100 at a time, then
 * writes the whole list to a JSON cache file that later loads take as complete. Tapping a free or
 * purchased chapter finishes the activity and broadcasts it; other chapters first run
 * CheckChapterOrderedTask and, if not ordered, offer payment activities whose result reloads the
 * list. initData must run before initComponents, because the latter needs readingSet and searcher.
 */
package com.alrilio.voicebook.reading;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alrilio.utils.Utils;
import com.alrilio.voicebook.R;
import com.alrilio.voicebook.tianyi.Chapter;
import com.alrilio.voicebook.tianyi.ChapterListAdapter;
import com.alrilio.voicebook.tianyi.ResponseJSONChapterList;
import com.alrilio.voicebook.tianyi.ResponseJSONResultCode;
import com.alrilio.voicebook.tianyi.TYNetTask;
import com.alrilio.voicebook.tianyi.TYPayActivity;
import com.alrilio.voicebook.tianyi.TYSharedHelper;
import com.alrilio.voicebook.tianyi.TYURLFactory;
import com.alrilio.voicebook.tianyi.Token;
import com.alrilio.voicebook.tianyi.YueDianPayActivity;
import com.alrilio.voicebook.utils.HistoryReadingSet;
import com.alrilio.widget.CustomDialog;
import com.alrilio.widget.CustomProgressDialog;
import com.alrilio.widget.TextToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CatalogListActivity extends Activity {

	/**
	 * Broadcast actions sent by toChapter and toLocalChapter; the net one carries the Chapter
	 * under SELECTED_CHAPTER, the local one carries a long text offset under
	 * SELECTED_CHAPTER_POSITION.
	 */
	public static final String ACTION_SELECT_NET_CHAPTER = "com.alrilio.voicebook.reading.CatalogListActivity.SELECT_NET_CHAPTER";
	public static final String ACTION_SELECT_LOCAL_CHAPTER = "com.alrilio.voicebook.reading.CatalogListActivity.SELECT_LOCAL_CHAPTER";
	public static final String SELECTED_CHAPTER = "EXTRA.SELECTED_CHAPTER";
	public static final String SELECTED_CHAPTER_POSITION = "EXTRA.SELECTED_CHAPTER_POSITION";

	/**
	 * Page size of each catalog request; a page shorter than this is taken as the last one.
	 */
	private static final int FETCH_COUNT = 100;
	private static final String REQUEST_URL_CHAPTER_LIST = "http://api.189read.com/api/get_content_dir.json";

	/**
	 * Request code for TYPayActivity; onActivityResult marks a chapter as paid only for this code
	 * together with RESULT_OK.
	 */
	public static final int REQUEST_CODE_PAY = 0;

	/**
	 * Folder under getFilesDir() holding one cache file per book id; getCacheFilePath spells the
	 * same name as a literal, so both must change together.
	 */
	private static final String CHAPTER_CACHE_DIR = "chapterCache";
	private static final String ENCODING = "UTF-8";

	private static final String CHECK_CHAPTER_CHARGED_OR_NOT_URL = "http://api.189read.com/api/is_chapter_ordered.json";

	private SharedPreferences sharedData;
	private ListView lv_catalogList;
	private View v_alertInfoView;
	private TextView tv_alertInfoTextView;
	private Button btn_retry;

	/** 全局的提示对象 */
	private TextToast toast;

	private HistoryReadingSet readingSet;
	private ChapterListAdapter chapterListAdapter;
	/**
	 * Chapters of a network book in catalog order; its size doubles as the start offset of the
	 * next page request, so it must be cleared before reloading from zero.
	 */
	private ArrayList<Chapter> chapterList = new ArrayList<Chapter>();

	/** 加载对话框 */
	private CustomProgressDialog loadingDialog;

	/** 点击收费章节时的付款方式 */
	private String[] paymentMethods = { "天翼支付", "阅点支付" };

	/**
	 * Each is null when its preference is absent; CheckChapterOrderedTask uses userToken when
	 * present and otherwise publicToken.
	 */
	private Token userToken;
	private Token publicToken;

	/** 记录chapterList的index **/
	private int chapterListIndex;

	/** 扫描本地章节目录用 */
	private BookCatalogSearcher searcher;
	/**
	 * Adapter over the searcher's result list; searchCatalog hands it the final list once the scan
	 * ends.
	 */
	private BookCatalogSearchListAdapter localCatalogAdapter;
	/** 记录当前操作的章节是哪个 **/
	private Chapter wantToPayChapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_catalog_list);
		initData();
		initComponents();

		// A local book whose scan already finished was put on screen by initComponents, so only an
		// unfinished scan is started here; a network book always loads its catalog.
		if (readingSet.getBookId() == null) {
			if (!searcher.isSearchOver())
				searchCatalog();
		} else {
			requestCatalogList();
		}

	}

	private void initData() {
		sharedData = getSharedPreferences("VoiceBookSharedData", MODE_PRIVATE);
		Intent intent = getIntent();
		if (intent != null) {
			readingSet = intent.getParcelableExtra("HistoryRedingSet");
			// readingSet is used without a null check here and in every later method, so the
			// starting intent must carry the "HistoryRedingSet" extra.
			searcher = BookCatalogSearcher.getInstance(readingSet.getFilePath(),
					readingSet.getTextEncoding());
		}

		// try get user token
		String userTokenData = sharedData.getString("key_token_implicit",
				null);
		String userId = sharedData.getString("key_ty_user_id", null);

		// A stored token alone makes the user count as signed in; if key_ty_user_id is missing,
		// userToken still exists with a null user id.
		if (userTokenData != null) {
			// user is logined
			userToken = new Token();
			userToken.setAccess_token(userTokenData);
			userToken.setUser_id(userId);
		}

		// get public token
		String publicTokenData = sharedData.getString("key_token_public", null);

		if (publicTokenData != null) {
			publicToken = new Token();
			publicToken.setAccess_token(publicTokenData);
		}

	}

	private void initComponents() {

		toast = new TextToast(this);

		lv_catalogList = (ListView) findViewById(R.id.listView);
		v_alertInfoView = findViewById(R.id.alertInfoView);
		tv_alertInfoTextView = (TextView) findViewById(R.id.alertInfoTextView);
		btn_retry = (Button) findViewById(R.id.retryBtn);

		chapterListAdapter = new ChapterListAdapter(this, chapterList);
		localCatalogAdapter = new BookCatalogSearchListAdapter(
				this,
				searcher.getSearchResultList());

		// A local list is attached here only when the scan is already over; otherwise
		// searchCatalog attaches it when the scan finishes. The network list stays hidden until
		// its first page arrives.
		if (isLocalBook()) {
			if (searcher.isSearchOver()) {
				localCatalogAdapter.markLoadingOver(true);
				lv_catalogList.setAdapter(localCatalogAdapter);
				lv_catalogList.setSelection(searcher.getFirstShowItemPosition());
				if (searcher.getSearchResultList().size() == 0) {
					alertUserLocalCatalogIsNull();
				}
			}
			lv_catalogList.setOnItemClickListener(localCatalogItemClickListener);
		} else {
			lv_catalogList.setAdapter(chapterListAdapter);
			lv_catalogList.setOnItemClickListener(chapterListItemClickListener);
			lv_catalogList.setVisibility(View.GONE);
		}
		// One scroll listener serves both kinds of book: it records chapterListIndex for the net
		// list and saves the local list's position into the searcher.
		lv_catalogList.setOnScrollListener(chapterListScrollListener);
		if (loadingDialog == null)
			createProgressDialog();
	}

	/**
	 * 新建加载对话框
	 */
	private void createProgressDialog() {
		loadingDialog = new CustomProgressDialog(getParent());
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setMessage(getString(R.string.data_loading));
	}

	private boolean isLocalBook() {
		return readingSet.getBookId() == null;
	}

	/**
	 * 目录获取失败时显示页面布局中的错误提示信息
	 */
	private void alertUserNetCatalogIsNull() {
		v_alertInfoView.setVisibility(View.VISIBLE);
		tv_alertInfoTextView.setText(R.string.catalog_list_is_null);
	}

	/**
	 * An empty scan result cannot change by retrying, so the retry button is hidden.
	 */
	private void alertUserLocalCatalogIsNull() {
		v_alertInfoView.setVisibility(View.VISIBLE);
		tv_alertInfoTextView.setText(R.string.search_no_chapter);
		btn_retry.setVisibility(View.GONE);
	}

	private void alertUserCancelInfo() {
		v_alertInfoView.setVisibility(View.VISIBLE);
		tv_alertInfoTextView.setText(R.string.manual_cancel);
	}

	private void hideAlertInfo() {
		v_alertInfoView.setVisibility(View.GONE);
	}

	private void dimissLoadingDialog() {
		loadingDialog.dismiss();
		btn_retry.setOnClickListener(null);
	}

	/**
	 * 请求目录
	 */
	private void requestCatalogList() {

		// The URL is built before the task starts, so its start offset counts the chapters already
		// loaded; each recursive call therefore asks for the next page.
		String url = generateRequestURLOfChapterList();

		new TYNetTask(url) {

			List<Chapter> catalogTmpList;

			@Override
			protected boolean onLoadBegin() {
				// Reports whether a cached catalog was found; when it was, catalogTmpList already
				// holds the whole cached list.
				boolean foundCacheLocal = false;
				if (cacheChapterFileExist()) {
					catalogTmpList = getCacheChapterList();
					foundCacheLocal = true;
				}
				return foundCacheLocal;
			}

			@Override
			protected void onLoadOver(String result) {
				// A parse failure is swallowed and leaves catalogTmpList as it was, so if no cache
				// was read it stays null and the failure view is shown.
				ResponseJSONChapterList resultObject;
				try {
					resultObject = JSON.parseObject(result,
							ResponseJSONChapterList.class);
					if (resultObject != null) {
						catalogTmpList = resultObject.getChapterList();
					}
				} catch (Exception e) {
				}
			}

			@Override
			protected void onPostExecute(String s) {
				if (catalogTmpList == null) {
					alertUserNetCatalogIsNull();
					loadingDialog.dismiss();
					btn_retry.setOnClickListener(catalogListRequestRetryListener);
				} else {
					lv_catalogList.setVisibility(View.VISIBLE);
					// With a cache file present, the list is treated as complete, so it is shown
					// at once and marked loaded over.
					if (cacheChapterFileExist()) {
						chapterList.addAll(catalogTmpList);
						chapterListAdapter.setLoadOver(true);
						chapterListAdapter.notifyDataSetChanged();
						loadingDialog.dismiss();
					} else {
						// A full page means more may follow. Example: a book of 250 chapters gives
						// pages of 100, 100 and 50; only the third, shorter page ends loading and
						// writes the cache.
						boolean isLoadOver = catalogTmpList.size() >= FETCH_COUNT ? false
								: true;
						// Pages are appended, so chapterList grows across the recursive requests
						// until the last page.
						chapterList.addAll(catalogTmpList);
						if (isLoadOver) {
							chapterListAdapter.setLoadOver(isLoadOver);
							chapterListAdapter.notifyDataSetChanged();
							loadingDialog.dismiss();
							cacheChapterList();
						} else {
							// request more chapters
							requestCatalogList();
						}
					}
				}
			}

			@Override
			protected void onPreExecute() {
				// Canceling the dialog aborts this task and wires up the retry button, which
				// restarts from an empty list.
				loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						cancel();
						alertUserCancelInfo();
						btn_retry.setOnClickListener(catalogListRequestRetryListener);
					}
				});
				loadingDialog.show();
			}
		}.execute();
	}

	private void searchCatalog() {
		// Runs the blocking scan off the main thread; the adapter is attached only after the scan,
		// so the list is empty until then.
		new AsyncTask<Void, Void, Void>() {

			protected void onPreExecute() {
				loadingDialog.show();
			};

			@Override
			protected Void doInBackground(Void... params) {
				searcher.search();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				List<ContentSearchResult> results = searcher.getSearchResultList();
				localCatalogAdapter.setDataList(results);
				localCatalogAdapter.markLoadingOver(true);
				lv_catalogList.setAdapter(localCatalogAdapter);
				if (results.size() == 0) {
					alertUserLocalCatalogIsNull();
				}
				loadingDialog.dismiss();
			}
		}.execute();
	}

	/** 生成查询章节是否已订购的URL */
	private String generateCheckChapterChargedOrNotURL(Chapter chapter) {
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("access_token", userToken.getAccess_token());
		paramsMap.put("book_id", readingSet.getBookId());
		paramsMap.put("chapter_id", "" + chapter.getChapter_id());
		return Utils.generateURL(CHECK_CHAPTER_CHARGED_OR_NOT_URL, paramsMap, ENCODING);
	}

	/** 生成请求目录的目标URL */
	private String generateRequestURLOfChapterList() {
		// The user token is preferred and the public token is the fallback. Example: with 100
		// chapters loaded, the request asks for start=100 and count=100.
		String access_token = TYSharedHelper.getUserToken(this);
		if (access_token == null) {
			access_token = TYSharedHelper.getPublicToken(this);
		}
		String bookId = "" + readingSet.getBookId();
		String start = "" + chapterList.size();
		String count = "" + FETCH_COUNT;
		HashMap<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("access_token", access_token);
		paramsMap.put("content_id", bookId);
		paramsMap.put("start", start);
		paramsMap.put("count", count);
		return Utils.generateURL(REQUEST_URL_CHAPTER_LIST, paramsMap, ENCODING);
	}

	private void toLocalChapter(ContentSearchResult resultItem) {
		if (resultItem != null) {
			// The activity finishes before broadcasting; the receiver of
			// ACTION_SELECT_LOCAL_CHAPTER gets the hit's start offset as a long.
			finish();
			Intent intent = new Intent(ACTION_SELECT_LOCAL_CHAPTER);
			intent.putExtra(SELECTED_CHAPTER_POSITION,
					resultItem.getStartPosition());
			sendBroadcast(intent);
		}
	}

	/**
	 * 1.免费章节或已付费的章节：直接阅读<br>
	 * 2.其他章节：先查询订购状态，未订购则提示用户付费
	 */
	AdapterView.OnItemClickListener chapterListItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int pos,
				long id) {
			// Only positions inside chapterList are handled; any other row does nothing.
			if (pos >= 0 && pos <= chapterList.size() - 1) {
				Chapter clickChapter = chapterList.get(pos);
				// Chapters flagged free or purchased skip the network check; all others need
				// CheckChapterOrderedTask.
				if (clickChapter.isFree() || clickChapter.hasPurchased()) {
					toChapter(clickChapter);
				} else {
					new CheckChapterOrderedTask(clickChapter).execute();
				}
			}
		}
	};

	private void toChapter(Chapter chapter) {
		finish();
		Intent intent = new Intent(ACTION_SELECT_NET_CHAPTER);
		intent.putExtra(CatalogListActivity.SELECTED_CHAPTER, chapter);
		sendBroadcast(intent);
	}

	class CheckChapterOrderedTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Set by cancel() from the dialog's cancel listener; doInBackground checks it after each
		 * blocking open, so a canceled check stops before the next request.
		 */
		private boolean isCanceled;
		private Chapter chapter;

		public CheckChapterOrderedTask(Chapter chapter) {
			this.chapter = chapter;
		}

		public void cancel() {
			isCanceled = true;
			cancel(true);
		}

		@Override
		protected void onPreExecute() {
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel();
				}
			});
			loadingDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			InputStream bookInStream = null;
			InputStream chapterInStream = null;
			boolean isOrdered = false;
			// A reader not signed in asks with the public token; only a buyer is answered 10141.
			Token token = userToken != null ? userToken : publicToken;
			try {
				// The book-level order is checked first; only when the book is not ordered is a
				// second request made for this single chapter.
				String url = TYURLFactory.isBookOrderedURL(token.getAccess_token(),
						readingSet.getBookId());
				bookInStream = ((HttpURLConnection) new URL(url).openConnection()).getInputStream();
				if (isCanceled) {
					return false;
				}
				ResponseJSONResultCode responseJSON = JSON.parseObject(
						Utils.read(bookInStream, "UTF-8"),
						ResponseJSONResultCode.class);
				if (responseJSON != null && responseJSON.getCode() == 10141) {
					isOrdered = true;
				} else {
					if (isCanceled) {
						return false;
					}
					url = TYURLFactory.isChapterOrderedURL(token.getAccess_token(),
							readingSet.getBookId(),
							Long.toString(chapter.getChapter_id()));
					chapterInStream = ((HttpURLConnection) new URL(url).openConnection()).getInputStream();
					if (isCanceled) {
						return false;
					}
					responseJSON = JSON.parseObject(
							Utils.read(chapterInStream, "UTF-8"),
							ResponseJSONResultCode.class);
					if (responseJSON != null && responseJSON.getCode() == 10141) {
						isOrdered = true;
					}
				}
			} catch (IOException | JSONException e) {
				// Network or parse errors leave isOrdered false, so the user is offered payment
				// rather than the chapter.
				e.printStackTrace();
			} finally {
				Utils.close(bookInStream);
				Utils.close(chapterInStream);
			}
			return isOrdered;
		}

		@Override
		protected void onPostExecute(Boolean isOrdered) {
			// A canceled check neither opens the chapter nor offers payment; it only closes the
			// dialog.
			if (isCanceled) {
				loadingDialog.dismiss();
				return;
			}
			if (isOrdered) {
				toChapter(chapter);
			} else
				showPaymentMethods(chapter);
			loadingDialog.dismiss();
		}

	}

	/**
	 * 显示支付方式
	 * 
	 * @param chapter
	 *            : 选择了需要支付的章节
	 */
	private void showPaymentMethods(final Chapter chapter) {
		// 构造对话框标题
		CustomDialog dialog = new CustomDialog(this, CustomDialog.DialogType.TYPE_ONE_BUTTON);
		dialog.setTitle(R.string.payment_method);

		// 填入内容
		ListView lv_paymentMethods = new ListView(this);
		lv_paymentMethods.setSelector(R.color.transparent);
		lv_paymentMethods.setDivider(getResources().getDrawable(
				R.drawable.list_divider));
		ArrayAdapter<String> adapterOfMethods =
				new ArrayAdapter<String>(
						this,
						R.layout.payment_method_item,
						R.id.id_tv_payment_method_name,
						paymentMethods);
		lv_paymentMethods.setAdapter(adapterOfMethods);
		lv_paymentMethods.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Positions follow the order of paymentMethods, so reordering that array must
				// reorder these cases.
				switch (position) {
				case 0:
					// 跳转到天翼内部付费页面
					toTianYiPayPage(chapter);
					break;
				case 1:
					// 跳转到阅点付费页面
					toYueDianPayPage(chapter);
					break;
				default:
					break;
				}
			}

		});
		dialog.setCustomView(lv_paymentMethods);
		// The single button only closes the dialog; picking a method starts a payment activity
		// without dismissing it here.
		dialog.setPositiveButton(R.string.dialog_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		// 显示付费方式对话框
		dialog.show();
	}

	private void toTianYiPayPage(Chapter chapter) {
		// Remembered so onActivityResult knows which chapter the payment was for.
		wantToPayChapter = chapter;
		Intent intent = new Intent(this, TYPayActivity.class);
		String book_name = readingSet.getBookName();
		String book_id = readingSet.getBookId();
		String chapter_id = "" + chapter.getChapter_id();
		int pay_type = readingSet.getFeeType();
		String userId = getTYUserId();
		// The fee type comes from readingSet and the user id from preferences; book id, chapter id
		// and fee type also travel as extras for TYPayActivity.
		String payURL = TYPayActivity.getPayRequestURL(book_name, book_id, chapter_id,
				null, pay_type, userId);
		intent.putExtra("pay_url", payURL);
		intent.putExtra("pay_type", pay_type);
		intent.putExtra("book_id", book_id);
		intent.putExtra("chapter_id", chapter_id);
		startActivityForResult(intent, REQUEST_CODE_PAY);
	}

	private void toYueDianPayPage(Chapter chapter) {
		Intent intent = new Intent(this, YueDianPayActivity.class);
		intent.putExtra("bookId", readingSet.getBookId());
		intent.putExtra("chapterId", chapter.getChapter_id() + "");
		// Started without a request code, so this route never reaches onActivityResult and marks
		// no chapter as paid here.
		startActivity(intent);
	}

	/**
	 * 记录目录列表的滚动位置<br>
	 */
	AbsListView.OnScrollListener chapterListScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Kept so the net list can be scrolled back to this row after a payment.
			chapterListIndex = firstVisibleItem;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Only local books save their position, into the searcher; initComponents restores it
			// with setSelection when the scan is already over.
			if (isLocalBook()) {
				int lastFirstVisibleItem = lv_catalogList.getFirstVisiblePosition();
				searcher.setFirstShowItemPosition(lastFirstVisibleItem);
			}
		}
	};

	/**
	 * 全本目录在第一次请求失败后触发 重新请求目录
	 */
	View.OnClickListener catalogListRequestRetryListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			hideAlertInfo();
			// Clearing first resets the start offset to zero, so the retry reloads every page
			// instead of appending to a partial list.
			chapterList.clear();
			requestCatalogList();
		}
	};

	/** 是否已存在章节目录缓存文件 */
	private boolean cacheChapterFileExist() {
		File file = new File(getCacheFilePath());
		return file.exists();
	}

	/** 缓存 chapterList */
	private void cacheChapterList() {
		// The whole list is written as one JSON array, replacing any earlier file for this book.
		String jsonList = JSON.toJSONString(chapterList);
		cacheChapterListInPhone(getCacheFileName(), jsonList);
	}

	/** 将信息缓存到手机存储中 **/
	private void cacheChapterListInPhone(String fileName, String content) {
		FileOutputStream fos = null;
		try {
			// The directory is created on first write; a write failure is only logged and leaves
			// no usable cache.
			File dir = new File(getFilesDir(), CHAPTER_CACHE_DIR);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(dir, fileName);
			fos = new FileOutputStream(file);
			fos.write(content.getBytes(ENCODING));
			fos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Utils.close(fos);
		}
	}

	/** 获取缓存的 CatalogList */
	private List<Chapter> getCacheChapterList() {
		// Returns null when parsing fails; the error is only logged.
		String content = Utils.getFileContent(getCacheFilePath(), ENCODING);
		List<Chapter> chapters = null;
		try {
			chapters = JSON.parseArray(content, Chapter.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return chapters;
	}

	/** 缓存文件全路径*/
	private String getCacheFilePath() {
		return getFilesDir().getAbsolutePath() + File.separator + "chapterCache"
				+ File.separator + getCacheFileName();
	}

	/** 缓存文件名 */
	private String getCacheFileName() {
		// Example: book id 42 maps to chapters.42.json, so each book keeps its own cache.
		return "chapters." + readingSet.getBookId() + ".json";
	}

	private String getTYUserId() {
		return sharedData.getString("key_ty_user_id", null);
	}

	private String getUserToken() {
		return sharedData.getString("key_token_implicit", null);
	}

	AdapterView.OnItemClickListener localCatalogItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// The position is passed straight to the searcher; toLocalChapter ignores a null
			// result.
			ContentSearchResult resultItem = searcher.getSearchResult(position);
			toLocalChapter(resultItem);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After a confirmed payment, the chosen chapter is updated with setIs_free(2) and the
		// cache is rewritten, so the reload below reads the changed flag.
		if (requestCode == REQUEST_CODE_PAY && resultCode == RESULT_OK) {
			wantToPayChapter.setIs_free(2);
			cacheChapterList();
			chapterListAdapter.notifyDataSetChanged();
			lv_catalogList.setSelection(chapterListIndex);
		}
		// Whatever the result, the list is emptied, hidden and requested again from offset zero;
		// with a cache file present, onPostExecute takes the branch that treats the loaded list as
		// complete.
		chapterList.clear();
		chapterListAdapter.setLoadOver(false);
		chapterListAdapter.notifyDataSetChanged();
		lv_catalogList.setVisibility(View.GONE);
		requestCatalogList();
	}
}
