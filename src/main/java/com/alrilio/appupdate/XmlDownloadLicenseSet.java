/*
 * Holds the license part of a download response as three strings (type, trial minutes, expire) and
 * writes them to a Parcel in that order. XmlDownloadAppSet nests it with writeParcelable and reads
 * it back with readParcelable.
 */
package com.alrilio.appupdate;

import android.os.Parcel;
import android.os.Parcelable;

public class XmlDownloadLicenseSet implements Parcelable{
    private String mStrType;
    private String mStrTrialMinutes;
    private String mStrExpire;

    public XmlDownloadLicenseSet() {
    }

    public XmlDownloadLicenseSet(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Values stay raw strings; trial minutes and expiry are neither parsed nor checked here.
     */
    public String getExpire() {
        return mStrExpire;
    }

    public String getTrialMinutes() {
        return mStrTrialMinutes;
    }

    public String getType() {
        return mStrType;
    }

    /**
     * Mirrors writeToParcel field for field; because this object is nested in XmlDownloadAppSet's
     * parcel, a mismatch here corrupts the read of the whole parcel.
     */
    protected void readFromParcel(Parcel source) {
        mStrType = source.readString();
        mStrTrialMinutes = source.readString();
        mStrExpire = source.readString();
    }

    public void setExpire(String mStrExpire) {
        this.mStrExpire = mStrExpire;
    }
    
    public void setTrialMinutes(String mStrTrialMinutes) {
        this.mStrTrialMinutes = mStrTrialMinutes;
    }

    public void setType(String mStrType) {
        this.mStrType = mStrType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mStrType);
        dest.writeString(mStrTrialMinutes);
        dest.writeString(mStrExpire);
    }

    /**
     * readParcelable finds this field through the class name that writeParcelable stored, so it
     * must stay public, static and named CREATOR.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public XmlDownloadLicenseSet createFromParcel(Parcel source) {
            return new XmlDownloadLicenseSet(source);
        }

        @Override
        public XmlDownloadLicenseSet[] newArray(int size) {
            return new XmlDownloadLicenseSet[size];
        }

    };
}
