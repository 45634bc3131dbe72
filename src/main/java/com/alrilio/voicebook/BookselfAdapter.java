/*
 * Backs the bookshelf grid from a list of HistoryReadingSet entries, binding each one to a cover,
 * a title and a read-progress line. A cover is looked up by book name, first in a small in-memory
 * cache and on a miss in the SD card image folder. A book without a cover gets one of five default
 * covers, picked at random and remembered per name, with its name drawn on top and shortened to
 * fit two lines. Entries with no file path are bound as invisible cells. The name-keyed caches
 * persist across setBookList calls.
 */
package com.alrilio.voicebook;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrilio.utils.Utils;
import com.alrilio.voicebook.utils.HistoryReadingSet;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class BookselfAdapter extends BaseAdapter {
    /** 最多缓存的图片数量 */
    private final static int MAX_CACHE_SIZE = 9;

    /**
     * Indexed at random for books without a cover image; the index is stored per name in
     * mRandomBookCoverIndexMap, so a book keeps the same default cover each time its cell is
     * bound.
     */
    private final static int[] DEFAULT_BOOK_COVER = new int[] {
            R.drawable.default_book_cover_1, R.drawable.default_book_cover_2,
            R.drawable.default_book_cover_3, R.drawable.default_book_cover_4,
            R.drawable.default_book_cover_5 };

    /** 在无封面图的书籍封面显示的书名的最大宽度 */
    private final static int BOOK_NAME_MAX_WIDTH = 60;// dip
    private final static int BOOK_NAME_MAX_LINES = 2;

    private final static int BOOK_MARGIN = 12;// dip

    private Map<String, Integer> mRandomBookCoverIndexMap = new HashMap<String, Integer>();
    private Context mContext;
    private List<HistoryReadingSet> mListHistoryReading;
    private LayoutInflater mInflater;
    /**
     * Insertion-ordered cache of at most MAX_CACHE_SIZE covers. Hits do not reorder it, so the
     * oldest-loaded entry is evicted first.
     */
    private LinkedList<DrawableEntry> coverCache = new LinkedList<BookselfAdapter.DrawableEntry>();
    /**
     * Maps a book name to its shortened text from adjustBookName, so the measuring runs once per
     * name.
     */
    private HashMap<String, String> cacheName = new HashMap<String, String>();
    private Random random = new Random();
    private final int leftMargin;
    private final int rightMargin;

    public BookselfAdapter(Context context) {
        this(context, new ArrayList<HistoryReadingSet>());
    }

    public BookselfAdapter(Context context, List<HistoryReadingSet> list) {
        mContext = context;
        leftMargin = Utils.dip2px(mContext, BOOK_MARGIN);
        rightMargin = leftMargin;
        mListHistoryReading = list;
        mInflater = LayoutInflater.from(context);

        coverCache.clear();
        cacheName.clear();
    }

    /**
     * Walks the name one character at a time and measures the current line with the TextView's
     * paint. Each overflow starts a new line at the overflowing character, and an overflow on the
     * last allowed line switches to ellipsis mode. The last line, from begin, is then trimmed from
     * the end of the whole name until it plus "..." fits. Example with 20 px per character,
     * maxWidth 120 and "..." measuring 30: a 15-character name overflows at i=7 (begin becomes 6)
     * and at i=13, so end shrinks from 15 to 10 and the result is the first 10 characters plus
     * "...".
     */
    private String adjustBookName(TextView tv, final String bookName, int maxLines) {
        boolean needEllipses = false;// 是否需要省略书名的一部分

        int maxWidth = Utils.dip2px(mContext, BOOK_NAME_MAX_WIDTH);
        TextPaint paint = tv.getPaint();
        int lineNum = 0, begin = 0;
        final int length = bookName.length();
        for (int i = 1; i <= length; i++) {
            String line = bookName.substring(begin, i);
            if (paint.measureText(line) > maxWidth) {
                lineNum++;
                if (lineNum < maxLines) {
                    begin = i - 1;
                    // measure the current character again on the new line
                    i--;
                } else {
                    // The character that overflowed the last line does not fit, even when it is
                    // the name's last one.
                    needEllipses = true;
                    break;
                }
            }
        }

        // A name that never overflows the last line is returned unchanged.
        String result = bookName;

        if (needEllipses) {
            String suffix = "...";
            int end = length;
            while (paint.measureText(bookName.substring(begin, end) + suffix) > maxWidth) {
                end--;
            }
            result = bookName.substring(0, end) + suffix;
        }

        return result;
    }

    /**
     * Returns the cached cover on a hit. On a miss it first evicts from the front until there is
     * room for one entry, before knowing whether the load will succeed. It then scans the image
     * folder for a file whose name, minus its last extension, equals imgName, and caches the
     * drawable only if it loaded. With 9 entries cached, a miss removes 1, so the list holds at
     * most 9 after adding. Returns null when the SD card is unavailable, the folder is missing or
     * no file matches.
     */
    private Drawable getCacheDrawable(String imgName) {
        // if exist, return it
        for (DrawableEntry de : coverCache) {
            if (de.imageName.equals(imgName)) {
                return de.img;
            }
        }

        // if not exist, try to load
        Drawable drawable = null;
        int size = coverCache.size();
        // clean up
        if (size >= MAX_CACHE_SIZE) {
            int needRemove = size - MAX_CACHE_SIZE + 1;
            for (int i = 0; i < needRemove; ++i) {
                coverCache.removeFirst();
            }
        }

        if (Utils.isSDcardEnable()) {
            File file = new File(Utils.getSDcardPath() + "/alrilio/VoiceBook/cache/img/");
            if (file.exists()) {
                File[] arrayFile = file.listFiles();
                if (arrayFile != null) {
                    for (File f : arrayFile) {
                        String name = f.getName();
                        int position = name.lastIndexOf(".");
                        // position > 0 keeps a name that starts with its only dot, such as
                        // ".cover", whole instead of reducing it to an empty name.
                        if (position > 0) {
                            name = name.substring(0, position);
                        }
                        if (name.equals(imgName)) {
                            drawable = Drawable.createFromPath(f.getAbsolutePath());
                            break;
                        }
                    }

                    if (drawable != null) {
                        coverCache.addLast(new DrawableEntry(imgName, drawable));
                    }
                }
            }
        }

        return drawable;
    }

    /**
     * Returns the first non-directory child of root whose name, with everything from its last dot
     * removed, equals name. Returns null if root is null, missing or has no match. Unlike
     * getCacheDrawable, a leading dot is stripped here too, so ".cover" compares as the empty
     * string.
     */
    public static File getSubFileByName(File root, String name) {
        File subFile = null;

        if (root != null && root.exists()) {
            File[] arrayFile = root.listFiles();
            for (File f : arrayFile) {
                if (!f.isDirectory()) {
                    String curName = f.getName();
                    int pos = curName.lastIndexOf(".");
                    if (pos != -1) {
                        curName = curName.substring(0, pos);
                    }
                    if (curName.equals(name)) {
                        subFile = f;
                        break;
                    }
                }
            }
        }

        return subFile;
    }

    @Override
    public int getCount() {
        return mListHistoryReading.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position, not the HistoryReadingSet at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final HistoryReadingSet item = mListHistoryReading.get(position);
        ViewHolder holder;

        // View-holder reuse: the child views are looked up only when a row is inflated, and on
        // recycling they are read back from the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.book_item, null);
            holder = new ViewHolder();

            holder.ivBookCover = (ImageView) convertView.findViewById(R.id.id_iv_book_cover);
            holder.tvNoCoverBookTitle = (TextView) convertView
                    .findViewById(R.id.id_tv_no_cover_book_title);
            holder.tvBookTitle = (TextView) convertView.findViewById(R.id.id_tv_book_title);
            holder.tvBookReadProgress = (TextView) convertView
                    .findViewById(R.id.id_tv_book_read_progress);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // An entry without a file path still takes up a cell but is hidden; INVISIBLE keeps its
        // space in the layout, unlike GONE.
        if (item.getFilePath() == null) {
            convertView.setVisibility(View.INVISIBLE);
        } else {
            convertView.setVisibility(View.VISIBLE);

            final String bookName = item.getBookName();

            // setImage
            Drawable drawBookCover = getCacheDrawable(bookName);

            if (drawBookCover != null) {
                holder.tvNoCoverBookTitle.setVisibility(View.INVISIBLE);
            } else {
                holder.tvNoCoverBookTitle.setVisibility(View.VISIBLE);

                Integer index = mRandomBookCoverIndexMap.get(bookName);

                // The first time a name is bound it draws an index in 0..4 and stores it, so later
                // binds reuse the same cover.
                if (index == null) {
                    index = random.nextInt(DEFAULT_BOOK_COVER.length);
                    mRandomBookCoverIndexMap.put(bookName, index);
                }

                drawBookCover = mContext.getResources().getDrawable(DEFAULT_BOOK_COVER[index]);

                // The shortened name is measured once, with the paint of whichever holder's
                // TextView first shows that book.
                String adjustName = cacheName.get(bookName);
                if (adjustName == null) {
                    adjustName = adjustBookName(holder.tvNoCoverBookTitle, bookName,
                            BOOK_NAME_MAX_LINES);
                    cacheName.put(bookName, adjustName);
                }
                holder.tvNoCoverBookTitle.setText(adjustName);
            }

            holder.ivBookCover.setImageDrawable(drawBookCover);

            // setText
            holder.tvBookTitle.setText(bookName);
            long readTime = item.getReadTime();
            float readRate = item.getReadRate();

            String pString;
            // A positive read time shows the rate as a percentage after the "read" text. Zero or
            // less shows the not-yet-read text instead.
            if (readTime > 0) {
                pString = mContext.getString(R.string.text_done_read) + Utils.doubleToPercentage(readRate);
            } else {
                pString = mContext.getString(R.string.text_yet_to_read);
            }

            holder.tvBookReadProgress.setText(pString);
        }

        return convertView;
    }

    /**
     * Replaces the list reference and refreshes. The cover, random-index and name caches are kept
     * because they are keyed by book name.
     */
    public void setBookList(List<HistoryReadingSet> list) {
        mListHistoryReading = list;
        notifyDataSetChanged();
    }

    class ViewHolder {
        ImageView ivBookCover;
        TextView tvNoCoverBookTitle;
        TextView tvBookTitle;
        TextView tvBookReadProgress;
    }

    private class DrawableEntry {
        Drawable img;
        String imageName;

        public DrawableEntry(String name, Drawable img) {
            imageName = name;
            this.img = img;
        }
    }
}
