/*
 * Shows a paged list of books fetched from a book-store server; subclasses change only the list
 * type they request. onCreate builds the views and starts a RequestThread. That thread POSTs a
 * JSON body built from the stored login and the current page, parses the reply, and reports
 * through a RequestListener on its own thread. The callbacks then hop to the main thread through
 * the shared handler before touching any view. BookListAdapter adds a footer row that loads the
 * next page when drawn, and shares startIndex, bookList, path and loadOver with the activity.
 * Tapping a book turns it into a FileDataSet and opens BookPreviewActivity.
 */
package com.alrilio.voicebook.netbook;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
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
import com.alrilio.txboss.account.util.NetRequester.RequestMethod;
import com.alrilio.txboss.json.JSONResponseBase.Error;
import com.alrilio.utils.Utils;
import com.alrilio.voicebook.R;
import com.alrilio.voicebook.netbook.AsyncListContentLoader.ContentCallback;
import com.alrilio.voicebook.netbook.json.JSONBookListResponse;
import com.alrilio.voicebook.netbook.json.JSONBookListResponse.Data;
import com.alrilio.voicebook.netbook.json.JSONTxSubFieldRequest;
import com.alrilio.widget.CustomProgressDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses override getType and may override getUrl, getContentView or getPostBody; the request,
 * parsing and paging flow is shared.
 */
public class TxBookListBaseActivity extends Activity {
    /**
     * These values reach the request's type field through getType; the base getType returns 0,
     * which is none of them.
     */
    protected static final int TYPE_SEARCH = 1;
    protected static final int TYPE_NEW = 2;
    protected static final int TYPE_HOT = 3;
    protected static final int TYPE_FREE = 4;
    protected static final int TYPE_RECOMMEND = 5; // 编辑推荐
    /**
     * Page size, also used to turn the page number in startIndex into a 1-based item offset.
     */
    protected static final int MAX_ITEMS_PER_PAGE = 20;

    /**
     * Created while the activity is constructed, so it posts to the main thread; every listener
     * callback runs on a request thread and goes through it before touching views.
     */
    protected final Handler handler = new Handler();

    /**
     * 1-based number of the next page to fetch, advanced by one after each successful page, from
     * the first load or from the footer.
     */
    protected int startIndex = 1;
    protected PreferenceHelper pref;
    /**
     * Only grows by appending pages and is never cleared in this class, so a retry after a
     * successful page appends the next page rather than replacing the list.
     */
    protected List<BookEntry> bookList;
    /**
     * Server path prefix taken from the last successful first load; item cover paths are appended
     * to it. It is null until that first page arrives.
     */
    protected String path;
    protected View exceptionPrompt; // 网络异常等信息显示界面
    protected TextView promptInfo;
    protected Button retryBtn;
    
    protected BookListAdapter adapter;
    protected ListView bookListView;
    protected CustomProgressDialog loadingDialog;
    protected TextToast toast;
    
    /**
     * Tracks the first-load or retry request only; footer loads use the adapter's own thread and
     * are not seen here.
     */
    private RequestThread requestThread;

    /**
     * bookList exists from construction, so the adapter can count rows before any page arrives.
     */
    public TxBookListBaseActivity() {
        bookList = new ArrayList<BookEntry>();
    }

    /**
     * Sent as the request's type; subclasses return one of the TYPE constants.
     */
    protected int getType() {
        return 0;
    }

    protected String getTag() {
        return this.getClass().getSimpleName();
    }

    /**
     * Built anew on each request thread run, so it picks up the current startIndex and login
     * values. For example, startIndex 1 asks for items from 1, 2 from 21 and 3 from 41, 20 at a
     * time. pref must already be set, which onCreate ensures.
     */
    protected String getPostBody() {
        return new JSONTxSubFieldRequest.Builder() //
                .setAppId(2) //
                .setCmdid(11003) //
                .setTxid(pref.getLoginTXID()) //
                .setEid(pref.getLoginEID()) //
                .setToken(pref.getToken()) //
                .setType(getType()) //
                .setStartIndex((startIndex - 1) * MAX_ITEMS_PER_PAGE + 1) //
                .setItemsPerPage(MAX_ITEMS_PER_PAGE)//
                .toJSON();
    }

