/*
 * Performs a handshake request through HttpShakeHands and keeps the account the server issues in
 * the private "AndroidAccountInfo" preferences. onPostExecute sorts the reply like the other
 * connections and passes a parsed reply to parseShakeMessage. NEW_USER and EXIST_USER save the
 * user ID and password; SUCCESS saves nothing; all three call OnSuccess. Any other code overwrites
 * both stored values with "AccountInfoEmpty" and starts a new handshake, so OnSuccess or OnError
 * fires only when a later attempt ends. destroy cancels the latest task and must follow
 * connection.
 */
package com.alrilio.net.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alrilio.net.txprotocol.ConnectionResult;
import com.alrilio.net.txprotocol.HttpShakeHands;
import com.alrilio.net.txprotocol.XmlShakeResHandler;
import com.alrilio.net.txprotocol.XmlShakeResSet;
import com.alrilio.voicebook.R;

public class HttpShakeHandConnection {
	private final String TAG = "ShakeHandConnection";
	private HttpShakeHands mShakehands;
	private XmlShakeResSet mShakeResSet;
	private Context mContext;

	protected void OnSuccess(){};
	protected void OnError(int errorCode, String errorMessage){};
	
	public HttpShakeHandConnection(Context context){
		mContext = context;
	}

	private void parseShakeMessage(XmlShakeResSet shakeResSet){
		String retCode = shakeResSet.getResCode();
		// Codes match case-insensitively, so "new_user" counts as NEW_USER.
		if(retCode.equalsIgnoreCase("NEW_USER") ){//new user, save the issued account info
			Log.i(TAG, "shake hand message:NEW_USER");
			saveAccountInfo(mContext, shakeResSet.getUserID(),shakeResSet.getPassword());
			OnSuccess();
		}else if(retCode.equalsIgnoreCase("SUCCESS") ){
			Log.i(TAG, "shake hand message:SUCCESS");
			OnSuccess();//normal ,do nothing
		}else if(retCode.equalsIgnoreCase("EXIST_USER") ){
			Log.i(TAG, "shake hand messageEXIST_USER");
			saveAccountInfo(mContext, shakeResSet.getUserID(), shakeResSet.getPassword());
			OnSuccess();
		}else{   //unknown code: clear the account info and shake hands again
			// Both keys get the same marker string before the retry. The retry replaces
			// mShakehands, so destroy then cancels the newest task.
			saveAccountInfo(mContext, "AccountInfoEmpty","AccountInfoEmpty");
			shakeHand();
			Log.i(TAG, "shake hand message : userid error or unkown error");
		}
	}

	/**
	 * Both keys go through one editor and one commit. They are stored together and written
	 * synchronously before the caller goes on to OnSuccess.
	 */
	private void saveAccountInfo(Context context, String userid, String password){
		Log.i(TAG, "save account info");
		SharedPreferences shareinfo = mContext.getSharedPreferences("AndroidAccountInfo",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shareinfo.edit();
		editor.putString("UserID", userid);
		editor.putString("Password", password);
		editor.commit();
	}

	private void shakeHand(){
		XmlShakeResHandler shakeHandler = new XmlShakeResHandler();
		mShakehands = new HttpShakeHands(mContext,shakeHandler) {
			protected void onPostExecute(String result) {
				int errorCode;
				String errorMessage;

				if(result==null){//neither normal xml conetnt ,nor ERROR response
					Log.i(TAG, "shake hand no network");
					mShakeResSet = null;
					errorCode = ConnectionResult.RESULT_NO_NETWORK;
					errorMessage = mContext.getString(R.string.no_network);
					OnError(errorCode, errorMessage);
				}else{	
					String [] tagCode = result.split(";");
					// Same status rule as the other connections: the first ';'-separated field
					// must trim to "200".
					if("200".equals(tagCode[0].trim())){
						XmlShakeResHandler shakeResponseHandler = (XmlShakeResHandler) getXMLHandler();
						if (shakeResponseHandler != null)
						{
							mShakeResSet = shakeResponseHandler.getShakeResSet();
							Log.i(TAG, "shake hand xml parser ok");
							//parse Response Message of shakehand
							parseShakeMessage(mShakeResSet);
						}else{
							Log.i(TAG, "shake hand xml parser error");
							mShakeResSet = null;
							errorCode = ConnectionResult.RESULT_XML_ERROR;
							errorMessage =  mContext.getString(R.string.xml_error);
							OnError(errorCode, errorMessage);
						}	
					}else{	//bad code
						Log.i(TAG, "shake hand network faile , code:" + tagCode[0]);
						mShakeResSet = null;
						errorCode = ConnectionResult.RESULT_BAD_REQUEST;
						errorMessage =  mContext.getString(R.string.bad_requset);
						OnError(errorCode, errorMessage);
					}
				}
			}
		};

		mShakehands.execute("http://operator.example");
	}

	
	public void connection(){
		shakeHand();	
	}
	
	public void destroy(){
		mShakehands.cancel(true);
		mShakeResSet = null;
	}
	
	public XmlShakeResSet getShakeResSet(){
		return mShakeResSet;
	}
}
