/*
 * Holds one book's reading state: name, file and cover paths, characters read, text length and
 * encoding, read rate and time, and chapter and fee fields. It is Parcelable so it can be passed
 * between Android components. writeToParcel and readFromParcel handle the fields in the same order
 * and type, and CREATOR rebuilds an instance through the Parcel constructor. The remaining members
 * are plain getters and setters with no checks.
 */
package com.alrilio.voicebook.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 存储阅读历史书的内容
 */
public class HistoryReadingSet implements Parcelable {
	
	private long mLongID;
	/**
	 * Holds the book name: getBookName and setBookName read and write it, and toString labels it
	 * as the file name.
	 */
	private String mStrFileName;
	private String mStrFilePath;
	private String mStrImagePath;
	private long mLongReadChars;
	private long textLength;
	private String textEncoding;
	private float readRate;
	private long readTime;
	private int bookType;
	private int feeType;
	private String bookId;
	private long chapterId;
	private long nextChapterId;
	
	private long previousChapterId;
	private int chapterIndex;
	private int feePrice;
	
	/**
	 * A new instance has bookType 0, so it counts as normal until setBookType changes it. Any
	 * value other than 0 or 1 is neither normal nor serial.
	 */
	public final static int TYPE_NORMAL = 0;
	public final static int TYPE_SERIAL = 1;
	
	/**
	 * The static forms let callers test a raw type value without building an instance.
	 */
	public static boolean isTypeNormal(int bookType) {
		return bookType == TYPE_NORMAL;
	}
	
	public static boolean isTypeSerial(int bookType) {
		return bookType == TYPE_SERIAL;
	}
	
	/**
	 * The empty constructor.
	 */
	public HistoryReadingSet() {

	}

	/**
	 * The constructor which takes a "Parcel".
	 * 
	 * @param in
	 *            Parcel
	 */
	public HistoryReadingSet(Parcel in) {
		// Delegates to readFromParcel, so CREATOR and this constructor share one read path.
		readFromParcel(in);
	}

	/**
	 * 将数据写入外部提供的Parcel中
	 * 
	 * @param out
	 */
	public void writeToParcel(Parcel out, int flags) {
		// Field order must match readFromParcel exactly.
		out.writeString(mStrFileName);
		out.writeString(mStrFilePath);
		out.writeString(mStrImagePath);
		out.writeLong(mLongReadChars);
		out.writeLong(textLength);
		out.writeString(textEncoding);
		// The ID is written seventh, after the encoding, and readFromParcel reads it at the same
		// place. Moving one without the other shifts every later field.
		out.writeLong(mLongID);
		out.writeFloat(readRate);
		out.writeLong(readTime);
		out.writeInt(bookType);
		out.writeInt(feeType);
		out.writeString(bookId);
		out.writeLong(chapterId);
		out.writeLong(nextChapterId);
		out.writeLong(previousChapterId);
		out.writeInt(chapterIndex);
		out.writeInt(feePrice);
	}

	/**
	 * 从Parcel中读取数据
	 * 
	 * @param in
	 */
	private void readFromParcel(Parcel in) {
		// Strings come back null when null was written, since Parcel records null strings.
		mStrFileName = in.readString();
		mStrFilePath = in.readString();
		mStrImagePath = in.readString();
		mLongReadChars = in.readLong();
		textLength = in.readLong();
		textEncoding = in.readString();
		mLongID = in.readLong();
		readRate = in.readFloat();
		readTime = in.readLong();
		bookType = in.readInt();
		feeType = in.readInt();
		bookId = in.readString();
		chapterId = in.readLong();
		nextChapterId = in.readLong();
		previousChapterId = in.readLong();
		chapterIndex = in.readInt();
		feePrice = in.readInt();
	}

	/**
	 * 0 means the parcel holds no file descriptors.
	 */
	public int describeContents() {
		return 0;
	}

	public String getBookId() {
		return bookId;
	}

