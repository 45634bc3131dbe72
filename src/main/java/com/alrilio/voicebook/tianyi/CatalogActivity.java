/*
 * Shows a two-level browser: the catalogs of one channel from a remote reading API, then paged
 * books of the chosen catalog, and a preview screen when a book is tapped. At startup it reuses an
 * access token stored in shared preferences, or requests a new one, and then loads the catalogs.
 * Picking a catalog resets paging and loads the first page; the book adapter's loadMore hook
 * appends later pages. Each response that parses is saved as a JSON file keyed by catalog id and
 * start offset, and each request's onLoadBegin reads that file first. listState records which list
 * is visible, so the Back key and tab broadcasts can return to catalogs.
 */
package com.alrilio.voicebook.tianyi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alrilio.utils.Utils;
import com.alrilio.voicebook.R;
import com.alrilio.widget.CustomProgressDialog;
import com.alrilio.widget.TextToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class CatalogActivity extends Activity{
	
	private static final String CLIENT_ID = "YOUR_CLIENT_ID";
	private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
	private static final String GRANT_TYPE = "client_credentials";
	private static final String REQUEST_URL_PUBLIC_TOKEN = "http://api.189read.com/oauth/token";
	private static final String REQUEST_URL_CATALOG_LIST = "http://api.189read.com/api/query_channel_catalog.json";
	private static final String CHANNEL_ID = "1";
	private static final String REQUEST_URL_CATALOG_BOOK_LIST = "http://api.189read.com/api/query_catalog_content_list.json";
	/**
	 * Sent unchanged as the cover_size parameter of every book-list request.
	 */
	protected String cover_size = "2";
	/**<b>响应数据的编码为utf-8</b> */
	public static final String ENCODING = "UTF-8";
	/**
	 * 缓存文件前缀：channel_catalog<br><br>
	 * 缓存文件命名为
	 * <b>CACHE_CATELOG_PREFIX + ".json"</b>
	 * 
	 */
	private static final String CACHE_CATELOG_PREFIX = "channel_catalog";
	/**
	 * 缓存文件前缀：catalog_content_list<br><br>
	 * 缓存文件命名为
	 * <b>CACHE_CATELOG_CONTENT_PREFIX + "_目录id_请求数据的起始索引项.json"</b>
	 * 
	 */
	private static final String CACHE_CATELOG_CONTENT_PREFIX = "catalog_content_list";
	
	/**公共请求令牌*/
	private Token publicToken;
	
	
	/**
	 * Preferences file VoiceBookSharedData; it keeps the public access token under
	 * key_token_public so a later launch can skip the token request.
	 */
	private SharedPreferences sharedData;
	
	private TextToast toast;
	
	/**
	 * Root of all cached JSON responses; cache readers and writers both build their file paths
	 * from it, so it must be set before any request starts.
	 */
	private File listInfoCacheDir;
	
	private BookAdapter bookAdapter;
	
	/**
	 * Backing list shared with BookAdapter. It is cleared on each catalog tap and appended by both
	 * the first-page request and loadMore, so its size is always the next start offset.
	 */
	private ArrayList<Book> bookList = new ArrayList<Book>();
	
	/**
	 * Backing list shared with CatalogAdapter; filled by requestCatalogList when a catalog list is
	 * obtained.
	 */
	private ArrayList<Catalog> catalogList = new ArrayList<Catalog>();
	
	private CatalogAdapter catalogAdapter;
	
	/**
	 * Set on every catalog tap; the book request URL and the book cache file name both read its
	 * id, so it must be non-null before requestBookList or loadMore runs.
	 */
	private Catalog selectedCatalog;
	
	private ListView listViewCategories;
	
	private ListView listViewBooks;
	
	private View alertInfoView;
	
	private TextView alertInfoTextView;
	
	private Button retryBtn;
	
	private CustomProgressDialog loadingDialog;
	
	/**
	 * Starts as LIST_STATE_UNKNOW until the catalog list first loads; in that state onKeyDown
	 * falls through to the default Back handling.
	 */
	private int listState = -1;
	
	private static final int LIST_STATE_CATELOG = 0;
	
	private static final int LIST_STATE_BOOK = 1;
	
	private static final int LIST_STATE_UNKNOW = -1;
	
	/**
	 * First visible catalog row at the moment a catalog is picked.
	 */
	private int savedCatelogIndex;
	
	/**
	 * Value of the start parameter and part of the book cache key: 0 for the first page, then
	 * bookList.size(), e.g. 20 after one full page of 20.
	 */
	protected int requestStartPosition;
	
	/**
	 * Written by the scroll listeners of both lists with the first visible row, and used to
	 * restore the book list position after data is appended.
	 */
	private int listItemStartIndex;
	
	/**
	 * Page size sent as count. A page shorter than this marks the book list as fully loaded, e.g.
	 * 13 results < 20 sets load-over.
	 */
	protected int fetch_count = 20;
	
	/**
	 * Cover size in pixels from a dimension resource, truncated to int and handed to BookAdapter.
	 */
	private int coverWidth;
	
	private int coverHeight;
	
	//listView列表项背景对应的资源集
	private static final int[] ITEM_COLORS = {R.drawable.list_item_bg_0 , R.drawable.list_item_bg_1};
	
	private static final int[] catalog_icons = {R.drawable.catalog_short_story ,
		R.drawable.catalog_sweet_younghood ,
		R.drawable.catalog_social_sciences_teach ,
		R.drawable.catalog_kung_fu_novel , 
		R.drawable.catalog_business , 
		R.drawable.catalog_science_fiction , 
		R.drawable.catalog_time_travel , 
		R.drawable.catalog_history_military , 
		R.drawable.catalog_fashion_life ,
		R.drawable.catalog_game , 
		R.drawable.catalog_modern_metropolis ,
		R.drawable.catalog_romantic ,
		R.drawable.catalog_famous_books ,
		R.drawable.catalog_movie ,
		R.drawable.catalog_biography ,
		R.drawable.catalog_officialdom ,
		R.drawable.catalog_fantasy} ;
	
	
	
	/**
	 * 
	 * 列表数据项适配器
	 * 
	 *
	 */
	class CatalogAdapter extends BaseAdapter{

		/**
		 * Same list instance the activity fills, so notifyDataSetChanged shows new catalogs
		 * without reassigning the list.
		 */
		private ArrayList<Catalog> catelogList;
		
		private LayoutInflater inflater;
		
		/**
		 * Maps catalog names, as the server returns them, to icon drawables.
		 */
		private HashMap<String, Integer> iconMap = new HashMap<String, Integer>();

		/**
		 * Fills the icon map once per adapter; lookups use the exact catalog name text.
		 */
		public CatalogAdapter(Context context , ArrayList<Catalog> catelogList){
			this.catelogList = catelogList;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			iconMap.put("短篇小品", R.drawable.catalog_short_story);
			iconMap.put("甜美青春", R.drawable.catalog_sweet_younghood);
			iconMap.put("社科教育", R.drawable.catalog_social_sciences_teach);
			iconMap.put("武侠仙侠", R.drawable.catalog_kung_fu_novel);
			iconMap.put("经管励志", R.drawable.catalog_business);
			iconMap.put("悬疑科幻", R.drawable.catalog_science_fiction);
			iconMap.put("穿越幻想", R.drawable.catalog_time_travel);
			iconMap.put("历史军事", R.drawable.catalog_history_military);
			iconMap.put("生活时尚", R.drawable.catalog_fashion_life);
			iconMap.put("竞技游戏", R.drawable.catalog_game);
			iconMap.put("现代都市", R.drawable.catalog_modern_metropolis);
			iconMap.put("浪漫言情", R.drawable.catalog_romantic);
			iconMap.put("中外名著", R.drawable.catalog_famous_books);
			iconMap.put("影视剧本", R.drawable.catalog_movie);
			iconMap.put("纪实传记", R.drawable.catalog_biography);
			iconMap.put("官场职场", R.drawable.catalog_officialdom);
			iconMap.put("玄幻奇幻", R.drawable.catalog_fantasy);
		}

		@Override
		public int getCount() {
			return catelogList.size();
		}

		@Override
		public Object getItem(int position) {
			return catelogList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on each call.
			View itemView = inflater.inflate(R.layout.catalog_item, null);
			TextView nameTextView = (TextView) itemView.findViewById(R.id.catelog_name);
			ImageView iconImageView = (ImageView) itemView.findViewById(R.id.catelog_icon);
			nameTextView.setText(catelogList.get(position).getCatalog_name());
			// The icon is chosen by the exact catalog name now shown; a name not in the map leaves
			// the image view as inflated.
			if(iconMap.containsKey(nameTextView.getText()))
				iconImageView.setImageResource(iconMap.get(nameTextView.getText()));
			// The Catalog is stored as the row tag; catelogItemClickListener reads it back from
			// the clicked view.
			itemView.setTag(catelogList.get(position));
			return itemView;
		}
		
	}
	
	
	/**
	 * 广播接收器
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		// Returns to the catalog list when a tab-choose broadcast names a different tab. The tab
		// id is compared with this class's simple name, so the broadcast for this tab leaves the
		// current list in place.
		@Override
		public void onReceive(Context context, Intent intent) {
			if(null != intent){
				String action = intent.getAction();
				String tabId = intent.getStringExtra(ChannelActivity.EXTRA_TAB_ID);
				//当广播过来的tab id不为本窗口对应的tab id时返回目录列表
				if (ChannelActivity.ACTION_TAB_CHOOSE.equals(action) && !CatalogActivity.this.getClass().getSimpleName().equals(tabId) ) {
					backToCatalogList();
				}
			}
		}
	};
	
	/**
	 * Only swaps visibility and state; bookList and the paging fields keep their values until the
	 * next catalog tap resets them.
	 */
	private void backToCatalogList(){
		listViewBooks.setVisibility(ListView.GONE);
		listViewCategories.setVisibility(ListView.VISIBLE);
		listState = LIST_STATE_CATELOG;
	}
	
	/**
	 * 异常提示信息按钮监听-请求公共令牌
	 */
	View.OnClickListener requestPublicTokenListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			// Retry starts again from the token request, which on success goes on to request the
			// catalog list.
			hideAlertInfoView();
			requestPublicToken();
		}
	};
	
	/**
	 * 异常提示信息按钮监听-隐藏异常信息提示界面
	 */
	View.OnClickListener requestRankBooksListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			// Only hides the alert view; no request is repeated.
			hideAlertInfoView();
		}
	};
	
	/**
	 * 分类目录列表项监听
	 */
	AdapterView.OnItemClickListener catelogItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
			// The tag is the Catalog set by CatalogAdapter.getView; a null tag leaves paging
			// untouched.
			Catalog catalog = (Catalog) view.getTag();
			selectedCatalog = catalog;
			if(null != catalog){
				savedCatelogIndex = listViewCategories.getFirstVisiblePosition();
				// Resetting the list and both indices makes the first request use start=0, read
				// and write the cache file ending in _0, and open the list at its top.
				bookList.clear();
				listItemStartIndex = 0;
				requestStartPosition = 0;
				requestBookList();
			}
		}
	};
	
	AdapterView.OnItemClickListener bookItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
			// The tag is the holder that BookAdapter sets; rows without a holder or a book do
			// nothing.
			BookAdapter.ViewAndDataHolder holder = (BookAdapter.ViewAndDataHolder) view.getTag();
			if(null != holder && null != holder.book){
				Intent intent = new Intent(CatalogActivity.this, TYBookPreviewActivity.class);
				// The Book goes into the Intent as an extra, so Book must be serializable or
				// parcelable for this call to compile.
				intent.putExtra(TYBookPreviewActivity.INTENT_EXTRA_BOOK, holder.book);
				startActivity(intent);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ty_catelog);
		sharedData = getSharedPreferences("VoiceBookSharedData", MODE_PRIVATE);
		// Views and the cache directory are set up before any request, because the request
		// callbacks touch both.
		initUIComponents();
		initListInfoCacheDir();
		registBroadcast();
		// Only the access token string is restored into a new Token; without a stored value a
		// fresh token is requested first.
		String access_token = sharedData.getString("key_token_public", null);
		if (null == access_token) {
			requestPublicToken();
		} else {
			publicToken = new Token();
			publicToken.setAccess_token(access_token);
			requestCatalogList();
		}
	}
	
	private void registBroadcast(){
		IntentFilter filter =  new IntentFilter();
		filter.addAction(ChannelActivity.ACTION_TAB_CHOOSE);
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		registerReceiver(receiver, filter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In the book list, Back returns to catalogs and is consumed. In the catalog list it
		// returns false and is not handled here. In the unknown state the default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(listState == LIST_STATE_BOOK){
				backToCatalogList();
				return true;
			}else if (listState == LIST_STATE_CATELOG) {
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 隐藏异常信息提示界面
	 */
	private void hideAlertInfoView() {
		alertInfoView.setVisibility(View.GONE);
	}
	
	private void initListInfoCacheDir() {
		// Lives under the app's private files directory; mkdir creates only this last level.
		listInfoCacheDir = new File(getFilesDir() , "BookListInfo");
		if(!listInfoCacheDir.exists()){
			listInfoCacheDir.mkdir();
		}
	}
	
	/**
	 * 获取选择的目录对象
	 */
	public Catalog getSelectedCatelog(){
		return this.selectedCatalog;
	}
	
	
	private void initUIComponents(){
		
		// getDimension gives pixels as a float; the cast drops the fraction.
		coverWidth = (int) getResources().getDimension(R.dimen.book_cover_width);
		coverHeight = (int) getResources().getDimension(R.dimen.book_cover_height);
		
		toast = new TextToast(this);
		toast.setAvailable(true);
		toast.setPrintText(false);
		
		listViewCategories = (ListView) findViewById(R.id.id_category_listView);
		listViewCategories.setOnItemClickListener(catelogItemClickListener);
		
		listViewBooks = (ListView) findViewById(R.id.id_book_listView);
		listViewBooks.setOnItemClickListener(bookItemClickListener);
		
		alertInfoView = findViewById(R.id.alertInfoView);
		alertInfoTextView = (TextView) findViewById(R.id.alertInfoTextView);
		retryBtn = (Button) findViewById(R.id.retry);
		alertInfoView.setVisibility(View.GONE);

		// Uses the parent activity as context, which is non-null only when this activity is
		// embedded in another.
		loadingDialog = new CustomProgressDialog(getParent());

		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setMessage(getString(R.string.data_loading));
		
		bookAdapter = new BookAdapter(this , bookList){

			@Override
			protected void loadMore(final TextView loadErrInfo , final View loadView) {
				isLoading = true;
				requestStartPosition = bookList.size();
				String requestURL = generateBookListRequestURL();
				new TYNetTask(requestURL){
					
					ArrayList<Book> list;
					
					@Override
					protected void onPostExecute(String result) {
						isLoading = false;
						// A failed page shows the error inside the list's loading views instead of
						// the dialog, so the books already shown stay.
						if(null == list){
							loadView.setVisibility(View.GONE);
							loadErrInfo.setVisibility(View.VISIBLE);
							loadErrInfo.setText(R.string.netwrok_not_work);
						}else{
							bookList.addAll(list);
							// A short page tells the adapter no more pages exist, so loadMore
							// stops being triggered.
							bookAdapter.setLoadOver(list.size() < fetch_count);
							bookAdapter.notifyDataSetChanged();
							listViewBooks.setSelection(listItemStartIndex);
						}
					}
					
					@Override
					protected void onLoadOver(String result) {
						try {
							ResponseJSONBooks rjs = JSON.parseObject(result, ResponseJSONBooks.class);
							if (null != rjs) {
								// The raw response text is cached, and only when it held a book
								// list.
								list = rjs.getBookList();
								if(null != list)
									cacheBooklistInfo(result, selectedCatalog.getCatalog_id(), requestStartPosition);
							}
						} catch (Exception e) {
						}
					}
					
					@Override
					protected boolean onLoadBegin() {
						// Reads the cache for the same catalog and offset. A missing or unparsable
						// file returns false, through either a null parse result or the caught
						// exception.
						String localData = getCacheBookInfo(selectedCatalog.getCatalog_id(), requestStartPosition);
						try {
							ResponseJSONBooks rjs = JSON.parseObject(localData, ResponseJSONBooks.class);
							if (null == rjs) {
								return false;
							}else{
								list = rjs.getBookList();
							}
						} catch (Exception e) {
							return false;
						}
						return true;
					}
				}.execute();
			}
			
		};
		// Cover size must be set before the adapter is attached and draws rows.
		bookAdapter.setCoverSize(coverWidth, coverHeight);
		catalogAdapter = new CatalogAdapter(this, catalogList);
		listViewCategories.setAdapter(catalogAdapter);
		// Both lists write the same field, so it holds the first visible row of whichever list
		// scrolled last.
		listViewCategories.setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
				
			}

			@Override
			public void onScroll(AbsListView arg0, int firstVisiblePosition,int visibleItemCount, int totalItemCount) {
				listItemStartIndex = firstVisiblePosition;
			}
			
		});
		listViewBooks.setAdapter(bookAdapter);
		listViewBooks.setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
				
			}

			@Override
			public void onScroll(AbsListView arg0, int firstVisiblePosition,int visibleItemCount, int totalItemCount) {
				listItemStartIndex = firstVisiblePosition;
			}
			
		});
		
	}
	
	/**
	 * Builds a dashed light-gray line drawable, 480 by 2 pixels, with 4-pixel dashes and 2-pixel
	 * gaps.
	 */
	private Drawable getCatalogListDivider(){
		GradientDrawable line = new GradientDrawable();
		line.setShape(GradientDrawable.LINE);
		line.setSize(480, 2);
		line.setStroke(2, Color.LTGRAY, 4f, 2f);
		return line;
	}
	
	
	
	/**
	 * 请求公共令牌
	 */
	protected void requestPublicToken(){
		// The token request has no cache hook; the token lives only in the field and in
		// preferences.
		String publicTokenURL = generatePublicTokenRequestURL();
		new TYNetTask(publicTokenURL) {
			
			@Override
			protected void onPostExecute(String result) {
				// A null token means the response was missing or did not parse. On success the
				// token is committed to preferences before the catalog request, whose callbacks
				// then handle the still-shown dialog.
				if(null == publicToken){
					loadingDialog.dismiss();
					// Clearing the cancel listener keeps a finished task's handler from firing on
					// a later dialog cancel.
					loadingDialog.setOnCancelListener(null);
					alertInfo(getString(R.string.network_anomaly));
				} else {
					sharedData.edit().putString("key_token_public", publicToken.getAccess_token()).commit();
					requestCatalogList();
				}
			}
			
			@Override
			protected void onPreExecute() {
				// Cancelling the dialog cancels this task and shows the manual-cancel message with
				// a retry button.
				loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						cancel();
						loadingDialog.setOnCancelListener(null);
						String manualCancel = getString(R.string.manual_cancel);
						alertInfo(manualCancel);
					}
				});
				loadingDialog.show();
			}
			
			private void alertInfo(String msg) {
				alertInfoView.setVisibility(View.VISIBLE);
				alertInfoTextView.setText(msg);
				retryBtn.setOnClickListener(requestPublicTokenListener);
			}
			
			@Override
			protected void onLoadOver(String result) {
				try{
					// Parse failures are swallowed, leaving publicToken as it was.
					publicToken = JSON.parseObject(result , Token.class);
				}catch (Exception e) {
				}
			}
		}.execute();
		
	}

	/**
	 * 请求目录列表
	 */
	private void requestCatalogList(){
		
		String requestURL = generateCatalogListRequestURL();
		new TYNetTask(requestURL){
			
			ArrayList<Catalog> list;
			
			@Override
			protected void onPostExecute(String result) {
				// A null list means neither the cache nor the response produced catalogs.
				if(null == list){
					loadingDialog.dismiss();
					loadingDialog.setOnCancelListener(null);
					alertInfo(getString(R.string.network_anomaly));
				}else{
					// The state becomes catalog only once catalogs are obtained, which turns on
					// the custom Back handling.
					listState = LIST_STATE_CATELOG;
					catalogList.addAll(list);
					catalogAdapter.notifyDataSetChanged();
					listViewCategories.setVisibility(ListView.VISIBLE);
					listViewBooks.setVisibility(ListView.GONE);
					loadingDialog.dismiss();
					loadingDialog.setOnCancelListener(null);
				}
			}
			
			@Override
			protected void onPreExecute() {
				loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						cancel();
						loadingDialog.setOnCancelListener(null);
						String manualCancel = getString(R.string.manual_cancel);
						alertInfo(manualCancel);
					}
				});
				loadingDialog.show();
			}
			
			@Override
			protected void onLoadOver(String result) {
				try {
					// A successful response is cached whole, so later launches can read catalogs
					// from the single cache file.
					ResponseJSONCatelogs rjc = JSON.parseObject(result, ResponseJSONCatelogs.class);
					if(null != rjc){
						list = rjc.getCatelogList();
						if(null != list)
							cacheCatelogInfo(result);
					}
				} catch (Exception e) {
				}
			}
			
			@Override
			protected boolean onLoadBegin() {
				// The catalog cache has one fixed file with no expiry check, so any parsable file
				// written earlier fills list here.
				String content = getCacheCatelogInfo();
				try {
					ResponseJSONCatelogs rjc = JSON.parseObject(content, ResponseJSONCatelogs.class);
					if(null == rjc){
						return false;
					}else{
						list = rjc.getCatelogList();
					}
				} catch (Exception e) {
					return false;
				}
				return true;
			}
			
			// Retry is wired to the token request, so a retry fetches a new token before the
			// catalogs.
			private void alertInfo(String msg) {
				alertInfoView.setVisibility(View.VISIBLE);
				alertInfoTextView.setText(msg);
				retryBtn.setOnClickListener(requestPublicTokenListener);
			}
			
		}.execute();
	
	}
	
	/**
	 * Loads the first page for selectedCatalog, using the offsets that catelogItemClickListener
	 * has just zeroed.
	 */
	private void requestBookList(){
		String requestURL = generateBookListRequestURL();
		new TYNetTask(requestURL){
			
			ArrayList<Book> list;
			
			@Override
			protected void onPostExecute(String result) {
				// On failure only a toast appears, and the catalog list stays visible with
				// listState unchanged.
				if(null == list){
					loadingDialog.dismiss();
					loadingDialog.setOnCancelListener(null);
					toast.showLongToast(getString(R.string.network_anomaly));
				}else{
					listState = LIST_STATE_BOOK;
					bookList.addAll(list);
					bookAdapter.setLoadOver(list.size() < fetch_count);
					listViewCategories.setVisibility(ListView.GONE);
					listViewBooks.setVisibility(ListView.VISIBLE);
					// Restores listItemStartIndex, zeroed by the catalog tap unless a scroll has
					// changed it since.
					listViewBooks.setSelection(listItemStartIndex);
					bookAdapter.notifyDataSetChanged();
					loadingDialog.dismiss();
					loadingDialog.setOnCancelListener(null);
				}
			}
			
			@Override
			protected void onPreExecute() {
				loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						// Cancelling here only cancels the task; no alert view is shown.
						cancel();
					}
				});
				loadingDialog.show();
			}
			
			@Override
			protected void onLoadOver(String result) {
				try {
					ResponseJSONBooks rjs = JSON.parseObject(result, ResponseJSONBooks.class);
					if(null != rjs){
						list = rjs.getBookList();
						// The cache key uses the same catalog id and start offset that the request
						// URL was built from.
						if(null != list)
							cacheBooklistInfo(result, selectedCatalog.getCatalog_id(), requestStartPosition);
					}
				} catch (Exception e) {
				}
			}
			
			@Override
			protected boolean onLoadBegin() {
				String localData = getCacheBookInfo(selectedCatalog.getCatalog_id(), requestStartPosition);
				try {
					ResponseJSONBooks rjs = JSON.parseObject(localData, ResponseJSONBooks.class);
					if (null == rjs) {
						return false;
					}else{
						list = rjs.getBookList();
					}
				} catch (Exception e) {
					return false;
				}
				return true;
			}
			
		}.execute();
	}
	
	
	
	
	/**
	 * 缓存目录信息
	 */
	private void cacheCatelogInfo(String content){
		// Writes the catalog response to one fixed file, replacing any earlier content.
		FileOutputStream out = null;
		File cacheFile = null;
		try{
			cacheFile = new File(listInfoCacheDir, CACHE_CATELOG_PREFIX + ".json");
			cacheFile.createNewFile();
			out = new FileOutputStream(cacheFile);
			out.write(content.getBytes(ENCODING));
			out.flush();
		}catch (Exception ex) {
			ex.printStackTrace();
			// A failed write deletes the partial file, so a truncated JSON is never read back as
			// cache.
			if (cacheFile.exists()) {
				cacheFile.delete();
			}
		}finally{
			if(out != null)
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}
	
	/**
	 * 缓存目录的书籍列表信息
	 */
	private void cacheBooklistInfo(String content , long catalog_id , int requestStart){
		FileOutputStream out = null;
		File cacheFile = null;
		try{
			StringBuilder sb = new StringBuilder(CACHE_CATELOG_CONTENT_PREFIX);
			sb.append("_");
			sb.append(catalog_id);
			sb.append("_");
			sb.append(requestStart);
			sb.append(".json");
			cacheFile = new File(listInfoCacheDir, sb.toString());
			cacheFile.createNewFile();
			out = new FileOutputStream(cacheFile);
			out.write(content.getBytes(ENCODING));
			out.flush();
		}catch (Exception ex) {
			ex.printStackTrace();
			if (cacheFile.exists()) {
				cacheFile.delete();
			}
		}finally{
			if(out != null)
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}
	
	/**
	 * 从缓存文件上获取目录信息
	 */
	private String getCacheCatelogInfo(){
		// Returns null when the file is absent or cannot be read; callers treat null as a cache
		// miss.
		String result = null;
		FileInputStream is = null;
		File cacheFile = new File(listInfoCacheDir, CACHE_CATELOG_PREFIX + ".json");
		if(cacheFile.exists()){
			try{
				is = new FileInputStream(cacheFile);
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				// Collects every chunk before decoding once, so multi-byte UTF-8 characters split
				// across 1024-byte reads still decode correctly.
				byte[] buffer = new byte[1024];
				int len = 0;
				while((len = is.read(buffer)) != -1){
					bout.write(buffer, 0, len);
				}
				result = new String(bout.toByteArray(), ENCODING);
			}catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(null != is){
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * 从缓存文件上获取目录书籍列表信息
	 */
	private String getCacheBookInfo(long catalog_id , int requestStart){
		// Builds the same file name as cacheBooklistInfo; returns null when that page was never
		// cached or reading fails.
		String result = null;
		FileInputStream is = null;
		StringBuilder sb = new StringBuilder(CACHE_CATELOG_CONTENT_PREFIX);
		sb.append("_");
		sb.append(catalog_id);
		sb.append("_");
		sb.append(requestStart);
		sb.append(".json");
		File cacheFile = new File(listInfoCacheDir , sb.toString());
		if(cacheFile.exists()){
			try{
				is = new FileInputStream(cacheFile);
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len = 0;
				while((len = is.read(buffer)) != -1){
					bout.write(buffer, 0, len);
				}
				result = new String(bout.toByteArray(), ENCODING);
			}catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(null != is){
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * 创建请求公共令牌的URL
	 */
	private String generatePublicTokenRequestURL(){
		// Client-credentials request; all three values go to Utils.generateURL with ENCODING.
		HashMap<String , String> params = new HashMap<String, String>();
		params.put("client_id" , CLIENT_ID);
		params.put("client_secret" , CLIENT_SECRET);
		params.put("grant_type" , GRANT_TYPE);
		return Utils.generateURL(REQUEST_URL_PUBLIC_TOKEN, params, ENCODING);
	}
	
	/**
	 * 创建目录数据请求URL
	 * 
	 * @return 完整的请求路径
	 */
	private String generateCatalogListRequestURL(){
		HashMap<String , String> params = new HashMap<String, String>();
		// Needs publicToken to be set, which onCreate or the token request ensures first.
		params.put("access_token" , publicToken.getAccess_token());
		params.put("channel_id" , CHANNEL_ID);
		return Utils.generateURL(REQUEST_URL_CATALOG_LIST, params, ENCODING);
	}
	
	/**
	 * 创建目录书籍数据请求URL
	 * 
	 * @return 完整的请求路径
	 */
	private String generateBookListRequestURL(){
		HashMap<String , String> params = new HashMap<String, String>();
		params.put("access_token" , publicToken.getAccess_token());
		// Needs both selectedCatalog and publicToken; start and count give the page window, e.g.
		// start 20, count 20.
		params.put("catalog_id" , ""+selectedCatalog.getCatalog_id());
		params.put("cover_size" , cover_size);
		params.put("start" , Integer.toString(requestStartPosition));
		params.put("count" , Integer.toString(fetch_count));
		return Utils.generateURL(REQUEST_URL_CATALOG_BOOK_LIST, params, ENCODING);
	}
	
	/**
	 * 目录数据封装类
	 * 
	 * <br>
	 * 为了方便JSON数据转化为实体类对象，必须向如下格式才能是为目录实体类的集合：<br>
	 * {"response": { "catalog_list": [...] }}<br>
	 * 其中...为任意多个Catelog实体类JSON串数据<br>
	 * 不可向如下格式<br>
	 * [ {...}, {...}, {...} ]<br>
	 * 
	 *
	 */
	static class ResponseJSONCatelogs{
		/**
		 * Mirrors the top-level response object; fastjson fills it through the setter.
		 */
		private Response response;
		/**
		 * Gives null when the response object is missing, so callers need only one null check.
		 */
		public ArrayList<Catalog> getCatelogList(){
			return null == response? null : response.getCatalog_list();
		}
		
		public Response getResponse() {
			return response;
		}
		public void setResponse(Response response) {
			this.response = response;
		}

		/**
		 * Field and accessor names match the catalog_list JSON key so the parser can bind it.
		 */
		static class Response{
			private ArrayList<Catalog> catalog_list;

			public ArrayList<Catalog> getCatalog_list() {
				return catalog_list;
			}

			public void setCatalog_list(ArrayList<Catalog> catalog_list) {
				this.catalog_list = catalog_list;
			}
			
		}
	}
	
	
}
