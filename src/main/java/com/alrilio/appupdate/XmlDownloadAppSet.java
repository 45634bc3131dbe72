/*
 * Holds a download response: fourteen string fields, a list of XmlDownloadFeeSet entries and one
 * XmlDownloadLicenseSet, filled through setters and passed between components as a Parcelable.
 * writeToParcel writes the fourteen strings, then the fee list as a typed list, then the license
 * as a nested Parcelable. readFromParcel reads them back in the same order, handing each fee to
 * XmlDownloadFeeSet.CREATOR and the license to its own CREATOR. The field orders of those two
 * classes therefore have to stay consistent with what this class expects.
 */
package com.alrilio.appupdate;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class XmlDownloadAppSet implements Parcelable {
    private String mStrResCode;
    private String mStrResMessage;
    private String mStrDDVersion;
    private String mStrType;
    private String mStrSize;
    private String mStrId;
    private String mStrObjectUrl;
    private String mStrNotifyUrl;
    private String mStrName;
    private String mStrVendor;
    private String mStrIconUrl;
    private String mStrAppVersion;
    private String mStrClassID;
    private String mStrFeeVersion;
    /**
     * Initialised at declaration, which runs before the Parcel constructor's body, so
     * readFromParcel can fill this list in place.
     */
    private List<XmlDownloadFeeSet> mListFees = new ArrayList<XmlDownloadFeeSet>();
    private XmlDownloadLicenseSet mLicenseSet;

    public XmlDownloadAppSet() {}

    public XmlDownloadAppSet(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAppVersion() {
        return mStrAppVersion;
    }

    public String getClassID() {
        return mStrClassID;
    }

    public String getDDVersion() {
        return mStrDDVersion;
    }

    public String getFeeVersion() {
        return mStrFeeVersion;
    }

    /**
     * Returns the list itself, not a copy, so callers that add or remove fees change this object.
     */
    public List<XmlDownloadFeeSet> getFees() {
        return mListFees;
    }

    public String getIconUrl() {
        return mStrIconUrl;
    }
    
    public String getId() {
        return mStrId;
    }

    public XmlDownloadLicenseSet getLicenseSet() {
        return mLicenseSet;
    }

    public String getName() {
        return mStrName;
    }

    public String getNotifyUrl() {
        return mStrNotifyUrl;
    }

    public String getObjectUrl() {
        return mStrObjectUrl;
    }

    public String getResCode() {
        return mStrResCode;
    }

    public String getResMessage() {
        return mStrResMessage;
    }

    public String getSize() {
        return mStrSize;
    }

    public String getType() {
        return mStrType;
    }

    public String getVendor() {
        return mStrVendor;
    }

    /**
     * Reads fields in the order writeToParcel writes them; a new field must be added at the same
     * position in both methods, or every later value shifts into the wrong field.
     */
    protected void readFromParcel(Parcel source) {
        mStrResCode = source.readString();
        mStrResMessage = source.readString();
        mStrDDVersion = source.readString();
        mStrType = source.readString();
        mStrSize = source.readString();
        mStrId = source.readString();
        mStrObjectUrl = source.readString();
        mStrNotifyUrl = source.readString();
        mStrName = source.readString();
        mStrVendor = source.readString();
        mStrIconUrl = source.readString();
        mStrAppVersion = source.readString();
        mStrClassID = source.readString();
        mStrFeeVersion = source.readString();
        // readTypedList fills the existing list through the fee CREATOR, so mListFees must be
        // non-null here.
        source.readTypedList(mListFees, XmlDownloadFeeSet.CREATOR);
        // The class loader lets Parcel resolve the class name that writeParcelable stored; a null
        // license written by writeToParcel comes back as null.
        mLicenseSet = source.readParcelable(XmlDownloadLicenseSet.class.getClassLoader());
    }

    public void setAppVersion(String mStrAppVersion) {
        this.mStrAppVersion = mStrAppVersion;
    }

    public void setClassID(String mStrClassID) {
        this.mStrClassID = mStrClassID;
    }

    public void setDDVersion(String mStrDDVersion) {
        this.mStrDDVersion = mStrDDVersion;
    }

    public void setFeeVersion(String mStrFeeVersion) {
        this.mStrFeeVersion = mStrFeeVersion;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show through getFees and
     * end up in the next writeToParcel.
     */
    public void setFees(List<XmlDownloadFeeSet> mListFees) {
        this.mListFees = mListFees;
    }
    
    public void setIconUrl(String mStrIconUrl) {
        this.mStrIconUrl = mStrIconUrl;
    }

    public void setId(String mStrId) {
        this.mStrId = mStrId;
    }
    
    public void setLicenseSet(XmlDownloadLicenseSet mLicenseSet) {
        this.mLicenseSet = mLicenseSet;
    }
    
    public void setName(String mStrName) {
        this.mStrName = mStrName;
    }

    public void setNotifyUrl(String mStrNotifyUrl) {
        this.mStrNotifyUrl = mStrNotifyUrl;
    }

    public void setObjectUrl(String mStrObjectUrl) {
        this.mStrObjectUrl = mStrObjectUrl;
    }

    public void setResCode(String mStrResCode) {
        this.mStrResCode = mStrResCode;
    }

    public void setResMessage(String mStrResMessage) {
        this.mStrResMessage = mStrResMessage;
    }

    public void setSize(String mStrSize) {
        this.mStrSize = mStrSize;
    }

    public void setType(String mStrType) {
        this.mStrType = mStrType;
    }

    public void setVendor(String mStrVendor) {
        this.mStrVendor = mStrVendor;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mStrResCode);
        dest.writeString(mStrResMessage);
        dest.writeString(mStrDDVersion);
        dest.writeString(mStrType);
        dest.writeString(mStrSize);
        dest.writeString(mStrId);
        dest.writeString(mStrObjectUrl);
        dest.writeString(mStrNotifyUrl);
        dest.writeString(mStrName);
        dest.writeString(mStrVendor);
        dest.writeString(mStrIconUrl);
        dest.writeString(mStrAppVersion);
        dest.writeString(mStrClassID);
        dest.writeString(mStrFeeVersion);
        // Fees are written through their own writeToParcel without a class name, which is why
        // reading needs the explicit fee CREATOR.
        dest.writeTypedList(mListFees);
        // Unlike the fees, the license is written with its class name, so readParcelable can find
        // the right CREATOR.
        dest.writeParcelable(mLicenseSet, flags);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public XmlDownloadAppSet createFromParcel(Parcel source) {
            return new XmlDownloadAppSet(source);
        }

        @Override
        public XmlDownloadAppSet[] newArray(int size) {
            return new XmlDownloadAppSet[size];
        }

    };
}
