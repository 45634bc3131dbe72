/*
 * Scans a local book file for chapter heading lines and keeps each heading's text together with
 * the byte offset where its line starts, so the reader can jump there. One static instance is
 * cached, and getInstance replaces it only when the file or encoding changes. That keeps the
 * results and the remembered scroll position when the catalog page is reopened. search reads the
 * whole file synchronously on the calling thread.
 */
package com.alrilio.voicebook.reading;

import com.alrilio.utils.FileEncodingUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 扫描本地书籍中的章节标题行(如"第一章 ..."), 记录每个标题行行首在文件中的字节位置(按文件编码计算).<br>
 * 每个文件和编码共用一个实例, 目录页面再次打开时直接使用已扫描的结果.
 */
public class BookCatalogSearcher {

	private static final int BUFFER_SIZE = 1024;
	/**
	 * 章节标题行: 行首可有空白, 以"第...章/节/回/卷/集/部/篇"开头
	 */
	private static final Pattern CHAPTER_PATTERN = Pattern.compile(
			"[\\s\\u3000\\uFEFF]*第[0-9０-９零〇一二三四五六七八九十百千万两]+[章节回卷集部篇].*");
	/**
	 * 标题最多显示的字符个数
	 */
	private static final int TITLE_LENGTH_LIMIT = 40;

	private static BookCatalogSearcher searcher;

	private File file;
	private String encoding;
	private boolean searchOver;
	private List<ContentSearchResult> resultList = new ArrayList<ContentSearchResult>();
	private int firstShowItemPosition;

	private BookCatalogSearcher(File file, String encoding) {
		this.file = file;
		this.encoding = encoding;
	}

	public static BookCatalogSearcher getInstance(String path, String encoding) {
		File file = new File(path);
		// 书籍记录中没有编码时, 与阅读页面一样按文件内容判断
		if (encoding == null) {
			encoding = FileEncodingUtils.getFileEncoding(file);
		}
		// The same file with an encoding that differs only in case keeps the old instance and its
		// results; any other change starts with an empty list.
		if (searcher == null || !file.equals(searcher.file) || !encoding.equalsIgnoreCase(searcher.encoding)) {
			searcher = new BookCatalogSearcher(file, encoding);
		}
		return searcher;
	}

	/**
	 * 扫描整个文件, 每个章节标题行记为一条结果: 标题文字和行首的字节位置
	 */
	public void search() {
		List<ContentSearchResult> list = new ArrayList<ContentSearchResult>();
		Reader reader = null;
		try {
			reader = new InputStreamReader(new FileInputStream(file), encoding);
			char[] buffer = new char[BUFFER_SIZE];
			StringBuilder line = new StringBuilder();
			// Byte offset of the current line's first character, counted in the file's encoding.
			long lineStart = 0;
			int length;
			while ((length = reader.read(buffer)) != -1) {
				for (int i = 0; i < length; i++) {
					line.append(buffer[i]);
					// A line ends at '\n'; a '\r' before it stays in the line, so it is trimmed
					// from the title but still counted in the byte length.
					if (buffer[i] == '\n') {
						lineStart = onLine(line.toString(), lineStart, list);
						line.setLength(0);
					}
				}
			}
			// The last line may lack a trailing newline, so whatever remains is checked too; an
			// empty remainder simply matches nothing.
			onLine(line.toString(), lineStart, list);
			searchOver = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The list is swapped in only after the scan, so getters never see a half-built list.
		// After an IOException, it holds what was found before the failure, and searchOver stays
		// unset.
		resultList = list;
	}

	/**
	 * 标题行加入结果列表
	 * @return 下一行行首的字节位置
	 */
	private long onLine(String line, long lineStart, List<ContentSearchResult> list) throws IOException {
		String text = line.trim();
		if (CHAPTER_PATTERN.matcher(text).matches()) {
			text = text.replace("\uFEFF", "").replace('\u3000', ' ').trim();
			// A 50-character title is cut to its first 40 characters plus "...", 43 in all.
			if (text.length() > TITLE_LENGTH_LIMIT) {
				text = text.substring(0, TITLE_LENGTH_LIMIT) + "...";
			}
			list.add(new ContentSearchResult(text, lineStart));
		}
		// Example: "第一章\n" is 10 bytes in UTF-8 (3 characters of 3 bytes plus the newline) and 7
		// in GBK, so the next line starts that many bytes later.
		return lineStart + line.getBytes(encoding).length;
	}

	public boolean isSearchOver() {
		return searchOver;
	}

	/**
	 * Returns a copy, so callers can keep or change it without affecting the searcher's list.
	 */
	public List<ContentSearchResult> getSearchResultList() {
		List<ContentSearchResult> list = new ArrayList<ContentSearchResult>();
		list.addAll(resultList);
		return list;
	}

	public ContentSearchResult getSearchResult(int position) {
		if (position < 0 || position >= resultList.size()) {
			return null;
		}
		return resultList.get(position);
	}

	public int getFirstShowItemPosition() {
		return firstShowItemPosition;
	}

	public void setFirstShowItemPosition(int firstShowItemPosition) {
		this.firstShowItemPosition = firstShowItemPosition;
	}
}