	public String getBookName() {
		return mStrFileName;
	}

	public int getBookType() {
		return bookType;
	}

	public long getChapterId() {
		return chapterId;
	}

	public int getChapterIndex() {
		return chapterIndex;
	}

	public int getFeePrice() {
		return feePrice;
	}

	public int getFeeType() {
		return feeType;
	}

	public String getFilePath() {
		return mStrFilePath;
	}

	public long getID() {
		return mLongID;
	}

	public String getImagePath() {
		return mStrImagePath;
	}

	public long getNextChapterId() {
		return nextChapterId;
	}

	public long getPreviousChapterId() {
		return previousChapterId;
	}

	public long getReadChars() {
		return mLongReadChars;
	}

	public float getReadRate() {
		return readRate;
	}

	public long getReadTime() {
		return readTime;
	}

	public String getTextEncoding() {
		return textEncoding;
	}

	public long getTextLength() {
		return textLength;
	}
	
	public boolean isTypeNormal() {
		return isTypeNormal(bookType);
	}
	
	public boolean isTypeSerial() {
		return isTypeSerial(bookType);
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public void setBookName(String strFileName) {
		this.mStrFileName = strFileName;
	}

	public void setBookType(int bookType) {
		this.bookType = bookType;
	}

	public void setChapterId(long chapterId) {
		this.chapterId = chapterId;
	}

	public void setChapterIndex(int chapterIndex) {
		this.chapterIndex = chapterIndex;
	}

	public void setFeePrice(int feePrice) {
		this.feePrice = feePrice;
	}

	public void setFeeType(int feeType) {
		this.feeType = feeType;
	}

	public void setFilePath(String strFilePath) {
		this.mStrFilePath = strFilePath;
	}

	public void setID(long longID) {
		this.mLongID = longID;
	}

	public void setImagePath(String strImagePath) {
		this.mStrImagePath = strImagePath;
	}

	public void setNextChapterId(long nextChapterId) {
		this.nextChapterId = nextChapterId;
	}

	public void setPreviousChapterId(long previousChapterId) {
		this.previousChapterId = previousChapterId;
	}

	public void setReadChars(long longReadChars) {
		this.mLongReadChars = longReadChars;
	}

	public void setReadRate(float readRate) {
		this.readRate = readRate;
	}

	public void setReadTime(long readTime) {
		this.readTime = readTime;
	}

	public void setTextEncoding(String textEncoding) {
		this.textEncoding = textEncoding;
	}

	public void setTextLength(long textLength) {
		this.textLength = textLength;
	}

	/**
	 * Lists the name, paths, progress, type, book and chapter ids and the ID. Fee type, fee price,
	 * previous chapter id and chapter index are left out.
	 */
	public String toString() {
		return "{\n文件名：" + this.mStrFileName + "\n文件路径：" + this.mStrFilePath + "\n封面路径："
				+ this.mStrImagePath + "\n阅读字数：" + this.mLongReadChars + "\n文本长度："
				+ this.textLength + "\n文本编码：" + this.textEncoding + "\n阅读进度："
				+ this.readRate + "\n阅读时间：" + this.readTime + "\n书类型：" + this.bookType
				+ "\n书ID：" + this.bookId + "\n章节ID：" + this.chapterId + "\n下一章节ID："
				+ this.nextChapterId + "\n主键：" + this.mLongID + "\n}";
	}

	/**
	 * Android calls createFromParcel to rebuild an instance and newArray to size arrays when
	 * unparceling lists. The field must be public, static and named CREATOR.
	 */
	public static final Parcelable.Creator<HistoryReadingSet> CREATOR = new Parcelable.Creator<HistoryReadingSet>() {
		public HistoryReadingSet createFromParcel(Parcel in) {
			return new HistoryReadingSet(in);
		}

		public HistoryReadingSet[] newArray(int size) {
			return new HistoryReadingSet[size];
		}
	};

}
