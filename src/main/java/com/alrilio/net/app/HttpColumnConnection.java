/*
 * Fetches a column's content from the URL the column itself carries, using an HttpRequestTask with
 * an XmlColumnResHandler. Subclasses override OnSuccess and OnError, which onPostExecute calls
 * after sorting the reply by its leading status field. Only a "200" status with a parsed handler
 * stores a result for getResSet; every other path leaves it null. ChannelEnableActivity reads its
 * channel list from that result inside OnSuccess. cancel relies on connection having created the
 * task.
 */
package com.alrilio.net.app;

import android.content.Context;
import android.util.Log;

import com.alrilio.net.txprotocol.ConnectionResult;
import com.alrilio.net.txprotocol.HttpRequestTask;
import com.alrilio.net.txprotocol.XmlColumnResHandler;
import com.alrilio.net.txprotocol.XmlColumnResSet;
import com.alrilio.net.txprotocol.XmlColumnSet;
import com.alrilio.voicebook.R;

public class HttpColumnConnection{
	private final String TAG = "AutoRollConntion";
	public final int  MSG_START_AUTO_ROLL = 8;
	private XmlColumnResSet mColumnRes;
	private Context mContext;
	private XmlColumnSet mColumn;//all the url of autoroll info is contained in it
	private HttpRequestTask mPostTask;
	protected void OnSuccess(){};
	protected void OnError(int errorCode, String errorMessage){};
	
	public HttpColumnConnection(Context context, XmlColumnSet column){
		mContext = context;
		mColumn = column;
	}
	
	private void getConnectionMessage(XmlColumnSet currColumn ){
		// The URL is read from the column each time connection runs, not at construction.
		String url = currColumn.getColumnURL();
		Log.i(TAG, "column connection URL:" + url);
		XmlColumnResHandler columnResHandler = new XmlColumnResHandler();
		mPostTask = new HttpRequestTask(mContext ,columnResHandler){
			protected void onPostExecute(String result) {
				int errorCode;
				String errorMessage;
				
				if(result==null){//neither normal xml conetnt ,nor ERROR response
					Log.i(TAG, "get autoroll no network");
					mColumnRes = null;
					errorCode = ConnectionResult.RESULT_NO_NETWORK;
					errorMessage = mContext.getString(R.string.no_network);
					OnError(errorCode, errorMessage);
				}else{
					String [] tagCode = result.split(";");

					// Only the first ';'-separated field decides success. For "200;OK" that field
					// is "200" after trimming.
					if("200".equals(tagCode[0].trim())){
						XmlColumnResHandler columnHandler = (XmlColumnResHandler) getXMLHandler();
						if(columnHandler!=null){
							mColumnRes = columnHandler.getColumnResSet();							
							OnSuccess();
						}else{//parse xml error 
							mColumnRes = null;
							errorCode = ConnectionResult.RESULT_XML_ERROR;
							errorMessage = mContext.getString(R.string.xml_error);
							OnError(errorCode, errorMessage);
							Log.i(TAG, "get autoroll parse error");
						}
					}else{//bad request
						mColumnRes = null;
						errorCode = ConnectionResult.RESULT_BAD_REQUEST;
						errorMessage = mContext.getString(R.string.bad_requset);
						OnError(errorCode, errorMessage);
						Log.i(TAG, "get autoroll network faile , code:" + tagCode[0]);
					}
				}
			}
		};

		mPostTask.execute(url);
	}
	
	public void connection(){
		getConnectionMessage(mColumn);
	}
	
	public void cancel(){
		mPostTask.cancel(true);
		// Once cleared, getResSet returns null until a new request succeeds.
		mColumnRes = null;
	}
	
	public XmlColumnResSet getResSet(){
		return mColumnRes;
	}
}
