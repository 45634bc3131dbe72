/*
 * The constructor builds, once, the list of request headers that describe the device, app,
 * distribution config, cookies and stored account. getHeader then hands that list to callers such
 * as HttpDownloadTask, which adds each entry to its request. Values come from TelephonyManager,
 * Build, PackageManager, a config.xml asset parsed by XmlSaxParser into XmlConfigHandler,
 * HttpConstants.mapCookie and the preferences named by HttpConstants.SHARED_DATA_NAME. Later
 * cookie or login changes appear only in a new HttpHeader.
 */
package com.alrilio.net.txprotocol;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.sinovoice.util.debug.JTLog;
import com.alrilio.net.utils.XmlSaxParser;
import com.alrilio.net.utils.XorEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * 
 * Http头信息，通过这些信息获取用户的手机信息
 * 
 */
public class HttpHeader {
    private final String TAG = "HttpHeader";

    // 手机标识
    private final String KEY_SUBSCRIBER_ID = "x-imsi";

    // 平台及SDK版本
    private final String KEY_PLATFORM_ID = "x-platformid";

    // 手机号码
    private final String KEY_PHONE_NUMBER = "x-up-calling-line-id";

    // App名字
    private final String KEY_APP_NAME = "x-app-name";

    // App版本信息
    private final String KEY_APP_VERSION = "x-app-version";

    // 手机厂商信息
    private final String KEY_HANDSET_VENDOR = "x-handset-vendor";

    // 手机型号
    private final String KEY_HANDSET_MODEL = "x-handset-model";

    // 渠道号
    private final String KEY_CHANNEL_ID = "x-channelid";

    // 编码后的(UserID:Password)
    private final String KEY_AUTH = "x-auth";

    // 合作手机包
    private final String KEY_MOBILE_PACKAGE = "x-mobilepackage";

    // Cookie
    public final String KEY_COOKIE = "Cookie";

    private final String PACKAGE_NAME_PREFIX = "com.alrilio.";

    private final String PACKAGE_NAME_SPLIT = ".";

    private final String DEFAULT_APP_NAME = "provider";

    // 平台
    private final String APP_PLATFORM = "Android ";

    private List<Header> mListHeader;
    
    private String mStrUserID;
    
    private String mStrPassword;
    
    private Context mContext;

    public HttpHeader(Context context) {
        mContext = context;
        mListHeader = new ArrayList<Header>();
        
        // The phone number and subscriber ID are sent exactly as TelephonyManager returns them,
        // and both are logged.
        TelephonyManager telMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE); 
        
        // 手机号码
        String phoneNum = telMgr.getLine1Number();
        Header telephoneNumber = new BasicHeader(KEY_PHONE_NUMBER, phoneNum);
        JTLog.i(TAG, KEY_PHONE_NUMBER + " = " + phoneNum);
        mListHeader.add(telephoneNumber);

        // SubscriberId
        String subscriberId = telMgr.getSubscriberId();
        Header subscriberID = new BasicHeader(KEY_SUBSCRIBER_ID, subscriberId);
        JTLog.i(TAG, KEY_SUBSCRIBER_ID + " = " + subscriberId);
        mListHeader.add(subscriberID);

        // 平台及系统版本
        String platform = APP_PLATFORM;
        try {
            // Gives "Android " followed by the SDK string, for example "Android 8". The initial
            // value is kept if this throws.
            platform = APP_PLATFORM + Build.VERSION.SDK;
        } catch (NumberFormatException e) {
            Log.e(TAG, "NumberFormatException: " + e);
        }
        Header platformID = new BasicHeader(KEY_PLATFORM_ID, platform);
        JTLog.i(TAG, KEY_PLATFORM_ID + " = " + platform);
        mListHeader.add(platformID);

        // 安装包名字
        String packageName = mContext.getPackageName();
        String appName;

        // Inside the com.alrilio. namespace, the last package segment becomes the app name, so
        // "com.alrilio.voicebook" gives "voicebook". Any other package sends DEFAULT_APP_NAME.
        if (packageName.startsWith(PACKAGE_NAME_PREFIX)) {
            appName = packageName.substring(packageName.lastIndexOf(PACKAGE_NAME_SPLIT) + 1);
        } else {
            appName = DEFAULT_APP_NAME;
        }
        Header tagName = new BasicHeader(KEY_APP_NAME, appName);
        JTLog.i(TAG, KEY_APP_NAME + " = " + appName);
        mListHeader.add(tagName);

