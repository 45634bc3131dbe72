/*
 * Adapter for the online book list. Each book row shows name, author, description and a cover, and
 * a non-empty list gets one extra last row. That row either triggers loading the next page through
 * loadMore or shows that nothing more is available. Covers load in one CoverLoadTask per row,
 * reading a cached file on external storage or downloading it first; taskPool keeps one task per
 * ImageView so a recycled row cancels the previous book's load. The caller owns the list, sets the
 * end flag with setLoadOver and the decode size with setCoverSize, and calls notifyDataSetChanged
 * after changing data.
 */
package com.alrilio.voicebook.tianyi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alrilio.utils.Utils;
import com.alrilio.voicebook.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 天翼图书列表的适配器。列表不为空时最后多一项：还有更多时显示它就加载下一页（由子类的 loadMore 加载），
 * 没有更多时显示“没有更多了”。封面缓存在SD卡的 cache/img 下，以书名为文件名。
 */
public class BookAdapter extends BaseAdapter {
    /**
     * Alternating row backgrounds: positions 0, 2, 4 use the first, and 1, 3, 5 the second.
     */
    private static final int[] ITEM_COLORS = { R.drawable.list_item_bg_0, R.drawable.list_item_bg_1 };
    /**
     * Appended to the path from Utils.getSDcardPath; each cover file inside is named after its
     * book.
     */
    private static final String COVER_DIR = "/alrilio/VoiceBook/cache/img/";

    /** 正在加载下一页，由子类在 loadMore 中设置和清除 */
    protected boolean isLoading;

    private Context context;
    private ArrayList<Book> books;
    private LayoutInflater inflater;
    private Drawable defaultBookCover;
    /**
     * Read only when the last row is drawn, so setLoadOver takes effect on that row's next redraw.
     */
    private boolean loadOver;
    /**
     * Decode size passed to Utils.loadImg; both values are 0 until setCoverSize is called.
     */
    private int coverWidth, coverHeight;
    /**
     * Keyed by the recycled ImageView; starting a load for the same view cancels and replaces that
     * view's earlier task.
     */
    private HashMap<ImageView, CoverLoadTask> taskPool = new HashMap<ImageView, CoverLoadTask>();

    /**
     * @param list 显示的图书，调用者改变它后调用 notifyDataSetChanged
     */
    public BookAdapter(Context context, ArrayList<Book> list) {
        this.context = context;
        this.books = list;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        defaultBookCover = context.getResources().getDrawable(R.drawable.default_book);
    }

    @Override
    public int getCount() {
        // An empty list shows no rows at all, not even the last row, so loadMore never fires for
        // it; 20 books give 21 rows.
        return books.size() == 0 ? 0 : books.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // The extra last row has no book, so callers get null for it.
        return position < books.size() ? books.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The holder is built once per inflated view and reused through the tag, so findViewById
        // is not repeated on every bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ty_book_item, null);
            ViewAndDataHolder holder = new ViewAndDataHolder();
            holder.bookInfoView = convertView.findViewById(R.id.bookInfoView);
            holder.bookName = (TextView) holder.bookInfoView.findViewById(R.id.book_name);
            holder.bookAuthor = (TextView) holder.bookInfoView.findViewById(R.id.book_author);
            holder.bookDescribe = (TextView) holder.bookInfoView.findViewById(R.id.book_desc);
            holder.bookCover = (ImageView) holder.bookInfoView.findViewById(R.id.book_cover);
            holder.loadView = convertView.findViewById(R.id.loadView);
            holder.alertInfo = (TextView) holder.loadView.findViewById(R.id.alertInfo);
            holder.loadingBar = holder.loadView.findViewById(R.id.loadingBar);
            holder.tv_loadErrInfo = (TextView) convertView.findViewById(R.id.tv_loadErrInfo);
            convertView.setTag(holder);
        }
        ViewAndDataHolder holder = (ViewAndDataHolder) convertView.getTag();

