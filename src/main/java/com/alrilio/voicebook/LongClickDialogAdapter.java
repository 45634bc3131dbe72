/*
 * Supplies rows for a dialog list, one per string in the given array. Each row is a freshly
 * inflated item layout whose text and tag are both set to that row's string.
 */
package com.alrilio.voicebook;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class LongClickDialogAdapter extends BaseAdapter{

	private Context mContext;
	
	private LayoutInflater mInflater;
	
	private String[] mItems;
	
	private final String TAG = "LongClickDialogAdapter";
	
	public LongClickDialogAdapter(Context context,String[] items){
		mContext = context;
		mItems = items;
		mInflater = LayoutInflater.from(mContext);
	}
	
	@Override
	public int getCount() {
		return mItems.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the label. Callers get the label from mItems or from
		// the row's tag.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Inflates a new row on every call instead of reusing convertView. No parent is passed, so
		// the row gets no layout params from the list.
		View view = mInflater.inflate(R.layout.main_long_click_dialog_item, null);
		ViewHolder holder = new ViewHolder();
		
		holder.name = (TextView) view.findViewById(R.id.id_dialog_item_text);
		holder.icon = (ImageView) view.findViewById(R.id.id_dialog_item_image);
		holder.name.setText(mItems[position]);		
		// Storing the label as the tag lets a click handler get the text from the clicked View
		// alone.
		view.setTag(mItems[position]);
		
		return view;
	}
	
	private class ViewHolder{
		TextView name;
		ImageView icon;
	}
}
