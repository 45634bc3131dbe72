/*
 * Carries a parsed hot-recommendation response as a Parcelable: a result code, a message, the item
 * count as text, and the list of HotRecommendSet items. writeToParcel writes the three strings and
 * then the typed list. The Parcel constructor, reached through CREATOR, reads them back in that
 * order.
 */
package com.alrilio.hotrecommend;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class XmlHotRecommendResSet implements Parcelable
{
	// 返回授权信息
	private String						mStrResCode;
	private String						mStrResMessage;

	// 返回热点推荐信息
	private String						mStrRecommendCount;
	/**
	 * Starts as an empty list so readFromParcel can fill it with readTypedList. setRecommends
	 * replaces it with the caller's own list object, without copying it.
	 */
	private List<HotRecommendSet>		mListRecommends = new ArrayList<HotRecommendSet>();

	public XmlHotRecommendResSet()
	{
	}

	public XmlHotRecommendResSet(Parcel parcel)
	{
		readFromParcel(parcel);
	}

	public static final Parcelable.Creator CREATOR = new Creator()
	{

		@Override
		public XmlHotRecommendResSet[] newArray(int size)
		{
			return new XmlHotRecommendResSet[size];
		}

		@Override
		public XmlHotRecommendResSet createFromParcel(Parcel source)
		{
			return new XmlHotRecommendResSet(source);
		}
	};

	private void readFromParcel(Parcel parcel)
	{
		this.mStrResCode = parcel.readString();
		this.mStrResMessage = parcel.readString();

		this.mStrRecommendCount = parcel.readString();
		// The list is read last because writeTypedList writes it last; HotRecommendSet.CREATOR
		// rebuilds each element.
		parcel.readTypedList(this.mListRecommends, HotRecommendSet.CREATOR);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public String getRecommendCount()
	{
		return mStrRecommendCount;
	}

	public List<HotRecommendSet> getRecommends()
	{
		return mListRecommends;
	}

	public String getResCode()
	{
		return mStrResCode;
	}

	public String getResMessage()
	{
		return mStrResMessage;
	}

	public void setRecommendCount(String mStrRecommendCount)
	{
		this.mStrRecommendCount = mStrRecommendCount;
	}

	public void setRecommends(List<HotRecommendSet> mListRecommends)
	{
		this.mListRecommends = mListRecommends;
	}

	public void setResCode(String mStrResCode)
	{
		this.mStrResCode = mStrResCode;
	}

	public void setResMessage(String mStrResMessage)
	{
		this.mStrResMessage = mStrResMessage;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{

		dest.writeString(mStrResCode);
		dest.writeString(mStrResMessage);

		dest.writeString(mStrRecommendCount);
		dest.writeTypedList(mListRecommends);
	}
}
