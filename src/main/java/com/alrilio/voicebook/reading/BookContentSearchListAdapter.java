/*
 * Feeds content-search matches into a list view and adds one extra footer row after the matches
 * whenever there are any. The footer shows either a loading message with a spinner or a finished
 * message, depending on the state set through markLoadingOver. While the footer shows loading,
 * each bind of that row calls onLoadMore, an empty hook meant to be overridden to fetch more
 * matches and pass the longer list to setDataList. Each row view holds both the match text and the
 * footer widgets, and ViewHolder switches which group is visible.
 */
package com.alrilio.voicebook.reading;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alrilio.voicebook.R;

import java.util.List;

public class BookContentSearchListAdapter extends BaseAdapter {
	/**
	 * STATE_LOADING： 表示数据正在获取之中
	 * STATE_LOADING_OVER： 表示数据已全部获取完毕
	 */
	protected static final int STATE_LOADING = 0;
	protected static final int STATE_LOADING_OVER = 1;
	private Context context;
	private LayoutInflater inflater;
	private List<ContentSearchResult> list;
	/**
	 * Starts at 0, so a new adapter shows the footer as loading until markLoadingOver(true) is
	 * called.
	 */
	private int state;
	
	public BookContentSearchListAdapter(Context context, List<ContentSearchResult> list) {
		this.context = context;
		this.list = list;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Positions at or past the list size are the footer; with 3 matches, getCount is 4 and
	 * position 3 is the footer.
	 */
	private boolean isLastItem(int position) {
		return position >= list.size();
	}
	
	@Override
	public int getCount() {
		int count = list.size();
		// An empty list gets no footer row, so onLoadMore is never triggered from it.
		if (count == 0) {
			return 0;
		} 
		// 多出的一项用于显示加载状态
		return count + 1;
	}
	
	@Override
	public Object getItem(int position) {
		return (position < list.size())?list.get(position):null;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.search_content_result_item, null);
			holder = new ViewHolder();
			holder.searchContent = (TextView) convertView.findViewById(R.id.searchContent);
			holder.loadingBar = (LinearLayout) convertView.findViewById(R.id.loadingBar);
			holder.loadingText = (TextView) convertView.findViewById(R.id.loadingText);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Null for the footer row; only read in the match branch below.
		ContentSearchResult result = (ContentSearchResult) getItem(position);
		
		if (isLastItem(position)) {
			switch (state) {
			case STATE_LOADING:
				holder.showLoading();
				// Fires every time the footer is bound while loading, so an override can run
				// several times before new data arrives.
				onLoadMore();
				break;
			case STATE_LOADING_OVER:
				holder.showLoadingOver();
				break;
			}
		} else {
			holder.showSearchContent();
			// The match text carries HTML tags around the highlighted key, so it goes through
			// Html.fromHtml instead of being set as plain text.
			holder.searchContent.setText(Html.fromHtml(result.getMatchText()));
		}
		
		return convertView;
	}
	
	public void markLoadingOver(boolean over) {
		if (over) {
			state = STATE_LOADING_OVER;
		} else {
			state = STATE_LOADING;
		}
	}
	
	protected void onLoadMore() {
		
	}
	
	public void setDataList(List<ContentSearchResult> dataList) {
		this.list = dataList;
		notifyDataSetChanged();
	}
	
	/**
	 * Cached in the view tag so that recycled rows skip findViewById; each show method sets the
	 * visibility of both widget groups because a recycled row may last have been the other kind.
	 */
	private final class ViewHolder {
		TextView searchContent;
		
		LinearLayout loadingBar;
		ProgressBar progressBar;
		TextView loadingText;
		
		public void showLoading() {
			searchContent.setVisibility(View.GONE);
			loadingBar.setVisibility(View.VISIBLE);
			loadingText.setVisibility(View.VISIBLE);
			loadingText.setText(R.string.loading_more);
			progressBar.setVisibility(View.VISIBLE);
		}
		
		public void showLoadingOver() {
			searchContent.setVisibility(View.GONE);
			loadingBar.setVisibility(View.VISIBLE);
			loadingText.setVisibility(View.VISIBLE);
			loadingText.setText(R.string.search_over);
			progressBar.setVisibility(View.GONE);
		}
		
		public void showSearchContent() {
			searchContent.setVisibility(View.VISIBLE);
			loadingBar.setVisibility(View.GONE);
		}
	}
}
