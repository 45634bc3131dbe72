/*
 * Shows a paged list of books fetched as JSON from a remote ranking API, with subclasses supplying
 * the channel and ranking query values through onInit. onCreate restores any saved list and scroll
 * position, loads a cached access token from shared preferences and builds the views. It then
 * either requests a new token, fetches the first page, or just shows the restored list. A
 * successful token request saves the token and chains straight into requestBookList, while later
 * pages come from the adapter's loadMore callback, which appends to the same bookList the adapter
 * displays. One shared loading dialog brackets each request, and failures show an alert view whose
 * retry button starts again from the token request.
 */
package com.alrilio.voicebook.tianyi;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alrilio.utils.Utils;
import com.alrilio.voicebook.R;
import com.alrilio.widget.CustomProgressDialog;
import com.alrilio.widget.TextToast;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 天翼图书列表Activity，抽象了天翼排行榜及分类功能
 */
public class BookListActivity extends Activity {
	private static final String CLIENT_ID = "YOUR_CLIENT_ID";
	private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
	public static final String ENCODING = "UTF-8";
	private static final String GRANT_TYPE = "client_credentials";
	private static final String REQUEST_URL_PUBLIC_TOKEN = "http://api.189read.com/oauth/token";
	private static final String SAVED_STATE_BOOK_LIST = "saved_state_book_list";
	private static final String SAVED_STATE_LIST_ITEM_START_INDEX = "saved_state_list_item_start_index";
	private TextView alertInfoTextView;
	private View alertInfoView;
	private BookAdapter bookAdapter;
	private ArrayList<Book> bookList;
	/** 频道ID */
	protected String channel_id;
	private Context context;
	/** 封面尺寸 */
	private int coverHeight;
	/** 封面尺寸 */
	private int coverWidth;
	/** 每次获取图书的数量 */
	protected int fetch_count;
	private boolean isLoadNetData;
	private int listItemStartIndex;
	private ListView listView;
	private CustomProgressDialog loadingDialog;
	/** 规则：1.新书榜 2.热门榜 3.阅点榜 4.留言榜 5.赠送榜 6.订阅榜 */
	protected String rank_type;
	/**
	 * 规则：1.不限 2.日榜 3.周榜 4.月榜 只有当rank_type为2或5时，rank_time值有效。
	 */
	protected String rank_time;
	/** 请求图书的URL */
	protected String request_book_url;
	/** 开始位置 */
	protected int requestStartPosition;
	/** 封面图片尺寸 */
	protected String cover_size;
	private Button retryBtn;
	/** 天翼公共Token，通过该token获取数据 */
	protected Token publicToken;
	private SharedPreferences sharedData;
	protected TextToast toast;

	/**
	 * These defaults are set before onCreate runs, so a subclass's onInit can override the request
	 * URL, cover size or page size. bookList starts empty, so the first-launch check in onCreate
	 * sees a size of 0.
	 */
	public BookListActivity() {
		super();
		request_book_url = "http://api.189read.com/api/get_rank_channel_content.json";
		cover_size = "2";
		fetch_count = 20;
		bookList = new ArrayList<Book>();
	}

	private String generatePublicTokenRequestURL(String client_id,
			String client_secret, String grant_type) {
		HashMap<String, String> urlData = new HashMap<String, String>();
		urlData.put("client_id", client_id);
		urlData.put("client_secret", client_secret);
		urlData.put("grant_type", grant_type);
		return Utils.generateURL(REQUEST_URL_PUBLIC_TOKEN, urlData, ENCODING);
	}

	private void hideAlertInfoView() {
		alertInfoView.setVisibility(View.GONE);
	}

	/**
	 * Only the access token string is stored under key_token_public, so the Token built here comes
	 * from that string alone. When the key is absent, publicToken stays null and onCreate requests
	 * a new token.
	 */
	private void initStorageData() {
		sharedData = getSharedPreferences("VoiceBookSharedData",
				Context.MODE_PRIVATE);
		String token_public_str = sharedData.getString(
				"key_token_public", null);
		if (token_public_str != null) {
			publicToken = new Token(token_public_str);
		}
	}

