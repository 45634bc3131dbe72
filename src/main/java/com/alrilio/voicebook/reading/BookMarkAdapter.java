/*
 * Feeds the bookmark ListView from a list it shares with its creator, one row per BookMarkSet
 * showing its mark title and read percentage. Each row's delete icon removes that entry from the
 * list and its book_mark row from the database. It then refreshes the view and calls the abstract
 * onBtnClick, which subclasses use to react once the list has changed.
 */
package com.alrilio.voicebook.reading;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrilio.voicebook.R;
import com.alrilio.voicebook.utils.DBHelper;

import java.io.File;
import java.util.List;

/**
 * 此Adapter为收藏列表提供数据
 */
public abstract class BookMarkAdapter extends BaseAdapter
{
    /**
     * The list is kept by reference, so removals made here are visible to the caller that passed
     * it in.
     */
    public BookMarkAdapter(Context context, List<BookMarkSet> list)
    {
        mContext = context;
        mListBookMark = list;
       
        mInflater = LayoutInflater.from(mContext);
    }
    
    @Override
    public int getCount()
    {
        return mListBookMark.size();
    }

    /**
     * Returns the position itself rather than the bookmark; callers get the BookMarkSet from the
     * row view's tag instead.
     */
    @Override
    public Object getItem(int position)
    {
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Reuses convertView when one is given and tags it with its BookMarkSet. The read rate is
     * shown as a percentage with two decimals, so 0.4567 shows as "45.67%".
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        final ViewHolder viewHolder = new ViewHolder();
        BookMarkSet bookSet = mListBookMark.get(position);

        if (convertView == null)
        {
            convertView = mInflater.inflate(R.layout.book_mark_item, null);
        }

        convertView.setTag(mListBookMark.get(position));
        viewHolder.mLabelMarkTitle = (TextView) convertView.findViewById(R.id.id_FileName_HistoryReading);
        viewHolder.mLabelMarkTitle.setText(bookSet.getMarkTitle());
        
        viewHolder.mLabelReadRatio = (TextView) convertView
                .findViewById(R.id.id_ReadRatio_HistoryReading);
        
        String filePath = bookSet.getFilePath();
        new File(filePath).length();
        viewHolder.mLabelReadRatio.setText(String.format("%.2f",
                bookSet.getReadedRate() * 100.0f) + "%");
        viewHolder.mIconDelete = (ImageView) convertView.findViewById(R.id.id_Delete_HistoryReading);
        
        viewHolder.position = position;
        // The listener captures this call's holder, whose position is the index the row was bound
        // at.
        viewHolder.mIconDelete.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {

                BookMarkSet bookSet = mListBookMark.get(viewHolder.position);
                mListBookMark.remove(viewHolder.position);
                DBHelper.delete("book_mark", "_id" + "=?"
                        , new String[] { String.valueOf(bookSet.getID()) });
                notifyDataSetChanged();
                
                onBtnClick();
            }
        });
      
        return convertView;
    }
    
    private class ViewHolder
    {
        ImageView   mIconMark;
        TextView    mLabelMarkTitle;
        TextView    mLabelReadRatio;
        ImageView   mIconDelete;
        int   position;
    }
    
    /**
     * Called after a row's bookmark has been removed from the list and the database and the
     * adapter has been notified.
     */
    public abstract void onBtnClick();
    
    private List<BookMarkSet>  mListBookMark;
    
    private Context     mContext;
    
    private LayoutInflater  mInflater;
}
