/*
 * Searches a remote book catalogue by typed or spoken keyword and shows the hits in a paged list
 * whose covers load in the background. A search first needs a public token in preferences; if none
 * is stored, one is requested in an AsyncTask before search() runs. search() gives the token to
 * the shared NetBookSearcher and starts a SearchTask, whose result replaces the list shown by
 * SearchResultAdapter. The adapter's extra last row calls loadMore, which starts another
 * SearchTask for the same key. The searcher keeps the key, results and scroll position, so a new
 * instance of this screen shows the previous search again.
 */
package com.alrilio.voicebook.tianyi;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.sinovoice.hcicloudsdk.api.HciCloudSys;
import com.sinovoice.hcicloudui.recorder.JTAsrRecorderDialog;
import com.alrilio.utils.Utils;
import com.alrilio.voicebook.R;
import com.alrilio.voicebook.VoiceBookPreferenceHelper;
import com.alrilio.widget.CustomProgressDialog;
import com.alrilio.widget.TextToast;
import com.alrilio.widget.VoiceDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchActivity extends Activity {

	private EditText keywordInput;
	private TextToast toast;
	/**
	 * Key of the results now shown; it stays null until a search or a restored key sets it.
	 * isNewKey compares input against it, so searching the same text twice does nothing.
	 */
	private String searchKey;
	private VoiceBookPreferenceHelper pref;
	private CustomProgressDialog loadingDialog;
	private SearchTask searchTask;
	private NetBookSearcher searcher;
	private SearchResultAdapter resultAdapter;
	/**
	 * Cover size in pixels from dimension resources, handed to the adapter and from there to each
	 * CoverLoadTask.
	 */
	private int coverWidth, coverHeight;
	private ListView resultList;
	private VoiceDialog voiceDialog;

	private ImageButton backBtn, searchBtn, voiceInputBtn;

	/**
	 * Hides the keyboard and asks ChannelActivity to switch to the bookstore instead of finishing;
	 * the back key does the same in onKeyDown.
	 */
	View.OnClickListener backBtnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Utils.closeInputMethod(SearchActivity.this, keywordInput);
			ChannelActivity.getInstance().enterTYbookstore();
		}
	};

	View.OnClickListener searchBtnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// With no stored token, the search runs only from the token request's onPostExecute,
			// after a token was saved.
			if (pref.getPublicToken() == null) {
				requestPubTokenAndSearch();
			} else {
				search();
			}
		}
	};

	View.OnClickListener voiceInputBtnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showVoiceRecorder();
		}
	};

	/**
	 * Builds one Book per result with id, name, long description and author; a null list gives an
	 * empty list. Long.parseLong turns an id "123" into 123L and throws NumberFormatException for
	 * an id that is not a decimal number.
	 */
	private List<Book> convertToBookList(List<SearchResult> searchResults) {
		List<Book> bookList = new ArrayList<Book>();
		if (searchResults != null) {
			for (SearchResult result : searchResults) {
				Book book = new Book();
				book.setBook_id(Long.parseLong(result.getContent_id()));
				book.setBook_name(result.getContent_name());
				book.setDescription(result.getLong_desc());
				book.setAuthor_name(result.getAuthor_name());
				bookList.add(book);
			}
		}
		return bookList;
	}

	private void createLoadingDialog() {
		// Built on getParent(), the activity this one is embedded in; the voice dialog uses the
		// same context.
		loadingDialog = new CustomProgressDialog(getParent());
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setMessage(getString(R.string.data_loading));
	}

	private String getInputSearchKey() {
		// Trimmed, so "  abc " searches "abc" and input of only spaces counts as empty in
		// search().
		return keywordInput.getText().toString().trim();
	}

	private void initData() {
		pref = new VoiceBookPreferenceHelper(this);
		searcher = NetBookSearcher.getInstance();
		// Restores the last key so initUIComponents can refill the list and scroll position.
		if (searcher.getKey() != null) {
			searchKey = searcher.getKey();
		}
	}

	private void initUIComponents() {
		coverWidth = (int) getResources().getDimension(R.dimen.book_cover_width);
		coverHeight = (int) getResources().getDimension(R.dimen.book_cover_height);

		backBtn = (ImageButton) findViewById(R.id.backBtn);
		searchBtn = (ImageButton) findViewById(R.id.searchBtn);
		keywordInput = (EditText) findViewById(R.id.keyWordInput);
		voiceInputBtn = (ImageButton) findViewById(R.id.voiceInputBtn);
		resultList = (ListView) findViewById(R.id.resultListView);

		backBtn.setOnClickListener(backBtnClickListener);
		searchBtn.setOnClickListener(searchBtnClickListener);
		voiceInputBtn.setOnClickListener(voiceInputBtnClickListener);

		// The footer row asks for the next page of the current key; newTask is false, so no
		// loading dialog appears.
		resultAdapter = new SearchResultAdapter(SearchActivity.this) {

			@Override
			protected void loadMore(TextView errorInfo, View loadView) {
				startSearchTask(searchKey, false);
			}
		};
		resultAdapter.setCoverSize(coverWidth, coverHeight);
		resultList.setAdapter(resultAdapter);
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Footer rows have a null book, so tapping them opens nothing.
				SearchResultAdapter.ViewAndDataHolder holder = (SearchResultAdapter.ViewAndDataHolder) view.getTag();
				if (holder != null && holder.book != null) {
					Intent intent = new Intent(SearchActivity.this, TYBookPreviewActivity.class);
					intent.putExtra(TYBookPreviewActivity.INTENT_EXTRA_BOOK, holder.book);
					startActivity(intent);
				}

			}
		});

		resultList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Saves the first visible row on each scroll state change so a restored screen and
				// load-more results keep that position.
				searcher.setFirstShowItemPosition(resultList.getFirstVisiblePosition());
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		// Restores the previous results and scroll position held by the searcher.
		if (searchKey != null) {
			keywordInput.setText(searchKey);
			fillSearchResultList(searcher.getSearchResultList());
			resultList.setSelection(searcher.getFirstShowItemPosition());
		}
		toast = new TextToast(this);
		createLoadingDialog();
	}

	/**
	 * Throws on a blank key; search() rejects empty input first. Returns true when no key is shown
	 * yet or the key differs, so with searchKey "abc" the input "abc" gives false.
	 */
	private boolean isNewKey(String newKey) {
		if (newKey == null || newKey.trim().length() == 0) {
			throw new RuntimeException("newKey is blank key!");
		}

		if (searchKey == null || !searchKey.equals(newKey)) {
			return true;
		}
		return false;
	}

	/**
	 * The dialog opens before the token request and closes when it ends; a search that goes on
	 * opens it again.
	 */
	private void requestPubTokenAndSearch() {
		// The token request runs off the main thread; saveToken stores only a non-null access
		// token, so a failed request leaves the preference null and the toast is shown.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				Token token = PublicTokenRequester.request();
				saveToken(token);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				loadingDialog.dismiss();

				if (pref.getPublicToken() == null) {
					toast.showLongToast(R.string.network_not_work_and_check_you_network);
				} else {
					search();
				}
			}

			@Override
			protected void onPreExecute() {
				loadingDialog.show();
			}
		}.execute();
	}

	// Briefly shows the loading dialog and dismisses it again once the task completes.
	private void requestWindowFocus() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				loadingDialog.show();
			}

			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				loadingDialog.dismiss();
			}
		}.execute();
	}

	private void saveToken(Token token) {
		if (token != null && token.getAccess_token() != null) {
			pref.setPublicToken(token.getAccess_token());
		}
	}

	/**
	 * Checks input, passes the token to the searcher, then starts a task only for a new key.
	 */
	private void search() {
		String key = getInputSearchKey();
		if (key == null || key.length() == 0) {
			toast.showLongToast(R.string.alert_info_empty_input);
			return;
		}

		// The button and token-request paths call search() only after checking that a token
		// exists.
		if (pref.getPublicToken() == null) {
			throw new RuntimeException("token can not be null!");
		} else {
			searcher.setToken(pref.getPublicToken());
		}

		if (isNewKey(key)) {
			searchKey = key;
			// Resetting the position makes SearchTask scroll the new results to the top.
			searcher.setFirstShowItemPosition(0);
			// newTask true shows a loading dialog whose cancel cancels the task.
			startSearchTask(key, true);
		}
	}

	private void showVoiceRecorder() {

		if (!Utils.isNetworkAvailable(getApplicationContext())) {
			Toast.makeText(this, "语音识别需要联网，请您确保网络通畅！", Toast.LENGTH_SHORT).show();
		} else {
			final SharedPreferences mSharedData = getSharedPreferences("VoiceBookSharedData", MODE_PRIVATE);
			// While this flag is true, the tap opens no dialog; it only shows the toast and starts
			// the check below, so a later tap can open the recognizer.
			if (mSharedData.getBoolean("is_authorization_basic", false)) {
				Toast.makeText(this, "语音识别需要联网，请您确保网络通畅！", Toast.LENGTH_SHORT).show();
				// 在后台检查授权，成功后清除该标记
				new Thread() {
					@Override
					public void run() {
						super.run();

						int nRet = HciCloudSys.hciCheckAuth();
						if (0 == nRet) {
							mSharedData.edit().putBoolean("is_authorization_basic", false).commit();
						}
					}
				}.start();

			} else {// 直接显示语音识别对话框

				// The dialog is built once with its listener and reused on later taps.
				if (voiceDialog != null) {
					voiceDialog.show(voiceDialog.getRecogParam(), "");
				} else {
					// 回调类
					JTAsrRecorderDialog.JTAsrListener mJtAsrListener = new JTAsrRecorderDialog.JTAsrListener() {

						@Override
						public void onError(int errorCode, String errorMessage) {
						}

						@Override
						public void onProcess(ArrayList<String> partialResult) {
						}

						// The first recognized text fills the input with the cursor at its end and
						// is searched as if typed.
						@Override
						public void onResult(ArrayList<String> result) {

							if (result != null && result.size() > 0) {
								String text = result.get(0);
								keywordInput.setText(text);
								keywordInput.setSelection(keywordInput.length());
								search();
							} else {
								toast.showLongToast(R.string.recognize_no_result);
							}
						}

					};

					voiceDialog = new VoiceDialog(getParent(), mJtAsrListener);
					voiceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
						}
					});
					voiceDialog.show(voiceDialog.getRecogParam(), "");
				}
			}
		}
	}

	/**
	 * Cancels the running task so only the latest search delivers results; its canceled flag stops
	 * its onPostExecute.
	 */
	private void startSearchTask(String key, boolean newTask) {
		if (searchTask != null) {
			searchTask.cancel();
		}

		searchTask = new SearchTask(newTask, key);
		searchTask.execute();
	}

	/**
	 * The flag from the searcher decides whether the footer shows "no more" or asks for the next
	 * page.
	 */
	public void fillSearchResultList(List<SearchResult> list) {
		List<Book> bookList = convertToBookList(list);
		resultAdapter.setBookList(bookList);
		resultAdapter.notifyDataSetChanged();
		resultAdapter.setLoadOver(searcher.isSearchOver());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_search);
		initData();
		initUIComponents();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(voiceDialog != null) {
			voiceDialog.destroy();
		}
	}

	/**
	 * The back key is consumed so the default handling does not finish this activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Utils.closeInputMethod(this, keywordInput);
			ChannelActivity.getInstance().enterTYbookstore();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		requestWindowFocus();
	}

	/**
	 * Loads one book cover in the background, first from a file cache on external storage named
	 * after the book, otherwise by fetching JSON that holds the cover URL and then downloading the
	 * image. A download goes to a temp file that is renamed into the cache only when complete.
	 */
	class CoverLoadTask extends AsyncTask<String, Void, Bitmap> {
		private boolean canceled;
		private Book book;
		private String coverPath;
		private int width, height;
		private ImageView coverView;

		public CoverLoadTask(ImageView coverView, final Book book, int width, int height) {
			super();
			this.width = width;
			this.height = height;
			this.coverView = coverView;
			this.book = book;
			// The cache directory is created in the constructor, which runs on the main thread.
			File dir = new File(Utils.getSDcardPath() + "/alrilio/VoiceBook/cache/img/");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			coverPath = Utils.getSDcardPath() + "/alrilio/VoiceBook/cache/img/" + book.getBook_name();
			// A name that resolves outside the cache directory, such as one with "../", leaves
			// coverPath null, and doInBackground returns null at once.
			if (!isInsideDir(dir, new File(coverPath))) {
				coverPath = null;
			}
		}

		private boolean isInsideDir(File dir, File file) {
			try {
				String base = dir.getCanonicalPath();
				String target = file.getCanonicalPath();
				// The separator keeps a sibling from matching: base "/sd/img" and target
				// "/sd/img2/a" give false, since "/sd/img2/a" does not start with "/sd/img/".
				return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}

		/**
		 * The flag is set before AsyncTask.cancel, and the read loop and onPostExecute check it,
		 * so work stops even if the thread ignores interruption; repeat calls do nothing.
		 */
		public void cancel() {
			if (!canceled) {
				canceled = true;
				this.cancel(true);
			}
		}

		@Override
		protected Bitmap doInBackground(String... params) {

			Bitmap result = null;
			if (coverPath == null) {
				return result;
			}
			File coverFile = new File(coverPath);
			// A cached file that fails to decode is deleted, so the next load downloads it again.
			if (coverFile.exists()) {
				result = Utils.loadImg(coverPath, width, height);
				if (result == null) {
					coverFile.delete();
				}
			} else {
				String tempPath = coverPath + "_temp";
				FileOutputStream os = null;
				InputStream is = null;
				String imgURL;
				try {
					File tempFile = new File(tempPath);
					// First request: JSON carrying the cover URL; without it the task returns
					// null, and otherwise the URL is stored on the book.
					String uri = TYURLFactory.bookCoverUrl(pref.getPublicToken(), Long.toString(book.getBook_id()));
					URL url = new URL(uri);
					HttpURLConnection con = (HttpURLConnection) url.openConnection();
					String json = Utils.read(con.getInputStream(), "UTF-8");
					ResponseJSONBookCover coverJson = JSON.parseObject(json, ResponseJSONBookCover.class);
					if (coverJson != null && coverJson.getCoverURL() != null) {
						imgURL = coverJson.getCoverURL();
					} else {
						return result;
					}
					book.setCover_path(imgURL);
					url = new URL(imgURL);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.connect();
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						// 得到输入流
						is = connection.getInputStream();
						byte[] buff = new byte[1024];
						os = new FileOutputStream(tempFile);
						int len;
						// The loop stops at end of stream or on cancel; a canceled download is not
						// renamed and its temp path is deleted in finally.
						while ((len = is.read(buff)) != -1 && !canceled) {
							os.write(buff, 0, len);
							os.flush();
						}

						if (!canceled) {
							// Renaming only after the full download means coverPath never holds a
							// partly written image.
							tempFile.renameTo(coverFile);
							result = Utils.loadImg(coverPath, width, height);
						}

					} else {
						is = null;
						os = null;
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					Utils.close(is);
					Utils.close(os);
					Utils.deleteFile(tempPath);
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Bitmap img) {
			// A canceled task leaves the view alone, so a recycled ImageView never shows an
			// earlier book's cover.
			if (img != null && !canceled) {
				coverView.setImageBitmap(img);
			}
		}
	}

	/**
	 * Shows the books plus one footer row that either reports the end of results or calls
	 * loadMore.
	 */
	class SearchResultAdapter extends BaseAdapter {
		/**
		 * Rows alternate two backgrounds by position parity; the second array styles the footer
		 * once loading is over.
		 */
		private final int[] ITEM_COLORS = new int[] { R.drawable.list_item_bg_0, R.drawable.list_item_bg_1 };
		private final int[] ITEM_DISABLE_COLORS = new int[] { R.drawable.list_item_normal_0, R.drawable.list_item_normal_1 };

		private Context context;
		private List<Book> bookList;
		private LayoutInflater inflater;
		protected boolean isLoading;
		protected boolean loadOver;
		/**
		 * Maps each ImageView to its latest cover task; a recycled view rebinding cancels and
		 * replaces its old task.
		 */
		private HashMap<ImageView, CoverLoadTask> taskPool = new HashMap<ImageView, CoverLoadTask>();
		private Drawable defaultBookCover;

		private int coverWidth, coverHeight;

		public SearchResultAdapter(Context context) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			defaultBookCover = context.getResources().getDrawable(R.drawable.default_book);
		}

		public SearchResultAdapter(Context context, List<Book> bookList) {
			this(context);
			this.bookList = bookList;
		}

		@Override
		public final int getCount() {
			// One extra row for the footer: 10 books give 11 rows with the footer at position 10.
			// A null or empty list gives 0 rows, so no footer and no loadMore.
			return bookList == null || bookList.size() == 0 ? 0 : bookList.size() + 1;
		}

		@Override
		public final Object getItem(int position) {
			// The footer position returns null.
			return bookList != null && position <= bookList.size() - 1 ? bookList.get(position) : null;
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(final int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.ty_book_item, null);
			}
			ViewAndDataHolder holder = (ViewAndDataHolder) convertView.getTag();

			if (holder == null) {
				holder = new ViewAndDataHolder();
				holder.bookInfoView = convertView.findViewById(R.id.bookInfoView);
				holder.loadView = convertView.findViewById(R.id.loadView);
				holder.bookName = (TextView) holder.bookInfoView.findViewById(R.id.book_name);
				holder.bookAuthor = (TextView) holder.bookInfoView.findViewById(R.id.book_author);
				holder.bookDescribe = (TextView) holder.bookInfoView.findViewById(R.id.book_desc);
				holder.bookCover = (ImageView) holder.bookInfoView.findViewById(R.id.book_cover);

				holder.alertInfo = (TextView) holder.loadView.findViewById(R.id.alertInfo);
				holder.loadingBar = holder.loadView.findViewById(R.id.loadingBar);
				
				holder.tv_loadErrInfo = (TextView) convertView.findViewById(R.id.tv_loadErrInfo);
				convertView.setTag(holder);
			}

			// Each bind of the footer while results remain and isLoading is false calls loadMore,
			// which here starts a SearchTask that cancels any running one.
			if (position > bookList.size() - 1) {
				holder.bookInfoView.setVisibility(View.GONE);
				holder.loadView.setVisibility(View.VISIBLE);
				holder.book = null;
				
				if (loadOver) {
					holder.alertInfo.setText(R.string.no_more_to_update);
					holder.loadingBar.setVisibility(View.GONE);
					// The modulus uses ITEM_COLORS.length for both arrays; both hold two entries.
					holder.loadView.setBackgroundResource(ITEM_DISABLE_COLORS[position % ITEM_COLORS.length]);
				} else if (!isLoading) {
					loadMore(holder.tv_loadErrInfo, holder.loadView);
				}
			} else {
				holder.bookInfoView.setVisibility(View.VISIBLE);
				holder.loadView.setVisibility(View.GONE);
				holder.tv_loadErrInfo.setVisibility(View.GONE);
				final Book book = bookList.get(position);
				holder.book = book;
				// Html.fromHtml strips markup, and the plain name and author are written back into
				// the Book, so the cover cache file and the preview intent see plain text.
				Spanned span = Html.fromHtml(book.getBook_name());
				book.setBook_name(span.toString());
				holder.bookName.setText(span.toString());
				span = Html.fromHtml(book.getAuthor_name());
				book.setAuthor_name(span.toString());
				holder.bookAuthor.setText(span.toString());
				holder.bookDescribe.setText(book.getDescription());
				// The default cover is set first so a recycled row does not show the previous
				// book's image while the new one loads.
				holder.bookCover.setImageDrawable(defaultBookCover);
				holder.bookInfoView.setBackgroundResource(ITEM_COLORS[position % ITEM_COLORS.length]);
				loadBookCover(holder.bookCover, book, position);
			}

			return convertView;
		}

		/**
		 * Does nothing without a book name or external storage; otherwise cancels the view's old
		 * task before starting a new one.
		 */
		protected void loadBookCover(ImageView coverView, Book book, int position) {
			if (book == null || book.getBook_name() == null || !Utils.isSDcardEnable()) {
				return;
			}

			if (taskPool.containsKey(coverView)) {
				taskPool.get(coverView).cancel();
				taskPool.remove(coverView);
			}

			CoverLoadTask task = new CoverLoadTask(coverView, book, coverWidth, coverHeight);
			task.execute();
			taskPool.put(coverView, task);
		}

		/**
		 * Empty here; initUIComponents overrides it to fetch the next page.
		 */
		protected void loadMore(TextView errorInfo, View loadView) {

		}

		public void setBookList(List<Book> bookList) {
			this.bookList = bookList;
		}

		public void setCoverSize(int width, int height) {
			coverWidth = width;
			coverHeight = height;
		}

		/**
		 * Cached as the row view's tag; book is null on footer rows, which the item click listener
		 * relies on.
		 */
		final class ViewAndDataHolder {

			 TextView bookName;
			 TextView bookAuthor;
			 TextView bookDescribe;
			 ImageView bookCover;
			 TextView alertInfo;
			 View bookInfoView;
			 View loadView;
			 View loadingBar;
			 TextView tv_loadErrInfo;
			 Book book;
		}

		public final void setLoadOver(boolean loadOver) {
			this.loadOver = loadOver;
		}
	}

	/**
	 * Runs searcher.search(key) off the main thread; on success hands the result to
	 * searcher.accept and redisplays the searcher's whole list. showLoadingDialog is true for
	 * new-keyword searches and false for load-more pages.
	 */
	class SearchTask extends AsyncTask<Void, Void, Void> {
		private boolean canceled;
		private boolean showLoadingDialog;
		private ResponseJSONSearchResult searchResult;
		private String key;

		public SearchTask(boolean showLoadingDialog, String key) {
			this.showLoadingDialog = showLoadingDialog;
			this.key = key;
		}

		/**
		 * canceled is checked in onPostExecute, so a replaced or dialog-cancelled task changes
		 * nothing on screen.
		 */
		public void cancel() {
			super.cancel(true);
			canceled = true;
		}

		@Override
		protected Void doInBackground(Void... params) {
			searchResult = searcher.search(key);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (!canceled) {

				if (searchResult == null) {
					toast.showLongToast(R.string.network_not_work_and_check_you_network);
					loadingDialog.dismiss();
					// A failed new search gives back the key of the shown results, so searching
					// the same text again is a new key and runs again.
					if (showLoadingDialog) {
						searchKey = searcher.getKey();
					}
				} else {
					searcher.accept(searchResult);
					fillSearchResultList(searcher.getSearchResultList());
					// The position is 0 only after search() resets it for a new key or before the
					// user scrolls, so load-more pages keep the current scroll.
					if (searcher.getFirstShowItemPosition() == 0) {
						resultList.setSelection(0);
					}
					loadingDialog.dismiss();
				}

			}
		}

		@Override
		protected void onPreExecute() {
			Utils.closeInputMethod(SearchActivity.this, keywordInput);

			if (showLoadingDialog) {

				// The listener is replaced for each new search, so cancelling the dialog cancels
				// only the latest task.
				loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						SearchTask.this.cancel();
					}
				});

				loadingDialog.show();
			}
		}
	}
}