	private void initUIComponents() {
		toast = new TextToast(this);
		toast.setPrintText(false);
		toast.setAvailable(false);
		coverWidth = (int) context.getResources().getDimension(
				R.dimen.book_cover_width);
		coverHeight = (int) context.getResources().getDimension(
				R.dimen.book_cover_height);

		// The dialog is built on getParent(), so this activity is expected to run inside a parent
		// activity that owns the window for it.
		loadingDialog = new CustomProgressDialog(getParent());
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setMessage(getString(R.string.data_loading));
		listView = (ListView) findViewById(R.id.listView);
		alertInfoView = findViewById(R.id.alertInfoView);
		alertInfoTextView = (TextView) findViewById(R.id.alertInfoTextView);
		retryBtn = (Button) findViewById(R.id.retry);
		alertInfoView.setVisibility(View.GONE);
		// The adapter is built over the current bookList object. New pages therefore appear by
		// appending to that same list and calling notifyDataSetChanged, and replacing the list
		// after this point would disconnect it from the adapter.
		bookAdapter = new BookAdapter(BookListActivity.this, bookList) {
			@Override
			protected void loadMore(final TextView loadErrInfo, final View loadView) {
				// isLoading is set here and cleared at the start of onPostExecute on both
				// outcomes, so the flag covers exactly one page request.
				isLoading = true;
				// The next page starts right after the books already held. For example, with 40
				// loaded the query asks for start=40 and count=fetch_count.
				requestStartPosition = BookListActivity.this.bookList.size();
				String url = generateBooksRequestURL();
				new TYNetTask(url) {
					ArrayList<Book> list;

					@Override
					protected void onLoadOver(String content) {
						// Parse errors are swallowed and leave list null, which onPostExecute
						// treats the same way as a network failure.
						try {
							ResponseJSONBooks jsonBooks = JSON.parseObject(
									content, ResponseJSONBooks.class);
							if (jsonBooks != null) {
								list = jsonBooks.getBookList();
							}
						} catch (Exception e) {
						}
					}

					@Override
					protected void onPostExecute(String result) {
						isLoading = false;
						// On failure only the footer views handed in by the adapter change, and
						// the books already shown stay in place.
						if (list == null) {
							loadView.setVisibility(View.GONE);
							loadErrInfo.setVisibility(View.VISIBLE);
							loadErrInfo.setText(R.string.netwrok_not_work);
						} else {
							BookListActivity.this.bookList.addAll(list);
							// A short page ends paging. With fetch_count 20, a reply of 13 or 0
							// books passes true, while exactly 20 passes false so another load can
							// follow.
							bookAdapter.setLoadOver(
									list.size() < fetch_count? true: false);
							bookAdapter.notifyDataSetChanged();
							// Returns to the first visible row recorded by the scroll listener, so
							// the list keeps the user's position after the adapter refreshes.
							listView.setSelection(listItemStartIndex);
						}
					}

				}.execute();
			}
		};
		bookAdapter.setCoverSize(coverWidth, coverHeight);
		listView.setAdapter(bookAdapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Recorded on every scroll state change. This index is both reapplied after
				// appending a page and saved with the instance state.
				listItemStartIndex = listView.getFirstVisiblePosition();
			}

		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The clicked row's tag holds the adapter's holder. Rows with no holder or no book
				// are ignored.
				BookAdapter.ViewAndDataHolder holder = (BookAdapter.ViewAndDataHolder) view.getTag();
				if (holder != null && holder.book != null) {
					Intent intent = new Intent(BookListActivity.this,
							TYBookPreviewActivity.class);
					intent.putExtra(TYBookPreviewActivity.INTENT_EXTRA_BOOK, holder.book);
					startActivity(intent);
				}
			}

		});
	}

	private void requestStorageBookList() {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			boolean canceled;
			private void alertInfo(String info) {
				alertInfoView.setVisibility(View.VISIBLE);
				alertInfoTextView.setText(info);
				retryBtn.setOnClickListener(requestBooksListener);
				bookList.clear();
			}

			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (canceled) {
					loadingDialog.dismiss();
					loadingDialog.setOnCancelListener(null);
				}
			}

			@Override
			protected void onPreExecute() {
				loadingDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								canceled = true;
								String info = getString(R.string.network_anomaly);
								alertInfo(info);
							}
						});
				loadingDialog.show();
			}
		};
		task.execute();
	}

	private void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Reads back what onSaveInstanceState wrote. onCreate calls this before
			// initUIComponents so the adapter is created over the restored list object.
			listItemStartIndex = savedInstanceState
					.getInt(SAVED_STATE_LIST_ITEM_START_INDEX);
			bookList = (ArrayList<Book>) savedInstanceState
					.getSerializable(SAVED_STATE_BOOK_LIST);
		}
	}

	/**
	 * Retry used after a failed token or book request: it hides the alert and starts again from a
	 * fresh token, which then chains into the book request.
	 */
	View.OnClickListener requestPublicTokenListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			hideAlertInfoView();
			requestPublicToken();
		}
	};

	/**
	 * Retry that keeps the current token and requests the book list again directly.
	 */
	View.OnClickListener requestBooksListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hideAlertInfoView();
			requestBookList();
		}
	};

	/** 生成请求图书的URL */
	protected String generateBooksRequestURL() {
		// The query combines the subclass-set channel and ranking fields with requestStartPosition
		// and fetch_count. publicToken must already be non-null here; onCreate and the token
		// callback make sure it is before the first call.
		HashMap<String, String> urlData = new HashMap<String, String>();
		urlData.put("channel_id", channel_id);
		urlData.put("rank_type", rank_type);
		urlData.put("rank_time", rank_time);
		urlData.put("cover_size", cover_size);
		urlData.put("start", Integer.toString(requestStartPosition));
		urlData.put("count", Integer.toString(fetch_count));
		urlData.put("access_token", publicToken.getAccess_token());
		// The full URL is also handed to the toast, which initUIComponents set up with
		// setAvailable(false).
		toast.showLongToast(Utils.generateURL(request_book_url, urlData,
				ENCODING));
		return Utils.generateURL(request_book_url, urlData, ENCODING);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ty_rank_book_list_activity);
		// onInit runs right after setContentView, so subclasses set channel_id, rank_type and
		// similar fields before any request URL is built.
		onInit();
		context = this;
		restoreState(savedInstanceState);
		initStorageData();
		initUIComponents();
		// There are three start cases. With no cached token, a token is fetched first and then
		// chains into the books. With a token but no restored books, page one is fetched. A
		// restored non-empty list is shown as is, with no request.
		if (publicToken == null) {
			requestPublicToken();
		} else if (bookList.size() <= 0) {
			requestBookList();
		}

	}

	/**
	 * Hook for subclasses. It is empty here, so the base class leaves channel_id, rank_type and
	 * rank_time null.
	 */
	protected void onInit() {
	}

	/**
	 * Returns false for the back key without calling super, so this activity does not run the
	 * default back handling itself. Other keys get the normal handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the whole loaded list, so a restored instance shows the same pages without
		// refetching. Every Book in the list must be serializable for this to succeed.
		outState.putInt(SAVED_STATE_LIST_ITEM_START_INDEX, listItemStartIndex);
		outState.putSerializable(SAVED_STATE_BOOK_LIST, bookList);
	}

	/**
	 * Appends the reply to bookList rather than replacing it, starting from the current
	 * requestStartPosition, which is 0 until loadMore changes it.
	 */
	protected void requestBookList() {
		String url = generateBooksRequestURL();
		new TYNetTask(url) {

			ArrayList<Book> list;

			private void alertInfo(String info) {
				alertInfoView.setVisibility(View.VISIBLE);
				alertInfoTextView.setText(info);
				retryBtn.setOnClickListener(requestPublicTokenListener);
			}

			@Override
			protected void onLoadOver(String content) {
				try {
					ResponseJSONBooks jsonBooks = JSON.parseObject(content,
							ResponseJSONBooks.class);
					if (jsonBooks != null) {
						list = jsonBooks.getBookList();
					}
				} catch (Exception e) {
				}
			}

			@Override
			protected void onPostExecute(String result) {
				// list stays null after a network failure or unparseable JSON. Both cases show the
				// alert, whose retry restarts from the token, dismiss the dialog and detach its
				// cancel listener.
				if (list == null) {
					alertInfoView.setVisibility(View.VISIBLE);
					String info = getString(R.string.network_anomaly);
					alertInfo(info);
					loadingDialog.dismiss();
					loadingDialog.setOnCancelListener(null);
					toast.showLongToast(getString(R.string.network_not_work_and_check_you_network));
				} else {
					bookList.addAll(list);
					bookAdapter.setLoadOver(
							list.size() < fetch_count? true: false);
					bookAdapter.notifyDataSetChanged();
					listView.setSelection(listItemStartIndex);
					loadingDialog.dismiss();
					loadingDialog.setOnCancelListener(null);
				}
			}

			@Override
			protected void onPreExecute() {
				loadingDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancelling the dialog cancels this task and shows a
								// manual-cancel message instead of the network error text.
								cancel();
								String info = getString(R.string.manual_cancel);
								alertInfo(info);
							}
						});
				loadingDialog.show();
			}
		}.execute();
	}

	/**
	 * On success the loading dialog is left open, because requestBookList shows it again and
	 * dismisses it when the books arrive. On failure the dialog is dismissed here.
	 */
	protected void requestPublicToken() {
		String url = generatePublicTokenRequestURL(CLIENT_ID, CLIENT_SECRET,
				GRANT_TYPE);
		new TYNetTask(url) {
			private void alertInfo(String info) {
				alertInfoView.setVisibility(View.VISIBLE);
				alertInfoTextView.setText(info);
				retryBtn.setOnClickListener(requestPublicTokenListener);
			}

			@Override
			protected void onLoadOver(String content) {
				try {
					publicToken = JSON.parseObject(content, Token.class);
				} catch (Exception e) {
				}
			}

			@Override
			protected void onPostExecute(String result) {
				if (publicToken == null) {
					loadingDialog.dismiss();
					loadingDialog.setOnCancelListener(null);
					String info = getString(R.string.network_anomaly);
					alertInfo(info);
				} else {
					// Only the access token string is persisted, which matches what
					// initStorageData reads back. commit writes synchronously, before the book
					// request starts.
					sharedData
							.edit()
							.putString("key_token_public",
									publicToken.getAccess_token()).commit();
					requestBookList();
				}
			}

			@Override
			protected void onPreExecute() {
				loadingDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								cancel();
								String info = getString(R.string.manual_cancel);
								alertInfo(info);
							}
						});
				loadingDialog.show();
			}
		}.execute();
	}

}
