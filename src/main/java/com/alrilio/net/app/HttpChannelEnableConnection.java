/*
 * Runs one request to a given enable or disable URL through an HttpRequestTask, whose
 * XmlChannelResHandler parses the reply. Callers subclass it and override OnSuccess and OnError.
 * onPostExecute sorts the outcome into success, no network, XML error or bad request. Only success
 * stores a parsed result for getResSet. connection must run before cancel, which aborts that task
 * and clears the result.
 */
package com.alrilio.net.app;

import android.content.Context;
import android.util.Log;

import com.alrilio.net.txprotocol.ConnectionResult;
import com.alrilio.net.txprotocol.HttpRequestTask;
import com.alrilio.net.txprotocol.XmlChannelResHandler;
import com.alrilio.net.txprotocol.XmlChannelResSet;
import com.alrilio.voicebook.R;

public class HttpChannelEnableConnection {
	private final String TAG = "ChannelEnableConnection";
	private String url; //channel enable url
	private Context mContext;
	private HttpRequestTask mPostTask;
	private XmlChannelResSet mChannelResSet;
	
	/**
	 * Empty hooks for subclasses to override; both are called only from the task's onPostExecute.
	 */
	protected void OnSuccess(){};
	protected void OnError(int errorCode, String errorMessage){};
	
	public HttpChannelEnableConnection(Context context ,String addUrl){
		mContext = context;
		url = addUrl;
	}

	private void getConnectionMessage(){
		Log.i(TAG, "enable URL :" + url);
		XmlChannelResHandler channelResHandler = new XmlChannelResHandler();
		mPostTask = new HttpRequestTask(mContext ,channelResHandler){
			protected void onPostExecute(String result) { 
				int errorCode;
				String errorMessage;

				if(result==null){//neither normal xml conetnt ,nor ERROR response
					mChannelResSet = null;
					errorCode = ConnectionResult.RESULT_NO_NETWORK;
					errorMessage = mContext.getString(R.string.no_network);
					OnError(errorCode, errorMessage);
					Log.i(TAG, "channel enable no network");
				}else{
					// The result is read as ';'-separated fields with the status first. "200;..."
					// passes, while "500;..." is a bad request. A result without ';' is checked as
					// a whole.
					String [] tagCode = result.split(";");

					if("200".equals(tagCode[0].trim())){
						XmlChannelResHandler channelHandler = (XmlChannelResHandler) getXMLHandler();
						// A null handler from getXMLHandler is treated as a parse failure, not as
						// success.
						if(channelHandler!=null){
							mChannelResSet = channelHandler.getChannelResSet();
							OnSuccess();
						}else{//parse xml error 
							mChannelResSet = null;
							errorCode = ConnectionResult.RESULT_XML_ERROR;
							errorMessage = mContext.getString(R.string.xml_error);
							OnError(errorCode, errorMessage);
							Log.i(TAG, "channel enable xml parse error");
						}
					}else{//bad request
						mChannelResSet = null;
						errorCode = ConnectionResult.RESULT_BAD_REQUEST;
						errorMessage = mContext.getString(R.string.bad_requset);
						OnError(errorCode, errorMessage);
						Log.i(TAG, "channel enable bad request , code:" + tagCode[0]);
					}
				}
			}
		};

		mPostTask.execute(url);
	}
	
	public void connection(){
		getConnectionMessage();
	}
	
	public void cancel(){
		mPostTask.cancel(true);
		mChannelResSet = null;
	}
	
	public XmlChannelResSet getResSet(){
		return mChannelResSet;
	}
}
