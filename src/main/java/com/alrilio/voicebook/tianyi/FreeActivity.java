/*
 * Lists free books by building the request URL from this class's content type plus the paging,
 * cover-size and token values it inherits from BookListActivity.
 */
package com.alrilio.voicebook.tianyi;

import com.alrilio.utils.Utils;

import java.util.HashMap;

public class FreeActivity extends BookListActivity {
	/**
	 * 请求内容类型
	 */
	private String content_type;
	
	
	@Override
	protected String generateBooksRequestURL() {
	    HashMap<String, String> params = new HashMap<String, String>();
	    // content_type holds the "1" set in onInit and is null until onInit has run.
	    params.put("content_type", content_type);
	    params.put("cover_size", cover_size);
	    params.put("start", Integer.toString(requestStartPosition));
	    params.put("count", Integer.toString(fetch_count));
	    params.put("access_token", publicToken.getAccess_token());
	    toast.showLongToast(Utils.generateURL(request_book_url, params, "UTF-8"));
	    return Utils.generateURL(request_book_url, params, "UTF-8");
	}

	@Override
	protected void onInit() {
		//免费书籍请求地址
		request_book_url = "http://api.189read.com/api/get_all_free_content.json";
		content_type="1";
		
	}
	
}
