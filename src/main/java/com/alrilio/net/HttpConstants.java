package com.alrilio.net;

import java.util.HashMap;
import java.util.Map;

public class HttpConstants
{
	/**
	 * 应用主页地址
	 */
	public final static String					ALRILIO_URL						= "http://app.example";

	// 灵云CLOUD IP地址
	public static String						CLOUD_IP_ADDRESS					= "http://hcicloud.com:8080";

	/**
	 * 本地未保存账户信息时的默认值
	 */
	public final static String					ACCOUNT_INFO_EMPTY				= "AccountInfoEmpty";

	/**
	 * HTTP 应用版本错误
	 */
	public final static String					RES_ERROR_APP_VERSION			= "ERROR_APP_VERSION";

	/**
	 * HTTP 应用名称错误
	 */
	public final static String					RES_ERROR_APP_NAME				= "ERROR_APP_NAME";

	/**
	 * HTTP 密码错误
	 */
	public final static String					RES_ERROR_PASSWORD				= "ERROR_PASSWORD";

	/**
	 * HTTP 用户 ID 错误
	 */
	public final static String					RES_ERROR_USERID				= "ERROR_USERID";

	/**
	 * HTTP 平台接口未开启错误
	 */
	public final static String					RES_ERROR_PLATFORM_SDK			= "ERROR_PLATFORM_SDK";

	/**
	 * HTTP 未知的错误
	 */
	public final static String					RES_ERROR_UNKNOWN				= "ERROR_UNKNOWN";

	/**
	 * HTTP 服务器正在处理中
	 */
	public final static String					RES_IN_PROGRESS					= "IN-PROGRESS";

	/**
	 * HTTP 成功
	 */
	public final static String					RES_SUCCESS						= "SUCCESS";

	/**
	 * HTTP 未注册的新用户
	 */
	public final static String					RES_NEW_USER					= "NEW_USER";

	/**
	 * HTTP 已注册的用户
	 */
	public final static String					RES_EXIST_USER					= "EXIST_USER";

	/**
	 * HTTP 需要重定向
	 */
	public final static String					RES_REDIRECT					= "REDIRECT";

	/**
	 * HTTP 可以获取多个选择，需要再次发起请求
	 */
	public final static String					RES_MOREDATA					= "MOREDATA";

	/**
	 * HTTP 已经开启了自动回看
	 */
	public final static String					RES_ENABLE_TAG					= "true";

	/**
	 * HTTP 已经关闭了自动回看
	 */
	public final static String					RES_DISABLE_TAG					= "false";

	/**
	 * HTTP 重复开启自动回看
	 */
	public final static String					RES_ALREADY_ENABLED				= "ALREADY_ENABLED";

	/**
	 * HTTP 重复关闭自动回看
	 */
	public final static String					RES_ALREADY_DISABLED			= "ALREADY_DISABLED";

	/**
	 * HTTP 开启自动回看的 URL
	 */
	public final static String					AUTOROLL_ENABLE_URL				= "/OperPlat/ChannelEnable/TXAndroid/";

	/**
	 * HTTP 关闭自动回看的 URL
	 */
	public final static String					AUTOROLL_DISABLE_URL			= "/OperPlat/ChannelDisable/TXAndroid/";

	/**
	 * HTTP 访问返回的状态码，OK
	 */
	public final static String					HTTP_STATUS_OK					= "200";

	/**
	 * HTTP 响应头中 Location 字段
	 */
	public final static String					HEADER_LOCATION					= "Location";

	/**
	 * HTTP 响应头中 Content-Length 字段
	 */
	public final static String					HEADER_CONTENT_LENGTH			= "Content-Length";

	/**
	 * HTTP 响应头中 Content-Type 字段
	 */
	public final static String					HEADER_CONTENT_TYPE				= "Content-Type";

	/**
	 * HTTP 响应头中 Content-Encoding 字段
	 */
	public final static String					HEADER_CONTENT_ENCODING			= "Content-Encoding";

	/**
	 * HTTP 响应头中 Cache-Control 字段
	 */
	public final static String					HEADER_CACHE_CONTROL			= "Cache-Control";

	/**
	 * HTTP 响应头中 Expires 字段
	 */
	public final static String					HEADER_EXPIRES					= "Expires";

	/**
	 * HTTP 响应头中 Last-Modified 字段
	 */
	public final static String					HEADER_LAST_MODIFIED			= "Last-Modified";

	/**
	 * HTTP 响应头中 Etag 字段
	 */
	public final static String					HEADER_ETAG						= "Etag";

	/**
	 * HTTP URL 之间的分隔符
	 */
	public final static String					HTTP_URL_SPLIT					= "/";

	/**
	 * HTTP 响应体中，HTTP 响应的分隔符
	 */
	public final static String					HTTP_RESPONSE_SPLIT				= ";";

	/**
	 * 内部文件，HTTP 握手请求后的 XML 响应
	 */
	public final static String					HTTP_SHAKE_RESPONSE_FILE		= "HttpShakeHands.xml";

	/**
	 * 内部文件，HTTP POST 请求后的 XML 响应
	 */
	public final static String					HTTP_POST_RESPONSE_FILE			= "HttpResponse.xml";

	/**
	 * JTCloud SharedPreferences 数据集合的名称
	 */
	public final static String					SHARED_DATA_NAME				= "JTCloudSharedData";

	/**
	 * SharedPreferences 数据集合中，用户 ID 的名称
	 */
	public final static String					KEY_USER_ID						= "UserID";

	/**
	 * SharedPreferences 数据集合中，用户密码的名称
	 */
	public final static String					KEY_PASSWORD					= "Password";

	/**
	 * SharedPreferences 数据集合中，用户渠道号的名称
	 */
	public final static String					KEY_CHANNEL						= "Channel";

	/**
	 * SharedPreferences 数据集合中，用户名称的名称
	 */
	public final static String					KEY_ENDUSER_NAME				= "EndUserName";

	/**
	 * SharedPreferences 数据集合中，用户通行证的名称
	 */
	public final static String					KEY_ENDUSER_PASSPORT			= "EndUserPassport";

	// for DB
	/**
	 * 自动回看状态的列名
	 */
	public final static String					AUTO_ROLL_COLUMN_NAME			= "AutoRoll";

	// Session
	public static Map<String, String>	mapCookie						= new HashMap<String, String>();

}
