/*
 * Holds one hit of a local catalog scan: the matched text and its start offset in the book, which
 * CatalogListActivity broadcasts when the hit is tapped.
 */
package com.alrilio.voicebook.reading;

public final class ContentSearchResult {

	private String matchText;
	/**
	 * This offset is sent as a long in the SELECTED_CHAPTER_POSITION extra.
	 */
	private long startPosition;

	public ContentSearchResult() {
	}

	public ContentSearchResult(String matchText, long startPosition) {
		super();
		this.matchText = matchText;
		this.startPosition = startPosition;
	}

	public String getMatchText() {
		return matchText;
	}

	public long getStartPosition() {
		return startPosition;
	}

	public void setMatchText(String matchText) {
		this.matchText = matchText;
	}

	public void setStartPosition(long startPosition) {
		this.startPosition = startPosition;
	}

}