    /**
     * Endpoint every RequestThread POSTs to; subclasses may return another.
     */
    protected String getUrl() {
        return "http://bookstore.example:21000";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: getPostBody reads pref, and the request callbacks use the views and
        // adapter from retrieveUIComponents, so both are set up before requestBookList.
        super.onCreate(savedInstanceState);
        toast = new TextToast(this);
        // The dialog is built on the parent activity's context; requestBookList only shows it and
        // starts a request when a parent exists.
        loadingDialog = new CustomProgressDialog(getParent());
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setMessage(getString(R.string.loading));
        pref = PreferenceHelper.getInstance(this);
        setContentView(getContentView());
        retrieveUIComponents();
        requestBookList();
    }

    protected int getContentView() {
        return R.layout.activity_tx_subfield;
    }

    /**
     * Starts a first-load or retry request unless one is live. A cancelled thread that is still
     * alive counts as not running, so a new request can begin at once.
     */
    protected void requestBookList() {
        if (isRequestThreadRunning()) {
            toast.show("列表加载中.请稍等.");
        } else {
            // Registered again on every call, so cancelling the dialog stops the current thread
            // and shows the cancelled prompt with the retry button.
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (isRequestThreadRunning()) {
                        requestThread.cancel();

                        exceptionPrompt.setVisibility(View.VISIBLE);
                        promptInfo.setText("已取消请求");
                    }
                }
            });
            // Without a parent activity nothing is shown and no request starts.
            if (getParent() != null) {
                loadingDialog.show();
                
                requestThread = new RequestThread(new RequestListener() {

                    @Override
                    public void onError(Exception e) {
                        Log.e(getTag(), "" + e);
                        
                        // Interrupts and I/O failures each get their own message; any other
                        // exception is only logged and leaves the dialog up.
                        if (e instanceof InterruptedException) {
                            dismissLoadingDialogAndShowAMessage("已取消请求");
                        } else if (e instanceof IOException) {
                            dismissLoadingDialogAndShowAMessage("网络异常");
                        }
                    }

                    @Override
                    public void onFail(String message) {
                        dismissLoadingDialogAndShowAMessage(message);
                    }

                    @Override
                    public void onSuccess(final JSONBookListResponse response) {
                        final Data data = response.getData();
                        handler.post(new Runnable() {
                            
                            @Override
                            public void run() {
                                // The response is read on the worker thread, but path, the list
                                // and the adapter change only inside this runnable on the main
                                // thread.
                                path = data.getPath();
                                // The page counter advances before the next getPostBody is built,
                                // so the next request asks for the following page.
                                startIndex++;
                                bookList.addAll(response.getData().getItems());
                                // Marks the footer finished once the server's page index reaches
                                // its page count. For example, page 3 of 3 sets it, while page 2
                                // of 3 leaves it false.
                                adapter.loadOver =  data.getPageIndex() >= data.getTotalPages();
                                adapter.notifyDataSetChanged();
                                loadingDialog.dismiss();
                                // A success after an earlier failure hides the error panel again.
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
     * Binds the list, its adapter and the error panel; this must run before any request callback,
     * since they all write to these views.
     */
    protected void retrieveUIComponents() {
        bookListView = (ListView) findViewById(R.id.bookListView);
        adapter = new BookListAdapter();
        bookListView.setAdapter(adapter);
        bookListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                BookListAdapter adapter = (BookListAdapter) parent.getAdapter();
                // Book rows open the preview. The footer retries only while it shows the
                // network-error text; otherwise a load is already running or the list is finished.
                switch (adapter.getItemViewType(position)) {
                case BookListAdapter.TYPE_BOOK:
                    BookEntry item = adapter.getItem(position);
                    toPreviewActivity(item);
                    break;
                case BookListAdapter.TYPE_LOADING:
                    BookListAdapter.ViewHolder holder = (BookListAdapter.ViewHolder) view.getTag();
                    String prompt = holder.prompt.getText().toString();
                    if (getString(R.string.netwrok_not_work).equals(prompt)) {
                        adapter.loadMore(holder);
                    }
                    break;
                default:
                    break;
                }

            }
        });
        // The error panel starts hidden; failures and cancellation show it with their message.
        exceptionPrompt = findViewById(R.id.exceptionPrompt);
        exceptionPrompt.setVisibility(View.GONE);

        promptInfo = (TextView) findViewById(R.id.promptInfo);
        retryBtn = (Button) findViewById(R.id.retryBtn);
        // Retry issues the same request as the first load, for the page currently in startIndex.
        retryBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                requestBookList();
            }
        });
    }

    /**
     * Copies the entry into a FileDataSet and hands it to BookPreviewActivity; a null entry, as
     * getItem returns for the footer, does nothing.
     */
    protected void toPreviewActivity(BookEntry item) {
        if (item != null) {
            FileDataSet newActiveFile = new FileDataSet();
            newActiveFile.mId = item.getId();
            newActiveFile.mName = item.getName();
            newActiveFile.mAuthor = item.getAuthor();
            newActiveFile.mIsDir = false;
            // Local text file under the SD card, named after the book with slashes replaced so the
            // name cannot create subdirectories.
            newActiveFile.mPath = Utils.getSDcardPath() + "/alrilio/VoiceBook/netbook/" + toFileName(newActiveFile.mName) + ".txt";
            // The cover URL is the server path prefix followed by the item's relative cover.
            newActiveFile.mPic = path + item.getCover();
            newActiveFile.mUrl = null;
            newActiveFile.mSize = item.getSize();
            newActiveFile.mAbstruct = item.getSummary();

            newActiveFile.mGoodsId = item.getGoodsId();
            newActiveFile.mExpencetype = item.getExpencetype();
            newActiveFile.mPriceTxMoney = item.getPriceTxMoney();
            newActiveFile.mPriceCredit = item.getPriceCredit();
            newActiveFile.mPriceTxMoneySalesPromotion = item.getPriceTxMoneySalesPromotion();
            newActiveFile.mPromotionStartTime = item.getPromotionStartTime();
            newActiveFile.mPromotionEndTime = item.getPromotionEndTime();
            newActiveFile.mIsPurchared = item.getIsPurchared();
            newActiveFile.mIsPromotion = item.getIsPromotion();
            
            // The hot level is doubled for mRank, so level 3 becomes 6.
            newActiveFile.mRank = item.getHotLevel() * 2;

            Intent intent = new Intent(getParent(), BookPreviewActivity.class);
            intent.putExtra("CurrentFile", newActiveFile);
            startActivity(intent);
        }
    }

    /**
     * Replaces both kinds of slash with underscores; a null name passes through as null.
     */
    private static String toFileName(String name) {
        if (name == null) {
            return null;
        }
        return name.replace('/', '_').replace('\\', '_');
    }

    /**
     * Posts to the main thread because callers run on request threads; it closes the dialog and
     * shows the message both as a toast and in the error panel.
     */
    private void dismissLoadingDialogAndShowAMessage(final String message) {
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

    /**
     * Back is reported as unhandled and super is skipped, so this activity never finishes itself
     * on back; other keys take the default path.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Callbacks fire on the request thread, at most one per run, and none once the thread has been
     * cancelled.
     */
    protected interface RequestListener {

        void onSuccess(JSONBookListResponse response);

        void onError(Exception e);

        void onFail(String text);
    }

    /**
     * Runs one network request per thread; the cancel flag, checked before every callback,
     * silences results that arrive after a cancel.
     */
    protected class RequestThread extends Thread {

        private RequestListener listener;
        
        /**
         * Package-visible so isRequestThreadRunning can treat a cancelled but still alive thread
         * as finished.
         */
        boolean cancel;
        
        public RequestThread(RequestListener listener) {
            if (listener == null) {
                throw new RuntimeException("listener can not be null.");
            }
            this.listener = listener;
        }

        /**
         * The flag is set before interrupting, so the catch blocks already see it and stay silent.
         */
        public void cancel() {
            cancel = true;
            interrupt();    
        }

        @Override
        public void run() {
            // getUrl and getPostBody are called here on the worker thread, so overrides must not
            // touch views.
            NetRequester requester = new NetRequester();

            requester.setUrl(getUrl()) //
                    .setRequestMethod(RequestMethod.POST) //
                    .setEncoding("utf-8") //
                    .setConnectTimeout(60 * 1000) //
                    .setReadTimeout(30 * 1000) //
                    .setPostBody(getPostBody());
            Log.i(getTag(), "" + requester);
            
            try {
                // Blocks until the reply arrives; a cancel during the wait surfaces as one of the
                // exceptions below and is swallowed.
                String result = requester.requestText();
                
                handleResponseText(result);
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
        
        /**
         * Picks one outcome. Unparsable or empty text gives a generic failure, and any data counts
         * as success even if an error is also present. With no data, an error gives the server's
         * message; with neither, a generic failure follows. Cancel is checked first and again
         * before each callback.
         */
        protected void handleResponseText(String text) {
            Log.i(getTag(), "" + text);
            if (cancel) {
                return;
            }
            JSONBookListResponse response = null;
            try {
                // Parse exceptions are swallowed and treated as a null response.
                response = JSON.parseObject(text, JSONBookListResponse.class);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (response == null) {
                if (!cancel) {
                    listener.onFail("加载数据异常");
                }
            } else {
                Error error = response.getError();
                Data data = response.getData();
                if (data != null) {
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
    }
    
    protected boolean isRequestThreadRunning() {
        return requestThread != null && requestThread.isAlive() && !requestThread.cancel;
    }

    /**
     * Rows are the books plus one trailing footer. Drawing the footer loads the next page, and
     * loadOver switches it to an end-of-list prompt.
     */
    protected class BookListAdapter extends BaseAdapter {
        private static final int TYPE_BOOK = 0;
        private static final int TYPE_LOADING = 1;
        private static final int TYPE_COUNT = 2;

        /**
         * Alternating row backgrounds, picked by position parity.
         */
        private int[] ITEM_COLORS = new int[] {
                R.drawable.list_item_bg_0,
                R.drawable.list_item_bg_1 };

        private LayoutInflater inflater = (LayoutInflater) TxBookListBaseActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        private AsyncListContentLoader mContentLoader;
        private Drawable defaultBookImage;
        private boolean loadOver;
        /**
         * Kept apart from requestThread, so footer loads and retry loads are guarded separately.
         */
        private Thread loadMoreThread;

        public BookListAdapter() {
            super();
            mContentLoader = new AsyncListContentLoader(TxBookListBaseActivity.this.getBaseContext());
            defaultBookImage = getResources().getDrawable(R.drawable.default_book);
        }

        @Override
        public int getCount() {
            // For example, 20 books give 21 rows with the footer at position 20. An empty list
            // gives no rows, so there is no footer and no auto-load before the first page.
            return bookList != null && bookList.size() != 0 ? bookList.size() + 1
                    : 0;
        }

        @Override
        public BookEntry getItem(int position) {
            // Returns null for the footer position, which callers check for.
            return bookList != null && position < bookList.size() ? bookList.get(position)
                    : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            int type;
            // Any position past the books is the footer.
            if (bookList != null && position < bookList.size()) {
                type = TYPE_BOOK;
            } else {
                type = TYPE_LOADING;
            }
            return type;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            switch (getItemViewType(position)) {
            case TYPE_LOADING:
                convertView = getLoadingItemView(position, convertView);
                break;
            case TYPE_BOOK:
                convertView = getBookItemView(position, convertView);
                break;
            default:
                break;
            }
            return convertView;
        }

        private View getLoadingItemView(int position, View convertView) {
            if (null == convertView) {
                convertView = inflater.inflate(R.layout.tx_bookstore_loading_item, null);
                ViewHolder holder = new ViewHolder();
                holder.loadingBar = (ProgressBar) convertView.findViewById(R.id.id_online_book_request_pro);
                holder.prompt = (TextView) convertView.findViewById(R.id.id_online_book_request_tip);
                convertView.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();

            // Show the end-of-list prompt, or load the next page unless a network error is shown
            if (loadOver) {
                holder.loadingBar.setVisibility(View.GONE);
                holder.prompt.setText(R.string.no_more_to_update);
            } else {
                // The error text doubles as a state marker: while it is shown, redraws do not
                // retry and only a tap on the footer does.
                String prompt = holder.prompt.getText().toString();
                if (!getString(R.string.netwrok_not_work).equals(prompt)) {
                    loadMore(holder);
                }
            }
            return convertView;
        }

        /**
         * Shows the loading state at once, then starts a thread only if none is alive, so repeated
         * redraws of the footer do not send duplicate requests.
         */
        private void loadMore(final ViewHolder holder) {
            holder.loadingBar.setVisibility(View.VISIBLE);
            holder.prompt.setText(R.string.loading_more);

            if (loadMoreThread == null || !loadMoreThread.isAlive()) {
                loadMoreThread = new RequestThread(new RequestListener() {

                    // Shared by onError and onFail: both show the same network-error prompt, which
                    // also stops automatic retries.
                    private Runnable promptConnectError = new Runnable() {

                        @Override
                        public void run() {
                            holder.loadingBar.setVisibility(View.GONE);
                            holder.prompt.setText(R.string.netwrok_not_work);
                        }
                    };

                    @Override
                    public void onSuccess(final JSONBookListResponse response) {
                        final Data data = response.getData();
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                // Unlike the first load, this leaves path and the error panel as
                                // they are.
                                startIndex++;
                                loadOver = data.getPageIndex() >= data.getTotalPages();
                                bookList.addAll(data.getItems());
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }

                    @Override
                    public void onError(Exception e) {
                        handler.post(promptConnectError);
                    }

                    @Override
                    public void onFail(String text) {
                        handler.post(promptConnectError);
                    }
                });
                loadMoreThread.start();
            }
        }

        /**
         * Binds one book row, reusing the holder stored in the view's tag when the row is
         * recycled.
         */
        private View getBookItemView(final int position, View convertView) {
            if (null == convertView) {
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

            // Set data for view
            BookEntry entry = getItem(position);
            if (entry != null) {
                holder.authorView.setText(entry.getAuthor());
                holder.nameView.setText(entry.getName());
                holder.description.setText(entry.getSummary());
                // Promotional items show the sale price or the free label next to the struck-out
                // original. For example, sale 5 and original 10 show "5天行币" and a struck "10天行币".
                if (entry.isPromption()) {
                    if (entry.getPriceTxMoneySalesPromotion() == 0) { // 打折免费
                        holder.free.setVisibility(View.VISIBLE);
                        holder.newPrice.setVisibility(View.GONE);
                    } else { // 打折非免费
                        holder.free.setVisibility(View.GONE);
                        holder.newPrice.setVisibility(View.VISIBLE);
                        holder.newPrice.setText(entry.getPriceTxMoneySalesPromotion() + "天行币");
                    }
                    holder.oldPrice.setVisibility(View.VISIBLE);
                    holder.oldPrice.setText(entry.getPriceTxMoney() + "天行币");
                    // Replaces the paint's flags with strike-through plus anti-aliasing; a
                    // recycled row keeps them, but oldPrice is hidden for non-promotion items.
                    holder.oldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                } else {
                    if (entry.getPriceTxMoney() == 0) { // 非打折免费
                        holder.free.setVisibility(View.VISIBLE);
                        holder.oldPrice.setVisibility(View.GONE);
                        holder.newPrice.setVisibility(View.GONE);
                    } else { // 非打折非免费
                        holder.free.setVisibility(View.GONE);
                        holder.oldPrice.setVisibility(View.GONE);
                        holder.newPrice.setVisibility(View.VISIBLE);
                        holder.newPrice.setText(entry.getPriceTxMoney() + "天行币");
                    }
                    
                }
                holder.description.setText(entry.getSummary());
                ContentCallback callback = new ContentCallback() {

                    @Override
                    public void imageLoaded(Drawable imageDrawable, String imageUrl) {
                        // A recycled row shows only the cover of its last binding.
                        if (holder.imageView != null && imageDrawable != null && holder.imageView.getTag() == this) {
                            holder.imageView.setImageDrawable(imageDrawable);
                        }
                    }
                };
                // The callback is stored as the image's tag so imageLoaded can tell whether the
                // row was rebound in the meantime.
                holder.imageView.setTag(callback);
                Drawable drawable = mContentLoader.loadDrawable(path
                                + entry.getCover(), callback,
                                entry.getName());
                // With no drawable ready yet, the default cover shows until the callback replaces
                // it.
                if (drawable == null) {
                    holder.imageView.setImageDrawable(defaultBookImage);
                } else {
                    holder.imageView.setImageDrawable(drawable);
                }
            }

            // position & 1 alternates between 0 and 1, so even rows use bg_0 and odd rows use
            // bg_1.
            holder.bookItem.setBackgroundResource(ITEM_COLORS[position & 1]);
            return convertView;
        }

        /**
         * One holder type for both row kinds: book rows fill the item fields, and the footer fills
         * loadingBar and prompt.
         */
        private class ViewHolder {

            // Item view
            View bookItem;
            ImageView imageView;
            TextView nameView;
            TextView authorView;
            TextView description;
            TextView oldPrice;
            TextView newPrice;
            TextView free;

            // Loading
            ProgressBar loadingBar;
            TextView prompt;
        }
    }
}
