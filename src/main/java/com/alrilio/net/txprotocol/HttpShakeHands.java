/*
 * Shake-hands variant of HttpRequestTask. It sends a GET instead of the base POST and, before the
 * body is parsed, copies every Set-Cookie pair of the answer into HttpConstants.mapCookie.
 */
package com.alrilio.net.txprotocol;

import android.content.Context;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * 握手任务: a GET to the operator platform whose HttpHeader headers carry the phone's identity and
 * the account saved from an earlier shake (x-auth). The cookies the platform sets are kept in
 * HttpConstants.mapCookie, for the headers of later requests and for WebActivity's pages.
 * 
 */
public class HttpShakeHands extends HttpRequestTask {

    public HttpShakeHands(Context context, DefaultHandler handler) {
        super(context, handler);
    }

    @Override
    protected HttpUriRequest createRequest(String url) {
        return new HttpGet(url);
    }

    @Override
    protected void onResponse(HttpResponse httpResponse) {
        // With no Set-Cookie header the array is empty and the loop does nothing.
        Header[] cookies = httpResponse.getHeaders("Set-Cookie");
        for (int i = 0; i < cookies.length; i++) {
            // name=value; Path=...: only the pair is kept
            String cookie = cookies[i].getValue().split(";")[0];
            int split = cookie.indexOf('=');
            // split > 0 skips a cookie with no '=' or an empty name. A later cookie of the same
            // name overwrites the earlier value; for example, "sid=ab; Path=/" stores sid mapped
            // to ab.
            if (split > 0) {
                HttpConstants.mapCookie.put(cookie.substring(0, split).trim(), cookie.substring(split + 1).trim());
            }
        }
    }
}
