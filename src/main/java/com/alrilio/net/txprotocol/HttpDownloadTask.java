/*
 * Downloads the file at urls[0] on a background thread with one Apache DefaultHttpClient, sending
 * the headers built by HttpHeader. The body is written under the URL's last path segment, either
 * in app-private storage or under a directory set with setDownloadPath before execution. When the
 * length is known, progress is published as a percentage. The result is a
 * "status;reason;content-type;filename" string, or null after any exception. On an exception, and
 * on cancel, the client's connection manager is shut down.
 */
package com.alrilio.net.txprotocol;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 
 * http下载任务
 * 
 */

public class HttpDownloadTask extends AsyncTask<String, Integer, String> {

    private final String TAG = "HttpDownloadTask";

    /**
     * Bytes read per pass, which also sets how often progress is published and the stream flushed.
     */
    private final int DOWNLOAD_BUFFER_SIZE = 128;

    private HttpClient mHttpClient;

    private List<NameValuePair> mListEntity;

    // 上下文
    private Context mContext;

    // 下载路径
    private String mFilePath;

    public HttpDownloadTask(Context context) {
        mContext = context;
        mListEntity = new ArrayList<NameValuePair>();
        mHttpClient = new DefaultHttpClient();
    }

    @Override
    protected String doInBackground(String... urls) {
        FileOutputStream fileOutputStream = null;
        BufferedOutputStream bufferedOutputStream;
        HttpResponse httpResponse;
        String returnValue = null;
        int count = 0, bytesRead = 0;

        try {
            String filename = urls[0].substring(urls[0].lastIndexOf("/") + 1);

            HttpGet httpGet = new HttpGet(urls[0]);
            // Set HttpHeader
            HttpHeader httpHeader = new HttpHeader(mContext);
            List<Header> listHeader = httpHeader.getHeader();
            int size = listHeader.size();
            for (int i = 0; i < size; i++) {
                httpGet.addHeader(listHeader.get(i));
            }

            if (!mListEntity.isEmpty()) {
            }

            httpResponse = mHttpClient.execute(httpGet);
            String currentResponse;
            String statusCode = Integer.toString(httpResponse.getStatusLine().getStatusCode());
            String reasonPhrase = httpResponse.getStatusLine().getReasonPhrase();

            // returnValue存储当前返回值，返回的字符串包括以下信息
            // StatusCode;ReasonPhrase;ContentType;FileName;
            currentResponse = statusCode + HttpConstants.HTTP_RESPONSE_SPLIT + reasonPhrase;
            HttpEntity httpEntity = httpResponse.getEntity();

            Long contentLength = httpEntity.getContentLength();
            currentResponse += HttpConstants.HTTP_RESPONSE_SPLIT + httpEntity.getContentType().getValue();
            currentResponse += HttpConstants.HTTP_RESPONSE_SPLIT + filename;
            // The result is fixed before the body is read. A failure while writing still replaces
            // it with null in the catch.
            returnValue = currentResponse;

            InputStream inStream = httpEntity.getContent();
            if (inStream != null) {
                // With no path set, openFileOutput writes into the app's private files directory,
                // replacing any file of that name. Otherwise the file goes under the given
                // directory.
                if (mFilePath == null) {
                    fileOutputStream = mContext.openFileOutput(filename, Context.MODE_PRIVATE);
                } else {
                    fileOutputStream = new FileOutputStream(mFilePath + "/" + filename);
                }
                bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
                while ((bytesRead = inStream.read(buffer)) != -1) {
                    bufferedOutputStream.write(buffer, 0, bytesRead);
                    Log.i(TAG, "count: " + count);
                    count += bytesRead;
                    if (contentLength > 0) {
                        // For example, 64 of 256 bytes gives (64 / 256) * 100 = 25. When the
                        // length is unknown (-1), no progress is sent.
                        Integer percent = (int) (((float) count / contentLength) * 100);
                        publishProgress(percent);
                    }
                    bufferedOutputStream.flush();
                }
                inStream.close();
                fileOutputStream.close();
                bufferedOutputStream.close();
            }

        } catch (Exception e) {
            mHttpClient.getConnectionManager().shutdown();
            Log.e(TAG, "doInBackground Exception: " + e);
            returnValue = null;
        }

        return returnValue;
    }

    @Override
    protected void onCancelled() {
        mHttpClient.getConnectionManager().shutdown();
        Log.i(TAG, "onCancelled");
    }

    public void setListEntity(List<NameValuePair> listEntities) {
        mListEntity = listEntities;
    }

    /**
     * Must be called before execute, since only doInBackground reads it.
     */
    public void setDownloadPath(String downloadPath) {
        mFilePath = downloadPath;
    }

}
