/*
 * Holds one book's catalogue record as plain fields, each with a getter and a setter, plus a few
 * derived views over the pricing fields. The fee and channel constants are the integer codes that
 * fee_type and channel_type hold. getPrice joins readpoint_price with the unit suffix that
 * getUnitOfPrice picks from fee_type, and isChargeByBook and isChargeByChapter test fee_type
 * against the same codes. No setter checks its argument, so any int can be stored, and a code
 * outside the constants matches no case. Since the class is Serializable, a whole instance can be
 * written and read back with Java serialization.
 */
package com.alrilio.voicebook.tianyi;

import java.io.Serializable;

public class BookDetail implements Serializable{
	/**
	 * Codes meant for channel_type. The field's own note lists only 1 to 3, while
	 * CHANNEL_TYPE_SERIAL adds 4. Nothing in this class reads these constants, so changing them
	 * affects only outside callers.
	 */
	public static final int CHANNEL_TYPE_BOOK = 1;//图书频道
	public static final int CHANNEL_TYPE_CARTOON = 2;//漫画频道
	public static final int CHANNEL_TYPE_MAGAZINE = 3;//杂志频道
	public static final int CHANNEL_TYPE_SERIAL = 4;//连载频道
	/**
	 * Codes meant for fee_type. getUnitOfPrice, isChargeByBook and isChargeByChapter all branch on
	 * these values, so changing one changes both the price text and those tests together.
	 */
	public static final int FEE_TYPE_MONTHLY_PAYMENT = 1;//包月付费模式
	public static final int FEE_TYPE_PER_BOOK_PAYMENT = 2;//每本付费模式
	public static final int FEE_TYPE_PER_CHAPTER_PAYMENT = 3;//每章付费模式
	/**
	 * Fixed so that serialized instances keep the same class identity across compatible changes
	 * such as added fields. Changing this value makes previously serialized instances fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 3811850975102411378L;
	/**
	 * Numeric fields start at 0, booleans at false and Strings at null until a setter runs. An
	 * unset id therefore reads as 0 rather than signalling that it is missing.
	 */
	private long book_id;
	private String book_name;
	private long author_id;
	private String author_name;
	private String keyword;//关键字
	private long short_description_id;//简要描述ID
	private String short_description;//简要描述
	private long long_description_id;//详细描述ID
	private String long_description;//详细描述
	private long cover_id;//封面ID
	private long catalog_id;//一级分类ID
	private String catalog_name;//一级分类名称
	private long channel_id;//二级分类ID
	private String channel_name;//二级分类名称
	/**
	 * Holds one of the CHANNEL_TYPE_* codes, but nothing here compares it against them. It is
	 * stored and returned as given.
	 */
	private int channel_type;//频道类型ID（1：图书，2：漫画，3：杂志）
	private boolean is_have_serial;//是否有连载频道
	private long serial_id;//连载ID，可能会有多个
	private String serial_name;//连载名称，可能会有多个连载名称
	private int book_number;//本次返回总记录数
	private String type;//图书类型(合集:2 单行本/丛书/期 : 1)
	private boolean isserial;//是否连载，开关(不支持:0 支持:1)
	private boolean finish_flag;//是否完结
	private String publisher;//出版社
	private String isbn;//图书的ISBN编号
	private String validity;//图书有效期，该时间之前的购买为有效购买
	private String infomation;//图书的来源标识
	private boolean is_download;//是否支持下载，开关
	private boolean is_reserve;//是否支持预订，开关
	private boolean is_allow_comment;//是否允许评论，开关
	private long lastest_id;//最新具体图书的book_id
	private String lastest_name;//最新具体图书的book_name
	private int dir_counts;//合集数量
	private int column_counts;//专栏数量
	private int chapter_counts;//章数量
	private int click_counts;//点击次数
	private int comment_counts;//评论数量
	private int fllower_counts;//关注数量
	private int egg_counts;//鸡蛋数量
	private long filesize;//文件最大字数
	/**
	 * readpoint_price is the only amount getPrice reads. fee_price is kept separately and appears
	 * only in its own getter and in toString.
	 */
	private int readpoint_price;//阅点单价
	private int fee_price;//对应记费方式的价格
	private String wap_url;//相应记费方式下的两费地址
	/**
	 * Drives both the unit suffix in getPrice and the two isChargeBy tests. Any value other than
	 * 1, 2 or 3, including the default 0, gives an empty suffix and makes both tests false.
	 */
	private int fee_type;//图书记费方式标识（1：包月制; 2：每本; 3：每章）
	private int word_counts;//总字数（<span>标签内）
	private int status;//记录类型；1：通用记录；2：收藏；3：书架记录

	/**
	 * Accessors keep each field's underscore spelling (getBook_id for book_id, isIs_download for
	 * is_download), so the bean-style property names equal the field names. Renaming an accessor
	 * changes the property name that name-based tools see.
	 */
	public long getAuthor_id() {
		return author_id;
	}

	public String getAuthor_name() {
		return author_name;
	}

	public long getBook_id() {
		return book_id;
	}

