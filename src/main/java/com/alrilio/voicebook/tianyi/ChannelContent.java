/*
 * Wraps a response whose content_list holds Book entries. getBookList reads through it and returns
 * null when no response has been set, instead of throwing.
 */
package com.alrilio.voicebook.tianyi;

import java.util.ArrayList;

public class ChannelContent {

    private ResponseResult response;

    public class ResponseResult {
    	private ArrayList<Book> content_list;

		public ArrayList<Book> getContent_list() {
			return content_list;
		}

		public void setContent_list(ArrayList<Book> content_list) {
			this.content_list = content_list;
		}
    	
    }

	public ArrayList<Book> getBookList() {
		return response == null ? null : response.getContent_list();
	}

	public ResponseResult getResponse() {
		return response;
	}

	public void setResponse(ResponseResult response) {
		this.response = response;
	}
}
