/*
 * Holds one bookmark: its row ID, the history record and chapter it belongs to, the book file
 * path, the read offset, the read rate and a short display title. Instances are filled through
 * setters from database rows. CREATOR lets them travel through a Parcel, rebuilding each one with
 * the Parcel constructor.
 */
package com.alrilio.voicebook.reading;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 这个类作为Adapter的数据类型
 */
public class BookMarkSet implements Parcelable
{
    public BookMarkSet()
    {
        
    }
    
    /**
     * Rebuilds an instance from a Parcel produced by writeToParcel.
     */
    public BookMarkSet(Parcel in)
    {
        readFromParcel(in);
    }
    
    public void setmarkTitle(String name)
    {
        mStrMarkTitle = name;
    }
    
    public String getMarkTitle()
    {
        return mStrMarkTitle;
    }
    
    public void setFilePath(String path)
    {
        mStrFilePath = path;
    }
    
    public String getFilePath()
    {
        return mStrFilePath;
    }
    
    public void setReadChars(long length)
    {
        mLongReadChars = length;
    }
    
    public long getReadChars()
    {
        return mLongReadChars;
    }
    
    public void setID(long id)
    {
        mLongID = id;
    }
    
    public long getID()
    {
        return mLongID;
    }
    
    public void setRecordID(long id)
    {
        mLongRecordID = id;
    }
    
    public long getRecordID()
    {
        return mLongRecordID;
    }
    
    public void setChapterId(long id)
    {
        chapterId = id;
    }
    
    public long getChapterId()
    {
        return chapterId;
    }
    
    public static final Parcelable.Creator<BookMarkSet> CREATOR = new Parcelable.Creator<BookMarkSet>()
            {
        
                public BookMarkSet createFromParcel(Parcel in)
                {
                    return new BookMarkSet(in);
                }

                public BookMarkSet[] newArray(int size)
                {
                    return new BookMarkSet[size];
                }
            };

    /**
     * Reads the title and path as strings, then read offset, row ID, record ID and chapter ID as
     * longs, in exactly the order writeToParcel writes them. The two methods must change together,
     * or values land in the wrong fields.
     */
    private void readFromParcel(Parcel p)
    {
        mStrMarkTitle = p.readString();
        mStrFilePath = p.readString();
        mLongReadChars = p.readLong();
        mLongID = p.readLong();
        mLongRecordID = p.readLong();
        chapterId = p.readLong();
    }
    
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flag)
    {
        dest.writeString(mStrMarkTitle);
        dest.writeString(mStrFilePath);
        dest.writeLong(mLongReadChars);
        dest.writeLong(mLongID);
        dest.writeLong(mLongRecordID);
        dest.writeLong(chapterId);
    }

    public float getReadedRate()
    {
        return readedRate;
    }

    public void setReadedRate(float readedRate)
    {
        this.readedRate = readedRate;
    }

    
    private String mStrMarkTitle;
    private String mStrFilePath;
    /**
     * Offset into the book file at the bookmark; BookMarkActivity skips this many bytes before
     * reading the label.
     */
    private long mLongReadChars;
    private long mLongID;
    private long mLongRecordID;
    private long chapterId;
    /**
     * Fraction of the book read, which the adapter multiplies by 100 to show as a percentage.
     */
    private float readedRate;
}
