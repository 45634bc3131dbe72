/*
 * Runs a book search off the main thread. doInBackground builds a JSON request from the stored
 * preferences, goodsId, the search key and a start offset. It POSTs the request and, on HTTP 200,
 * reads the whole body as UTF-8. The body is parsed into a JSONBookListResponse, which getResult
 * returns once the task is done.
 */
package com.alrilio.voicebook.netbook;

import android.content.Context;
import android.os.AsyncTask;

import com.alibaba.fastjson.JSON;
import com.sinovoice.util.debug.JTLog;
import com.alrilio.txboss.account.db.PreferenceHelper;
import com.alrilio.utils.Utils;
import com.alrilio.voicebook.netbook.json.JSONBookListResponse;
import com.alrilio.voicebook.netbook.json.JSONSearchBookRequest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BookSearchTask extends AsyncTask<String, Integer, Integer>
{	
	public static final String ENCODING = "UTF-8";
	private final String TAG = "BookResqustTask";	
	private Context mContext;	
	private DirDataSet mBookDir;
	private int goodsId;
	private String key;
	private int index;
	private JSONBookListResponse requestResult;
	
	public BookSearchTask(Context context, String key, int index)
	{
		mContext = context;
		this.key = key;
		this.index = index;
	}
	
	@Override
	protected Integer doInBackground(String... key) 
	{		
		int retCode = 0;
		String resultStr = null;	
		
		// The search key comes from the constructor field; the varargs parameter of the same name
		// is not read. The offset gives pages of ten: index 1 starts at 1, index 2 at 11.
		String json = JSONSearchBookRequest.toJSON(PreferenceHelper.getInstance(mContext),goodsId,this.key,index*10-9);
		
		JTLog.i(TAG, "url:" + "http://voicebook.example:21000");
		JTLog.i(TAG, "json:" + json);
		
		HttpURLConnection connection = null;
		OutputStream outStream = null;
		InputStream inStream = null;
		ByteArrayOutputStream bos = null;
		
		try
		{
			connection = (HttpURLConnection) new URL("http://voicebook.example:21000").openConnection(); 
			connection.setRequestMethod("POST");
			// 60000 ms limits only connecting; reads have no timeout set here.
			connection.setConnectTimeout(60000);
			connection.setDoOutput(true);
			//write para
			outStream = connection.getOutputStream();
			outStream.write(json.getBytes(ENCODING));
			// The request body has to be written and closed before the response code is read.
			outStream.close();
			
			connection.connect();
			
			if(connection.getResponseCode() == 200)
			{
				inStream = connection.getInputStream();
				bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len = -1;
				while((len = inStream.read(buffer)) != -1)
				{
					bos.write(buffer, 0, len);
				}
				resultStr = new String(bos.toByteArray(), ENCODING);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			retCode = 1;
		}
		finally
		{		
			Utils.close(inStream);
			Utils.close(bos);
		}
		JTLog.i(TAG, "result:" + resultStr);
		
		if(resultStr != null )
		{		
			try
			{
				requestResult = JSON.parseObject(resultStr,JSONBookListResponse.class);
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}	
		
		return retCode;
	}
	
	public DirDataSet getBookDir()
	{
		return mBookDir;
	}
	
	public JSONBookListResponse getResult()
	{
		return requestResult;
	}
}
