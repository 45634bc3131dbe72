/*
 * Holds the four text fields of an app-id response and carries them across a Parcel. writeToParcel
 * and readFromParcel use the same order: result code, message, app id, app version. CREATOR
 * rebuilds an instance through the Parcel constructor.
 */
package com.alrilio.appupdate;

import android.os.Parcel;
import android.os.Parcelable;

public class XmlAppIdResSet implements Parcelable{
    private String mStrResCode;
    private String mStrResMessage;
    private String mStrAppId;
    private String mStrAppVersion;

    public XmlAppIdResSet() {}

    public XmlAppIdResSet(Parcel source) {
        readFromParcel(source);
    }

    /**
     * Must read in exactly the order writeToParcel writes; swapping two lines would put each value
     * into the wrong field without any error.
     */
    private void readFromParcel(Parcel source) {
        mStrResCode = source.readString();
        mStrResMessage = source.readString();
        mStrAppId = source.readString();
        mStrAppVersion = source.readString();
        
    }

  @Override
  public int describeContents() {
      // 0 because only strings are written, no file descriptors.
      return 0;
  }

    public String getAppId() {
        return mStrAppId;
    }

    public String getAppVersion() {
        return mStrAppVersion;
    }

    public String getResCode() {
        return mStrResCode;
    }

    public String getResMessage() {
        return mStrResMessage;
    }
    
    public void setAppId(String mStrAppId) {
        this.mStrAppId = mStrAppId;
    }

    public void setAppVersion(String mStrAppVersion) {
        this.mStrAppVersion = mStrAppVersion;
    }

    public void setResCode(String mStrResCode) {
        this.mStrResCode = mStrResCode;
    }

    public void setResMessage(String mStrResMessage) {
        this.mStrResMessage = mStrResMessage;
    }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(mStrResCode);
      dest.writeString(mStrResMessage);
      dest.writeString(mStrAppId);
      dest.writeString(mStrAppVersion);
      
  }

  /**
   * Parcel looks up this public static field by name to recreate the object; newArray supplies
   * typed arrays when a Parcel reads arrays of this type.
   */
  public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
      @Override
      public XmlAppIdResSet createFromParcel(Parcel source) {
          return new XmlAppIdResSet(source);
      }

      @Override
      public XmlAppIdResSet[] newArray(int size) {
          return new XmlAppIdResSet[size];
      }

  };
}
