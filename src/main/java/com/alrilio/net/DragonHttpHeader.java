/*
 * Keeps the Android Context and a list of HTTP headers for a request, along with header name
 * constants. getHeader returns the very list built in the constructor, so any change to it is seen
 * by every caller. getConfig returns a fixed string.
 */
package com.alrilio.net;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class DragonHttpHeader
{

	protected final String		TAG							= getClass().getSimpleName();

	protected Context			mContext					= null;

	private String				mStrPassword;

	private final String		KEY_APP_DEVELOPER_ID		= "x-appdeveloper-id";
	private final String		KEY_PLATFORM_ID				= "x-platform-id";
	private final String		KEY_OS_TYPE					= "x-os-type";
	private final String		KEY_ENDUSER_PASSPORT			= "x-enduser-passport";
	private final String		KEY_ENDUSER_NAME				= "x-enduser-name";
	private final String		KEY_REQUEST_DATE				= "x-request-date";

	private final String		KEY_TASK_CONFIG				= "x-task-config";
	private final String		KEY_AUTH						= "x-auth";

	private final String		APP_OS_TYPE					= "Android ";
	private final String		CURRENT_TIME_FORMAT			= "yyyy-MM-dd kk:mm:ss";

	private List<Header>		mListHeader;

	private String				mStrPassport;

	public DragonHttpHeader(Context context)
	{
		mContext = context;

		mListHeader = new ArrayList<Header>();
	}

	/**
	 * Reads the password from the private "JTCloudSharedData" preferences and falls back to
	 * "AccountInfoEmpty" when none is stored. These values match SHARED_DATA_NAME, KEY_PASSWORD
	 * and ACCOUNT_INFO_EMPTY in HttpConstants.
	 */
	private void getAccountInfo()
	{
		SharedPreferences sharePref = mContext.getSharedPreferences("JTCloudSharedData", Context.MODE_PRIVATE);

		// 获取本地保存的密码
		mStrPassword = sharePref.getString("Password", "AccountInfoEmpty");

	}

	/**
	 * 获取此次请求头对应的配置信息
	 * 
	 * @return 配置信息
	 */
	public String getConfig()
	{
		return "config";
	}

	/**
	 * 获取此次请求头的头部信息
	 * 
	 * @return 请求头列表
	 */
	public List<Header> getHeader()
	{
		return mListHeader;

	}
}
