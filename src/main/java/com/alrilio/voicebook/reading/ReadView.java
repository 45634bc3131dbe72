/*
 * Pages a text file inside a three-item ViewPager whose items are image views showing bitmaps of
 * the previous, current and next page, with the middle item as the resting position. Page bounds
 * are byte offsets into the file: a page is built by decoding text from an offset, breaking it
 * into lines that fit the text width and keeping maxLines of them, and its end offset is recovered
 * by re-encoding the kept lines. scrollTo notices when a swipe or a nextPage/prePage scroll
 * reaches an outer item. It then shifts the three pages' offsets, lines and bitmaps by one, reads
 * and draws the new neighbour, and snaps back to the middle. refreshReadingPosition takes a byte
 * span being spoken, redraws it in the track color and turns the page when the span leaves the
 * current page. setWindowParams must run before setTextSize, and both before init, because line
 * breaking and the line count use the sizes they set; bitmaps exist only after onSizeChanged.
 */
package com.alrilio.voicebook.reading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrilio.utils.FileEncodingUtils;
import com.alrilio.utils.Utils;
import com.alrilio.voicebook.R;
import com.alrilio.voicebook.utils.HistoryReadingSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The pager always holds exactly three items, and the view keeps the middle one selected between
 * turns so that a left and a right neighbour are both ready.
 */
public class ReadView extends ViewPager {
	/**
	 * Values for setState: refreshReadingPosition turns the page with an animated scroll in
	 * STATE_RUN and immediately, without animation, in STATE_STOP.
	 */
	public static final int STATE_STOP = 0;
	public static final int STATE_RUN = 1;
	private final String TAG = "ReadView";
	/**
	 * Number of bytes stepped back per read when searching for the previous page; in multi-byte
	 * encodings these bytes hold fewer characters.
	 */
	private final int MAX_PRE_LENGTH = 1000;
	/**
	 * Number of characters read per chunk when filling a page forward; chunks are added until the
	 * decoded text breaks into enough lines.
	 */
	private final int MAX_CURR_LENGTH = 500;

	private int mViewHeight = 0;
	private int mViewWidth = 0;
	private long mFilePosition;

	/**
	 * Width and height of the text area in pixels, set by setWindowParams; line breaking and the
	 * full-line test measure against mTextWidth.
	 */
	private int mTextWidth;
	private int mTextHeight;
	private File mTextFile;
	// 当前显示的位置
	private long currentPageStartPosition;
	/**
	 * Byte offsets into the file, each page spanning [start, end). The next start equals the
	 * current end after every read, while the previous end can run past the current start when
	 * readPreviousPageContent fills a short last line.
	 */
	private long currentPageEndPosition;
	private long previousPageStartPosition;
	private long nextPageEndPosition;
	private long nextPageStartPosition;
	private long previousPageEndPosition;
	// 满页需要的行数
	private int maxLines;
	/**
	 * Lines of each page in display order. A line that ended at a newline keeps its '\n', so the
	 * lines join back into the decoded text and their byte sizes add up to file offsets.
	 */
	private ArrayList<String> currentPageLines = new ArrayList<String>();
	// 当前显示的上一页
	private ArrayList<String> previousPageLines = new ArrayList<String>();

	// 当前显示的下一页
	private ArrayList<String> nextPageLines = new ArrayList<String>();

	private HistoryReadingSet mReadingSet;
	/**
	 * Page background bitmap, stretched over the whole page whenever a page bitmap is drawn; set
	 * through setBackgroundResource.
	 */
	private Bitmap mBackgroudDrawable;
	private int mTextColor;
	/**
	 * Color of the spoken span in drawTextByLine and of the middle credit segment in
	 * drawBottomInfo.
	 */
	private int mTrackColor;

	/**
	 * Rendered pages shown by the three image views; created in onSizeChanged and handed between
	 * slots when the pages rotate.
	 */
	private Bitmap mBmpCurrentPage = null;
	private Bitmap mBmpPrePage = null;
	private Bitmap mBmpNextPage = null;

	/**
	 * Battery level, used as a fraction of the battery icon's inner width in drawTopInfo.
	 */
	private float batteryCap;

	private Context mContext;
	private boolean isInited;
	/**
	 * Pixel sizes converted from dp once in the constructor: TOP_HEIGHT and BOTTOM_HEIGHT are the
	 * header and footer bands, the margins frame the text area, and PAGE_LINE_SPACING is added
	 * between lines.
	 */
	private final int TOP_HEIGHT;
	private final int BOTTOM_HEIGHT;
	private final int PAGE_MARGIN_LEFT;
	private final int PAGE_MARGIN_TOP;
	private final int PAGE_MARGIN_RIGHT;
	private final int PAGE_MARGIN_BOTTOM;
	private final int PAGE_LINE_SPACING;
	private static final int PAGE_HEADER_BOTTOM_COLOR = 0xff7f7f7f;
	private TextView textView;

	private int state;

	public ReadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		this.isInited = false;

		TOP_HEIGHT = Utils.dip2px(mContext, 20);
		BOTTOM_HEIGHT = Utils.dip2px(mContext, 20);
		PAGE_MARGIN_LEFT = Utils.dip2px(mContext, 18);
		PAGE_MARGIN_TOP = Utils.dip2px(mContext, 10);
		PAGE_MARGIN_RIGHT = Utils.dip2px(mContext, 18);
		PAGE_MARGIN_BOTTOM = Utils.dip2px(mContext, 18);
		PAGE_LINE_SPACING = Utils.dip2px(mContext, 9);

		// The three image views are created once and reused for every page; only their bitmaps
		// change.
		this.firstPage = new ImageView(mContext);
		this.secondPage = new ImageView(mContext);
		this.thirdPage = new ImageView(mContext);

		ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		firstPage.setLayoutParams(vlp);
		secondPage.setLayoutParams(vlp);
		thirdPage.setLayoutParams(vlp);

