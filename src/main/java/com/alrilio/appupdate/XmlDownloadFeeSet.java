/*
 * Holds one fee entry as four strings (id, type, cost, days) and writes them to a Parcel in that
 * order, so it can travel inside XmlDownloadAppSet's typed fee list.
 */
package com.alrilio.appupdate;

import android.os.Parcel;
import android.os.Parcelable;

public class XmlDownloadFeeSet implements Parcelable {
    
    private String mStrId;
    private String mStrType;
    private String mStrCost;
    private String mStrDays;

    public XmlDownloadFeeSet() {}

    public XmlDownloadFeeSet(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCost() {
        return mStrCost;
    }
    
    public String getDays() {
        return mStrDays;
    }

    public String getId() {
        return mStrId;
    }

    public String getType() {
        return mStrType;
    }

    /**
     * Must mirror writeToParcel; XmlDownloadAppSet's readTypedList calls this through CREATOR once
     * per element, so a mismatch also shifts every field of the enclosing parcel that follows the
     * list.
     */
    protected void readFromParcel(Parcel source) {
        mStrId = source.readString();
        mStrType = source.readString();
        mStrCost = source.readString();
        mStrDays = source.readString();
    }

    public void setCost(String mStrCost) {
        this.mStrCost = mStrCost;
    }

    public void setDays(String mStrDays) {
        this.mStrDays = mStrDays;
    }
    
    public void setId(String mStrId) {
        this.mStrId = mStrId;
    }

    public void setType(String mStrType) {
        this.mStrType = mStrType;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mStrId);
        dest.writeString(mStrType);
        dest.writeString(mStrCost);
        dest.writeString(mStrDays);
    }

    /**
     * XmlDownloadAppSet passes this creator to readTypedList, since typed lists store no class
     * name that Parcel could look up.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public XmlDownloadFeeSet createFromParcel(Parcel source) {
            return new XmlDownloadFeeSet(source);
        }

        @Override
        public XmlDownloadFeeSet[] newArray(int size) {
            return new XmlDownloadFeeSet[size];
        }

    };
}
