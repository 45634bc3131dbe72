/*
 * Runs one HTTP request off the main thread and turns its answer into a parsed SAX handler.
 * doInBackground builds the request through createRequest, adds the HttpHeader headers, executes
 * it and passes the response to onResponse. Only then does it parse a 200 body with the handler,
 * so subclasses change only the request type and the response hook. The HttpClient is shut down
 * when doInBackground ends or the task is cancelled, so each instance serves a single execute.
 * Afterwards the caller reads the status string from the result and the parsed handler from
 * getXMLHandler.
 */
package com.alrilio.net.txprotocol;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.alrilio.net.utils.XmlSaxParser;

import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * http请求任务: POSTs to the URL with the HttpHeader headers and an empty body and, on status 200,
 * parses the answer in the background with the handler it was given. Returns
 * "StatusCode;ReasonPhrase", or null when the request failed.
 * 
 */
public class HttpRequestTask extends AsyncTask<String, Integer, String> {

    private final String TAG = "HttpRequestTask";

    private HttpClient mHttpClient;

    // 上下文
    private Context mContext;

    // xml解析handler
    private DefaultHandler mXMLHandler;

    public HttpRequestTask(Context context, DefaultHandler handler) {
        mContext = context;
        mXMLHandler = handler;
        mHttpClient = new DefaultHttpClient();
    }

    /** The request sent to the URL: a POST with an empty body. */
    protected HttpUriRequest createRequest(String url) {
        return new HttpPost(url);
    }

    /** Called in the background with each answer, before its body is read. */
    protected void onResponse(HttpResponse httpResponse) {
    }

    @Override
    protected String doInBackground(String... urls) {
        String returnValue = null;
        DefaultHandler parsedHandler = null;

        try {
            // Only the first URL given to execute is used; any further ones are ignored.
            HttpUriRequest request = createRequest(urls[0]);
            // Set HttpHeader
            List<Header> listHeader = new HttpHeader(mContext).getHeader();
            int size = listHeader.size();
            for (int i = 0; i < size; i++) {
                request.addHeader(listHeader.get(i));
            }

            HttpResponse httpResponse = mHttpClient.execute(request);
            onResponse(httpResponse);
            String statusCode = Integer.toString(httpResponse.getStatusLine().getStatusCode());
            String reasonPhrase = httpResponse.getStatusLine().getReasonPhrase();
            // For example, a 404 answer gives "404" and "Not Found" joined by HTTP_RESPONSE_SPLIT.
            // A non-200 answer still yields this string, but its body is not parsed.
            returnValue = statusCode + HttpConstants.HTTP_RESPONSE_SPLIT + reasonPhrase;

            HttpEntity httpEntity = httpResponse.getEntity();
            if (HttpConstants.HTTP_STATUS_OK.equals(statusCode) && httpEntity != null) {
                InputStream inStream = httpEntity.getContent();
                // null when the answer does not parse
                parsedHandler = new XmlSaxParser(inStream, mXMLHandler).getXMLHandler();
                inStream.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "doInBackground Exception: " + e);
            returnValue = null;
        } finally {
            // Runs on success and on exception alike, so the connections are always released.
            mHttpClient.getConnectionManager().shutdown();
        }

        // Replacing the handler with the parsed one, or with null, lets getXMLHandler tell whether
        // a 200 answer parsed. A failed request, another status or a parse error all leave null
        // here.
        mXMLHandler = parsedHandler;
        return returnValue;
    }

    @Override
    protected void onCancelled() {
        mHttpClient.getConnectionManager().shutdown();
        Log.i(TAG, "onCancelled");
    }

    /** The handler after a successful parse of a 200 answer, else null. */
    public DefaultHandler getXMLHandler() {
        return mXMLHandler;
    }
}
