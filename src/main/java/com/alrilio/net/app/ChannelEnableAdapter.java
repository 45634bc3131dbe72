/*
 * Builds one row per channel, showing its name, an enabled/disabled icon and a button whose label
 * offers the opposite action. Pressing the button asks for confirmation. On OK, an
 * HttpChannelEnableConnection is sent to an enable or disable URL built from the channel ID. The
 * server's result code then sets the row's icon and label, decides whether the channel's flag is
 * updated, and chooses between a toast and opening WebActivity. State lives in each XmlChannelSet
 * as the strings "true" or "false", which getView and the click handler read back.
 */
package com.alrilio.net.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alrilio.net.txprotocol.XmlChannelResSet;
import com.alrilio.net.txprotocol.XmlChannelSet;
import com.alrilio.voicebook.R;

import java.util.List;

public class ChannelEnableAdapter extends BaseAdapter{
	private Context mContext;
	private List<XmlChannelSet> mList;
	private final String TAG = "ChannelNameAdapter";


	class ViewHolder{
		TextView channelName;
		ImageView channelEnable;
		Button channelSetting;
	}

	/**
	 * The list is kept by reference, so flag changes made after a request are seen when rows are
	 * built again.
	 */
	public ChannelEnableAdapter(Context context,List<XmlChannelSet> channelSet, ListView list){
		mContext = context;
		mList = channelSet;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Looks up the row's views anew on each call, so it works on any view inflated from
	 * channel_item. An enabled channel gets the enabled icon and a "disable" label, and the other
	 * way round.
	 */
	private void setChannelEnable(View v, boolean isEnabled){
		ImageView enable;
		Button setting;
		ViewHolder holder=new ViewHolder();
		holder.channelEnable = (ImageView) v.findViewById(R.id.channel_item_enable);
		holder.channelName = (TextView) v.findViewById(R.id.channel_item_name);
		holder.channelSetting = (Button) v.findViewById(R.id.channel_item_setting);
		
		enable = holder.channelEnable;
		setting = holder.channelSetting;
		
		if(isEnabled){
			enable.setImageResource(R.drawable.channel_enable);
			setting.setText(mContext.getString(R.string.channel_list_disable));
		}else{
			enable.setImageResource(R.drawable.channel_disable);
			setting.setText(R.string.channel_list_enable);
		}
		
	}

	/**
	 * The enable argument is the target state, not the current one. A null message is replaced by
	 * the channel's getChannelRes text.
	 */
	private void showEnableDialog(final View item, final XmlChannelSet channel ,String message, final boolean enable){
		if(message==null)
			message = channel.getChannelRes();
		new AlertDialog.Builder(mContext)
		.setIcon(R.drawable.icon)
		.setTitle(mContext.getString(R.string.channel_list_title))
		.setMessage(message)
		.setPositiveButton(mContext.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) {
				ViewHolder holder=new ViewHolder();
				holder.channelSetting = (Button) item.findViewById(R.id.channel_item_setting);
				// The wait label replaces the action label. Every response branch except REDIRECT
				// redraws the row afterwards.
				holder.channelSetting.setText(mContext.getString(R.string.channel_list_wait));
				startChannelEnable(item, channel, enable);
			} 

		}) 
		.setNegativeButton(mContext.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {  

			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.create()
		.show();
	}

	/**
	 * Wraps the toast's own view in a horizontal LinearLayout and shows it at the top centre,
	 * offset 150 pixels down.
	 */
	private void showToast(Context context,String message){
		Toast mToast = 	Toast.makeText(context, message,Toast.LENGTH_SHORT);
		
		View view = mToast.getView();
		
		LinearLayout ll_root;
		ll_root = new LinearLayout(context);
		ll_root.setOrientation(LinearLayout.HORIZONTAL);
		ll_root.addView(view);
		mToast.setView(ll_root);
		
		mToast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 150);
		mToast.show();
	}
	
	private void startChannelEnable(final View item, final XmlChannelSet channel, final boolean enable){
		String url;
		// Enable and disable use different paths, both ending in the channel ID. For example, ID
		// 12 with enable false gives the disable path ending in /12.
		url = enable?"http://operator.example/OperPlat/ChannelEnable/TXAndroid/"+channel.getChannelID():
			"http://operator.example/OperPlat/ChannelDisable/TXAndroid/"+channel.getChannelID();
		new HttpChannelEnableConnection(mContext,url){
			@Override
			protected void OnSuccess() {
				XmlChannelResSet resSet;
				String resCode;
				resSet = getResSet();
				resCode = resSet.getResCode();
				Log.i(TAG, "channel enable ResCode:"+resCode);
				// Codes are compared case-insensitively. SUCCESS applies the requested state.
				// ALREADY_ENABLED and ALREADY_DISABLED force the state the server reports,
				// whatever was asked. REDIRECT opens the channel's URL without touching the row or
				// the flag. Any other code redraws the row as it was before the request.
				if(resCode.equalsIgnoreCase("SUCCESS")){
					setChannelEnable(item, enable);
					if(enable)
						channel.setChannelEnabled("true");
					else
						channel.setChannelEnabled("false");
					showToast(mContext, resSet.getResMessage());

				}else if (resCode.equalsIgnoreCase("REDIRECT")) {
					startBrowser(channel.getChannelURL());
				}else if(resCode.equalsIgnoreCase("ALREADY_ENABLED")){
					setChannelEnable(item, true);
					channel.setChannelEnabled("true");
					showToast(mContext, resSet.getResMessage());
				}else if(resCode.equalsIgnoreCase("ALREADY_DISABLED")){
					setChannelEnable(item, false);
					channel.setChannelEnabled("false");
					showToast(mContext, resSet.getResMessage());
				}else {
					setChannelEnable(item, !enable);// show the state before the request
					showToast(mContext, resSet.getResMessage());
				}
			}

			@Override
			protected void OnError(int errorCode, String errorMessage) {
				setChannelEnable(item, !enable);// show the state before the request
				showToast(mContext, errorMessage);
			}
		}.connection();
	}

	private void startBrowser(String url){
		Log.i(TAG, "channel enable start browser: " + url);
		
		Intent intent = new Intent(mContext, WebActivity.class);  
		intent.putExtra("URL", url);
		mContext.startActivity(intent);  
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View v = inflater.inflate(R.layout.channel_item,null);
		ViewHolder holder = new ViewHolder();
		holder.channelEnable = (ImageView) v.findViewById(R.id.channel_item_enable);
		holder.channelName = (TextView) v.findViewById(R.id.channel_item_name);
		holder.channelSetting = (Button) v.findViewById(R.id.channel_item_setting);
		holder.channelName.setText(mList.get(position).getChannelName());
		// The button's tag holds its row view and the row's tag holds its position, so the click
		// handler can find both the row to redraw and the channel in mList.
		holder.channelSetting.setTag(v);
		setChannelEnable(v, mList.get(position).getChannelEnabled().equalsIgnoreCase("true"));
		v.setTag(position);
		v.setClickable(true);
		holder.channelSetting.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View view){
				View item = (View) view.getTag();
				int tag = (Integer) item.getTag();
				// The flag is read at click time, not at bind time, so a state changed by an
				// earlier request is honoured. The dialog then asks for the opposite state. For
				// example, a flag of "true" gives enable=true and a disable request.
				boolean enable = mList.get(tag).getChannelEnabled().equalsIgnoreCase("true");
				showEnableDialog(item, mList.get(tag), null, !enable);
				
			}
		});
		return v;
	}
}
