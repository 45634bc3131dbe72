/*
 * Shared HTTP constants: header names, the service base URL, separators, stored-account keys,
 * auto-roll paths and server result strings. HTTP_RESPONSE_SPLIT joins the fields of the string
 * HttpDownloadTask returns. The one mutable member, mapCookie, is a process-wide map. WebActivity
 * copies it into the WebView cookie store, and HttpHeader joins it into a Cookie header. Both read
 * it at the moment they run, so entries added later reach only requests or pages built afterwards.
 */
package com.alrilio.net.txprotocol;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Http常量
 * 
 */
public class HttpConstants {
    /** http请求头 */

    // HTTP头
    public static final String HEADER_CONTENT_TYPE = "Content-Type";

    /**
     * HTTP matches header names without regard to case, so a spelling such as "Etag" still names
     * the ETag header.
     */
    public static final String HEADER_CONTENT_LENGTH = "Content-Length";

    public static final String HEADER_ETAG = "Etag";

    public static final String HEADER_LOCATION = "Location";

    public static final String HEADER_CACHE_CONTROL = "Cache-Control";

    public static final String HEADER_EXPIRES = "Expires";

    public static final String HEADER_LAST_MODIFIED = "Last-Modified";
    
    public static final String HEADER_CONTENT_ENCODING = "Content-Encoding";

    // 服务URL
    public static final String ALRILIO_URL = "http://provider.example";

    // HTTP URL 分隔符
    public static final String HTTP_URL_SPLIT = "/";

    // 登陆接收到的Cookie列表
    public static Map<String, String> mapCookie = new HashMap<String, String>();

    /** ******************************************************** */
    /** http响应 */

    // 保存用户信息内容
    public static final String SHARED_DATA_NAME = "AndroidAccountInfo";

    /**
     * This is also the default that HttpHeader.getAccountInfo passes to getString. A user ID or
     * password equal to it counts as not stored, so the auth header is sent empty.
     */
    public static final String SHARED_DATA_EMPTY = "AccountInfoEmpty";
    
    // 用户账户信息
    public static final String KEY_USER_ID = "UserID";

    // 用户账户信息
    public static final String KEY_PASSWORD = "Password";
    
    // 渠道号
    public static final String KEY_CHANNEL = "Channel";

    // 状态码（正常)
    public static final String HTTP_STATUS_OK = "200";

    // HTTP Response返回字段分隔符
    public static final String HTTP_RESPONSE_SPLIT = ";";

    // HTTP Dom返回保存文件存放名字
    public static final String HTTP_POST_RESPONSE_FILE = "HttpResponse.xml";

    // HTTPShake返回保存文件存放名字
    public static final String HTTP_SHAKE_RESPONSE_FILE = "HttpShakeHands.xml";
    
    /**
     * auto roll
     */
    //自动翻页
    public static final String AUTO_ROLL_COLUMN_NAME = "AutoRoll";
    
    //开启自动翻页
    public static final String AUTOROLL_ENABLE_URL = "/OperPlat/ChannelEnable/TXAndroid/";
    
    //关闭自动翻页
    public static final String AUTOROLL_DISABLE_URL = "/OperPlat/ChannelDisable/TXAndroid/";
    //自动翻页tag
    public static final String RES_ENABLE_TAG = "true";
    
    public static final String RES_DISABLE_TAG = "false";
    
    /** ******************************************************** */
    /** 用户信息配置 */
    // 用户信息XML返回

    // 登陆成功
    public static final String RES_SUCCESS = "SUCCESS";

    // 新用户
    public static final String RES_NEW_USER = "NEW_USER";

    // 已存在用户
    public static final String RES_EXIST_USER = "EXIST_USER";

    // 重定向
    public static final String RES_REDIRECT = "REDIRECT";

    //自动翻页 已开启
    public static final String RES_ALREADY_ENABLED = "ALREADY_ENABLED";
    //自动翻页 已关闭
    public static final String RES_ALREADY_DISABLED = "ALREADY_DISABLED";
    
    // --------------------------注册返回
    // 错误密码
    public static final String RES_ERROR_PASSWORD = "ERROR_PASSWORD";

    // 错误用户ID
    public static final String RES_ERROR_USERID = "ERROR_USERID";

    // 错误PlatformSDK版本
    public static final String RES_ERROR_PLATFORM_SDK = "ERROR_PLATFORM_SDK";

    // 错误AppName
    public static final String RES_ERROR_APP_NAME = "ERROR_APP_NAME";

    // 错误App版本
    public static final String RES_ERROR_APP_VERSION = "ERROR_APP_VERSION";

    // 未知错误
    public static final String RES_ERROR_UNKNOWN = "ERROR_UNKNOWN";

}
