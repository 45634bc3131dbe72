/*
 * Catalog list adapter that reuses BookContentSearchListAdapter unchanged, so chapter entries
 * render like search results.
 */
package com.alrilio.voicebook.reading;

import android.content.Context;

import java.util.List;

/**
 * 本地书籍目录列表: 章节标题与全文搜索结果同为ContentSearchResult, 沿用搜索结果列表的显示方式.
 */
public class BookCatalogSearchListAdapter extends BookContentSearchListAdapter {

	public BookCatalogSearchListAdapter(Context context, List<ContentSearchResult> list) {
		super(context, list);
	}
}
