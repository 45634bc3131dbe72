/*
 * Finds occurrences of a trimmed key in a text file by streaming it in 1024-character chunks
 * through a KMP matcher and recording each hit as a snippet with up to 25 characters of context
 * and the byte offset where that snippet starts. A single instance per file and charset is kept in
 * a static field. search(key) resets all progress when the key changes, then reads from the saved
 * byte offset until the file ends or 50 hits are gathered in that call, so calling it again with
 * the same key continues from there. The matcher indices, the previous chunk and the byte offset
 * persist between chunks and between calls.
 */
package com.alrilio.voicebook.reading;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * 利用KMP算法对文件文本进行串匹配, 每次读取最多{@value #BUFFER_SIZE}个字符到缓冲区中进行匹配.<br>
 * 每次搜索最多返回{@value #SEARCH_SIZE_LIMIT}条结果, 再次搜索时从上次结束的位置继续.
 */
public class BookContentSearcher {

	private static final int BUFFER_SIZE = 1024;
	/**
	 * 匹配字符串两侧显示的字符个数
	 */
	private static final int TEXT_MARGIN = 25;
	/**
	 * 搜索结果最大条数限制
	 */
	private static final int SEARCH_SIZE_LIMIT = 50;
	private static final int STATE_READY = 0;
	private static final int STATE_SEARCHING = 1;
	private static final int STATE_SEARCHING_OVER = 2;
	/**
	 * Set only by getInstance(path, encoding); the no-argument getInstance returns it as is, which
	 * is null until then.
	 */
	private static BookContentSearcher searcher;
	
	/**
	 * 下一次读取在文件中的起始字节位置
	 */
	private long byteStartPosition;
	/**
	 * Plain KMP failure table, used after a full match so that overlapping hits are still found.
	 */
	private int[] next_original;
	/**
	 * Failure table with repeated characters folded in, used on mismatches.
	 */
	private int[] next_optimize;
	
	private File file;
	private String encoding;
	// 限制一次读取的大小为BUFFER_SIZE字符
	private char[] source = new char[BUFFER_SIZE];
	private char[] preBuffer = new char[BUFFER_SIZE];
	/**
	 * 实际读取到的文本长度
	 */
	private int sourceLength;
	/**
	 * 匹配过程中,文本中正等待匹配的字符位置索引,负责文本中挨个的读
	 */
	private int sourceIndex;
		
	/**
	 * 要搜索的对象字符串
	 */
	private char[] target;
	
	/**
	 * 搜索关键字匹配过程中, 匹配到的字符个数
	 * 负责模式串中的字符匹配根据next数组的跳转
	 */
	private int targetIndex;
	
	/**
	 * Byte offset in the file of the first character shown in the latest result, after any cut-off
	 * earlier line.
	 */
	private long findPosition;
	
	private List<ContentSearchResult> resultList = new ArrayList<ContentSearchResult>();

	/**
	 * Counts hits of the current search call only; it is reset to 0 at the start of each call.
	 */
	private int searchResultCount;
	
	private int state;
	
	private int firstShowItemPosition;
	
	private BookContentSearcher() {
	}
	
	private void clearCharArray(char[] chars) {
		if (chars == null) {
			return;
		}
		for (int i = 0; i < chars.length; i++) {
			chars[i] = 0;
		}
	}
	
	private boolean exceedSearchResultLimit() {
		return searchResultCount >= SEARCH_SIZE_LIMIT;
	}

	public static BookContentSearcher getInstance() {
		return searcher;
	}
	
	public static BookContentSearcher getInstance(String path, String encoding) {
		// Any change of path or charset creates a new instance, which discards all search progress
		// and results.
		if (searcher == null || searcher.isNewFile(path) || searcher.isNewEncoding(encoding)) {
			searcher = new BookContentSearcher();
			searcher.setFile(path, encoding);
		} 
		return searcher;
	}

	private boolean isNewEncoding(String newCode) {
		if (!Charset.isSupported(newCode)) {
			throw new IllegalArgumentException("编码格式" + newCode + "不支持");
		}
		// Returns false only when an encoding is already set and both names resolve to the same
		// Charset object.
		return !(encoding != null && Charset.forName(newCode) == Charset.forName(encoding));
	}
	private boolean isNewFile(String path) {
		return !new File(path).equals(file);
	}

	/**
	 * <p>对当前缓冲区中的文本进行KMP匹配, 匹配位置在多次读取之间保留</p>
	 */
	private void kmp() throws UnsupportedEncodingException {
		// Neither index is reset between chunks (apart from sourceIndex at the end), so a key
		// split across two reads still matches.
		while (sourceIndex < sourceLength) {
			if (targetIndex == -1 //从头开始比较
					|| source[sourceIndex] == target[targetIndex]) {
				targetIndex++;
				if (targetIndex == target.length) {
					onFind(source, sourceIndex, sourceLength);
					// 找到后按未优化的回溯数组继续匹配
					targetIndex = next_original[targetIndex - 1];
					if (exceedSearchResultLimit()) {
						break;
					}
				} else {
					sourceIndex++;
				}
			} else {	
				targetIndex = next_optimize[targetIndex];
			}
		}
		// When the result limit stops the loop, sourceIndex keeps its place and byteStartPosition
		// is not advanced, so the next call re-reads this chunk and resumes where it stopped.
		if (sourceIndex >= sourceLength) {
			sourceIndex = 0;
		}
		// 未达到结果上限时说明当前缓冲区已搜索完, 记录下一次读取的起始位置
		if (!exceedSearchResultLimit()) {
			// The chunk is re-encoded to turn its character count into a byte count, since search
			// skips the stream by bytes.
			byteStartPosition += new String(source, 0, sourceLength).getBytes(encoding).length;
		}
	}
	/***
	 * <p>计算出KMP模式运用时的回溯数组</p>
	 * <p>将模式用的数组重构一次，方便运用</p>
	 * @param ptnArr : 模式字符串转成的数组
	 * @return <p>优化过的KMP算法回溯数组</p>
	 * */
	private static int[] kmp_next_optimize(char[] ptnArr) {
		final int k = -1;
		int i;
		int[]next = new int[ptnArr.length];

		next[0] = k;
		i = 0;
		int k1 = next[0];
		while (i < next.length - 1) {
			if (k1 == -1 || ptnArr[i] == ptnArr[k1]) {	
				i++;
				k1++;
				// For "abab" this gives [-1,0,-1,0], against [-1,0,0,1] from kmp_next_original.
				if (ptnArr[i] == ptnArr[k1]) {// 与未优化算法不同之处: 相同字符直接沿用其回溯值
					next[i] = next[k1];
				} else {
					next[i] = k1;
				}
			} else {
				k1 = next[k1];
			}
		}
		return next;
	}
	/***
	 * <p>计算出KMP模式运用时的回溯数组</p>
	 * @param ptnArr : 模式字符串转成的数组
	 * @return <p>未优化过的KMP算法回溯数组</p>
	 * */
	private static int[] kmp_next_original(char[] ptnArr) {
		int i = 0;
		int j = -1;
		int[] next = new int[ptnArr.length];
		
		// Each next[i] is the length of the longest proper prefix of ptnArr[0..i-1] that is also
		// its suffix.
		next[0] = -1;
		while (i < next.length - 1) {
			if (j == -1 || ptnArr[i] == ptnArr[j]) {
				i++;
				j++;
				next[i] = j;

			} else {
				j = next[j];
			}
		}
		return next;
	}
	/**
	 *<p>记录一条匹配结果, 包含关键字前后的部分文本及其在文件中的字节位置</p>
	 * @param sourceCharArray：源字符串数组
	 * @param indexOfLastFoundChar： 最后一个匹配字符的索引
	 * @param sourceLength ： 当前读取的有效字符的长度
	 * @throws UnsupportedEncodingException
	 */
	private void onFind(char[] sourceCharArray, int indexOfLastFoundChar, int sourceLength) throws UnsupportedEncodingException {
		// First index of the key in this chunk; it is negative when the key began in the previous
		// chunk.
		int start = indexOfLastFoundChar - target.length + 1;
		StringBuilder matchText = new StringBuilder();
		String headTag = "", tailTag = "";
		
		// E.g. start 40: the context is source[15..39], and findPosition adds the bytes of
		// source[0..14] to the chunk's starting offset.
		if (start >= TEXT_MARGIN) {
			matchText.append(sourceCharArray, start - TEXT_MARGIN, TEXT_MARGIN);
			findPosition = byteStartPosition + new String(sourceCharArray, 0, start - TEXT_MARGIN).getBytes(encoding).length;
		} else {
			if (byteStartPosition > 0) {
				// 不足的前部文本从上一次读取的缓冲区末尾补足
				// A key split between two reads (start < 0) has its head in that tail too: it counts
				// toward findPosition but is not shown twice.
				int length = TEXT_MARGIN - start;
				findPosition = byteStartPosition - new String(preBuffer, preBuffer.length - length, length).getBytes(encoding).length;
				matchText.append(preBuffer, preBuffer.length - length, Math.min(length, TEXT_MARGIN));
			} else {
				// Offset 0 means the first chunk, which has no earlier text, so the context is
				// just source[0..start-1].
				findPosition = byteStartPosition;
			}
			matchText.append(sourceCharArray, 0, Math.max(start, 0));
		}
		
		// Context is cut back to the last line break so a snippet never spans lines; the cut bytes
		// move findPosition forward, and "..." marks context that didn't reach a line start.
		int lastIndex = matchText.lastIndexOf("\n");
		if (lastIndex != -1) {
			findPosition += matchText.substring(0, lastIndex + 1).getBytes(encoding).length;
			matchText.delete(0, lastIndex + 1);
		} else {
			headTag = "...";
		}
		
		matchText.append("<font color='#005AFF'><b>").append(target).append("</b></font>");
		
		int end = indexOfLastFoundChar + 1;
		int oldLastIndex = matchText.length();
		
		// Takes up to 25 characters after the key, fewer near the chunk end, and cuts them at the
		// first line break; "..." is appended when there is none.
		if (end <= sourceLength) {
			if (end + TEXT_MARGIN > sourceLength) {
				matchText.append(sourceCharArray, end, sourceLength - end);
			} else {
				matchText.append(sourceCharArray, end, TEXT_MARGIN);
			}
			
			lastIndex = matchText.indexOf("\n", oldLastIndex);
			if (lastIndex != -1) {
				matchText.delete(lastIndex, matchText.length());
			} else {
				tailTag = "...";
			}
		}
		ContentSearchResult result = new ContentSearchResult(headTag + matchText.toString() + tailTag, findPosition);
		resultList.add(result);
		searchResultCount++;
	}
	private void setFile(String path, String encode) {
		this.file = new File(path);
		this.encoding = encode;
	}
	/**
	 * Resets offsets, matcher indices, buffers and state, and starts a new result list, so hits
	 * for the old key are dropped.
	 */
	private void setKey(char[] newKey) {
		target = newKey;
		
		next_original = kmp_next_original(newKey);
		next_optimize = kmp_next_optimize(newKey);
		firstShowItemPosition = 0;
		byteStartPosition = 0;
		sourceLength = 0;
		sourceIndex = 0;
		targetIndex = 0;
		state = STATE_READY;        // 准备状态
		clearCharArray(source);
		clearCharArray(preBuffer);
		resultList = new ArrayList<ContentSearchResult>();
	}
	
	public int getFirstShowItemPosition() {
		return firstShowItemPosition;
	}
	
	public String getKey() {
		return target == null ? null : new String(target);
	}
	
	public ContentSearchResult getSearchResult(int position) {
		if (position < 0 || position >= resultList.size()) {
			return null;
		}
		return resultList.get(position);
	}
	
	public List<ContentSearchResult> getSearchResultList() {
		List<ContentSearchResult> list = new ArrayList<ContentSearchResult>();
		list.addAll(resultList);
		return list;
	}
	
	/**
	 * The key is trimmed before the comparison, and a null or blank key throws.
	 */
	public boolean isNewKey(String newKey) {
		if (newKey == null) {
			throw new RuntimeException("newKey is null!");
		}
		String key = newKey.trim();
		if (key.length() == 0) {
			throw new RuntimeException("newKey is blank!");
		}
		return (target==null || !new String(target).equals(key));
	}
	
	public boolean isReady() {
		return state == STATE_READY;
	}
	
	public boolean isSearchOver() {
		return byteStartPosition >= file.length();
	}

	public boolean isSearching() {
		return state == STATE_SEARCHING;
	}
	
	public void search(String key) {
		if (key == null) {
			throw new RuntimeException("key is null!");
		}
		String newKey = key.trim();
		if (newKey.length() == 0) {
			throw new RuntimeException("key is blank!");
		}
		
		if (isNewKey(newKey)) {
			setKey(newKey.toCharArray());
		}
		// A call made after the file end has been reached returns with nothing read until a
		// different key resets the state.
		if (!isReady()) {
			return;
		}
		searchResultCount = 0;
		state = STATE_SEARCHING;
		
		BufferedReader reader = null;
		try {
			FileInputStream fis = new FileInputStream(file);
			fis.skip(byteStartPosition);
			reader = new BufferedReader(new InputStreamReader(fis, encoding));
			
			while ((sourceLength = reader.read(source)) != -1) {
				kmp();
				if (exceedSearchResultLimit()) {
					break;
				}
				// Kept so onFind can take its leading context from the previous chunk when a hit
				// lies near the start of the next one.
				System.arraycopy(source, 0, preBuffer, 0, sourceLength);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();	// 会级联关闭FileInputStream对象
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (isSearchOver()) {
			state = STATE_SEARCHING_OVER;
		} else {
			state = STATE_READY;
		}
	}
	
	public void setFirstShowItemPosition(int firstShowItemPosition) {
		this.firstShowItemPosition = firstShowItemPosition;
	}
}