	public String getBook_name() {
		return book_name;
	}

	public int getBook_number() {
		return book_number;
	}

	public long getCatalog_id() {
		return catalog_id;
	}

	public String getCatalog_name() {
		return catalog_name;
	}

	public long getChannel_id() {
		return channel_id;
	}

	public String getChannel_name() {
		return channel_name;
	}

	public int getChannel_type() {
		return channel_type;
	}

	public int getChapter_counts() {
		return chapter_counts;
	}

	public int getClick_counts() {
		return click_counts;
	}

	public int getColumn_counts() {
		return column_counts;
	}

	public int getComment_counts() {
		return comment_counts;
	}

	public long getCover_id() {
		return cover_id;
	}

	public int getDir_counts() {
		return dir_counts;
	}

	public int getEgg_counts() {
		return egg_counts;
	}

	public int getFee_price() {
		return fee_price;
	}

	public int getFee_type() {
		return fee_type;
	}

	public long getFilesize() {
		return filesize;
	}

	public int getFllower_counts() {
		return fllower_counts;
	}

	public String getInfomation() {
		return infomation;
	}

	public String getIsbn() {
		return isbn;
	}

	public String getKeyword() {
		return keyword;
	}

	public long getLastest_id() {
		return lastest_id;
	}

	public String getLastest_name() {
		return lastest_name;
	}

	public String getLong_description() {
		return long_description;
	}

	public long getLong_description_id() {
		return long_description_id;
	}

	/**
	 * Builds display text from the amount, the literal unit 阅点 and the fee-type suffix. For
	 * example, readpoint_price 5 with fee_type 3 gives "5阅点/每章", and with fee_type 0 gives just
	 * "5阅点". The value is recomputed on every call, so it always reflects the current fields.
	 */
	public String getPrice() {
		return readpoint_price + "阅点" + getUnitOfPrice();
	}

	public String getPublisher() {
		return publisher;
	}

	public int getReadpoint_price() {
		return readpoint_price;
	}

	public long getSerial_id() {
		return serial_id;
	}

	public String getSerial_name() {
		return serial_name;
	}

	public String getShort_description() {
		return short_description;
	}

	public long getShort_description_id() {
		return short_description_id;
	}

	public int getStatus() {
		return status;
	}

	public String getType() {
		return type;
	}

	/**
	 * Formats the code currently stored in fee_type. The overload below lets a caller format any
	 * code, including one not stored in this object.
	 */
	public String getUnitOfPrice() {
		return getUnitOfPrice(fee_type);
	}

	/**
	 * Starts from an empty string, and only the three known codes replace it, so unknown codes
	 * yield "" rather than an error. Each suffix begins with a slash so it can be appended
	 * straight after an amount, as getPrice does.
	 */
	public String getUnitOfPrice(int feeType) {
		String unit = "";
		switch (feeType) {
		case FEE_TYPE_MONTHLY_PAYMENT:// 包月制
			unit = "/包月";
			break;
		case FEE_TYPE_PER_BOOK_PAYMENT:// 每本
			unit = "/每本";
			break;
		case FEE_TYPE_PER_CHAPTER_PAYMENT:// 每章
			unit = "/每章";
			break;
		}

		return unit;
	}

	public String getValidity() {
		return validity;
	}

	public String getWap_url() {
		return wap_url;
	}

	public int getWord_counts() {
		return word_counts;
	}

	/**
	 * True only for exact code 2. Monthly, per-chapter, unset and unknown codes all return false.
	 */
	public boolean isChargeByBook() {
		return fee_type == FEE_TYPE_PER_BOOK_PAYMENT;
	}

	/**
	 * True only for exact code 3. This test and isChargeByBook can never both be true for the same
	 * object.
	 */
	public boolean isChargeByChapter() {
		return fee_type == FEE_TYPE_PER_CHAPTER_PAYMENT;
	}

	public boolean isFinish_flag() {
		return finish_flag;
	}

	public boolean isIs_allow_comment() {
		return is_allow_comment;
	}

	public boolean isIs_download() {
		return is_download;
	}

	public boolean isIs_have_serial() {
		return is_have_serial;
	}

	public boolean isIs_reserve() {
		return is_reserve;
	}

	public boolean isIsserial() {
		return isserial;
	}

	public void setAuthor_id(long author_id) {
		this.author_id = author_id;
	}

	public void setAuthor_name(String author_name) {
		this.author_name = author_name;
	}

	public void setBook_id(long book_id) {
		this.book_id = book_id;
	}

	public void setBook_name(String book_name) {
		this.book_name = book_name;
	}

	public void setBook_number(int book_number) {
		this.book_number = book_number;
	}

	public void setCatalog_id(long catalog_id) {
		this.catalog_id = catalog_id;
	}

	public void setCatalog_name(String catalog_name) {
		this.catalog_name = catalog_name;
	}

	public void setChannel_id(long channel_id) {
		this.channel_id = channel_id;
	}

	public void setChannel_name(String channel_name) {
		this.channel_name = channel_name;
	}

	public void setChannel_type(int channel_type) {
		this.channel_type = channel_type;
	}