        // 版本
        String versionName = "";
        PackageManager packageManager = mContext.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            // If the lookup fails, the version header is still added, with an empty value.
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            Log.e(TAG, "Get PackageInfo Exception: " + e);
        }
        Header version = new BasicHeader(KEY_APP_VERSION, versionName);
        JTLog.i(TAG, KEY_APP_VERSION + " = " + versionName);
        mListHeader.add(version);

        // 手机信息
        XmlConfigHandler xmlConfig = new XmlConfigHandler();
        InputStream is = null;
        AssetManager assetMgr = mContext.getResources().getAssets();
        // These defaults are used only when config.xml cannot be opened. Once it opens, all three
        // values come from the parsed handler.
        String vendor = "ExampleVendor", channelID = "0", package_name = "android-common";
        try {
            is = assetMgr.open("config.xml");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (null != is) {
            xmlConfig = (XmlConfigHandler) (new XmlSaxParser(is, xmlConfig).getXMLHandler());
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            vendor = xmlConfig.getVendor();
            channelID = xmlConfig.getChannelId();
            package_name = xmlConfig.getMobilePackage();
        }

        Header handsetVendor = new BasicHeader(KEY_HANDSET_VENDOR, vendor);
        JTLog.i(TAG, KEY_HANDSET_VENDOR + " = " + vendor);
        mListHeader.add(handsetVendor);

        Header channelID_Field = new BasicHeader(KEY_CHANNEL_ID, channelID);
        JTLog.i(TAG, KEY_CHANNEL_ID + " = " + channelID);
        mListHeader.add(channelID_Field);
        
        Header mobilePackageField = new BasicHeader(KEY_MOBILE_PACKAGE, package_name);
        JTLog.i(TAG, KEY_MOBILE_PACKAGE + " = " + package_name);
        mListHeader.add(mobilePackageField);

        // 手机型号
        String handsetModel = Build.MODEL;
        Header handSetModel = new BasicHeader(KEY_HANDSET_MODEL, handsetModel);
        JTLog.i(TAG, KEY_HANDSET_MODEL + " = " + handsetModel);
        mListHeader.add(handSetModel);

        // Cookie
        if (!HttpConstants.mapCookie.isEmpty()) {
            String cookie = getCookie();
            mListHeader.add(new BasicHeader(KEY_COOKIE, cookie));
        }

        // 用户登录信息
        getAccountInfo();
        String strAuth = "";
        // Auth is set only when both values were stored, by passing "user:password" to
        // XorEncoder.Encode. Otherwise the header still goes out with an empty value. The log
        // states only whether it was set.
        if (!mStrUserID.equals(HttpConstants.SHARED_DATA_EMPTY) && !mStrPassword.equals(HttpConstants.SHARED_DATA_EMPTY)) {            //设置用户信息
            String strAccount = mStrUserID + ":" + mStrPassword;
            JTLog.i(TAG, HttpConstants.KEY_USER_ID + " = " + mStrUserID);
            strAuth = XorEncoder.Encode(strAccount);
        }
        Header xAuth = new BasicHeader(KEY_AUTH, strAuth);
        JTLog.i(TAG, KEY_AUTH + (strAuth.length() > 0 ? " set" : " empty"));
        mListHeader.add(xAuth);
    }

    /**
     * 需要在Http协议头中添加userId
     */
    private void getAccountInfo() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(HttpConstants.SHARED_DATA_NAME, Context.MODE_PRIVATE);
        // Missing keys come back as SHARED_DATA_EMPTY, the marker the constructor tests for.
        mStrUserID = sharedPreferences.getString(HttpConstants.KEY_USER_ID, HttpConstants.SHARED_DATA_EMPTY);
        mStrPassword = sharedPreferences.getString(HttpConstants.KEY_PASSWORD, HttpConstants.SHARED_DATA_EMPTY);
    }

    /**
     * 从HttpConstans类中获取Cookie {@link HttpConstants}
     * 
     * @return 形如key=value;的Cookie字符串
     */
    private String getCookie() {
        // Every entry is joined as "key=value;". For example, {a=1, b=2} gives "a=1;b=2;" in
        // HashMap iteration order, with a trailing semicolon.
        StringBuffer cookie = new StringBuffer();
        Set<String> set = HttpConstants.mapCookie.keySet();
        for (Iterator<String> it = set.iterator(); it.hasNext();) {

            String key = it.next();
            String value = HttpConstants.mapCookie.get(key);

            // key=value;
            cookie.append(key).append("=").append(value).append(";");
        }

        return cookie.toString();
    }

    public List<Header> getHeader() {
        // Returns the internal list itself, so a change made by one caller is seen by every later
        // caller of this instance.
        return mListHeader;
    }
}
