/*
 * Holds one column and is Parcelable so it can travel in an Intent. writeToParcel writes the name,
 * then the URL. The Parcel constructor, reached through CREATOR, reads them back in that order, so
 * the two must change together.
 */
package com.alrilio.net.txprotocol;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One column of the shake-hands answer: its name and the URL of its channel list. Passed to
 * ChannelEnableActivity as the "ColumnSet" extra.
 */
public class XmlColumnSet implements Parcelable {
    private String mStrColumnName;
    private String mStrColumnURL;

    public XmlColumnSet() {
    }

    public XmlColumnSet(Parcel source) {
        // Same order as writeToParcel: name, then URL.
        mStrColumnName = source.readString();
        mStrColumnURL = source.readString();
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild the object, and arrays of
     * it, from a Parcel.
     */
    public static final Parcelable.Creator<XmlColumnSet> CREATOR = new Creator<XmlColumnSet>() {
        @Override
        public XmlColumnSet[] newArray(int size) {
            return new XmlColumnSet[size];
        }

        @Override
        public XmlColumnSet createFromParcel(Parcel source) {
            return new XmlColumnSet(source);
        }
    };

    @Override
    public int describeContents() {
        // Zero because the object holds only strings and no file descriptors.
        return 0;
    }

    public String getColumnName() {
        return mStrColumnName;
    }

    public String getColumnURL() {
        return mStrColumnURL;
    }

    public void setColumnName(String mStrColumnName) {
        this.mStrColumnName = mStrColumnName;
    }

    public void setColumnURL(String mStrColumnURL) {
        this.mStrColumnURL = mStrColumnURL;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mStrColumnName);
        dest.writeString(mStrColumnURL);
    }
}