	public void setChapter_counts(int chapter_counts) {
		this.chapter_counts = chapter_counts;
	}

	public void setClick_counts(int click_counts) {
		this.click_counts = click_counts;
	}

	public void setColumn_counts(int column_counts) {
		this.column_counts = column_counts;
	}

	public void setComment_counts(int comment_counts) {
		this.comment_counts = comment_counts;
	}

	public void setCover_id(long cover_id) {
		this.cover_id = cover_id;
	}

	public void setDir_counts(int dir_counts) {
		this.dir_counts = dir_counts;
	}

	public void setEgg_counts(int egg_counts) {
		this.egg_counts = egg_counts;
	}

	public void setFee_price(int fee_price) {
		this.fee_price = fee_price;
	}

	/**
	 * Accepts any int without a range check. getPrice and the isChargeBy tests read fee_type on
	 * every call, so a new value here takes effect in them immediately with no other step.
	 */
	public void setFee_type(int fee_type) {
		this.fee_type = fee_type;
	}

	public void setFilesize(long filesize) {
		this.filesize = filesize;
	}

	public void setFinish_flag(boolean finish_flag) {
		this.finish_flag = finish_flag;
	}

	public void setFllower_counts(int fllower_counts) {
		this.fllower_counts = fllower_counts;
	}

	public void setInfomation(String infomation) {
		this.infomation = infomation;
	}

	public void setIs_allow_comment(boolean is_allow_comment) {
		this.is_allow_comment = is_allow_comment;
	}

	public void setIs_download(boolean is_download) {
		this.is_download = is_download;
	}

	public void setIs_have_serial(boolean is_have_serial) {
		this.is_have_serial = is_have_serial;
	}

	public void setIs_reserve(boolean is_reserve) {
		this.is_reserve = is_reserve;
	}

	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}

	public void setIsserial(boolean isserial) {
		this.isserial = isserial;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public void setLastest_id(long lastest_id) {
		this.lastest_id = lastest_id;
	}

	public void setLastest_name(String lastest_name) {
		this.lastest_name = lastest_name;
	}

	public void setLong_description(String long_description) {
		this.long_description = long_description;
	}

	public void setLong_description_id(long long_description_id) {
		this.long_description_id = long_description_id;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	/**
	 * This is the value getPrice prints. The unit suffix still depends on fee_type, so the two
	 * should be set as a pair to get consistent text.
	 */
	public void setReadpoint_price(int readpoint_price) {
		this.readpoint_price = readpoint_price;
	}

	public void setSerial_id(long serial_id) {
		this.serial_id = serial_id;
	}

	public void setSerial_name(String serial_name) {
		this.serial_name = serial_name;
	}

	public void setShort_description(String short_description) {
		this.short_description = short_description;
	}

	public void setShort_description_id(long short_description_id) {
		this.short_description_id = short_description_id;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setValidity(String validity) {
		this.validity = validity;
	}

	public void setWap_url(String wap_url) {
		this.wap_url = wap_url;
	}

	public void setWord_counts(int word_counts) {
		this.word_counts = word_counts;
	}

	/**
	 * Lists every instance field in declaration order, with null Strings printed as "null". The
	 * long description is included in full, so the result can be long. Derived values such as
	 * getPrice do not appear.
	 */
	@Override
	public String toString() {
		return "BookDetail [book_id=" + book_id + ", book_name=" + book_name
				+ ", author_id=" + author_id + ", author_name=" + author_name
				+ ", keyword=" + keyword + ", short_description_id="
				+ short_description_id + ", short_description="
				+ short_description + ", long_description_id="
				+ long_description_id + ", long_description=" + long_description
				+ ", cover_id=" + cover_id + ", catalog_id=" + catalog_id
				+ ", catalog_name=" + catalog_name + ", channel_id="
				+ channel_id + ", channel_name=" + channel_name
				+ ", channel_type=" + channel_type + ", is_have_serial="
				+ is_have_serial + ", serial_id=" + serial_id
				+ ", serial_name=" + serial_name + ", book_number="
				+ book_number + ", type=" + type + ", isserial=" + isserial
				+ ", finish_flag=" + finish_flag + ", publisher=" + publisher
				+ ", isbn=" + isbn + ", validity=" + validity + ", infomation="
				+ infomation + ", is_download=" + is_download
				+ ", is_reserve=" + is_reserve + ", is_allow_comment="
				+ is_allow_comment + ", lastest_id=" + lastest_id
				+ ", lastest_name=" + lastest_name + ", dir_counts="
				+ dir_counts + ", column_counts=" + column_counts
				+ ", chapter_counts=" + chapter_counts + ", click_counts="
				+ click_counts + ", comment_counts=" + comment_counts
				+ ", fllower_counts=" + fllower_counts + ", egg_counts="
				+ egg_counts + ", filesize=" + filesize + ", readpoint_price="
				+ readpoint_price + ", fee_price=" + fee_price + ", wap_url="
				+ wap_url + ", fee_type=" + fee_type + ", word_counts="
				+ word_counts + ", status=" + status + "]";
	}
}
