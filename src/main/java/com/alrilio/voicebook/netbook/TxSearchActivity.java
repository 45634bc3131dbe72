/*
 * Shows a book search screen whose results page in 20 at a time from a network service and are
 * cached on disk between visits. A search runs on a SearchThread that posts a JSON request and
 * reports through a SearchListener. Each listener posts its UI changes through the main-thread
 * handler. BookListAdapter shows the books plus a trailing footer row, and binding that footer
 * starts the next page request. onCreate must run initResources before loadCache, because
 * loadCache fills the adapter and views. onStop writes pageIndex, bookList, the cover path prefix
 * and the keyword back to the cache file.
 */
package com.alrilio.voicebook.netbook;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.sinovoice.hcicloudsdk.api.HciCloudSys;
import com.sinovoice.hcicloudui.recorder.JTAsrRecorderDialog;
import com.alrilio.txboss.account.db.PreferenceHelper;
import com.alrilio.txboss.account.util.NetRequester;
import com.alrilio.txboss.json.JSONResponseBase;
import com.alrilio.utils.Utils;
import com.alrilio.voicebook.R;
import com.alrilio.voicebook.netbook.json.JSONBookListResponse;
import com.alrilio.voicebook.netbook.json.JSONSearchBookRequest;
import com.alrilio.voicebook.tianyi.ChannelActivity;
import com.alrilio.widget.CustomProgressDialog;
import com.alrilio.widget.TextToast;
import com.alrilio.widget.VoiceDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class TxSearchActivity extends Activity implements View.OnClickListener {
	private static final String TAG = TxSearchActivity.class.getSimpleName();

	private ImageButton backBtn;
	private ImageButton searchBtn;
	private EditText keywordInput;
	private ImageButton voiceInputBtn;
	private VoiceDialog voiceDialog;

	private TextView alertInfo;
	private ListView resultList;
	/**
	 * Shares bookList with the activity; the adapter reads it directly, so every change to
	 * bookList must be followed by notifyDataSetChanged on the main thread.
	 */
	protected BookListAdapter adapter;
	protected List<BookEntry> bookList = new ArrayList<BookEntry>();
	/**
	 * Index of the next page to request: zero-based, set to 1 after a first search and raised by
	 * one per loaded page.
	 */
	private int pageIndex;
	/**
	 * Prefix from the last response, joined with each book's cover to build the image URL and the
	 * preview picture.
	 */
	private String path;
	private static final int MAX_ITEMS_PER_PAGE = 20;
	private static final String ENCODING = "UTF-8";

	/**
	 * Created with the activity, so runnables posted from SearchThread callbacks run on the main
	 * thread that owns the views.
	 */
	private final Handler handler = new Handler();
	private SearchThread searchThread;
	private CustomProgressDialog loadingDialog;
	private TextToast toast;

	private PreferenceHelper pref;

	private void goBack() {
		Utils.closeInputMethod(this, keywordInput);
		ChannelActivity.getInstance().enterTXbookstore();
	}

	/**
	 * Builds the request from the login fields in PreferenceHelper and turns the page number into
	 * a one-based start index: page 0 gives 1, page 1 gives 21, page 2 gives 41.
	 */
	private String getPostBody(String keyWord, int pageIndex) {
		JSONSearchBookRequest.Builder builder = new JSONSearchBookRequest.Builder();
		builder.setTxid(pref.getLoginTXID())// 设置ID号
				.setEid(pref.getLoginEID())
				.setToken(pref.getToken())
				.setAppId(2)
				.setKeyWord(keyWord)
				.setStartIndex(MAX_ITEMS_PER_PAGE * pageIndex + 1)
				.setItemsPerPage(MAX_ITEMS_PER_PAGE);

		return builder.toJSON();
	}

	private String getUrl() {
		return "http://books.example:21000";
	}

	private void initResources() {
		pref = PreferenceHelper.getInstance(this);

		// The dialog is built on the parent activity rather than this one; the voice dialog is
		// built the same way.
		loadingDialog = new CustomProgressDialog(getParent());
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setMessage(getString(R.string.loading));

		toast = new TextToast(this);

		backBtn = (ImageButton) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		searchBtn = (ImageButton) findViewById(R.id.searchBtn);
		searchBtn.setOnClickListener(this);
		keywordInput = (EditText) findViewById(R.id.keyWordInput);
		voiceInputBtn = (ImageButton) findViewById(R.id.voiceInputBtn);
		voiceInputBtn.setOnClickListener(this);

		resultList = (ListView) findViewById(R.id.resultListView);

		adapter = new BookListAdapter();
		resultList.setAdapter(adapter);

		// A tap on a book opens its preview. A tap on the footer retries paging, but only when the
		// footer shows the network-failure text; the text is compared against the string resource.
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				BookListAdapter adapter = (BookListAdapter) parent.getAdapter();

				switch (adapter.getItemViewType(position)) {
				case BookListAdapter.TYPE_BOOK:
					BookEntry book = adapter.getItem(position);
					toPreviewActivity(book);
					break;
				case BookListAdapter.TYPE_LOADING:
					BookListAdapter.ViewHolder holder = (BookListAdapter.ViewHolder) view
							.getTag();
					String prompt = holder.prompt.getText().toString();
					if (getString(R.string.netwrok_not_work).equals(prompt)) {
						adapter.loadMore(holder);
					}
					break;
				}
			}
		});

		alertInfo = (TextView) findViewById(R.id.alertInfo);
	}

	/**
	 * A cancelled thread counts as finished even while still alive, so a new search can start
	 * right after the loading dialog is cancelled.
	 */
	private boolean isSearchThreadRunning() {
		return searchThread != null && searchThread.isAlive()
				&& !searchThread.cancel;
	}

	private static final String CACHE_SEARCH_INFO = "CACHE_SEARCH_RESULT";

	/**
	 * Restores the state saved by onStop. A missing or unreadable file throws into the catch
	 * block, which leaves the screen empty.
	 */
	private void loadCache() {
		File dir = new File(getFilesDir(), "BookListInfo");
		if (!dir.exists()) {
			dir.mkdirs();
		}

		File cache = new File(dir, CACHE_SEARCH_INFO);

		try {
			CacheInfo info = JSON.parseObject(
					Utils.read(new FileInputStream(cache), ENCODING),
					CacheInfo.class);
			if (info != null) {
				pageIndex = info.pageIndex;
				bookList.addAll(info.bookList);
				adapter.loadOver = info.isLoadOver;
				adapter.keyWord = info.keyWord;
				path = info.path;
				keywordInput.setText(info.keyWord);// 设置搜索条内容
				adapter.notifyDataSetChanged();
				// A cached search with no hits shows the empty-result hint instead of a blank
				// list.
				if (bookList.size() == 0) {
					alertInfo.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts a first-page search unless one is running, the trimmed keyword is empty, or it
	 * matches the keyword of the last successful search. A failed search never stores its keyword,
	 * so the same word can be retried.
	 */
	private void search() {
		Utils.closeInputMethod(this, keywordInput);

		if (isSearchThreadRunning()) {
			return;
		}

		final String keyWord = keywordInput.getText().toString().trim();
		if (keyWord.length() == 0) {
			toast.show("关键字不能为空");
			return;
		}
		if (keyWord.equals(adapter.getKeyWord())) {
			return;
		}

		// Cancelling the dialog sets the thread's cancel flag and interrupts it, so later results
		// are dropped instead of reaching the listener.
		loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (searchThread != null) {
					searchThread.cancel();
				}
			}
		});
		loadingDialog.show();

		searchThread = new SearchThread(keyWord, 0, new SearchListener() {
			// Called from the worker thread; hides the list and shows the hint on the main thread
			// for both exceptions and server failures.
			private void dismissLoadingDialogAndShowAMessage(final String message) {
				handler.post(new Runnable() {
					public void run() {
						loadingDialog.dismiss();
						toast.show(message + "");
						resultList.setVisibility(View.GONE);
						alertInfo.setVisibility(View.VISIBLE);
					}
				});
			}

			@Override
			public void onError(Exception ioException) {
				dismissLoadingDialogAndShowAMessage("网络链接失败");
			}

			@Override
			public void onFail(String message) {
				dismissLoadingDialogAndShowAMessage(message);
			}

			@Override
			public void onSuccess(JSONBookListResponse response) {
				final JSONBookListResponse.Data data = response.getData();
				handler.post(new Runnable() {
					@Override
					public void run() {
						path = data.getPath();
						// Page 0 has just been loaded, so the footer's next request asks for page
						// 1, which starts at item 21.
						pageIndex = 1;
						bookList.clear();
						// Clearing the reference makes a load-more thread still running for the
						// old keyword fail the identity check in its callback, so its page is not
						// appended to the new results.
						adapter.loadMoreThread = null;
						// Example: a reply with page index 1 and 1 total page sets loadOver, and
						// the footer shows the no-more text instead of loading.
						adapter.loadOver = (data.getPageIndex() >= data
								.getTotalPages());
						adapter.setKeyWord(keyWord);
						bookList.addAll(data.getItems());
						adapter.notifyDataSetChanged();
						resultList.setSelection(0);
						if (data.getItems().size() == 0) {
							resultList.setVisibility(View.GONE);
							alertInfo.setVisibility(View.VISIBLE);
						} else {
							resultList.setVisibility(View.VISIBLE);
							alertInfo.setVisibility(View.GONE);
						}
						loadingDialog.dismiss();
					}
				});
			}
		});
		searchThread.start();
	}

	/**
	 * 搜索结果监听接口
	 * 
	 */
	interface SearchListener {

		void onSuccess(JSONBookListResponse response);

		void onFail(String message);

		void onError(Exception ioException);

	}

	/**
	 * 处理网络请求的工作线程
	 * 
	 */
	class SearchThread extends Thread {

		private String keyWord;
		private int pageIndex;
		private boolean cancel;
		private SearchListener listener;

		/**
		 * 构造函数
		 * 
		 * @param keyWord
		 *            关键字
		 * @param pageIndex
		 *            页码
		 * @param listener
		 *            结果监听
		 */
		public SearchThread(String keyWord, int pageIndex,
				SearchListener listener) {
			this.keyWord = keyWord;
			this.pageIndex = pageIndex;
			this.listener = listener;
		}

		/**
		 * Sets the flag before interrupting so that run and handleResponseText, which test it
		 * before each callback, report nothing after a cancel.
		 */
		public void cancel() {
			cancel = true;
			interrupt();
		}

		/**
		 * Runs on the worker thread. Data takes priority: a response carrying data reports success
		 * even if it also carries an error. Without data, the error message is reported, or a
		 * generic failure text when neither is present.
		 */
		protected void handleResponseText(String responseText) {
			Log.i(TAG, "" + responseText);
			if (cancel) {
				return;
			}

			JSONBookListResponse response = JSON.parseObject(responseText,
					JSONBookListResponse.class);
			if (response == null) {
				if (!cancel)
					listener.onFail("加载数据异常");
				return;
			}
			JSONResponseBase.Error error = response.getError();
			JSONBookListResponse.Data data = response.getData();
			if (data != null) {
				if (!cancel)
					listener.onSuccess(response);
			} else {
				if (error != null) {
					if (!cancel)
						listener.onFail(error.getMessage());
				} else if (!cancel) {
					listener.onFail("加载数据异常");
				}
			}
		}

		/**
		 * Builds a POST of the JSON body to getUrl with the shared encoding and blocks on
		 * requestText. Any exception, including one caused by interrupt, becomes onError unless
		 * the thread was cancelled.
		 */
		@Override
		public void run() {
			NetRequester requester = new NetRequester()
					.setUrl(getUrl())
					.setRequestMethod(NetRequester.RequestMethod.POST)
					.setPostBody(getPostBody(keyWord, pageIndex))
					.setEncoding(ENCODING);
			Log.i(TAG, "" + requester);
			try {
				String result = requester.requestText();
				handleResponseText(result);
			} catch (Exception e) {
				if (!cancel) {
					listener.onError(e);
				}
			}
		}

	}

	/**
	 * 电子书列表的适配器
	 * 
	 */
	protected class BookListAdapter extends BaseAdapter {
		/**
		 * Rows below bookList.size() use TYPE_BOOK; the one extra row after them uses
		 * TYPE_LOADING. TYPE_COUNT tells ListView to recycle the two layouts separately.
		 */
		private static final int TYPE_BOOK = 0;
		private static final int TYPE_LOADING = 1;
		private static final int TYPE_COUNT = 2;

		private class ViewHolder {
			View bookItem;
			ImageView imageView;
			TextView nameView;
			TextView authorView;
			TextView description;
			TextView free;
			TextView oldPrice;
			TextView newPrice;

			ProgressBar loadingBar;
			TextView prompt;
		}

		private int[] ITEM_COLORS = { R.drawable.list_item_bg_0,
				R.drawable.list_item_bg_1 };
		private LayoutInflater inflater;
		private Drawable defaultBookImage;
		private AsyncListContentLoader mContentLoader;
		/**
		 * True once the last reply's page index reached its total pages; it stops the footer from
		 * requesting more.
		 */
		private boolean loadOver;
		/**
		 * Identity of the current load-more thread; a reply is applied only if its own thread is
		 * still this one.
		 */
		private Thread loadMoreThread;
		/**
		 * Keyword of the last successful search; search compares against it and onStop saves only
		 * when it is set.
		 */
		private String keyWord;

		public BookListAdapter() {
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mContentLoader = new AsyncListContentLoader(getBaseContext());
			defaultBookImage = getResources().getDrawable(R.drawable.default_book);
		}

		private View getBookItemView(int position, View convertView) {

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.tx_bookstore_book_item, null);
				ViewHolder holder = new ViewHolder();
				holder.bookItem = convertView.findViewById(R.id.bookItem);
				holder.imageView = (ImageView) convertView.findViewById(R.id.icon);
				holder.nameView = (TextView) convertView.findViewById(R.id.name);
				holder.authorView = (TextView) convertView.findViewById(R.id.author);
				holder.description = (TextView) convertView.findViewById(R.id.description);
				
				holder.free = (TextView) convertView.findViewById(R.id.free);
				holder.newPrice = (TextView) convertView.findViewById(R.id.newPrice);
				holder.oldPrice = (TextView) convertView.findViewById(R.id.oldPrice);
				
				convertView.setTag(holder);
			}
			final ViewHolder holder = (ViewHolder) convertView.getTag();
			BookEntry book = getItem(position);
			if (book != null) {
				holder.authorView.setText(book.getAuthor());
				holder.nameView.setText(book.getName());
				holder.description.setText(book.getSummary());
				// On promotion, the promotional price shows as free when it is 0 or as the new
				// price otherwise, and the regular price is shown struck through. Without
				// promotion, a regular price of 0 shows free and otherwise that price alone.
				if (book.isPromption()) {// 书的价格信息
					if (book.getPriceTxMoneySalesPromotion() == 0) {
						holder.free.setVisibility(View.VISIBLE);
						holder.newPrice.setVisibility(View.GONE);
					} else {
						holder.free.setVisibility(View.GONE);
						holder.newPrice.setVisibility(View.VISIBLE);
						holder.newPrice.setText(book.getPriceTxMoneySalesPromotion() + "天行币");
					}
					holder.oldPrice.setVisibility(View.VISIBLE);
					holder.oldPrice.setText(book.getPriceTxMoney() + "天行币");
					holder.oldPrice.getPaint().setFlags(
							Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
				} else {
					if (book.getPriceTxMoney() == 0) {
						holder.free.setVisibility(View.VISIBLE);
						holder.oldPrice.setVisibility(View.GONE);
						holder.newPrice.setVisibility(View.GONE);
					} else {
						holder.free.setVisibility(View.GONE);
						holder.oldPrice.setVisibility(View.GONE);
						holder.newPrice.setVisibility(View.VISIBLE);
						holder.newPrice.setText(book.getPriceTxMoney() + "天行币");
					}
				}
				holder.description.setText(book.getSummary());
				// Each binding makes a new callback and stores it as the image view's tag; the tag
				// check inside imageLoaded drops covers arriving for an earlier binding of this
				// recycled row.
				AsyncListContentLoader.ContentCallback callback = new AsyncListContentLoader.ContentCallback() {
					@Override
					public void imageLoaded(Drawable drawable, String url) {
						// A recycled row shows only the cover of its last binding.
						if (holder.imageView != null && drawable != null && holder.imageView.getTag() == this) {
							holder.imageView.setImageDrawable(drawable);
						}
					}
				};
				holder.imageView.setTag(callback);
				Drawable cachedImage = mContentLoader.loadDrawable(path
						+ book.getCover(), callback, book.getName());
				// Until the loader has the cover, the default book image fills the slot so a
				// recycled row never keeps another book's cover.
				if (cachedImage == null) {
					holder.imageView.setImageDrawable(defaultBookImage);
				} else {
					holder.imageView.setImageDrawable(cachedImage);
				}
			}
			// Alternates the two backgrounds by parity: position 4 takes the first, position 5 the
			// second.
			holder.bookItem.setBackgroundResource(ITEM_COLORS[position & 1]);

			return convertView;
		}

		/**
		 * Binding the footer is what triggers paging. It starts loadMore unless all pages are
		 * loaded or the prompt still shows the network-failure text; in that case it waits for a
		 * tap so a failing request does not repeat on every redraw.
		 */
		private View getLoadingItemView(int position, View convertView) {
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.tx_bookstore_loading_item, null);
				ViewHolder holder = new ViewHolder();
				holder.loadingBar = (ProgressBar) convertView
						.findViewById(R.id.id_online_book_request_pro);
				holder.prompt = (TextView) convertView
						.findViewById(R.id.id_online_book_request_tip);
				convertView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if (loadOver) {
				holder.loadingBar.setVisibility(View.GONE);
				holder.prompt.setText(R.string.no_more_to_update);
			} else {
				if (!getString(R.string.netwrok_not_work).equals(
						holder.prompt.getText().toString())) {
					loadMore(holder);
				}
			}
			return convertView;
		}

		/**
		 * Shows the spinner and loading text, then starts at most one SearchThread for the current
		 * keyword and pageIndex. Any failure or error resets the footer to the network-failure
		 * text that onItemClick looks for.
		 */
		private void loadMore(final ViewHolder holder) {
			holder.loadingBar.setVisibility(View.VISIBLE);
			holder.prompt.setText(R.string.loading_more);
			if (loadMoreThread == null || !loadMoreThread.isAlive()) {
				loadMoreThread = new SearchThread(keyWord, pageIndex,
						new SearchListener() {

							private Runnable promptConnectError = new Runnable() {
								@Override
								public void run() {
									holder.loadingBar.setVisibility(View.GONE);
									holder.prompt
											.setText(R.string.netwrok_not_work);
								}
							};

							@Override
							public void onError(Exception ioException) {
								handler.post(promptConnectError);
							}

							@Override
							public void onFail(String message) {
								handler.post(promptConnectError);
							}

							@Override
							public void onSuccess(JSONBookListResponse response) {
								final JSONBookListResponse.Data data = response
										.getData();
								final Thread thread = Thread.currentThread();

								handler.post(new Runnable() {
									@Override
									public void run() {
										// A search that succeeded meanwhile set loadMoreThread to
										// null, so this page belongs to old results and is
										// ignored.
										if (thread != loadMoreThread) {
											return; // a page of an earlier search
										}
										// Example: after the first search pageIndex is 1; this
										// reply holds items 21 to 40 and raises it to 2 for the
										// next request.
										pageIndex++;
										loadOver = data.getPageIndex() >= data
												.getTotalPages();
										bookList.addAll(data.getItems());
										adapter.notifyDataSetChanged();
									}
								});

							}
						});
				loadMoreThread.start();
			}
		}

		@Override
		public int getCount() {
			// An empty list has no rows at all, so no footer appears and no paging starts;
			// otherwise one footer row follows the books, for example 20 books give 21 rows.
			return bookList == null || bookList.size() == 0 ? 0 : bookList
					.size() + 1;
		}

		@Override
		public BookEntry getItem(int position) {
			// The footer position lies past the list and returns null, which getBookItemView and
			// toPreviewActivity both guard against.
			return bookList == null || position >= bookList.size() ? null
					: bookList.get(position);
		}

		@Override
		public int getViewTypeCount() {
			return TYPE_COUNT;
		}

		@Override
		public int getItemViewType(int position) {
			return (bookList == null || position >= bookList.size()) ? TYPE_LOADING
					: TYPE_BOOK;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			switch (type) {
			case TYPE_BOOK:
				convertView = getBookItemView(position, convertView);
				break;
			case TYPE_LOADING:
				convertView = getLoadingItemView(position, convertView);
				break;
			default:
				break;
			}

			return convertView;
		}

		public void setKeyWord(String keyWord) {
			this.keyWord = keyWord;
		}

		public String getKeyWord() {
			return keyWord;
		}

	}

	/**
	 * 缓存搜索结果的结构
	 * 
	 */
	public static final class CacheInfo {
		/**
		 * Mirrors the activity and adapter fields that onStop saves and loadCache restores.
		 */
		public int pageIndex;
		public List<BookEntry> bookList;
		public boolean isLoadOver;
		public String keyWord;
		public String path;
	}

	// 语音搜索
	private void startVoiceInput() {
		// Without a network it only shows a message. If the stored basic-authorization flag is
		// set, it shows a message and checks authorization on a background thread, clearing the
		// flag when the check returns 0; no dialog opens on that tap. Otherwise it reuses or
		// creates the voice dialog.
		if (!Utils.isNetworkAvailable(getApplicationContext())) {
			Toast.makeText(this, "语音识别需要联网，请您确保网络通畅！",
					Toast.LENGTH_SHORT).show();
			return;
		}
		final SharedPreferences mSharedData = this.getSharedPreferences(
				"VoiceBookSharedData", MODE_PRIVATE);
		boolean isAuthorizationBasic = mSharedData.getBoolean(
				"is_authorization_basic", false);
		if (isAuthorizationBasic) {
			Toast.makeText(this,
					"语音识别需要联网，请您确保网络通畅！", Toast.LENGTH_SHORT)
					.show();
			Thread prepareThread = new Thread() {
				@Override
				public void run() {
					super.run();
					int nRet = HciCloudSys.hciCheckAuth();
					if (0 == nRet) {
						// 重置基础授权结果状态
						mSharedData.edit()
								.putBoolean("is_authorization_basic", false)
								.commit();
					}
				}
			};
			// 启动多线程，执行耗时操作
			prepareThread.start();
		} else {
			if (voiceDialog != null) {
				voiceDialog.show(voiceDialog.getRecogParam(), "");
			} else {
				JTAsrRecorderDialog.JTAsrListener jtAsrListener = new JTAsrRecorderDialog.JTAsrListener() {

					@Override
					public void onProcess(ArrayList<String> contentList) {
					}

					@Override
					public void onResult(ArrayList<String> contentList) {
						// The first recognition result becomes the keyword, with the cursor placed
						// at its end, and starts a normal search, so the same empty and duplicate
						// checks apply.
						if (contentList != null && contentList.size() > 0) {
							String keyword = contentList.get(0);
							keywordInput.setText(keyword);
							keywordInput.setSelection(keywordInput.length());
							search();
						} else {
							toast.showLongToast(R.string.recognize_no_result);
						}
					}

					@Override
					public void onError(int errorCode, String errorMsg) {
					}
				};

				voiceDialog = new VoiceDialog(getParent(), jtAsrListener);
				voiceDialog
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {

							}
						});
				voiceDialog.show(voiceDialog.getRecogParam(), "");
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.backBtn:
			goBack();
			break;
		case R.id.searchBtn:
			search();
			break;
		case R.id.voiceInputBtn:
			startVoiceInput();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFeatureInt(Window.FEATURE_NO_TITLE, 1);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_book_search);
		initResources();
		loadCache();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back performs the same steps as goBack and consumes the key, so the default back
		// handling never runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Utils.closeInputMethod(this, keywordInput);
			ChannelActivity.getInstance().enterTXbookstore();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves only after a search has succeeded or a cache was loaded, since keyWord is null before
	 * that. The list is written as JSON, including any pages added by load-more.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (adapter.keyWord != null) {
			File dir = new File(getFilesDir(), "BookListInfo");
			if (!dir.exists()) {
				dir.mkdirs();
			}

			File cache = new File(dir, CACHE_SEARCH_INFO);

			try {
				CacheInfo info = new CacheInfo();
				info.pageIndex = pageIndex;
				info.bookList = bookList;
				info.isLoadOver = adapter.loadOver;
				info.keyWord = adapter.keyWord;
				info.path = path;
				Utils.writeContent(cache.getAbsolutePath(),
						JSON.toJSONString(info).getBytes(ENCODING));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Replaces both slash characters with underscores so a book name forms one file name: "a/b\c"
	 * becomes "a_b_c"; null stays null.
	 */
	private static String toFileName(String name) {
		return name == null ? null : name.replace('/', '_').replace('\\', '_');
	}

	/**
	 * Copies the book's fields into a FileDataSet and passes it to BookPreviewActivity. The local
	 * file path is built from the SD card path and the sanitized book name.
	 */
	protected void toPreviewActivity(BookEntry book) {
		if (book != null) {
			FileDataSet fs = new FileDataSet();
			fs.mId = book.getId();
			fs.mName = book.getName();
			fs.mAuthor = book.getAuthor();
			fs.mIsDir = false;
			fs.mPath = Utils.getSDcardPath() + "/alrilio/VoiceBook/netbook/"
					+ toFileName(fs.mName) + ".txt";
			fs.mPic = path + book.getCover();
			fs.mUrl = null;
			fs.mSize = book.getSize();
			fs.mAbstruct = book.getSummary();
			fs.mGoodsId = book.getGoodsId();

			fs.mExpencetype = book.getExpencetype();
			fs.mPriceTxMoney = book.getPriceTxMoney();
			fs.mPriceCredit = book.getPriceCredit();
			fs.mPriceTxMoneySalesPromotion = book
					.getPriceTxMoneySalesPromotion();
			fs.mPromotionStartTime = book.getPromotionStartTime();
			fs.mPromotionEndTime = book.getPromotionEndTime();
			fs.mIsPurchared = book.getIsPurchared();
			fs.mIsPromotion = book.getIsPromotion();
			// The rank is twice the hot level, for example 3 becomes 6.
			fs.mRank = book.getHotLevel() * 2;

			// 将书的详细信息传到bookPreviewActivity
			Intent intent = new Intent(this, BookPreviewActivity.class);
			intent.putExtra("CurrentFile", fs);
			startActivity(intent);
		}
	}
}
