/*
 * Adapts a paged search result for a list and adds one extra last row that pulls in the next page.
 * Book and folder rows show a name, and book rows also show an author and a rating; each row
 * fetches its cover through AsyncListContentLoader. The loader's callback is matched against the
 * ImageView tag, so a recycled row ignores images meant for its earlier binding. Binding the last
 * row starts a BookSearchTask when more pages remain and none is running. The task's result is
 * appended to mDirData.mFiles, the index is updated and the list refreshed, so the last row can
 * request the page after that.
 */
package com.alrilio.voicebook.netbook;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sinovoice.util.debug.JTLog;
import com.alrilio.voicebook.R;
import com.alrilio.voicebook.netbook.json.JSONBookListResponse;

public class BookListSearchAdapter extends BaseAdapter
{
	private Context mContext;
	private LayoutInflater mInflater;
	
	private DirDataSet mDirData;
	/**
	 * Passed to every BookSearchTask that fetches a later page.
	 */
	private String mKey; // 为搜索结果专用
	
	/**
	 * Non-null while a page request is in flight; getView checks it so only one request runs at a
	 * time.
	 */
	private BookSearchTask mListRequestTask;
	private AsyncListContentLoader mContentLoader;


	
	public BookListSearchAdapter(Context context, DirDataSet data, String key)
	{
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mDirData = data;
		mKey = key;
		
		mContentLoader = new AsyncListContentLoader(mContext);
		

	}
	@Override
	public int getCount()
	{
		// An empty but non-null file list still gives 1, the load-more row alone.
		if (mDirData == null || mDirData.mFiles == null)
		{
			return 0;
		}

		return mDirData.mFiles.size() + 1; // 最后一项用于加载更多
	}

	@Override
	public FileDataSet getItem(int position)
	{
		if (mDirData == null || mDirData.mFiles == null)
		{
			return null;
		}

		// Position mFiles.size() is the load-more row, so it gets null.
		if (position >= mDirData.mFiles.size())
		{
			return null;
		}

		return mDirData.mFiles.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.online_book_item, null);
		}

		RelativeLayout vBookItem = (RelativeLayout) convertView.findViewById(R.id.id_online_book_item);
		RelativeLayout vRequestItem = (RelativeLayout) convertView.findViewById(R.id.id_online_book_request);
		
		// 设置Item的背景
		Drawable background = mContext.getResources().getDrawable(R.drawable.list_item_selector);
		convertView.setBackgroundDrawable(background);
		
		// For example, with 20 files getCount() is 21: rows 0 to 19 are items and row 20 is the
		// load-more row.
		if (position < getCount() - 1)
		{
			vRequestItem.setVisibility(View.GONE);
			vBookItem.setVisibility(View.VISIBLE);
			
			// 设置图标
			final ImageView vImage = (ImageView) convertView.findViewById(R.id.id_online_book_image);
			// Author
			TextView vBookAuthor = (TextView) convertView.findViewById(R.id.id_online_book_author);
			// Name
			TextView vBookName = (TextView) convertView.findViewById(R.id.id_online_book_name);
			TextView vBookRankLabel = (TextView) convertView.findViewById(R.id.id_online_book_rank_lable);
			RatingBar vBookRanker = (RatingBar) convertView.findViewById(R.id.id_online_book_rank_ratio);
					
			// 设置内容
			FileDataSet data = getItem(position);
			if (data.mIsDir)
			{
				// 最右边显示文件夹的名字，居中显示
				vBookName.setText(""+data.mName);
				vBookName.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
				vBookName.setGravity(Gravity.CENTER_VERTICAL);
			}
			else
			{
				vBookAuthor.setText(""+data.mAuthor);
				vBookName.setText(""+data.mName);
				vBookRankLabel.setText(R.string.label_preiew_txt_rank);
				// mRank is halved for the rating bar, so a rank of 7 shows 3.5 stars.
				vBookRanker.setRating((float)data.mRank/(float)2);
			}
					
			// 添加图标
			// 启动异步下载图片
			AsyncListContentLoader.ContentCallback callback = new AsyncListContentLoader.ContentCallback()
			{
				@Override
				public void imageLoaded(Drawable imageDrawable, String imageUrl)
				{
					// A recycled row shows only the image of its last binding.
					if (vImage != null && imageDrawable != null && vImage.getTag() == this)
					{
						vImage.setImageDrawable(imageDrawable);
					}
				}
			};
					
			JTLog.e("book list adapter", data.toString());
			// The tag is replaced on every bind, so a callback from an earlier binding of a
			// recycled row fails the check above.
			vImage.setTag(callback);
			// mName also names the cache file under the loader's image folder. A memory hit is
			// shown at once; otherwise the default icon shows until the callback sets the image.
			Drawable drawable = mContentLoader.loadDrawable(data.mPic, callback, data.mName);
			if (drawable == null)
			{
				// 使用默认的图片显示
				if (data.mIsDir)
				{
					vImage.setImageResource(R.drawable.default_dir);
				}
						else
						{
							vImage.setImageResource(R.drawable.default_book);
						}
					}
					else
					{
						vImage.setImageDrawable(drawable);
					}
					
		}
		else
		{	
			// For example, mIndex 0 with mPages 3 passes: mIndex becomes 1, and the task asks for
			// page 2. Once mIndex reaches mPages - 1, the row is hidden instead.
			if (mListRequestTask == null
					&& mDirData.mIndex < mDirData.mPages - 1)
			{
				vBookItem.setVisibility(View.GONE);
				vRequestItem.setVisibility(View.VISIBLE);
				
				mDirData.mIndex++;
				
				mListRequestTask = new BookSearchTask(mContext, mKey, mDirData.mIndex+1) 
				{
					@Override
					protected void onPostExecute(Integer integer)
					{
						JSONBookListResponse response = getResult();
						if (response != null)
						{
							DirDataSet dirData = response.retrieveDirDataSet();
							if (dirData != null && dirData.mFiles != null)
							{								
								for (int i=0; i<dirData.mFiles.size(); i++)
								{
									mDirData.mFiles.add(dirData.mFiles.get(i));
								}
							}
							
							// 更新当前的Index
							if (dirData != null)
							{
								// The index reported by the response replaces the one incremented
								// before the request.
								mDirData.mIndex = dirData.mIndex;
							}
						}

						// 通知Adapter进行显示
						notifyDataSetChanged();
						
						// Cleared after the new items are appended and the refresh is requested,
						// which lets the next bind of the last row start another request.
						mListRequestTask = null;
					}
				};
				mListRequestTask.execute();
			}
			else
			{
				vBookItem.setVisibility(View.GONE);
				vRequestItem.setVisibility(View.GONE);
				
				// 设置背景为透明
				convertView.setBackgroundDrawable(null);
			}
		}

		return convertView;
	}

}
