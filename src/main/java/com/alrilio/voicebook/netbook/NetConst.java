/*
 * Holds the book server's page URLs and the query parameter names used with them.
 */
package com.alrilio.voicebook.netbook;

/**
 * @Description - the network resource of the url string
 *
 */
public class NetConst 
{	
	public static final String BOOK_REQUEST_URL = "http://soft.example:5089/GXTS/Default.aspx";
	public static final String BOOK_SEARCH_URL = "http://soft.example:5089/GXTS/Search.aspx";
	public static final String BOOK_GET_CONTENT_URL = "http://soft.example:5089/GXTS/GetFile.aspx";
	
	/**
	 * BookResHandler matches "id=" against this name when it splits a parameter string.
	 */
	public static final String PARAM_NAME_ID = "id";
	public static final String PARAM_NAME_TXT = "txt";
	public static final String PARAM_NAME_INDEX = "index";
}
