/*
 * Downloads the document at params[0] with headers from HttpHeader and streams the response body
 * into the private file "book_list.xml.tmp". The result is "status;reason", or null if the body
 * has no stream or any step throws. The throw path and onCancelled both shut down the client's
 * connection manager and delete the temp file, so no half-written file is left behind. The stored
 * SAX handler is only handed back through getXMLHandler, and this task does no parsing itself.
 */
package com.alrilio.voicebook;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.alrilio.net.txprotocol.HttpHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.helpers.DefaultHandler;

public class OnlineBooksTask extends AsyncTask<String, Integer, String> {

	private final String TAG = "OnlineBooksTask";
	private Context mContext;
	private DefaultHandler mDefaultHandler;
	private List<NameValuePair> mListEntity;

	private HttpClient mHttpClient;

	public OnlineBooksTask(Context context, DefaultHandler handler) {
		mContext = context;
		mHttpClient = new DefaultHttpClient();
		mDefaultHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {

		String result = null;

		try {
			
			
			String url = params[0];
			HttpGet request = new HttpGet(url);
			HttpHeader header = new HttpHeader(mContext);
			List<Header> headerList = header.getHeader();
			int len = headerList.size();
			for (int i = 0; i < len; i++) {
				// Every header from HttpHeader is added to the GET before it runs, so all requests
				// carry the same context-derived headers.
				request.addHeader(headerList.get(i));
			}

			HttpResponse response = mHttpClient.execute(request);

			HttpEntity entity = response.getEntity();
			int statusCode = response.getStatusLine().getStatusCode();
			String reason = response.getStatusLine().getReasonPhrase();
			// Any status becomes "code;reason", for example "200;OK" or "404;Not Found". The body
			// is still saved whatever the status, so callers must check the code.
			result = String.valueOf(statusCode) + ";" + reason;

			InputStream is = entity.getContent();
			if (is != null) {
				// MODE_PRIVATE replaces any earlier copy of the temp file.
				FileOutputStream fos = mContext.openFileOutput(
						"book_list.xml.tmp", Context.MODE_PRIVATE);
				byte[] read = new byte[1024];
				// Copies the body in 1024-byte chunks until read returns -1.
				int count = is.read(read);
				while (count != -1) {
					fos.write(read, 0, count);
					count = is.read(read);
				}
				fos.close();
				is.close();
			} else {
				result = null;
			}

		} catch (Exception e) {
			// Shutting down the connection manager releases this client's connections, and
			// deleting the temp file removes any partial download.
			mHttpClient.getConnectionManager().shutdown();
			File file = mContext.getFileStreamPath("book_list.xml.tmp");
			if (file.exists()) {
				file.delete();
			}
			Log.e(TAG, "doInBackground Exception: " + e);
			result = null;
		}

		return result;
	}

	public DefaultHandler getXMLHandler() {
		return mDefaultHandler;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// Cancelling does the same cleanup as the failure path.
		mHttpClient.getConnectionManager().shutdown();
		File file = mContext.getFileStreamPath("book_list.xml.tmp");
		if (file.exists()) {
			file.delete();
		}
		Log.i(TAG, "onCancelled ");
	}

	public void setListEntity(List<NameValuePair> list) {
		mListEntity = list;
	}

}
