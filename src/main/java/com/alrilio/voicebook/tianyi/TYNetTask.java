/*
 * Runs one GET on AsyncTask's worker thread, with two subclass hooks around it. onLoadBegin can
 * skip the request, and onLoadOver sees the raw body before onPostExecute gets it on the main
 * thread. cancel() sets a flag that stops onLoadOver from running, and it also asks AsyncTask to
 * interrupt the worker. httpGet is static, so package code can also call it synchronously.
 */
package com.alrilio.voicebook.tianyi;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 天翼接口的GET请求任务。onLoadBegin 返回true表示数据已从本地取得，不再请求；否则请求URL，
 * 在后台线程把应答（失败时为null）交给 onLoadOver，再把它交给 onPostExecute。
 */
public class TYNetTask extends AsyncTask<Void, Integer, String> {
    private static final int CONNECT_TIMEOUT = 6000;
    private static final int BUFFER_SIZE = 1024;
    private static final String ENCODING = "UTF-8";

    private String url;
    /**
     * Set only by cancel(). doInBackground reads it after the request returns to decide whether
     * onLoadOver runs.
     */
    private boolean hasCanceled;

    public TYNetTask(String url) {
        this.url = url;
    }

    /**
     * 取消请求，重复调用无效果
     */
    public void cancel() {
        if (!hasCanceled) {
            hasCanceled = true;
            // true asks AsyncTask to interrupt the worker thread, which can end a blocking read
            // inside httpGet early; that read then comes back as null.
            cancel(true);
        }
    }

    /**
     * 请求前在后台线程调用
     *
     * @return true 数据已在本地取得，不发出请求
     */
    protected boolean onLoadBegin() {
        return false;
    }

    /**
     * 请求结束后在后台线程调用
     *
     * @param result 应答内容，请求失败时为null
     */
    protected void onLoadOver(String result) {
    }

    @Override
    protected String doInBackground(Void... params) {
        // Returns null here too, so a task served from local data hands null to onPostExecute, the
        // same as a failed request.
        if (onLoadBegin()) {
            return null;
        }
        String result = httpGet(url);
        // A cancelled task still returns its result but skips onLoadOver.
        if (!hasCanceled) {
            try {
                onLoadOver(result);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * GET请求url，应答码为200时返回UTF-8解码的应答内容，否则返回null
     */
    static String httpGet(String url) {
        InputStream is = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Only the connect phase is bounded, at 6000 ms; no read timeout is set here.
            connection.setConnectTimeout(CONNECT_TIMEOUT); //连接超时为6s
            connection.setRequestMethod("GET");
            connection.connect();
            // Any status other than 200, including other 2xx codes, yields null. The body stream
            // is not opened, so finally has nothing to close.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            is = connection.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            // Copies in 1024-byte chunks until read returns -1. The bytes are decoded once, whole,
            // so a multibyte UTF-8 character split across two chunks stays intact.
            while ((len = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            return new String(baos.toByteArray(), ENCODING);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // is stays null when the request failed before the body stream was opened.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
