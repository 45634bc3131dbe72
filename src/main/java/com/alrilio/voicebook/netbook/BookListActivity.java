/*
 * Browses an online catalog in two levels: it first pages through top-level directories (catalog
 * id 0), and tapping a directory pages through that directory's books, with Back returning to the
 * directory list. Every fetch runs on a RequestThread that POSTs a JSON body, parses the reply and
 * calls a RequestListener on the worker thread; the listeners post all list, adapter and view
 * changes through the handler to the UI thread. The two adapters share the page counters, the
 * backing lists and the image path with the activity. Each adapter adds a trailing loading row,
 * and binding that row fetches the next page.
 */
package com.alrilio.voicebook.netbook;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alrilio.widget.TextToast;
import com.alrilio.txboss.account.db.PreferenceHelper;
import com.alrilio.txboss.account.util.NetRequester;
import com.alrilio.txboss.json.JSONResponseBase;
import com.alrilio.utils.Utils;
import com.alrilio.voicebook.R;
import com.alrilio.voicebook.netbook.AsyncListContentLoader.ContentCallback;
import com.alrilio.voicebook.netbook.TxBookListBaseActivity.RequestListener;
import com.alrilio.voicebook.netbook.json.JSONBookListRequest;
import com.alrilio.voicebook.netbook.json.JSONBookListResponse;
import com.alrilio.voicebook.netbook.json.JSONBookListResponse.Data;
import com.alrilio.widget.CustomProgressDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class BookListActivity extends Activity {

	/**
	 * Created with the activity, so it runs posted work on the main thread; every listener below
	 * posts through it and never touches views from the worker thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Prefix from the latest successful response; cover names are appended to it for row images
	 * and for the preview. The directory and book requests both overwrite it, so the last reply
	 * wins.
	 */
	private String path;

	protected static final int		MAX_ITEMS_PER_PAGE	= 20;

	/**
	 * Zero-based index of the next directory page to fetch. It is advanced only on success, so a
	 * failed page is asked for again on retry.
	 */
	private int dirPageIndex = 0;

	/**
	 * Next book page for selectedDirItem. It is reset to 0 when a directory is chosen and on Back.
	 */
	private int bookPageIndex = 0;

	private BookOrDirListAdapter dirAdapter;

	private BookOrDirListAdapter bookAdapter;

	/**
	 * The adapters hold these same instances, so addAll or clear followed by notifyDataSetChanged
	 * is how rows change.
	 */
	private List<BookEntry> dirList = new ArrayList<BookEntry>();

	private List<BookEntry> bookList = new ArrayList<BookEntry>();

	/**
	 * The single foreground request (directory page or first book page). Load-more requests are
	 * tracked separately by each adapter.
	 */
	private RequestThread requestThread;


	private CustomProgressDialog loadingDialog;

	private TextToast toast;

	private ReentrantLock lock = new ReentrantLock();

	/**
	 * Directory whose books are shown; null means the directory list is shown.
	 */
	private BookEntry selectedDirItem;
	private View exceptionPrompt;
	private TextView promptInfo;
	private Button retryBtn;
	/**
	 * Installed on retryBtn after a directory request fails or is cancelled.
	 */
	private OnClickListener dirRetryListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			requestDirList();
		}
	};
	
	private OnClickListener bookRetryListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			requestBookList();
		}
	};
	private ListView bookListView;
	private ListView dirListView;
	private PreferenceHelper pref;

	/**
	 * startIndex is one-based: pageIndex 2 gives 2 * 20 + 1 = 41, so items 41 to 60 are requested.
	 * Catalog id 0 is what requestDirList sends for the top level.
	 */
	private String getPostBody(int catalogId, int pageIndex) {
		return new JSONBookListRequest.Builder().setTxid(pref.getLoginTXID())
				.setEid(pref.getLoginEID()).setToken(pref.getToken())
				.setId(catalogId).setAppId(2).setStartIndex(pageIndex * MAX_ITEMS_PER_PAGE + 1)
				.setItemsPerPage(MAX_ITEMS_PER_PAGE).toJSON();
	}

	private String getUrl() {
		return "http://books.example:21000";
	}

	/**
	 * Must run after setContentView because it looks up views. The dialog is created with
	 * getParent() as its context.
	 */
	private void initResources() {
		toast = new TextToast(this);
		loadingDialog = new CustomProgressDialog(getParent());
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setMessage(getString(R.string.loading));				
		pref = PreferenceHelper.getInstance(this);
		
		bookListView = (ListView) findViewById(R.id.bookListView);
		// Stays hidden until the first book page of a directory arrives.
		bookListView.setVisibility(View.GONE);
		bookAdapter = new BookOrDirListAdapter(bookList, BookOrDirListAdapter.TYPE_BOOK);
		bookListView.setAdapter(bookAdapter);
		bookListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BookOrDirListAdapter adapter = (BookOrDirListAdapter) parent.getAdapter();
				// The view type tells book rows from the trailing loading row.
				switch (adapter.getItemViewType(position)) {
				case BookOrDirListAdapter.TYPE_BOOK: {
					BookEntry selectedBook = adapter.getItem(position);
					toPreviewActivity(selectedBook);
				}
					break;
				case BookOrDirListAdapter.TYPE_LOADING: {
					BookOrDirListAdapter.ViewHolder holder = (BookOrDirListAdapter.ViewHolder) view
							.getTag();
					String message = holder.prompt.getText().toString();
					// Only a loading row that shows the network-error text is retried on tap; a
					// row that is loading or shows no-more ignores taps.
					if (getString(R.string.netwrok_not_work).equals(message)) {
						adapter.loadMore(holder);
					}
				}
					break;
				default:
					break;
				}
			}

		});
		dirListView = (ListView) findViewById(R.id.dirListView);
		dirAdapter = new BookOrDirListAdapter(dirList, BookOrDirListAdapter.TYPE_DIR);
		// The directory adapter's load-more requests catalog 0, matching requestDirList.
		dirAdapter.id = 0;
		dirListView.setAdapter(dirAdapter);
		dirListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BookOrDirListAdapter adapter = (BookOrDirListAdapter) parent.getAdapter();
				switch (adapter.getItemViewType(position)) {
				case BookOrDirListAdapter.TYPE_DIR: {

					selectedDirItem = adapter.getItem(position);
					// Paging is reset and the old books are removed before the fetch, so books of
					// two directories never mix.
					bookPageIndex = 0;
					bookList.clear();
					requestBookList();
				}
					break;
				case BookOrDirListAdapter.TYPE_LOADING: {
					BookOrDirListAdapter.ViewHolder holder = (BookOrDirListAdapter.ViewHolder) view
							.getTag();
					String message = holder.prompt.getText().toString();
					if (getString(R.string.netwrok_not_work).equals(message)) {
						adapter.loadMore(holder);
					}
				}
					break;
				default:
					break;
				}
			}

		});
		exceptionPrompt = findViewById(R.id.exceptionPrompt);
		exceptionPrompt.setVisibility(View.GONE);
		promptInfo = (TextView) findViewById(R.id.promptInfo);
		retryBtn = (Button) findViewById(R.id.retryBtn);
	}

	/**
	 * Returns false once cancel is set, even while the thread is still alive, so a cancelled
	 * request does not block a new one.
	 */
	private boolean isRequestThreadRunning() {
		return requestThread != null && requestThread.isAlive() && !requestThread.cancel;
	}

	/**
	 * Does nothing until a directory is selected. While any foreground request is live it only
	 * shows a toast instead of starting a second.
	 */
	private void requestBookList() {
		if (selectedDirItem != null) {
			if (isRequestThreadRunning()) {
				toast.show("列表加载中.请稍等.");
			} else {
				// Replaced on every call; it reaches the current request through the requestThread
				// field.
				loadingDialog.setOnCancelListener(new OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (isRequestThreadRunning()) {
							requestThread.cancel();
						}
					}
				});
				loadingDialog.show();
				requestThread = new RequestThread(getUrl(), getPostBody(selectedDirItem.getId(),
						bookPageIndex), new RequestListener() {

					private void dismissLoadingDialogAndShowMessage(final String message) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								loadingDialog.dismiss();
								toast.show(message);
							}
						});
					}
					@Override
					public void onError(Exception e) {
						Log.e(getTag(), "" + e);
						// An interruption gets the cancelled message, any other exception the
						// network message.
						if (e instanceof InterruptedException) {
							dismissLoadingDialogAndShowMessage("已取消请求");
						} else {
							dismissLoadingDialogAndShowMessage("网络异常");
						}
					}

					@Override
					public void onFail(String error) {
						dismissLoadingDialogAndShowMessage(error);
					}

					@Override
					public void onSuccess(final JSONBookListResponse response) {
						final Data data = response.getData();
						handler.post(new Runnable() {

							@Override
							public void run() {
								// Back may have cleared selectedDirItem while the request was in
								// flight; then the lists are left alone and only the dialog is
								// dismissed.
								if(selectedDirItem!=null){

									dirListView.setVisibility(View.GONE);
									bookListView.setVisibility(View.VISIBLE);
									path = data.getPath();
									bookPageIndex++;
									bookList.addAll(response.getData().getItems());
									// For example, pageIndex 3 with totalPages 3 sets loadOver,
									// and the trailing row then shows the no-more text instead of
									// loading.
									bookAdapter.loadOver = data.getPageIndex() >= data.getTotalPages();
									// Later load-more calls of this adapter send this directory's
									// id.
									bookAdapter.id = selectedDirItem.getId();
									bookAdapter.notifyDataSetChanged();
									// Scrolls back to the top so a new directory starts at its
									// first book.
									bookListView.setSelection(0);
								}
								loadingDialog.dismiss();
								exceptionPrompt.setVisibility(View.GONE);
							}
						});
					}
				});
				requestThread.start();
			}
		}

	}

	/**
	 * Unlike requestBookList, a failure or cancel here also shows exceptionPrompt with the message
	 * and points retryBtn at a directory reload.
	 */
	private void requestDirList() {
		if (isRequestThreadRunning()) {
			toast.show("列表加载中.请稍等.");
		} else {
			loadingDialog.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (isRequestThreadRunning()) {
						requestThread.cancel();
						
						exceptionPrompt.setVisibility(View.VISIBLE);
						promptInfo.setText("已取消请求");
						retryBtn.setOnClickListener(dirRetryListener);
					}
				}
			});
			loadingDialog.show();
			// Requests catalog 0 at the current directory page.
			requestThread = new RequestThread(getUrl(), getPostBody(0, dirPageIndex),
					new RequestListener() {

						private void dismissLoadingDialogAndShowMessage(final String message) {
							handler.post(new Runnable() {

								@Override
								public void run() {
									loadingDialog.dismiss();
									toast.show(message);
									exceptionPrompt.setVisibility(View.VISIBLE);
									promptInfo.setText(message);
								}
							});
						}

						@Override
						public void onError(Exception e) {
							Log.e(getTag(), "" + e);
							if (e instanceof InterruptedException)
								{
								dismissLoadingDialogAndShowMessage("已取消请求");
								retryBtn.setOnClickListener(dirRetryListener);
								}
							else
								{
								dismissLoadingDialogAndShowMessage("网络异常");
								retryBtn.setOnClickListener(dirRetryListener);
								}
						}

						@Override
						public void onFail(String error) {
							dismissLoadingDialogAndShowMessage(error);
							retryBtn.setOnClickListener(dirRetryListener);
						}

						@Override
						public void onSuccess(final JSONBookListResponse response) {
							final Data data = response.getData();
							handler.post(new Runnable() {

								@Override
								public void run() {
									path = data.getPath();
									dirPageIndex++;
									dirList.addAll(response.getData().getItems());
									dirAdapter.loadOver = data.getPageIndex() >= data
											.getTotalPages();
									dirAdapter.notifyDataSetChanged();
									loadingDialog.dismiss();
									exceptionPrompt.setVisibility(View.GONE);
								}
							});
						}
					});

			requestThread.start();
		}
	}

	/**
	 * Performs one POST per thread. run sends the request, and handleResponseText turns the reply
	 * into exactly one listener call on this worker thread. Once cancel is set, no callback is
	 * made.
	 */
	protected class RequestThread extends Thread {
		private TxBookListBaseActivity.RequestListener	listener;
		/**
		 * Package-private so isRequestThreadRunning can read it.
		 */
		boolean	cancel;
		private String			url;
		private String	postBody;

		public RequestThread(String url, String postBody, TxBookListBaseActivity.RequestListener listener) {
			if (url == null) {
				throw new NullPointerException("url can not be null.");
			}
			if (listener == null) {
				throw new NullPointerException("listener can not be null.");
			}
			this.url = url;
			this.postBody = postBody;
			this.listener = listener;
		}

		/**
		 * The flag is set before interrupting, so any callback racing the interrupt is dropped by
		 * the cancel checks.
		 */
		public void cancel() {
			cancel = true;
			interrupt();
		}

		/**
		 * Text that does not parse gives onFail with a generic message. A response with data gives
		 * onSuccess even when an error is also set. No data with an error passes the error's
		 * message. No data and no error gives the generic message. Each call is skipped once
		 * cancelled.
		 */
		protected void handleResponseText(String text) {
			Log.i(getTag(), "" + text);
			if (cancel) {
				return;
			}
			JSONBookListResponse response = null;
			try {
				response = JSON.parseObject(text, JSONBookListResponse.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (response == null) {
				if (!cancel) {
					listener.onFail("加载数据异常");
				}
			} else {
				JSONResponseBase.Error error = response.getError();
				if (response.getData() != null) {
					if (!cancel) {
						listener.onSuccess(response);
					}

				} else {
					if (error != null) {
						if (!cancel) {
							listener.onFail(error.getMessage());
						}
					} else if (!cancel) {
						listener.onFail("加载数据异常");
					}
				}
			}
		}

		/**
		 * Timeouts are 1 * 60 * 1000 = 60000 ms to connect and 30000 ms to read.
		 */
		@Override
		public void run() {
			NetRequester request = new NetRequester();
			request.setUrl(url).setRequestMethod(NetRequester.RequestMethod.POST)
					.setEncoding("utf-8").setConnectTimeout(1 * 60 * 1000).setReadTimeout(30 * 1000)
					.setPostBody(postBody);
			Log.i(getTag(), "" + request);
			try {
				handleResponseText(request.requestText());
			} catch (InterruptedException e) {
				if (!cancel) {
					listener.onError(e);
				}
			} catch (IOException e) {
				if (!cancel) {
					listener.onError(e);
				}
			}
		}

	}


	/**
	 * Also used from RequestThread, where it resolves to this activity's method, so logs carry the
	 * activity's simple class name.
	 */
	protected String getTag() {
		return getClass().getSimpleName();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_book_list);

		initResources();
		requestDirList();
	};

	/**
	 * Back while books are shown returns to the directory list and is consumed. Any other key, or
	 * Back on the directory list, gets the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (bookListView.isShown()) {
				selectedDirItem = null;
				bookPageIndex = 0;
				bookList.clear();
				// Dropping the reference makes an in-flight load-more result discard itself,
				// because its onSuccess compares the current thread with loadMoreThread.
				bookAdapter.loadMoreThread = null;
				bookListView.setVisibility(View.GONE);
				dirListView.setVisibility(View.VISIBLE);
				handled = true;
			}
			break;

		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}

	/**
	 * Serves both lists; type picks the row layout for real items. One extra loading row follows a
	 * non-empty list, and binding it fetches the next page unless loadOver is set or the row shows
	 * the network-error text.
	 */
	protected class BookOrDirListAdapter extends BaseAdapter {

		private static final int TYPE_DIR = 0;
		private static final int TYPE_BOOK = 1;
		private static final int TYPE_LOADING = 2;
		private static final int TYPE_COUNT = 3;

		/**
		 * At most one live load-more per adapter. It is also the identity used to drop stale
		 * results.
		 */
		private Thread loadMoreThread;
		/**
		 * True once the last page has arrived; the loading row then shows the no-more text.
		 */
		private boolean	loadOver;

		/**
		 * Catalog id that loadMore sends.
		 */
		private int id;

		/**
		 * Book rows alternate between these backgrounds by position parity.
		 */
		private int[] ITEM_COLORS = { R.drawable.list_item_bg_0, R.drawable.list_item_bg_1 };
		private LayoutInflater inflater;
		private List<BookEntry> list;
		private int type;
		private AsyncListContentLoader	mContentLoader;
		private Drawable defaultBookImage;

		public BookOrDirListAdapter(List<BookEntry> list, int type) {
			this.list = list;
			this.type = type;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mContentLoader = new AsyncListContentLoader(getBaseContext());
			defaultBookImage = getResources().getDrawable(R.drawable.default_book);
		}

		/**
		 * The view holder is built once per inflated row and reused when the row is recycled.
		 */
		private View getBookItemView(final int position, View convertView) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.tx_bookstore_book_item, null);
				final ViewHolder holder = new ViewHolder();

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
				// A promotion shows the promotion price, or the free label when it is 0, with the
				// normal price struck through. Otherwise only the normal price or the free label
				// shows.
				if (book.isPromption()) {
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
				
				ContentCallback callback = new ContentCallback() {
					
					@Override
					public void imageLoaded(Drawable imageDrawable, String imageUrl) {
						// A recycled row shows only the cover of its last binding.
						if (holder.imageView != null && imageDrawable != null && holder.imageView.getTag() == this) {
							holder.imageView.setImageDrawable(imageDrawable);
						}
					}
				};
				// The callback instance is the tag, so the identity check in imageLoaded matches
				// only the latest binding of this view.
				holder.imageView.setTag(callback);
				// When loadDrawable returns null the default cover shows, and the callback may
				// replace it later.
				Drawable imageDrawable = mContentLoader.loadDrawable(path + book.getCover(), callback, book.getName());
				if (imageDrawable == null) {
					holder.imageView.setImageDrawable(defaultBookImage);
				} else {
					holder.imageView.setImageDrawable(imageDrawable);
				}
			}
			// position & 0x01 picks the background; for example, row 5 gives index 1 and row 4
			// gives index 0.
			holder.bookItem.setBackgroundResource(ITEM_COLORS[position & 0x01]);
			return convertView;
		}

		/**
		 * Follows the same holder and callback-tag scheme as book rows, with the default directory
		 * icon as the fallback.
		 */
		private View getDirItemView(final int position, View convertView) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.tx_bookstore_dir_item, null);
				final ViewHolder holder = new ViewHolder();
				holder.dirItem = convertView.findViewById(R.id.dirItem);
				holder.catelog_icon = (ImageView) convertView.findViewById(R.id.catelog_icon);
				holder.catelog_name = (TextView) convertView.findViewById(R.id.catelog_name);
				convertView.setTag(holder);
			}
			final ViewHolder holder = (ViewHolder) convertView.getTag();
			BookEntry item = getItem(position);
			if (item != null) {
				holder.catelog_name.setText(item.getName());
				
				ContentCallback callback = new ContentCallback() {
					
					@Override
					public void imageLoaded(Drawable imageDrawable, String imageUrl) {
						// A recycled row shows only the icon of its last binding.
						if (holder.catelog_icon != null && imageDrawable != null && holder.catelog_icon.getTag() == this) {
							holder.catelog_icon.setImageDrawable(imageDrawable);
						}
					}
				};
				holder.catelog_icon.setTag(callback);
				Drawable imageDrawable = mContentLoader.loadDrawable(path + item.getCover(), callback, item.getName());
				if (imageDrawable == null) {
					holder.catelog_icon.setImageResource(R.drawable.default_dir);
				} else {
					holder.catelog_icon.setImageDrawable(imageDrawable);
				}
			}
			return convertView;
		}

		private View getLoadingItemView(final int position, View convertView) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.tx_bookstore_loading_item, null);
				ViewHolder holder = new ViewHolder();
				holder.loadingBar = (ProgressBar) convertView
						.findViewById(R.id.id_online_book_request_pro);
				holder.prompt = (TextView) convertView.findViewById(R.id.id_online_book_request_tip);
				convertView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			// Binding this row is what starts the next page, so scrolling the last row into view
			// loads more. Keeping the error text stops rebinds from retrying; only a tap retries.
			if (loadOver) {
				holder.loadingBar.setVisibility(View.GONE);
				holder.prompt.setText(R.string.no_more_to_update);
			} else {
				String message = holder.prompt.getText().toString();
				if (!getString(R.string.netwrok_not_work).equals(message)) {
					loadMore(holder);
				}
			}
			return convertView;
		}

		/**
		 * Reads the activity's counters, so load-more continues from the pages already fetched by
		 * requestDirList or requestBookList.
		 */
		private int getStartPageIndex() {
			int startPageIndex = 0;
			switch (type) {
			case TYPE_DIR:
				startPageIndex = dirPageIndex;
				break;
			case TYPE_BOOK:
				startPageIndex = bookPageIndex;
				break;
			default:
				break;
			}
			return startPageIndex;
		}

		/**
		 * The row shows loading at once, even when a fetch is already running and no new one
		 * starts.
		 */
		private void loadMore(final ViewHolder holder) {
			holder.loadingBar.setVisibility(View.VISIBLE);
			holder.prompt.setText(R.string.loading_more);
			if (loadMoreThread != null && loadMoreThread.isAlive()) {
				Log.i(getTag(), "正在加载更多");
			} else {
				Log.i(getTag(), "加载更多");
				loadMoreThread = new RequestThread(getUrl(), getPostBody(id, getStartPageIndex()),
						new RequestListener() {

							// Shared by onError and onFail. It sets the network-error text that
							// the tap handlers check before allowing a retry.
							private Runnable promptConnectError = new Runnable() {

								@Override
								public void run() {
									holder.loadingBar.setVisibility(View.GONE);
									holder.prompt.setText(R.string.netwrok_not_work);
									switch (type) {
									case TYPE_DIR:
										retryBtn.setOnClickListener(dirRetryListener);
										break;
									case TYPE_BOOK:
										retryBtn.setOnClickListener(bookRetryListener);
										break;
									default:
										retryBtn.setOnClickListener(null);
										break;
									}
								}
							};

							@Override
							public void onError(Exception e) {
								handler.post(promptConnectError);
							}

							@Override
							public void onFail(String error) {
								handler.post(promptConnectError);
							}

							@Override
							public void onSuccess(final JSONBookListResponse response) {
								final Data data = response.getData();
								// Captures the worker thread here so that the posted runnable can
								// compare it with loadMoreThread on the UI thread.
								final Thread thread = Thread.currentThread();
								handler.post(new Runnable() {

									@Override
									public void run() {
										if (thread != loadMoreThread) {
											return; // a page of a list left with Back
										}
										// loadOver is set before the notify, so the rebound
										// loading row shows the right state.
										loadOver = data.getPageIndex() >= data.getTotalPages();
										list.addAll(data.getItems());
										if (type == TYPE_BOOK) {
											bookPageIndex++;
											bookAdapter.notifyDataSetChanged();
										} else if (type == TYPE_DIR) {
											dirPageIndex++;
											dirAdapter.notifyDataSetChanged();
										}
									}
								});
							}
						});
				loadMoreThread.start();
			}
		}

		private class ViewHolder {
			View dirItem;

			View bookItem;
			ImageView catelog_icon;
			TextView catelog_name;
			ImageView imageView;
			TextView nameView;
			TextView authorView;

			TextView description;

			TextView newPrice;

			TextView oldPrice;
			TextView free;

			ProgressBar loadingBar;
			TextView prompt;
		}

		/**
		 * An empty list yields 0 rows, so no loading row and no load-more exist until the first
		 * page arrives; 20 items yield 21 rows.
		 */
		@Override
		public int getCount() {
			return list != null && list.size() != 0 ? list.size() + 1 : 0;
		}

		@Override
		public BookEntry getItem(int position) {
			return list != null && position < list.size() ? list.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Every position past the items is the loading row.
		 */
		@Override
		public int getItemViewType(int position) {
			return list != null && position < list.size() ? type : TYPE_LOADING;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			switch (getItemViewType(position)) {
			case TYPE_DIR:
				convertView = getDirItemView(position, convertView);
				break;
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

		/**
		 * Three types keep separate recycle pools. The TYPE values must stay from 0 to TYPE_COUNT
		 * - 1.
		 */
		@Override
		public int getViewTypeCount() {
			return TYPE_COUNT;
		}

	}

	/**
	 * String.valueOf turns null into "null"; slashes, backslashes and NUL become underscores, so
	 * "A/B" gives "A_B".
	 */
	private static String toFileName(String name) {
		return String.valueOf(name).replace('/', '_').replace('\\', '_').replace('\0', '_');
	}

	/**
	 * Copies the entry into a FileDataSet and starts the preview with it under the "CurrentFile"
	 * extra. The local path is a .txt file named after the book under the SD card's netbook
	 * directory. The cover URL uses the current path, and the rank is twice the hot level, for
	 * example 3 gives 6.
	 */
	private void toPreviewActivity(BookEntry selectedBook) {
		if(selectedBook!=null){
			final FileDataSet dataSet = new FileDataSet();
			dataSet.mId=selectedBook.getId();
			dataSet.mName = selectedBook.getName();
			dataSet.mAuthor = selectedBook.getAuthor();
			dataSet.mIsDir = false;
			dataSet.mPath = Utils.getSDcardPath() + "/alrilio/VoiceBook/netbook/" + toFileName(dataSet.mName) + ".txt";
			dataSet.mPic = path + selectedBook.getCover();
			dataSet.mUrl = null;
			dataSet.mSize = selectedBook.getSize();
			dataSet.mAbstruct = selectedBook.getSummary();
			
			dataSet.mGoodsId = selectedBook.getGoodsId();
			dataSet.mExpencetype = selectedBook.getExpencetype();
			dataSet.mPriceTxMoney = selectedBook.getPriceTxMoney();
			dataSet.mPriceCredit = selectedBook.getPriceCredit();
			dataSet.mPriceTxMoneySalesPromotion = selectedBook.getPriceTxMoneySalesPromotion();
			dataSet.mPromotionStartTime = selectedBook.getPromotionStartTime();
			dataSet.mPromotionEndTime = selectedBook.getPromotionEndTime();
			dataSet.mIsPurchared = selectedBook.getIsPurchared();
			dataSet.mIsPromotion = selectedBook.getIsPromotion();
			dataSet.mRank = selectedBook.getHotLevel()*2;
			
			final Intent intent = new Intent(this, BookPreviewActivity.class);
			intent.putExtra("CurrentFile", dataSet);
			startActivity(intent);
		}
	}

	/**
	 * Analytics session calls are paired with the lifecycle, pause here and resume below.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);	
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
