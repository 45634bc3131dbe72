/*
 * Shows chapters as list rows plus one trailing status row. That row shows a load-more button, a
 * loading bar or a no-more-chapters note, or is hidden, depending on the loading state. The
 * adapter keeps the list reference it was given, so chapters the caller appends show up once the
 * caller notifies the adapter. Each row view carries a ViewAndDataHolder tag whose show methods
 * switch which child view is visible. Clicking load-more sets isLoading and calls onLoadMore,
 * which subclasses override. The flag is protected so that subclass code can change it.
 */
package com.alrilio.voicebook.tianyi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alrilio.voicebook.R;

import java.util.ArrayList;

//官网获取一本小说的章节列表的ListView的适配器
public class ChapterListAdapter extends BaseAdapter{

	//每当获取到新的一章时就往尾部追加一项
	private ArrayList<Chapter> chapterList;
	private LayoutInflater inflater;
	private Context context;
	
	// 可供对外接口设置的变量
	private boolean showLastItemWhenLoadOver = true;
	/**
	 * Set through setLoadOver. When it is true and no load is running, the status row shows the
	 * no-more note, or hides itself if showLastItemWhenLoadOver is false.
	 */
	private boolean loadOver;
	
	// 当前是否正在下载更多章节
	protected boolean isLoading;
	
	public ChapterListAdapter(Context context, ArrayList<Chapter> chapterList) {
		this.context = context;
		this.chapterList = chapterList;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * One extra position is counted for the status row: with 3 chapters the count is 4 and
	 * position 3 is the status row, and an empty list still yields 1.
	 */
	@Override
	public int getCount() {
		//启用一个Item用于显示当前章节已是最新 或者被隐藏
		return chapterList.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// The status row has no chapter behind it, so it maps to null.
		return position == chapterList.size() ? null : chapterList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewAndDataHolder holder;
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.chapter_list_item, null);
			holder = new ViewAndDataHolder();
			holder.chapterInfoBar = convertView.findViewById(R.id.chapterInfoBar);
			holder.chapterName = (TextView) convertView.findViewById(R.id.chapterName);
			holder.chapterFeeType = (TextView) convertView.findViewById(R.id.chapterFeeType);
			holder.loadMoreChapterBtn = (TextView) convertView.findViewById(R.id.loadMoreChapterBtn);
			holder.noMoreChapterInfoView = (TextView) convertView.findViewById(R.id.noMoreChapterInfoView);
			holder.loadingBar = convertView.findViewById(R.id.loadingBar);
			// The listener is attached only when a view is first inflated and captures that view's
			// holder, so recycled views keep the same listener.
			final ViewAndDataHolder holderRef = holder;
			holder.loadMoreChapterBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//点击按钮后隐藏按钮，显示“更新中...”
					holderRef.loadMoreChapterBtn.setVisibility(View.GONE);
					holderRef.loadingBar.setVisibility(View.VISIBLE);
					isLoading = true;
					onLoadMore();
				}
			});
			convertView.setTag(holder);
		}else {
			holder = (ViewAndDataHolder) convertView.getTag();
		}
		// A recycled view may have been the hidden status row and left GONE, so visibility is
		// restored before every bind.
		convertView.setVisibility(View.VISIBLE);
		// isLoading takes precedence over loadOver, and loadOver over the default load-more
		// button.
		if(position == chapterList.size()) {
			// Cleared so a recycled holder does not keep the chapter of the row it showed before.
			holder.chapter = null;
			if(isLoading)//正在获取更多章节时显示更新中字样
				holder.showLoadingBar();
			else if(loadOver){
				if(showLastItemWhenLoadOver)
					holder.showNoMoreToUpdateInfoBar();
				else { //隐藏ListView的最后一项
					holder.hideAll();
					convertView.setVisibility(View.GONE);
				}
			}else {
				holder.showLoadMoreButton();
			}
		}else {
			Chapter chapter = chapterList.get(position);
			holder.chapter = chapter;
			holder.showChapterInfoBar();
			holder.chapterName.setText(chapter.getChapter_name());
			
			// An is_free value of 0 shows the free label, and any other value shows an empty
			// label.
			if(chapter.getIs_free() == 0) { // 免费
				holder.chapterFeeType.setText("免费");
			}else{
				holder.chapterFeeType.setText("");
			}
		}
		return convertView;
	}

	//点击“加载更多”后调用，由子类获取更多章节
	protected void onLoadMore() {
		
	}
	
	public void setLoadOver(boolean loadOver) {
		this.loadOver = loadOver;
	}
	
	public void setShowLastItemWhenLoadOver(boolean showLastItemWhenLoadOver) {
		this.showLastItemWhenLoadOver = showLastItemWhenLoadOver;
	}
	
	/**
	 * Holds one row's child views and the chapter bound to it. Each show method makes exactly one
	 * of the four views visible, and hideAll makes none visible.
	 */
	public static class ViewAndDataHolder {
		View chapterInfoBar, loadingBar;
		TextView chapterName, chapterFeeType, loadMoreChapterBtn, noMoreChapterInfoView;
		
		Chapter chapter;
		
		public void hideAll() {
			chapterInfoBar.setVisibility(View.GONE);
			loadMoreChapterBtn.setVisibility(View.GONE);
			noMoreChapterInfoView.setVisibility(View.GONE);
			loadingBar.setVisibility(View.GONE);
		}
		
		public void showChapterInfoBar() {
			chapterInfoBar.setVisibility(View.VISIBLE);
			loadMoreChapterBtn.setVisibility(View.GONE);
			noMoreChapterInfoView.setVisibility(View.GONE);
			loadingBar.setVisibility(View.GONE);
		}
		
		public void showLoadMoreButton() {
			chapterInfoBar.setVisibility(View.GONE);
			loadMoreChapterBtn.setVisibility(View.VISIBLE);
			noMoreChapterInfoView.setVisibility(View.GONE);
			loadingBar.setVisibility(View.GONE);
		}
		
		public void showLoadingBar() {
			chapterInfoBar.setVisibility(View.GONE);
			loadMoreChapterBtn.setVisibility(View.GONE);
			noMoreChapterInfoView.setVisibility(View.GONE);
			loadingBar.setVisibility(View.VISIBLE);
		}
		
		public void showNoMoreToUpdateInfoBar() {
			chapterInfoBar.setVisibility(View.GONE);
			loadMoreChapterBtn.setVisibility(View.GONE);
			noMoreChapterInfoView.setVisibility(View.VISIBLE);
			loadingBar.setVisibility(View.GONE);
		}
	}
}
