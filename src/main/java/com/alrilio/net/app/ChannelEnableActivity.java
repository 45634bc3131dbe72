/*
 * Shows the channels of the column passed in the launching intent, each with an enable/disable
 * control. Every onStart shows a progress dialog, cancels any earlier request and starts an
 * HttpColumnConnection for that column. Its success callback binds the returned channels to a
 * ChannelEnableAdapter and dismisses the dialog. An error shows the message in a toast and closes
 * the activity. Cancelling the dialog aborts the request and also finishes the activity.
 */
package com.alrilio.net.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import com.alrilio.net.txprotocol.XmlChannelSet;
import com.alrilio.net.txprotocol.XmlColumnSet;
import com.alrilio.voicebook.R;
import com.alrilio.widget.CustomProgressDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class ChannelEnableActivity extends Activity {
	private final String TAG = "ChannelEnableActivity";
	private ArrayList<XmlChannelSet> mChannelDataSet;
	private XmlColumnSet mAutoRollColumn;
	private HttpColumnConnection mColumnConnection;
	private Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.channel_list);
		mContext = this;
		// Read once here; every later onStart reuses this column to build a fresh request.
		mAutoRollColumn = getIntent().getParcelableExtra("ColumnSet");
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only dialog id 0 is ever requested in this class, so every id gets the same progress
		// dialog.
		CustomProgressDialog dialog = new CustomProgressDialog(mContext);
		dialog.setMessage(mContext.getString(R.string.channel_list_search_message));
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(mColumnConnection!=null) mColumnConnection.cancel();
				finish();
			}
		});
		return dialog;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "on start");
		
		showDialog(0);
		
		// Coming back to this screen runs onStart again, so a request still in flight is cancelled
		// before a new one replaces it.
		if(mColumnConnection!=null) mColumnConnection.cancel();
		
		mColumnConnection = new HttpColumnConnection(mContext, mAutoRollColumn) {
			protected void OnSuccess(){
				mChannelDataSet = (ArrayList<XmlChannelSet>) getResSet().getListChannelSet();
				ListView channelList = (ListView)findViewById(R.id.id_list_autoroll);
				// A null channel list leaves the ListView without an adapter, but the dialog is
				// still dismissed.
				if(mChannelDataSet!=null){
					ChannelEnableAdapter adapter = new ChannelEnableAdapter(mContext, mChannelDataSet, channelList);
					channelList.setAdapter(adapter);
				}
				removeDialog(0);
			}

			@Override
			protected void OnError(int errorCode, String errorMessage) {
				super.OnError(errorCode, errorMessage);
				removeDialog(0);
				Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
				finish();
			}
		};

		mColumnConnection.connection();
	}
}
