/*
 * Holds one book search hit as string fields and flags with getters and setters. SearchActivity
 * reads only the content id, name, long description and author name to build a Book; the other
 * fields are carried but not used there.
 */
package com.alrilio.voicebook.tianyi;

public class SearchResult {

	/**
	 * Field names keep underscores, and the getters and setters use the same spelling.
	 */
	private String content_id, content_name, sort, language, son_sort, keyword, author_name;
	/**
	 * The flags stay false until their setters are called.
	 */
	private boolean is_serial, is_free, is_finish;
	private String long_desc, short_desc;

	public String getAuthor_name() {
		return author_name;
	}

	/**
	 * The id is kept as text; SearchActivity turns it into a long with Long.parseLong.
	 */
	public String getContent_id() {
		return content_id;
	}

	public String getContent_name() {
		return content_name;
	}

	public String getKeyword() {
		return keyword;
	}

	public String getLanguage() {
		return language;
	}

	public String getLong_desc() {
		return long_desc;
	}

	public String getShort_desc() {
		return short_desc;
	}

	public String getSon_sort() {
		return son_sort;
	}

	public String getSort() {
		return sort;
	}

	public boolean isIs_finish() {
		return is_finish;
	}

	public boolean isIs_free() {
		return is_free;
	}

	public boolean isIs_serial() {
		return is_serial;
	}

	public void setAuthor_name(String author_name) {
		this.author_name = author_name;
	}

	public void setContent_id(String content_id) {
		this.content_id = content_id;
	}

	public void setContent_name(String content_name) {
		this.content_name = content_name;
	}

	public void setIs_finish(boolean is_finish) {
		this.is_finish = is_finish;
	}

	public void setIs_free(boolean is_free) {
		this.is_free = is_free;
	}

	public void setIs_serial(boolean is_serial) {
		this.is_serial = is_serial;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setLong_desc(String long_desc) {
		this.long_desc = long_desc;
	}

	public void setShort_desc(String short_desc) {
		this.short_desc = short_desc;
	}

	public void setSon_sort(String son_sort) {
		this.son_sort = son_sort;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}
}
