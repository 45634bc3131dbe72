/*
 * Builder-style HTTP client. The setters configure one request and return this for chaining, and
 * requestText sends it and returns the body as a string. By default it sends a GET with a 60 s
 * connect timeout and a 30 s read timeout, decoded as UTF-8.
 */
package com.alrilio.txboss.account.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 阻塞的 HTTP 请求，在调用线程上执行。线程被中断时（列表线程的 cancel()）抛出 InterruptedException，
 * 非 2xx 的状态抛出 IOException。
 */
public class NetRequester {

    public enum RequestMethod {
        GET, POST
    }

    private String url;
    private RequestMethod requestMethod = RequestMethod.GET;
    private String postBody;
    private Map<String, String> headers;
    private String encoding = "UTF-8";
    private int connectTimeout = 60 * 1000;
    private int readTimeout = 30 * 1000;

    public NetRequester setUrl(String url) {
        this.url = url;
        return this;
    }

    public NetRequester setRequestMethod(RequestMethod requestMethod) {
        this.requestMethod = requestMethod;
        return this;
    }

    public NetRequester setPostBody(String postBody) {
        this.postBody = postBody;
        return this;
    }

    public NetRequester setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    public NetRequester setEncoding(String encoding) {
        this.encoding = encoding;
        return this;
    }

    public NetRequester setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public NetRequester setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    public String requestText() throws IOException, InterruptedException {
        checkInterrupted();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setRequestMethod(requestMethod.name());
            // A null map sends no extra headers.
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // A GET, or a POST with no body, writes nothing. The body is encoded with the same
            // charset later used to decode the answer.
            if (requestMethod == RequestMethod.POST && postBody != null) {
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                out.write(postBody.getBytes(encoding));
                out.close();
            }
            // getResponseCode sends the request and waits for the status, so the check after it
            // catches an interrupt made during that wait.
            int status = conn.getResponseCode();
            checkInterrupted();
            // Only 2xx passes: 204 goes on to read, while 304 or 500 throw with the status and URL
            // in the message.
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " " + url);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                // Checked after every read of up to 4096 bytes, so an interrupt stops a long
                // download between reads.
                checkInterrupted();
                bytes.write(buffer, 0, len);
            }
            in.close();
            return new String(bytes.toByteArray(), encoding);
        } finally {
            // Runs after success, IOException or InterruptedException alike.
            conn.disconnect();
        }
    }

    /**
     * Thread.interrupted clears the flag as it reads it, so the thrown exception becomes the only
     * signal.
     */
    private static void checkInterrupted() throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }

    @Override
    public String toString() {
        // The post body is included in the text.
        return "NetRequester [url=" + url + ", requestMethod=" + requestMethod + ", encoding=" + encoding
                + ", postBody=" + postBody + "]";
    }
}
