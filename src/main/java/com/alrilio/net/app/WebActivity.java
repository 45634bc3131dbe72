/*
 * Shows a web page from the intent's "URL" extra in a full-screen WebView, covered by a white
 * loading panel with a WebWaitView spinner and a text until the page shows. Before loading, every
 * cookie in the shared HttpConstants.mapCookie is copied into the WebView cookie store for that
 * URL. When the "ShowTips" extra is true, a WebViewClient hides the page each time a load starts
 * and reveals it on later resource loads or when loading finishes. The back key walks the WebView
 * history before leaving. Pause and resume are reported to MobclickAgent.
 */
package com.alrilio.net.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sinovoice.util.debug.JTLog;
import com.alrilio.net.txprotocol.HttpConstants;
import com.alrilio.voicebook.R;
import com.umeng.analytics.MobclickAgent;

import java.util.Iterator;
import java.util.Set;

/**
 * 显示Web内容的页面
 * 
 */
public class WebActivity extends Activity {

    private final String TAG = "WebActivity";

    private WebView webView;

    private Context mContext;

    private LinearLayout mTipsLayout;

    private TextView mTipsView;

    private WebWaitView mProView;

    /** 是否是第一次 */
    private boolean mIsFirst = true;

    /** 是否显示提示信息 */
    private boolean mIsShowTips = true;

    // 将"50dip"形式的尺寸转换为像素值
    private int getPixelSize(Context context, String size) {
        // Counts the leading digits. For "50dip" the loop stops at 'd' with i = 2, so "50" is
        // parsed and scaled by the display density, and 0.5 is added to round. At density 1.5 that
        // is 75.5, giving 75 pixels. A string with no leading digit leaves an empty substring, and
        // Integer.parseInt throws.
        int i = 0;
        int count = size.length();
        for (i = 0; i < count; i++) {
            if (size.charAt(i) >= '0' && size.charAt(i) <= '9') {
                continue;
            }
            break;
        }
        return (int) (Integer.parseInt(size.substring(0, i))
                * context.getResources().getDisplayMetrics().density + 0.5F);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout.LayoutParams webParams;

        // 设置标题不显示
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mContext = this;

        FrameLayout frameLayout = new FrameLayout(mContext);
        ViewGroup.LayoutParams frameLayoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        frameLayout.setLayoutParams(frameLayoutParams);

        // 设置webview
        webView = new WebView(mContext);
        webParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        frameLayout.addView(webView, webParams);

        // 设置提示信息
        mTipsLayout = new LinearLayout(mContext);
        mTipsLayout.setBackgroundColor(Color.WHITE);
        mTipsLayout.setGravity(Gravity.CENTER);
        mTipsLayout.setOrientation(LinearLayout.VERTICAL);
        
        // The spinner gets a fixed 50dip square. WebWaitView takes both its centre and radius from
        // the height, so it relies on a square size.
        mProView = new WebWaitView(mContext);
        // 计算size
        int size = getPixelSize(mContext, "50dip");
        //设置大小
        LinearLayout.LayoutParams params = 
            new LinearLayout.LayoutParams(size, size);
        //设置布局gravity
        params.gravity = Gravity.CENTER_HORIZONTAL;
        mTipsLayout.addView(mProView, params);
        
        mTipsView = new TextView(mContext);
        mTipsView.setTextColor(Color.BLACK);
        mTipsView.setTextSize(20);
        mTipsView.setText(mContext.getString(R.string.webview_tips));
        
        //设置布局gravity
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        //设置布局gravity
        params.gravity = Gravity.CENTER_HORIZONTAL;
        mTipsLayout.addView(mTipsView, params);
        
        //设置布局gravity
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        //设置布局gravity
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.gravity = Gravity.CENTER_VERTICAL;
        // The tips panel is added after the WebView, so it starts on top and covers the page until
        // it is hidden.
        frameLayout.addView(mTipsLayout);

        setContentView(frameLayout);

        // 拉取网页地址
        Intent intent = getIntent();
        // The same URL goes to setCookie and to loadUrl, so the copied cookies apply to the page
        // that is opened.
        String URL = intent.getStringExtra("URL");
        // 是否显示连接过程中的提示信息
        mIsShowTips = intent.getBooleanExtra("ShowTips", true);
        // 同步cookie
        CookieSyncManager.createInstance(this);
        // Each map entry becomes one "name=value" cookie for the target URL, and sync then flushes
        // the store. createInstance must run before getInstance. With an empty map nothing is
        // written.
        CookieManager cookieManager = CookieManager.getInstance();
        if (!HttpConstants.mapCookie.isEmpty()) {
            Set<String> set = HttpConstants.mapCookie.keySet();
            for (Iterator<String> it = set.iterator(); it.hasNext();) {
                String key = it.next();
                StringBuffer value = new StringBuffer();
                value.append(key).append("=").append(HttpConstants.mapCookie.get(key));
                cookieManager.setCookie(URL, value.toString());
                
            }
            CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
            cookieSyncManager.sync();
        }
        
        // 启用内置缩放控件
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // The callbacks only swap visibility and z-order between the WebView and the tips panel.
        // They share mIsFirst to decide when the page may be shown.
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                JTLog.i(TAG, ".............start page");
                // 阻止网页显示
                webView.setVisibility(View.GONE);
                mTipsLayout.setVisibility(LinearLayout.VISIBLE);
                mTipsLayout.bringToFront();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.i(TAG, ".............finish page");
                // This also clears mIsFirst, so on later navigations the first resource load
                // already reveals the page.
                mIsFirst = false;
                mTipsLayout.setVisibility(LinearLayout.GONE);
                webView.setVisibility(View.VISIBLE);
                webView.bringToFront();
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                JTLog.i(TAG, ".............load resource");
                // Only the first resource load keeps the panel up, and it just clears the flag.
                // Every later one reveals the page, even before onPageFinished. mIsFirst is never
                // set back to true, so on each new navigation onPageStarted hides the page and the
                // next resource load shows it again.
                if (!mIsFirst) {
                    mTipsLayout.setVisibility(LinearLayout.GONE);
                    webView.setVisibility(View.VISIBLE);
                    webView.bringToFront();
                } else {
                    mIsFirst = false;
                }
            }

        };

        // The client is installed only when tips are wanted. Without it none of the callbacks
        // above run, so the panel is hidden here once and never returns.
        if (mIsShowTips) {
            webView.setWebViewClient(webViewClient);
        } else {
            // 直接显示webView
            mTipsLayout.setVisibility(LinearLayout.GONE);
            webView.setVisibility(View.VISIBLE);
            webView.bringToFront();
        }

        // WebView加载页面
        webView.loadUrl(URL);
    }

    @Override
    protected void onDestroy() {
        // The spinner's handler reposts itself every 100 ms, so its pending message is removed
        // before the reference is dropped. The WebView cache is then cleared and the view
        // destroyed.
        super.onDestroy();
        //异步loading停止
        mProView.onDestroy();
        mProView = null;
        
        webView.clearCache(true);
        webView.destroyDrawingCache();
        webView.destroy();
    }
    
    /**
     * 监听返回按钮，处理网页回退
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 按返回键，退到浏览记录的前一条记录
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            // The key is consumed while history remains. On the first page it falls through, so
            // the default back handling closes the activity.
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 友盟，统计
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Paired with MobclickAgent.onResume in onResume, so each visible period is reported as a
        // session.
        MobclickAgent.onPause(this);
    }
    
    /**
     * 友盟，统计
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