        // For the last row, loadOver takes precedence; while isLoading is true the row is left as
        // it is, so loadMore is not started twice.
        if (position >= books.size()) { // 最后一项
            holder.book = null;
            holder.bookInfoView.setVisibility(View.GONE);
            if (loadOver) {
                holder.loadView.setVisibility(View.VISIBLE);
                holder.tv_loadErrInfo.setVisibility(View.GONE);
                holder.loadingBar.setVisibility(View.GONE);
                holder.alertInfo.setText(R.string.no_more_to_update);
            } else if (!isLoading) {
                holder.loadView.setVisibility(View.VISIBLE);
                holder.tv_loadErrInfo.setVisibility(View.GONE);
                holder.loadingBar.setVisibility(View.VISIBLE);
                holder.alertInfo.setText(R.string.data_loading);
                // Runs during getView, so the next page is requested as soon as the last row is
                // drawn; the subclass must set isLoading to avoid repeat calls on later redraws.
                loadMore(holder.tv_loadErrInfo, holder.loadView);
            }
        } else {
            Book book = books.get(position);
            holder.book = book;
            holder.bookInfoView.setVisibility(View.VISIBLE);
            holder.loadView.setVisibility(View.GONE);
            holder.tv_loadErrInfo.setVisibility(View.GONE);
            holder.bookName.setText(book.getBook_name());
            holder.bookAuthor.setText(book.getAuthor_name());
            holder.bookDescribe.setText(book.getDescription());
            holder.bookInfoView.setBackgroundResource(ITEM_COLORS[position % ITEM_COLORS.length]);
            // The default cover is set before the asynchronous load, so a recycled row never shows
            // the previous book's cover while waiting.
            holder.bookCover.setImageDrawable(defaultBookCover);
            loadBookCover(holder.bookCover, book);
        }
        return convertView;
    }

    /**
     * 显示最后一项时加载下一页，由子类实现。失败时隐藏 loadView，在 loadErrInfo 中显示原因。
     */
    protected void loadMore(TextView loadErrInfo, View loadView) {
    }

    /**
     * 是否已没有更多的图书，下次显示最后一项时生效
     */
    public void setLoadOver(boolean over) {
        this.loadOver = over;
    }

    /** 封面图片的尺寸（像素） */
    public void setCoverSize(int width, int height) {
        coverWidth = width;
        coverHeight = height;
    }

    private void loadBookCover(ImageView coverView, Book book) {
        // Without a name there is no cache file name, and without external storage there is
        // nowhere to cache, so the default cover stays.
        if (book.getBook_name() == null || !Utils.isSDcardEnable()) {
            return;
        }
        // 复用的视图取消上一本书的封面加载
        CoverLoadTask previous = taskPool.remove(coverView);
        if (previous != null) {
            // Cancelling also sets the task's flag, so a late result cannot overwrite the cover of
            // the book the row now shows.
            previous.cancel();
        }
        CoverLoadTask task = new CoverLoadTask(coverView, book);
        taskPool.put(coverView, task);
        task.execute();
    }

    /**
     * 列表项的视图和它显示的图书，设为列表项的tag；最后一项的 book 为null
     */
    public static class ViewAndDataHolder {
        /**
         * Public so code holding a row view can read its book through getTag; null for the last
         * row.
         */
        public Book book;
        View bookInfoView, loadView, loadingBar;
        TextView bookName, bookAuthor, bookDescribe, alertInfo, tv_loadErrInfo;
        ImageView bookCover;
    }

    /**
     * 从缓存文件或网络加载封面。没有封面URL时先请求 get_content_cover 取得URL，图片先写入临时文件，
     * 完整后才改名为缓存文件。
     */
    private class CoverLoadTask extends AsyncTask<Void, Void, Bitmap> {
        private boolean canceled;
        private ImageView coverView;
        private Book book;
        private String coverPath;

        CoverLoadTask(ImageView coverView, Book book) {
            this.coverView = coverView;
            this.book = book;
            // Creates the cache folder up front so the download can write its temporary file
            // there.
            File dir = new File(Utils.getSDcardPath() + COVER_DIR);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The book name is the file name, so two books with the same name share one cached
            // cover.
            coverPath = Utils.getSDcardPath() + COVER_DIR + book.getBook_name();
            // 书名中含有 "../" 之类时路径会落在缓存目录之外，这时不缓存封面
            try {
                // The separator is appended so that a path under a sibling folder such as "img2"
                // does not count as inside "img".
                if (!new File(coverPath).getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    coverPath = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                coverPath = null;
            }
        }

        /**
         * The flag is set before cancel(true), so the download loop and onPostExecute see it even
         * if the thread ignores the interrupt.
         */
        void cancel() {
            if (!canceled) {
                canceled = true;
                cancel(true);
            }
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            if (coverPath == null) {
                return null;
            }
            File coverFile = new File(coverPath);
            // Only a missing cache file triggers a download; an existing file is decoded as it is.
            if (!coverFile.exists()) {
                download(coverFile);
            }
            Bitmap result = coverFile.exists() ? Utils.loadImg(coverPath, coverWidth, coverHeight) : null;
            if (result == null) {
                coverFile.delete(); // 无法解码的缓存下次重新下载
            }
            return result;
        }

        private void download(File coverFile) {
            String imgURL = book.getCover_path();
            // Without a stored URL, the cover request is made first; a parse failure or a missing
            // URL ends the download with no file written.
            if (imgURL == null) {
                String url = TYURLFactory.bookCoverUrl(TYSharedHelper.getPublicToken(context),
                        Long.toString(book.getBook_id()));
                try {
                    ResponseJSONBookCover cover = JSON.parseObject(TYNetTask.httpGet(url), ResponseJSONBookCover.class);
                    imgURL = cover == null ? null : cover.getCoverURL();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                if (imgURL == null) {
                    return;
                }
                book.setCover_path(imgURL);
            }
            File tempFile = new File(coverPath + "_temp");
            InputStream is = null;
            FileOutputStream os = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(imgURL).openConnection();
                // Any status other than 200 writes no file, so doInBackground returns null and the
                // default cover stays.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    is = connection.getInputStream();
                    os = new FileOutputStream(tempFile);
                    byte[] buff = new byte[1024];
                    int len;
                    // The loop also stops once cancel sets the flag; the partial temporary file is
                    // then never renamed and is deleted in finally.
                    while ((len = is.read(buff)) != -1 && !canceled) {
                        os.write(buff, 0, len);
                    }
                    // Closed before the rename so every written byte is in the temporary file when
                    // it takes the cache name.
                    os.close();
                    if (!canceled) {
                        tempFile.renameTo(coverFile);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                Utils.close(is);
                Utils.close(os);
                // Runs in every case; after a successful rename there is no temporary file left to
                // delete.
                tempFile.delete();
            }
        }

        @Override
        protected void onPostExecute(Bitmap img) {
            // canceled covers the case where the row was reused for another book after this task
            // began.
            if (img != null && !canceled) {
                coverView.setImageBitmap(img);
            }
        }
    }
}
