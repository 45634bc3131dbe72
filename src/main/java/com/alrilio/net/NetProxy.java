/*
 * Supplies the app's network code with its connections and its proxy setting. Both methods ignore
 * the Context, and no proxy is ever configured.
 */
package com.alrilio.net;

import android.content.Context;

import org.apache.http.HttpHost;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the app's HTTP connections. A carrier WAP proxy would be set here; the platform routes
 * through the system proxy itself, so connections go direct and no proxy is given to HttpClient.
 */
public class NetProxy {

    /**
     * Returns an unconnected connection to url; the caller sets the method and headers and
     * connects.
     */
    public static HttpURLConnection openHttpConnection(Context ctx, String url) throws Exception {
        // The cast holds for http and https URLs, whose connections are HttpURLConnection
        // subclasses; a URL of another scheme fails with ClassCastException.
        return (HttpURLConnection) new URL(url).openConnection();
    }

    /**
     * The proxy HttpClient requests must use, or null when there is none.
     */
    public static HttpHost getProxy(Context ctx) {
        // Always null, so HttpClient callers send their requests directly.
        return null;
    }
}
