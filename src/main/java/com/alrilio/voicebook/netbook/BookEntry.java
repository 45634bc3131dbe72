/*
 * Holds one book listing as a mutable bean filled through setters, with purchase and promotion
 * state kept as int codes. isPurchased and isPromption turn those codes into booleans. The codes
 * are not symmetric: purchased is 2 while promoted is 1. Setters store values unchanged and check
 * nothing.
 */
package com.alrilio.voicebook.netbook;

public class BookEntry {

	
	/**
	 * 已经购买
	 */
	public static final int PURCHASED_TRUE = 2;
	
	/**
	 * 没购买
	 */
	public static final int PURCHASED_FALSE = 1;
	
	/**
	 * 无优惠价格
	 */
	public static final int PROMOTION_FALSE = 2;
	
	/**
	 * 有优惠价格
	 */
	public static final int PROMOTION_TRUE = 1;
	
	
	private String name;
	/**
	 * Compared with PROMOTION_TRUE; the default 0 matches neither code and reads as no promotion.
	 */
	private int isPromotion;
	/**
	 * Compared with PURCHASED_TRUE; the default 0 reads as not purchased.
	 */
	private int isPurchared;
	private String author;
	private String description;
	private String summary;
	private String cover ;
	private long size ;
	/**
	 * Kept as the strings that were set; nothing here parses them or checks their order.
	 */
	private String promotionStartTime ;
	private String promotionEndTime ;
	private int priority ;
	private int expencetype ;
	private int downloadTimes ;
	
	/**
	 * 热门度
	 */
	private int hotLevel = 3;
	
	private int id;
	/**
	 * 商品ID
	 */
	private int goodsId ;
	/**
	 * Three separate prices; nothing in this class picks between the regular and the promotional
	 * price.
	 */
	private int priceTxMoneySalesPromotion ;
	private int priceTxMoney ;
	private int priceCredit ;
	
	
	public String getAuthor() {
		return author;
	}
	public String getCover() {
		return cover;
	}
	public String getDescription() {
		return description;
	}
	public int getDownloadTimes() {
		return downloadTimes;
	}
	public int getExpencetype() {
		return expencetype;
	}
	public int getGoodsId() {
		return goodsId;
	}
	public int getHotLevel() {
		return hotLevel;
	}
	public int getId() {
		return id;
	}
	public int getIsPromotion() {
		return isPromotion;
	}
	public int getIsPurchared() {
		return isPurchared;
	}
	public String getName() {
		return name;
	}
	public int getPriceCredit() {
		return priceCredit;
	}
	public int getPriceTxMoney() {
		return priceTxMoney;
	}
	public int getPriceTxMoneySalesPromotion() {
		return priceTxMoneySalesPromotion;
	}
	public int getPriority() {
		return priority;
	}
	
	/**
	 * 获取优惠持续结束时间
	 */
	public String getPromotionEndTime() {
		return promotionEndTime;
	}
	
	/**
	 * 获取优惠开始时间
	 */
	public String getPromotionStartTime() {
		return promotionStartTime;
	}
	public long getSize() {
		return size;
	}
	public String getSummary() {
		return summary;
	}
	
	/**
	 * True only when isPromotion equals PROMOTION_TRUE (1); PROMOTION_FALSE (2), 0 and any other
	 * value give false.
	 */
	public boolean isPromption(){
		if (this.isPromotion == PROMOTION_TRUE) {
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * True only for PURCHASED_TRUE (2). PURCHASED_FALSE is 1, the value that means true for
	 * promotion, so the two code sets cannot be swapped.
	 */
	public boolean isPurchased(){
		if (this.isPurchared == PURCHASED_TRUE) {
			return true;
		}else{
			return false;
		}
		
	}
	
	/**
	 * 设置作者
	 */
	public void setAuthor(String author) {
		this.author = author;
	}
	/**
	 * 设置封面
	 */
	public void setCover(String cover) {
		this.cover = cover;
	}
	/**
	 * 设置作品详情
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	/**
	 * 设置下载次数
	 */
	public void setDownloadTimes(int downloadTimes) {
		this.downloadTimes = downloadTimes;
	}
	/**
	 * 设置收费类型
	 */
	public void setExpencetype(int expencetype) {
		this.expencetype = expencetype;
	}
	/**
	 * 
	 * @param goodsId goods 编号 
	 */
	public void setGoodsId(int goodsId) {
		this.goodsId = goodsId;
	}
	public void setHotLevel(int hotLevel) {
		this.hotLevel = hotLevel;
	}
	/**
	 * 设置作品ID
	 */
	public void setId(int id) {
		this.id = id;
	}
	/**
	 * 设置是否有优惠
	 */
	public void setIsPromotion(int isPromotion) {
		this.isPromotion = isPromotion;
	}
	/**
	 * 设置是否购买
	 */
	public void setIsPurchared(int isPurchared) {
		this.isPurchared = isPurchared;
	}
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * 设置积分价格
	 */
	public void setPriceCredit(int priceCredit) {
		this.priceCredit = priceCredit;
	}
	/**
	 * 设置TxMoney价格
	 */
	public void setPriceTxMoney(int priceTxMoney) {
		this.priceTxMoney = priceTxMoney;
	}
	/**
	 * 设置TxMoney的优惠价格
	 */
	public void setPriceTxMoneySalesPromotion(int priceTxMoneySalesPromotion) {
		this.priceTxMoneySalesPromotion = priceTxMoneySalesPromotion;
	}
	/**
	 * 设置优先级
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}
	/**
	 * 设置优惠期的结束时间
	 */
	public void setPromotionEndTime(String promotionEndTime) {
		this.promotionEndTime = promotionEndTime;
	}
	/**
	 * 设置优惠时期的开始时间
	 */
	public void setPromotionStartTime(String promotionStartTime) {
		this.promotionStartTime = promotionStartTime;
	}
	/**
	 * 设置书的大小
	 */
	public void setSize(long size) {
		this.size = size;
	}
	/**
	 * 设置简介
	 */
	public void setSummary(String summary) {
		this.summary = summary;
	}
}