		@SuppressWarnings("unchecked")
		final List<ImageView> list = new ArrayList() {
			{
				add(firstPage);
				add(secondPage);
				add(thirdPage);
			}
		};
		this.setAdapter(new PagerAdapter() {

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				container.removeView(list.get(position));
			}

			@Override
			public int getCount() {
				return list.size();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View v = list.get(position);
				container.addView(v);
				return v;
			}

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}

		});
		// This TextView is not added to the layout here; it only supplies the Paint used to
		// measure and draw text, so font size and color changes go through it.
		this.textView = new TextView(mContext);
		try {
			// If the font asset cannot be loaded, the exception is printed and the paint keeps its
			// default typeface.
			Typeface mFace = Typeface.createFromAsset(
					this.mContext.getResources().getAssets(), "fzlth_gbk.ttf");
			this.textView.getPaint().setTypeface(mFace);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Splits text into display lines with Paint.breakText against mTextWidth, ending a line early
	 * at each '\n' and keeping the newline in that line. Because the lines are consecutive
	 * substrings, joined together they give back the input. Example with a wide text area:
	 * "ab\ncd" gives b = 5 and a newline at index 2, so the lines are "ab\n" and "cd".
	 */
	private ArrayList<String> breakLine(String unbreakLine, int width) {
		ArrayList<String> alLineText = new ArrayList<String>();
		char[] charsBuf = unbreakLine.toCharArray();
		int len = charsBuf.length;
		int j = 0;
		int nStart = 0;

		// indexOf tracks the next newline at or after j; j and nStart both mark where the
		// unconsumed text starts.
		int indexOf = unbreakLine.indexOf('\n', 0);
		while (j < len) {
			int b = getPaint().breakText(charsBuf, nStart, len - nStart,
					mTextWidth, null);
			// A newline that falls inside the chunk that would fit ends the line there instead of
			// at the width limit.
			if (indexOf != -1 && indexOf < b + j) {
				// 有回车换行符
				String str = unbreakLine.substring(nStart, indexOf + 1);
				alLineText.add(str);

				nStart = indexOf + 1;
				j = indexOf + 1;
				indexOf = unbreakLine.indexOf('\n', j);
				continue;
			}
			j = b + j;
			// Clamps the end so the final short chunk does not run past the string.
			int count = j > len ? len : j;

			String str = unbreakLine.substring(nStart, count);
			nStart = count;

			alLineText.add(str);

		}
		return alLineText;
	}

	/*
	 * 画底部信息 百分比等
	 */
	private void drawBottomInfo(Canvas canvas, float floatPercent) {

		// The percentage is right-aligned in the footer band, with its baseline centred by
		// averaging text size and band height below the header and text area. For example, 10 px
		// text and a 40 px band give rateY = 25 + TOP_HEIGHT + mTextHeight.
		int rateTextSize = Utils.dip2px(mContext, 10);
		Paint paint = new Paint(getPaint());
		paint.setTextSize(rateTextSize);
		paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
		paint.setColor(PAGE_HEADER_BOTTOM_COLOR);
		// Formatted with two decimals, so 37.5 becomes "37.50%".
		String rStr = String.format("%.2f", floatPercent) + "%";
		int rateWidth = (int) paint.measureText(rStr);
		int rateX = mViewWidth - rateWidth - PAGE_MARGIN_RIGHT;
		int rateY = ((rateTextSize + BOTTOM_HEIGHT) >> 1) + TOP_HEIGHT + mTextHeight;
		canvas.drawText(rStr, rateX, rateY, paint);

		// The credit text size is the free width between the left margin and the percentage,
		// divided by 30.
		paint.setTextSize((rateX - PAGE_MARGIN_LEFT) / 30);
		String str1 = "语音合成技术由";
		float tmpWidth1 = paint.measureText(str1);
		String str2 = "捷通华声灵云";
		float tmpWidth2 = paint.measureText(str2);

		canvas.drawText(str1, PAGE_MARGIN_LEFT, rateY, paint);
		canvas.drawText("提供   灵云科技 源自清华 服务全球", PAGE_MARGIN_LEFT
				+ tmpWidth1 + tmpWidth2, rateY, paint);

		// The middle segment is drawn last, in the track color, after the first segment's measured
		// width; the third segment's x already skips both widths.
		paint.setColor(mTrackColor);
		canvas.drawText(str2, PAGE_MARGIN_LEFT + tmpWidth1, rateY, paint);
	}

	/**
	 * draw current page
	 * 
	 * @param canvas
	 */
	private void drawCurrentPage(Canvas canvas) {
		// The percentage is the page's start offset over the file's byte length, so a start of
		// 5000 in 20000 bytes shows 25.00%. Once the page end reaches the length, the footer shows
		// 100.
		float rate;
		if (mBackgroudDrawable != null) {
			Rect srcRect = new Rect(0, 0, mBackgroudDrawable.getWidth(),
					mBackgroudDrawable.getHeight());

			Rect dstRect = new Rect(0, 0, mViewWidth, mViewHeight);
			canvas.drawBitmap(mBackgroudDrawable, srcRect, dstRect, new Paint());
		}
		if (isInited) {
			drawTextByLine(canvas, currentPageLines, currentPageStartPosition);
			float floatPercent = (currentPageStartPosition * 1.0f / mReadingSet
					.getTextLength()) * 100.0f;
			if (currentPageEndPosition < mReadingSet.getTextLength()) {
				rate = floatPercent;
			} else {
				rate = 100.0f;
			}
			drawTopInfo(canvas);
			drawBottomInfo(canvas, rate);
		}
	}

	/**
	 * Same steps as drawCurrentPage, applied to the next page's lines and offsets.
	 */
	private void drawNextPage(Canvas canvas) {

		float rate;
		if (mBackgroudDrawable != null) {
			Rect srcRect = new Rect(0, 0, mBackgroudDrawable.getWidth(),
					mBackgroudDrawable.getHeight());

			Rect dstRect = new Rect(0, 0, mViewWidth, mViewHeight);
			canvas.drawBitmap(mBackgroudDrawable, srcRect, dstRect, new Paint());
		}
		if (isInited) {
			drawTextByLine(canvas, nextPageLines, nextPageStartPosition);

			float floatPercent = (nextPageStartPosition * 1.0f / mReadingSet
					.getTextLength()) * 100.0f;
			if (nextPageEndPosition < mReadingSet.getTextLength()) {
				rate = floatPercent;
			} else {
				rate = 100.0f;
			}
			drawTopInfo(canvas);
			drawBottomInfo(canvas, rate);
		}
	}

	/**
	 * Same steps as drawCurrentPage, applied to the previous page's lines and offsets.
	 */
	private void drawPrePage(Canvas canvas) {
		float rate;
		if (mBackgroudDrawable != null) {
			Rect srcRect = new Rect(0, 0, mBackgroudDrawable.getWidth(),
					mBackgroudDrawable.getHeight());

			Rect dstRect = new Rect(0, 0, mViewWidth, mViewHeight);
			canvas.drawBitmap(mBackgroudDrawable, srcRect, dstRect, new Paint());
		}
		if (isInited) {
			drawTextByLine(canvas, previousPageLines, previousPageStartPosition);
			float floatPercent = (previousPageStartPosition * 1.0f / mReadingSet
					.getTextLength()) * 100.0f;
			// 当第一页是最后一页时防止以百分比显示
			if (previousPageEndPosition < mReadingSet.getTextLength()) {
				rate = floatPercent;
			} else {
				rate = 100.0f;
			}
			drawTopInfo(canvas);
			drawBottomInfo(canvas, rate);
		}
	}

	/**
	 * Draws each line, then redraws the part inside [readingStartPosition, readingEndPosition) in
	 * the track color over it. start and end are the byte offsets where line i begins and
	 * ends, accumulated from startOffset. The byte cuts are decoded again, so the reading span
	 * must fall on character boundaries. A negative readingStartPosition, as set by
	 * resetReadingPosition, disables highlighting. Any exception stops drawing the remaining
	 * lines.
	 */
	private void drawTextByLine(Canvas canvas, ArrayList<String> lines,
			long startOffset) {
		Paint p = this.getPaint();
		// This local count shadows the maxLines field, so every line in the list is drawn.
		int maxLines = lines.size();
		int lineHeight = getLineHeight() + PAGE_LINE_SPACING;
		int x = PAGE_MARGIN_LEFT;
		int y = 0;
		if (lines != null && lines.size() > 0) {
			String tmpString = lines.get(0);
			Rect rect = new Rect();
			p.getTextBounds(tmpString, 0, tmpString.length(), rect);
			// The first baseline sits one glyph height of the first line below the header and top
			// margin; each later line is lineHeight lower.
			y = PAGE_MARGIN_TOP + TOP_HEIGHT + rect.height();
		}
		long start = 0;
		long end = startOffset;
		try {
			for (int i = 0; i < maxLines; i++) {
				String strLine = lines.get(i);
				if (readingStartPosition >= 0) {
					// end carries over from the line before, so each line's byte span follows
					// directly after the previous one.
					start = i == 0 ? startOffset : end;
					end = start
							+ strLine.getBytes(mReadingSet.getTextEncoding()).length;
					p.setColor(mTextColor);
					// Line breaks are stripped before drawing but are still counted in the byte
					// span above.
					String drawStr = strLine.replaceAll("[\\r\\n]", "");
					canvas.drawText(drawStr, x, i * lineHeight + y, p);
					// Lines that overlap the reading span are drawn again in the track color.
					// Example: line bytes [100,130) with span [110,150) take the first branch. The
					// first 10 bytes decode to the plain prefix, whose width sets trackX, and the
					// remaining 20 bytes are drawn highlighted.
					if (end > readingStartPosition
							&& start < readingEndPosition) {
						if (start < readingStartPosition
								&& end > readingStartPosition
								&& end <= readingEndPosition) {
							String readedStr = new String(strLine.getBytes(mReadingSet
									.getTextEncoding()), 0, (int) (readingStartPosition - start), mReadingSet.getTextEncoding());
							String needTrackStr = new String(strLine.getBytes(mReadingSet
									.getTextEncoding()), (int) (readingStartPosition - start), (int) (end - readingStartPosition), mReadingSet.getTextEncoding());
							float trackX = x + p.measureText(readedStr);
							p.setColor(mTrackColor);
							canvas.drawText(needTrackStr.replaceAll("[\\r\\n]", ""), trackX, i * lineHeight + y, p);
						} else if (start >= readingStartPosition
								&& end <= readingEndPosition) {
							p.setColor(mTrackColor);
							canvas.drawText(strLine.replaceAll("[\\r\\n]", ""), x,
									i * lineHeight + y, p);
						} else if (start >= readingStartPosition
								&& end >= readingEndPosition) {
							// The line starts inside the span and ends at or past its end, so only
							// its first (readingEndPosition - start) bytes are highlighted.
							String needTrackStr = new String(strLine.getBytes(mReadingSet
									.getTextEncoding()), 0, (int) (readingEndPosition - start), mReadingSet.getTextEncoding());
							p.setColor(mTrackColor);
							canvas.drawText(needTrackStr.replaceAll("[\\r\\n]", ""), x, i * lineHeight + y, p);
						} else if (start <= readingStartPosition
								&& end >= readingEndPosition) {
							// The span lies inside this one line, so its prefix is skipped and
							// exactly the span's bytes are highlighted.
							String readedStr = new String(strLine.getBytes(mReadingSet
									.getTextEncoding()), 0, (int) (readingStartPosition - start), mReadingSet.getTextEncoding());
							String needTrackStr = new String(strLine.getBytes(mReadingSet
									.getTextEncoding()), (int) (readingStartPosition - start), (int) (readingEndPosition - readingStartPosition), mReadingSet.getTextEncoding());
							float trackX = x + p.measureText(readedStr);

							p.setColor(mTrackColor);
							canvas.drawText(needTrackStr.replaceAll("[\\r\\n]", ""), trackX, i * lineHeight + y, p);

						}
					}
				} else {
					p.setColor(mTextColor);
					canvas.drawText(strLine.replaceAll("[\\r\\n]", ""), x, i * lineHeight
							+ y, p);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Draws the header: the clock right-aligned, the battery icon to its left and the book title
	 * from the left margin, all on a baseline centred in the header band.
	 */
	private void drawTopInfo(Canvas canvas) {
		int subTextSize = Utils.dip2px(mContext, 12);
		Paint paint = new Paint(getPaint());
		paint.setTextSize(subTextSize);
		paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
		paint.setColor(PAGE_HEADER_BOTTOM_COLOR);
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		String str = formatter.format(cal.getTime());
		int textW = (int) paint.measureText(str);
		int x = mViewWidth - textW - PAGE_MARGIN_RIGHT;
		int y = (TOP_HEIGHT + subTextSize) / 2;

		int batteryMargin = Utils.dip2px(mContext, 10);
		Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.battery);
		Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The icon is scaled to the text height, keeping its aspect ratio, and moved down 1 dp.
		Rect dstRect = new Rect(
				x
						- batteryMargin
						- (bitmap.getWidth() * subTextSize / bitmap.getHeight()),
				(TOP_HEIGHT - subTextSize) / 2 + Utils.dip2px(mContext, 1), x
						- batteryMargin,
				(TOP_HEIGHT + subTextSize) / 2 + Utils.dip2px(mContext, 1));
		// The inner fill width leaves out 3 dp on the left and 1.5 dp on the right. The fill is
		// anchored at the right, so a batteryCap of 0.5 fills the right half of that width.
		int tempWidth = dstRect.right - Utils.dip2px(mContext, 1.5f) - dstRect.left
				- Utils.dip2px(mContext, 3);
		int width = (int) (tempWidth * batteryCap);
		Rect power = new Rect(dstRect.left + Utils.dip2px(mContext, 3) + tempWidth
				- width, dstRect.top + Utils.dip2px(mContext, 1), dstRect.right
				- Utils.dip2px(mContext, 1.5f), dstRect.bottom
				- Utils.dip2px(mContext, 1));

		// Title space runs from the left margin to one battery margin before the icon.
		int maxWidth = dstRect.left - PAGE_MARGIN_LEFT - batteryMargin;
		String tempStr = mReadingSet.getBookName();
		int tempLen = 0;
		float fontWidth = paint.measureText(tempStr);
		if (fontWidth <= maxWidth) {
			tempStr = mReadingSet.getBookName();
		} else {
			tempLen = tempStr.length();
			// Drops one character at a time until the title plus "..." is narrower than maxWidth.
			while (tempLen > 0) {
				String subCont = mReadingSet.getBookName().substring(0, tempLen)
						+ "...";
				fontWidth = paint.measureText(subCont);
				if (fontWidth < maxWidth) {
					break;
				}
				tempLen--;
			}
			// 无论如何截短都放不下时显示完整书名
			if (tempLen > 0) {
				tempStr = mReadingSet.getBookName().substring(0, tempLen) + "...";
			}
		}

		canvas.drawText(str, x, y, paint);
		canvas.drawText(tempStr, PAGE_MARGIN_LEFT, y, paint);
		canvas.drawBitmap(bitmap, srcRect, dstRect, null);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(power, paint);
	}

	/**
	 * 获取一行文字高度
	 */
	private int getLineHeight() {
		// Measured from one CJK glyph and scaled by 1.2, so a 30 px glyph gives 36; used both for
		// line placement and for maxLines.
		Paint p = getPaint();
		Rect rect = new Rect();
		p.getTextBounds("我", 0, 1, rect);
		return (int) (rect.height() * 1.2f);
	}

	/**
	 * Returns how far to move beginPostion so that it lands on a character boundary: a positive
	 * step moves forward, a negative one moves back. Both UTF-16 forms step to the next even
	 * offset, so 1001 becomes 1002; encodings not listed here get 0.
	 */
	private int getMatchStepByEncoding(File file, long beginPostion,
			String encoding) {
		int step = 0;
		if ("GBK".equals(encoding)) {
			step = getMatchStepOfGBK(file, beginPostion);
		} else if ("UTF-8".equals(encoding)) {
			step = getMatchStepOfUTF8(file, beginPostion);
		} else if ("UTF-16BE".equals(encoding)) {
			step = (int) (beginPostion & 1);
		} else if ("UTF-16LE".equals(encoding)) {
			step = (int) (beginPostion & 1);
		}
		return step;
	}

	/**
	 * Walks back from the byte before beginPostion over bytes of 128 or more until it meets a
	 * lower byte, then uses the parity of that run: an even run gives step 0 and an odd run gives
	 * step 1. Example: at position 10, with byte 9 high and byte 8 low, counter ends at 8 and (10
	 * - 8 + 1) % 2 = 1.
	 */
	private static int getMatchStepOfGBK(File file, long beginPostion) {
		int step = 0;
		if (beginPostion == 0) {
			step = 0;
		} else {
			long counter = beginPostion - 1;
			int oneByte = 0x0;
			RandomAccessFile raf = null;
			try {
				raf = new RandomAccessFile(file, "r");
				// The byte at offset 0 is never read; if the scan reaches 0, the parity of
				// beginPostion itself decides the step.
				while (counter > 0) {
					raf.seek(counter);
					oneByte = raf.read();
					if (oneByte < 128) {
						break;
					}
					counter--;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (raf != null) {
					try {
						raf.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			if (counter == 0) {
				step = (int) (beginPostion % 2);
			} else {
				step = (int) ((beginPostion - counter + 1) % 2);
			}
		}
		return step;
	}

	/**
	 * Moves back from beginPostion over continuation bytes (128 to 191) to the lead or ASCII byte,
	 * and returns that distance as a negative step or 0. Example: if bytes 10 and 9 are
	 * continuation bytes and byte 8 is 0xE4, the result is 8 - 10 = -2.
	 */
	private static int getMatchStepOfUTF8(File file, long beginPostion) {
		long counter = beginPostion;
		int oneByte = 0x0;
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(file, "r");
			while (counter > 0) {
				raf.seek(counter);
				oneByte = raf.read();
				if (oneByte < 128 || oneByte >= 192) {
					break;
				}
				counter--;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return (int) (counter - beginPostion);
	}

	/**
	 * All measuring and drawing share this one Paint, so its size and color carry over between
	 * calls.
	 */
	private Paint getPaint() {
		return textView.getPaint();
	}

	/**
	 * 判断是否为满行：以换行符结尾或宽度超出文本区宽度
	 */
	private boolean isFullLine(String s) {
		// s must not be empty. The width test is strict, so a line exactly mTextWidth wide does
		// not count as full.
		int len = s.length();
		if (s.charAt(len - 1) == '\n') {
			return true;
		}
		float sLineWidth = getPaint().measureText(s);
		if (sLineWidth > mTextWidth) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Pushes the three bitmaps into the image views in the order previous, current, next, then
	 * refreshes the adapter; runs after every page rotation and redraw.
	 */
	private void notifyDataSetChanged() {
		this.firstPage.setImageBitmap(mBmpPrePage);
		this.secondPage.setImageBitmap(mBmpCurrentPage);
		this.thirdPage.setImageBitmap(mBmpNextPage);
		this.getAdapter().notifyDataSetChanged();
	}

	/**
	 * 从指定位置读取一页内容，按行拆分后放入 pageList
	 * 
	 * @param beginPostion
	 * @param content
	 * @param pageList
	 */
	private void readCurrentPageContent(long beginPostion,
			StringBuilder content, ArrayList<String> pageList) {
		int byteLength;
		boolean needReadNext = false;
		InputStreamReader is = null;
		try {
			// The stream is skipped by bytes but read by characters, so beginPostion must be a
			// character boundary for the decoded text to match the file.
			FileInputStream fis = new FileInputStream(mTextFile);
			fis.skip(beginPostion);
			is = new InputStreamReader(fis, mReadingSet.getTextEncoding());
			char[] text = new char[MAX_CURR_LENGTH];
			int r = is.read(text);
			String temp;
			if (r > 0) {
				temp = new String(text, 0, r);
			} else {
				temp = "";
			}
			// Bytes this chunk takes up, found by re-encoding it; the recursive call continues
			// from beginPostion plus this count.
			byteLength = temp.getBytes(mReadingSet.getTextEncoding()).length;
			if (r != -1) {
				content.append(temp);
			}
			String tString = content.toString();
			// Reading fewer than MAX_CURR_LENGTH characters is treated as the end of the text: the
			// accumulated content becomes the page, cut to maxLines.
			if (r < text.length) {
				// 读到的字符少于 MAX_CURR_LENGTH 的情况
				ArrayList<String> breakList = breakLine(tString, mTextWidth);
				pageList.clear();
				pageList.addAll(breakList);
				int lineDifference = pageList.size() - maxLines;
				for (int i = 0; i < lineDifference; i++) {
					pageList.remove(maxLines);
				}
			} else {
				ArrayList<String> afterBreak = breakLine(tString, mTextWidth);
				// More than maxLines lines settles the page. Exactly maxLines settles it only if
				// the next character would overflow the last line; otherwise that line could still
				// grow, so another chunk is read. Example: with 20 lines per page, if the first
				// 500 characters give 14 lines, the next 500 are read and the combined text is
				// broken again.
				if (afterBreak.size() > maxLines) {
					needReadNext = false;
				} else if (afterBreak.size() == maxLines) {
					String lastLine = afterBreak.get(maxLines - 1);
					int next = is.read();
					// The peeked character is used only for measuring; a recursive read opens a
					// new stream at the chunk's byte end, so no text is skipped.
					String testLine = (lastLine + (char) next);
					if (getPaint().measureText(testLine) > mTextWidth) {
						needReadNext = false;
					} else {
						needReadNext = true;
					}
				} else {
					needReadNext = true;
				}
				if (needReadNext) {
					readCurrentPageContent(beginPostion + byteLength, content,
							pageList);
				} else {
					// Keeps only the first maxLines lines; callers add up their byte sizes to get
					// the page end offset.
					pageList.clear();
					pageList.addAll(afterBreak);
					int lineDifference = pageList.size() - maxLines;
					for (int i = 0; i < lineDifference; i++) {
						pageList.remove(maxLines);
					}
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * 从指定位置往前找一页
	 * 
	 * @param beginPostion
	 * @param content
	 */
	private void readPreviousPageContent(long beginPostion,
			StringBuilder content) {
		if (beginPostion > 0) {
			// Steps back MAX_PRE_LENGTH bytes, clamped to the file start.
			long tPositon = beginPostion - MAX_PRE_LENGTH;
			// neededReadChars代表从后面开始往前读多少个字节
			final int neededReadChars;
			if (tPositon < 0) {
				tPositon = 0;
			}
			if (tPositon == 0) {
				neededReadChars = (int) beginPostion;
			} else {
				// The aligned chunk still ends exactly at beginPostion. For example, beginPostion
				// 3000 in UTF-8 with an adjust of -2 reads 1002 bytes starting at 1998.
				int adjust = getMatchStepByEncoding(mTextFile, tPositon,
						mReadingSet.getTextEncoding());
				tPositon += adjust;
				neededReadChars = MAX_PRE_LENGTH - adjust;
			}
			FileInputStream is = null;
			try {
				is = new FileInputStream(mTextFile);
				is.skip(tPositon);
				byte[] bytes = new byte[neededReadChars];
				int r = is.read(bytes);
				String temp;
				if (r > 0) {
					temp = new String(bytes, 0, r, mReadingSet.getTextEncoding());
				} else {
					temp = "";
				}
				// Each recursive call puts an earlier chunk in front of the same builder, so the
				// content always ends at the original current-page start.
				content.insert(0, temp);
				ArrayList<String> tempBreakList = breakLine(
						content.toString(), mTextWidth);
				boolean flag;
				// The lines are enough when there are more than maxLines, or exactly maxLines
				// whose last line plus the current page's first line would overflow the width.
				// Fewer lines, or a last line that could still merge, cause a further read back
				// from tPositon.
				if (tempBreakList.size() > maxLines) {
					flag = true;
				} else if (tempBreakList.size() == maxLines) {
					if (currentPageLines != null && currentPageLines.size() > 0) {
						String tempLastPreviousLine = tempBreakList
								.get(maxLines - 1) + currentPageLines.get(0);
						float tLength = getPaint().measureText(
								tempLastPreviousLine);

						if (tLength > mTextWidth) {
							flag = true;
						} else {
							flag = false;
						}
					} else {
						flag = true;
					}

				} else {
					flag = false;
				}

				if (flag) {
					// Drops lines from the front, keeping the last maxLines, which end at the
					// current page start.
					int difference = tempBreakList.size() - maxLines;
					for (int i = 0; i < difference; i++) {
						tempBreakList.remove(0);
					}
					// The start is derived from currentPageStartPosition, not beginPostion,
					// because recursion moves beginPostion back while the text still ends at the
					// current page start.
					previousPageLines.clear();
					previousPageLines.addAll(tempBreakList);

					// 前一页以当前页起点为终点，向前推算起点
					previousPageStartPosition = currentPageStartPosition
							- sumByteSize(previousPageLines,
									mReadingSet.getTextEncoding());
					previousPageEndPosition = currentPageStartPosition;
					// When the last line is not full, characters are borrowed from the start of
					// the current page's first line until one more would overflow. Those
					// characters then appear on both pages, and previousPageEndPosition moves past
					// currentPageStartPosition by their bytes. Example: "abc" plus "d" fits but
					// "abc" plus "de" overflows, so i stops at 2 and "d" is appended.
					if (previousPageLines.size() == maxLines) {
						String lastLineOfPreviousPage = previousPageLines
								.get(maxLines - 1);
						if (!isFullLine(lastLineOfPreviousPage)) {
							String firstLineOfCurrentPage = "";
							if (currentPageLines != null
									&& currentPageLines.size() > 0) {
								firstLineOfCurrentPage = currentPageLines.get(0);
							}

							int i = 1;
							while (i <= firstLineOfCurrentPage.length()) {
								String s = lastLineOfPreviousPage
										+ firstLineOfCurrentPage.substring(0, i);
								if (isFullLine(s)) {
									break;
								}
								i++;
							}
							// i is the first prefix length that makes the line full, so i - 1
							// characters are kept; if no prefix makes it full, the whole first
							// line is appended.
							int endIndex = i - 1;
							String addedPositionString = firstLineOfCurrentPage
									.substring(0, endIndex);
							previousPageLines.set(maxLines - 1,
									lastLineOfPreviousPage + addedPositionString);
							previousPageEndPosition += addedPositionString.getBytes(mReadingSet
									.getTextEncoding()).length;
						}
					}
				} else {
					readPreviousPageContent(tPositon, content);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			// At the file start, the previous page is instead read forward from offset 0. It is
			// then the first page, and it may overlap the current page when less than a page of
			// text comes before it.
			content.delete(0, content.length());
			readCurrentPageContent(0, content, previousPageLines);
			previousPageStartPosition = 0;
			previousPageEndPosition = sumByteSize(previousPageLines,
					mReadingSet.getTextEncoding());
		}
	}

	/**
	 * 翻下一页
	 */
	private void seekToNextPage() {
		Log.v("ReadView", "seekToNextPage");
		// Shifts every slot back by one: previous takes the current page's offsets, lines and
		// bitmap, and current takes the next page's.
		previousPageStartPosition = currentPageStartPosition;
		previousPageEndPosition = currentPageEndPosition;
		previousPageLines = currentPageLines;
		mBmpPrePage = mBmpCurrentPage;

		currentPageStartPosition = nextPageStartPosition;
		currentPageEndPosition = nextPageEndPosition;
		currentPageLines = nextPageLines;
		mBmpCurrentPage = mBmpNextPage;

		nextPageStartPosition = nextPageEndPosition;
		StringBuilder builder = new StringBuilder();

		// A fresh list is needed because currentPageLines now refers to the old next list, and
		// clearing that list would empty the current page.
		nextPageLines = new ArrayList<String>();
		readCurrentPageContent(nextPageStartPosition, builder,
				nextPageLines);

		nextPageEndPosition = nextPageStartPosition
				+ sumByteSize(nextPageLines, mReadingSet.getTextEncoding());

		// The new next page is drawn into a new bitmap of the view size, which
		// notifyDataSetChanged then places in the third image view.
		mBmpNextPage = Bitmap.createBitmap(mViewWidth, mViewHeight,
				Bitmap.Config.RGB_565);
		mBmpNextPage.eraseColor(0);
		Canvas canvasCurrentPage = new Canvas(mBmpNextPage);
		canvasCurrentPage.save();
		drawNextPage(canvasCurrentPage);
		canvasCurrentPage.restore();
		notifyDataSetChanged();
	}

	/**
	 * 翻上一页
	 */
	private void seekToPreviousPage() {
		Log.v("ReadView", "seekToPreviousPage");
		// When the previous page starts at offset 0, the text is re-read from the file start
		// through setFilePosition(0) and redrawn in place instead of rotated.
		if (previousPageStartPosition <= 0) {
			setFilePosition(0);
			// 第一页不用回滚
			layout();
		} else {
			// Mirror of seekToNextPage. readPreviousPageContent compares against currentPageLines,
			// so the current slot must be updated before it runs.
			nextPageStartPosition = currentPageStartPosition;
			nextPageEndPosition = currentPageEndPosition;
			nextPageLines = currentPageLines;
			mBmpNextPage = mBmpCurrentPage;

			currentPageStartPosition = previousPageStartPosition;
			currentPageEndPosition = previousPageEndPosition;
			currentPageLines = previousPageLines;
			mBmpCurrentPage = mBmpPrePage;

			StringBuilder builder = new StringBuilder();
			previousPageLines = new ArrayList<String>();
			readPreviousPageContent(currentPageStartPosition, builder);

			mBmpPrePage = Bitmap.createBitmap(mViewWidth, mViewHeight,
					Bitmap.Config.RGB_565);
			mBmpPrePage.eraseColor(0);
			Canvas canvasCurrentPage = new Canvas(mBmpPrePage);
			canvasCurrentPage.save();
			drawPrePage(canvasCurrentPage);
			canvasCurrentPage.restore();
			notifyDataSetChanged();
		}
	}

	private void setFile(String filePath) {
		mTextFile = new File(filePath);
		// The encoding is detected only when the reading set has none stored. The text length is
		// the file size in bytes, so every percentage and last-page test compares byte offsets.
		if (mReadingSet.getTextEncoding() == null) {
			String textEncoding = FileEncodingUtils.getFileEncoding(mTextFile);
			mReadingSet.setTextEncoding(textEncoding);
		}
		mReadingSet.setTextLength(mTextFile.length());
	}

	/**
	 * Total encoded size of the lines, equal to the file span they cover as long as re-encoding
	 * reproduces the file's bytes. An unsupported encoding prints the exception and returns the
	 * sum reached so far.
	 */
	private long sumByteSize(ArrayList<String> list, String encoding) {
		long length = 0;
		try {
			for (String child : list) {
				length += child.getBytes(encoding).length;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return length;
	}

	/**
	 * Recycles the three page bitmaps and drops the background reference; only onSizeChanged
	 * creates new page bitmaps.
	 */
	public void destroy() {
		mBackgroudDrawable = null;
		if (mBmpCurrentPage != null) {
			mBmpCurrentPage.recycle();
			mBmpCurrentPage = null;
		}
		if (mBmpPrePage != null) {
			mBmpPrePage.recycle();
			mBmpPrePage = null;
		}
		if (mBmpNextPage != null) {
			mBmpNextPage.recycle();
			mBmpNextPage = null;
		}
	}

	public float getBatteryCap() {
		return this.batteryCap;
	}

	/**
	 * Reports the current page's start byte offset, the value to pass back to setFilePosition.
	 */
	public long getFilePosition() {
		return this.currentPageStartPosition;
	}

	/**
	 * Moves currentPageStartPosition to the file end and searches back one page, so the current
	 * page offset and the previous page lines are overwritten. The returned offset is where the
	 * final page begins.
	 */
	public long getLastPageStartPosition() {
		currentPageStartPosition = this.mTextFile.length();
		StringBuilder builder = new StringBuilder();
		previousPageLines.clear();
		readPreviousPageContent(currentPageStartPosition, builder);
		return previousPageStartPosition;
	}

	private float readedRate;

	/**
	 * Fraction from 0 to 1 of the bytes that come before the current page; the last page reports
	 * exactly 1. Example: a start of 5000 in 20000 bytes gives 0.25.
	 */
	public float getReadedRate() {
		if (!isInited) {
			return 0.0f;
		} else {

			if (this.currentPageEndPosition >= this.mReadingSet.getTextLength()) {
				// 最后一页的阅读比率为1
				this.readedRate = 1.0f;
			} else {
				this.readedRate = (this.currentPageStartPosition * 1.0f / this.mReadingSet

				.getTextLength());
			}
			return this.readedRate;

		}
	}

	public long getReadingPosition() {
		return this.readingStartPosition;
	}

	public File getTextFile() {
		return mTextFile;
	}

	public void init(String filePath, HistoryReadingSet rs) {
		this.mReadingSet = rs;
		this.setFile(filePath);
		this.setFilePosition(mReadingSet.getReadChars());
		resetReadingPosition();
		isInited = true;
	}

	/**
	 * Before init, isFirstPage and isLastPage both report true, so scrollTo keeps the pager on the
	 * middle item.
	 */
	public boolean isFirstPage() {
		if (!isInited) {
			return true;
		}
		return currentPageStartPosition <= 0;
	}

	public boolean isInited() {
		return isInited;
	}

	public boolean isLastPage() {
		if (!isInited) {
			return true;
		}
		return currentPageEndPosition >= mReadingSet.getTextLength();
	}

	/**
	 * Byte span of the text being spoken; -1 for both means there is no span.
	 */
	private long readingStartPosition, readingEndPosition;
	/**
	 * isReadingPositionInReadView records whether the span lay within the three loaded pages at
	 * the last refresh, and isReadingCurrentPage whether it lay on the current page;
	 * refreshReadingPosition uses them to detect changes.
	 */
	private boolean isReadingPositionInReadView, isReadingCurrentPage;

	/**
	 * True when the spoken span touches the current page, with the bounds inclusive on both sides.
	 */
	public boolean isTrackTTS() {
		if (readingEndPosition >= currentPageStartPosition
				&& readingStartPosition <= currentPageEndPosition) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Set by the first onSizeChanged; until then layout does nothing and returns -1.
	 */
	private boolean isSizeChanged = false;

	/**
	 * Redraws the existing bitmaps in place from the current state and returns 0. It reads no
	 * text, so page lines and offsets must already be set.
	 */
	public int layout() {
		int result = 0;
		if (!isSizeChanged) {
			result = -1;
		} else {
			System.out.println("mBmpPrePage==" + mBmpPrePage);
			if (mBmpPrePage != null) {
				mBmpPrePage.eraseColor(0);
				Canvas canvas = new Canvas(mBmpPrePage);
				canvas.save();
				drawPrePage(canvas);
				canvas.restore();
			}

			System.out.println("mBmpCurrentPage==" + mBmpCurrentPage);
			if (mBmpCurrentPage != null) {
				mBmpCurrentPage.eraseColor(0);
				Canvas canvas = new Canvas(mBmpCurrentPage);
				canvas.save();
				drawCurrentPage(canvas);
				canvas.restore();
			}

			System.out.println("mBmpNextPage==" + mBmpNextPage);
			if (mBmpNextPage != null) {
				mBmpNextPage.eraseColor(0);
				Canvas canvas = new Canvas(mBmpNextPage);
				canvas.save();
				drawNextPage(canvas);
				canvas.restore();
			}

			notifyDataSetChanged();
		}
		return result;
	}

	/**
	 * Animates the pager to the third item; when the scroll offset reaches twice the view width,
	 * scrollTo performs the actual page rotation.
	 */
	public void nextPage() {
		this.setCurrentItem(2, true);
	}

	/**
	 * Replaces all three bitmaps with ones of the new size, redraws them, and selects the middle
	 * item without animation. Text layout still uses the sizes from setWindowParams, not w and h.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		super.onSizeChanged(w, h, oldw, oldh);

		Log.v("ReadView", "onSizeChanged:" + currentPageStartPosition);
		isSizeChanged = true;
		if (mBmpCurrentPage != null) {
			mBmpCurrentPage.recycle();
		}
		if (mBmpPrePage != null) {
			mBmpPrePage.recycle();
		}
		if (mBmpNextPage != null) {
			mBmpNextPage.recycle();
		}
		mBmpCurrentPage = null;
		mBmpPrePage = null;
		mBmpNextPage = null;
		mBmpCurrentPage = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		mBmpPrePage = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		mBmpNextPage = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		layout();
		Log.v("ReadView", "onSizeChanged");
		this.setCurrentItem(1, false);

		super.postInvalidate();

	}

	/**
	 * Animates the pager to the first item; scrollTo rotates the pages back when the offset
	 * reaches 0.
	 */
	public void prePage() {
		this.setCurrentItem(0, true);
	}

	/**
	 * Outside [previousPageStartPosition, nextPageEndPosition), the pages are redrawn only when
	 * the span has just left them, to clear the old highlight. Inside, the pages are redrawn, and
	 * the page turns once the span moves from the current page to its end or beyond: by an
	 * animated nextPage in STATE_RUN, or by seekToNextPage in STATE_STOP. Example: with the
	 * current page at [0,800), the span [780,820) marks the current page, and then [800,850) turns
	 * the page.
	 */
	public void refreshReadingPosition(long start, long end) {
		this.readingStartPosition = start;
		this.readingEndPosition = end;

		if (this.readingEndPosition <= this.previousPageStartPosition
				|| this.readingStartPosition >= this.nextPageEndPosition) {
			if (this.isReadingPositionInReadView) {
				this.layout();
				this.invalidate();
			}
			this.isReadingPositionInReadView = false;
		} else {
			this.layout();
			this.invalidate();

			this.isReadingPositionInReadView = true;
			if (this.readingEndPosition <= this.currentPageStartPosition) {
				this.isReadingCurrentPage = false;
			} else if (this.readingStartPosition >= this.currentPageEndPosition) {
				if (this.isReadingCurrentPage) {
					if (this.state == STATE_RUN) {
						this.nextPage();
					} else if (state == STATE_STOP) {
						seekToNextPage();
					}
				}
				this.isReadingCurrentPage = false;
			} else {
				this.isReadingCurrentPage = true;
			}
		}
	}

	/**
	 * Clears the span so drawTextByLine draws no highlight and the next refresh starts with no
	 * page-turn history.
	 */
	public void resetReadingPosition() {
		this.readingStartPosition = -1;
		this.readingEndPosition = -1;
		this.isReadingPositionInReadView = false;
		this.isReadingCurrentPage = false;
	}

	/**
	 * Last x passed to scrollTo; a call repeating the same x returns at once.
	 */
	int oldX = 0;

	/**
	 * Item 1 rests at x = mViewWidth, item 0 at 0 and item 2 at 2 * mViewWidth. On the first or
	 * last page, scrolling toward the missing neighbour snaps back to the middle. Reaching an
	 * outer item rotates the pages, reselects the middle item and sets the offset back to
	 * mViewWidth so the newly drawn current bitmap is in view. All other offsets pass through to
	 * ViewPager.
	 */
	@Override
	public void scrollTo(int x, int y) {
		Log.v(TAG, "scrollTo x:" + x + " y:" + y);
		if (this.oldX == x) {
			return;
		}
		this.oldX = x;

		if (this.isFirstPage() && x < mViewWidth) {
			this.setCurrentItem(1, false);
		} else if (this.isLastPage() && x > mViewWidth) {
			this.setCurrentItem(1, false);
		} else if (x == 0) {
			seekToPreviousPage();
			this.setCurrentItem(1, false);
			super.scrollTo(mViewWidth, y);
		} else if (x == 2 * mViewWidth) {
			seekToNextPage();
			this.setCurrentItem(1, false);
			super.scrollTo(mViewWidth, y);
		} else {
			super.scrollTo(x, y);
		}
	}

	/**
	 * Loads the resource as the bitmap painted behind each page instead of setting the view's own
	 * background; a resid of zero keeps the current bitmap.
	 */
	@Override
	public void setBackgroundResource(int resid) {
		if (resid != 0) {
			if (mBackgroudDrawable != null) {
				mBackgroudDrawable.recycle();
			}
			mBackgroudDrawable = null;
			mBackgroudDrawable = BitmapFactory.decodeResource(getResources(),
					resid);
		}
	}

	/**
	 * Redraws the pages only when the level actually changes.
	 */
	public void setBatteryCap(float batteryCap) {
		if (this.batteryCap != batteryCap) {
			this.batteryCap = batteryCap;
			this.layout();
		}
	}

	/**
	 * Clamps pos to [0, file length] and aligns it to a character boundary. It then reads the
	 * current page, the next page from the current page's end, and the previous page backward from
	 * the current start, in that order because the previous-page search reads currentPageLines.
	 * Bitmaps are not redrawn here; layout does that. Example in UTF-16LE: pos 1001 becomes start
	 * 1002.
	 */
	public long setFilePosition(long pos) {
		if (pos > mTextFile.length()) {
			pos = mTextFile.length();
		} else if (pos < 0) {
			pos = 0;
		}
		int step = getMatchStepByEncoding(mTextFile, pos,
				mReadingSet.getTextEncoding());
		currentPageStartPosition = pos + step;
		StringBuilder sb = new StringBuilder();
		currentPageLines.clear();
		readCurrentPageContent(currentPageStartPosition, sb, currentPageLines);
		currentPageEndPosition = currentPageStartPosition
				+ sumByteSize(currentPageLines, mReadingSet.getTextEncoding());

		nextPageStartPosition = currentPageEndPosition;
		sb.delete(0, sb.length());
		nextPageLines.clear();
		readCurrentPageContent(nextPageStartPosition, sb, nextPageLines);
		nextPageEndPosition = nextPageStartPosition
				+ sumByteSize(nextPageLines, mReadingSet.getTextEncoding());

		sb.delete(0, sb.length());
		previousPageLines.clear();
		readPreviousPageContent(currentPageStartPosition, sb);

		return mFilePosition;
	}

	@Override
	public void setOnTouchListener(OnTouchListener l) {
		// Touches go to the middle image view, not to the pager itself.
		this.secondPage.setOnTouchListener(l);

	}

	public void setPageTurningListener(PageTurningListener pageTurningListener) {
		this.pageTurningListener = pageTurningListener;
	}

	public void setState(int state) {
		this.state = state;
	}

	/**
	 * drawTextByLine sets the paint color from mTextColor for each line, so the stored field is
	 * the color that lasts.
	 */
	public void setTextColor(int color) {
		Paint p = this.getPaint();
		p.setColor(color);
		this.mTextColor = color;
	}

	/**
	 * Text size is given in dp. maxLines is how many lines of glyph height plus spacing fit below
	 * the top margin, so setWindowParams must run first. For example, a text height of 1000, a top
	 * margin of 20 and a line step of 54 give 980 / 54 = 18 lines.
	 */
	public void setTextSize(float textSize) {

		getPaint().setTextSize(Utils.dip2px(mContext, textSize));
		this.maxLines = (this.mTextHeight - this.PAGE_MARGIN_TOP)
				/ (getLineHeight() + PAGE_LINE_SPACING);
	}

	public void setTrackColor(int color) {
		this.mTrackColor = color;
		this.invalidate();
	}

	/**
	 * The text area is the view minus the side margins and the header and footer bands; for
	 * example, a width of 1080 with 36 px margins on each side gives mTextWidth 1008.
	 */
	public void setWindowParams(int width, int height) {
		mViewWidth = width;
		mViewHeight = height;
		mTextWidth = mViewWidth - PAGE_MARGIN_LEFT - PAGE_MARGIN_RIGHT;
		mTextHeight = mViewHeight - BOTTOM_HEIGHT - TOP_HEIGHT;
	}

	/**
	 * Requires external storage to be available as reported by Utils.isSDcardEnable, a file set
	 * through init, and that file present on disk.
	 */
	public boolean textFileExist() {
		return Utils.isSDcardEnable() && mTextFile != null
				&& mTextFile.exists();
	}

	public interface PageTurningListener {
		public void onFirstPage();

		public void onLastPage();
	}

	private PageTurningListener pageTurningListener;
	private ImageView firstPage, secondPage, thirdPage;
}
