/*
 * Holds one listing entry, either a directory or a book. It carries display data, the local file
 * path and shop data such as goods id, prices, promotion window and purchase state. The int
 * constants give the allowed values for type, mIsPurchared, mIsPromotion and mExpencetype. The
 * class is Parcelable, and its read and write methods must keep the same field order.
 */
package com.alrilio.voicebook.netbook;

import android.os.Parcel;
import android.os.Parcelable;

public class FileDataSet implements Parcelable {

    /** 类型（试听书、资源文件） */
    public static final int TYPE_BOOK = 0;
    /**
     * Trial book is 0, resource file is 1; type defaults to the trial book.
     */
    public static final int TYPE_RESOURCE = 1;
    
    /** 是否购买 */
    public static final int UNPURCHARED = 1;
    /**
     * Not purchased is 1, purchased is 2, so a fresh object's 0 matches neither value.
     */
    public static final int PURCHARED = 2;
    
    /** 是否促销 */
    public static final int IS_PROMOTION = 1;
    /**
     * Promotion flag: 1 means on promotion and 2 means not.
     */
    public static final int IS_NOT_PROMOTION = 2;
  
    /** 消费方式 */
    public static final int EXPENCE_TYPE_TX_MONEY = 1;
    /**
     * Payment method: virtual currency is 1 and credit points are 2.
     */
    public static final int EXPENCE_TYPE_CREDIT = 2;

    public String mName;
    public String mPic;
    public int mId;
    public String mUrl;
    /**
     * Local file path; BookResHandler sets it under external storage as the name plus ".txt".
     */
    public String mPath;
    /**
     * Name of the directory the entry was listed under.
     */
    public String mSort;
    /**
     * True for entries built from cDir elements, false for file elements.
     */
    public boolean mIsDir;
    public String mAuthor;
    public long mSize;
    public int mRank;
    public String mAbstruct;
    
    /** 类型（试听书、资源文件） */
    public int type = TYPE_BOOK;
    
    /** 商品ＩＤ*/
    public int mGoodsId;
    
    /** 消费方式 */
    public int mExpencetype;
    
    /** 虚拟币价格*/
    public int mPriceTxMoney;
    
    /** 积分价格*/
    public int mPriceCredit;
    
    /** 促销价格*/
    public int mPriceTxMoneySalesPromotion;

    /** 促销开始时间*/
    public String mPromotionStartTime;
    
    /** 促销结束时间*/
    public String mPromotionEndTime;
    
    /** 是否购买*/
    public int mIsPurchared;
    
    /** 是否促销*/
    public int mIsPromotion;

    public FileDataSet() {
    }

    public FileDataSet(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public String toString() {
        // Joins id, name and pic with no separator, e.g. 5, "Tale" and "t.png" give "5Talet.png".
        return mId + mName + mPic;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(mId);
        dest.writeString(mName);
        dest.writeString(mPic);
        dest.writeString(mSort);
        dest.writeString(mAuthor);
        dest.writeInt(mRank);
        dest.writeLong(mSize);
        dest.writeString(mAbstruct);
        dest.writeString(mUrl);
        dest.writeString(mPath);

        dest.writeInt(mGoodsId);
        dest.writeInt(mExpencetype);
        dest.writeInt(mPriceTxMoney);
        dest.writeInt(mPriceCredit);
        dest.writeInt(mPriceTxMoneySalesPromotion);
        dest.writeString(mPromotionStartTime);
        dest.writeString(mPromotionEndTime);
        dest.writeInt(mIsPurchared);
        dest.writeInt(mIsPromotion);
        // A boolean is written as an int, 1 for true and 0 for false.
        dest.writeInt(mIsDir ? 1 : 0);
    }

    private void readFromParcel(Parcel in) {
        type = in.readInt();
        mId = in.readInt();
        mName = in.readString();
        mPic = in.readString();
        mSort = in.readString();
        mAuthor = in.readString();
        mRank = in.readInt();
        mSize = in.readLong();
        mAbstruct = in.readString();
        mUrl = in.readString();
        mPath = in.readString();
        
        mGoodsId = in.readInt();
        mExpencetype = in.readInt();
        mPriceTxMoney = in.readInt();
        mPriceCredit = in.readInt();
        mPriceTxMoneySalesPromotion = in.readInt();
        mPromotionStartTime = in.readString();
        mPromotionEndTime = in.readString();
        mIsPurchared = in.readInt();
        mIsPromotion = in.readInt();
        // Any nonzero value reads back as true.
        mIsDir = in.readInt() != 0;
    }

    public static final Parcelable.Creator<FileDataSet> CREATOR = new Parcelable.Creator<FileDataSet>() {

        @Override
        public FileDataSet createFromParcel(Parcel source) {
            return new FileDataSet(source);
        }

        @Override
        public FileDataSet[] newArray(int size) {
            return new FileDataSet[size];
        }
    };
}
