/*
 * Holds one directory listing: its id, parent id, picture, page count, index and its entries. It
 * is Parcelable, and the entry list is written with each FileDataSet's own Parcelable form.
 */
package com.alrilio.voicebook.netbook;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class DirDataSet implements Parcelable
{
	public String mName;
	public String mPic;
	public int mId;
	public int mIndex;
	/**
	 * Parent directory id; BookResHandler takes it from the pDir attribute.
	 */
	public int mPId;
	public int mPages;
	public ArrayList<FileDataSet> mFiles;
	
	public DirDataSet(){}
	
	public DirDataSet(Parcel in)
	{
		readFromParcel(in);
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; adding a field means changing
	 * both methods the same way.
	 */
	private void readFromParcel(Parcel in)
	{
		mId = in.readInt();
		mPId = in.readInt();
		mName = in.readString();
		mPic = in.readString();
		mPages = in.readInt();
		mIndex = in.readInt();
		// A new list is always created, so a parcelled DirDataSet never has a null mFiles after
		// reading.
		mFiles = new ArrayList<FileDataSet>();
		in.readTypedList(mFiles, FileDataSet.CREATOR);
    }
	
	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeInt(mId);
		dest.writeInt(mPId);
		dest.writeString(mName);
		dest.writeString(mPic);
		dest.writeInt(mPages);
		dest.writeInt(mIndex);
		dest.writeTypedList(mFiles);
	}
	
	public static final Parcelable.Creator<DirDataSet> CREATOR = new Parcelable.Creator<DirDataSet>()
	{

		@Override
		public DirDataSet createFromParcel(Parcel source) 
		{
			return new DirDataSet(source);
		}

		@Override
		public DirDataSet[] newArray(int size) {
			return new DirDataSet[size];
		}
	};
}
