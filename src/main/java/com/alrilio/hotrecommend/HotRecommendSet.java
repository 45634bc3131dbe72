/*
 * Holds one recommended item's title and URL, and lets it pass between Android components as a
 * Parcelable. writeToParcel writes the two strings, and CREATOR rebuilds an instance through the
 * Parcel constructor, which reads them back in the same order.
 */
package com.alrilio.hotrecommend;

import android.os.Parcel;
import android.os.Parcelable;

public class HotRecommendSet implements Parcelable
{
	private String	mStrTitle;
	private String	mStrUrl;
	
	public HotRecommendSet(){}
	
	public HotRecommendSet(Parcel parcel)
	{
		readFromParcel(parcel);
	}

	public static final Parcelable.Creator CREATOR = new Creator()
	{
		
		@Override
		public HotRecommendSet[] newArray(int size)
		{
			return new HotRecommendSet[size];
		}
		
		@Override
		public HotRecommendSet createFromParcel(Parcel source)
		{
			return new HotRecommendSet(source);
		}
	};
	
	/**
	 * Title must be read before URL, mirroring writeToParcel; if either order changed, the URL
	 * would land in the title field.
	 */
	private void readFromParcel(Parcel parcel)
	{
		this.mStrTitle = parcel.readString();
		this.mStrUrl = parcel.readString();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}
	

	public String getTitle()
	{
		return mStrTitle;
	}

	public String getUrl()
	{
		return mStrUrl;
	}

	public void setTitle(String mStrTitle)
	{
		this.mStrTitle = mStrTitle;
	}

	public void setUrl(String mStrUrl)
	{
		this.mStrUrl = mStrUrl;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mStrTitle);
		dest.writeString(mStrUrl);
	}
}
