/*
 * Downloads a chapter list off the UI thread. doInBackground sends a GET to the given URL, reads
 * the body into memory in 1024-byte chunks, decodes it as UTF-8 and parses it with fastjson. It
 * returns the parsed chapter list. It returns null on a non-200 status, a caught exception or a
 * null parse. cancel() sets hasCanceled, which ends the read loop, and also cancels the AsyncTask
 * with interruption.
 */
package com.alrilio.voicebook.tianyi;

import android.os.AsyncTask;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class ChapterListLoadTask extends AsyncTask<Void, Integer, ArrayList<Chapter>>{
	
	private static final int BUFFER_SIZE = 1024;
	private static final String ENCODING = "UTF-8";

	protected boolean hasCanceled;
	private String url;
	
	public ChapterListLoadTask(String url) {
		this.url = url;
	}
	
	/**
	 * The hasCanceled guard makes repeated calls cancel the task only once.
	 */
	public void cancel() {
		if(!hasCanceled) {
			hasCanceled = true;
			cancel(true);
		}
	}

	@Override
	protected ArrayList<Chapter> doInBackground(Void... arg0) {
		InputStream is = null;
		URL u;
		ByteArrayOutputStream baos;
		ArrayList<Chapter> chapterList = null;
		try {
			u = new URL(url);
			HttpURLConnection httpUrlConnection = (HttpURLConnection) u.openConnection();
            httpUrlConnection.setConnectTimeout(6000); //连接超时为6s
            httpUrlConnection.setRequestMethod("GET");
			httpUrlConnection.connect();
			int resultCode = httpUrlConnection.getResponseCode();
			// Any status other than 200 ends the task with the still-null result.
			if(resultCode != HttpURLConnection.HTTP_OK) { // resultCode为200表示正常
		        httpUrlConnection.getResponseMessage();//获取出错信息
		        return chapterList;
			}
			is = httpUrlConnection.getInputStream();
			byte[] buffer = new byte[BUFFER_SIZE];
			int i;
			baos = new ByteArrayOutputStream();
			while((i = is.read(buffer)) != -1) {
				// A cancel during reading only stops the loop, and the bytes read so far are still
				// decoded and parsed below.
				if(hasCanceled) break;
				baos.write(buffer, 0, i);
			}
			String s = new String(baos.toByteArray(),ENCODING);
			ResponseJSONChapterList jsonObj = JSON.parseObject(s, ResponseJSONChapterList.class);
			if(jsonObj != null)
				chapterList = jsonObj.getChapterList();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			if(is != null)
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return chapterList;
	}
}
