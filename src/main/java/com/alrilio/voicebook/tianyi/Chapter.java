/*
 * Describes one chapter, its previous and next neighbours and its payment state as a Serializable
 * bean. is_free holds the state as 0 free, 1 charged or 2 purchased, matching the CHAPTER_
 * constants, and isFree and hasPurchased test it. isNull reports whether a record came back empty
 * by checking that its ids, names, neighbour links, content, URLs and status all still hold their
 * defaults.
 */
package com.alrilio.voicebook.tianyi;

import java.io.Serializable;

/**
 * 章节内容
 * 
 */
public class Chapter implements Serializable{

	/**
	 * Fixed, so serialized instances stay compatible with this class while the value is unchanged.
	 */
	private static final long serialVersionUID = -4531262337210774250L;

	//章节状态
    public static final int CHAPTER_FREE = 0;
    public static final int CHAPTER_CHARGE = 1;
    public static final int CHAPTER_PURCHASED = 2;
    
    /**
     * Error codes kept as strings; nothing in this class compares against them.
     */
    public static final String ERROR_NOT_LOGIN = "10021";
    public static final String ERROR_NOT_PURCHASED = "10015";

	/**
	 * Zero and null are the unset defaults that isNull looks for.
	 */
	private long chapter_id;
    private String  chapter_name;
    private int chapter_num;
    private long next_chapter_id; //下一章ID
    private String next_chapter_name;//下一章名称
    private String  next_type;//下一章类型
    private long next_order;//下一章排序
    private long pre_chapter_id;//上一章ID
    private String  pre_chapter_name;//上一章名称
    private String pre_type;//上一章类型
    private long pre_order;//上一章排序
    private String content;//当前章节在线阅读内容 
    /**
     * Read by isFree and hasPurchased. A value of 1, or any value other than 0 and 2, makes both
     * return false.
     */
    private int is_free;//0：免费，1：收费，2已购买
    
    private String wap_url;
    private String wap_chapter_url;
    
    private long order;
    private String content_name;
    
    private int status;
    
	public long getChapter_id() {
		return chapter_id;
	}
	public String getChapter_name() {
		return chapter_name;
	}
	public int getChapter_num() {
		return chapter_num;
	}
	public String getContent() {
		return content;
	}
	public String getContent_name() {
		return content_name;
	}
	public int getIs_free() {
		return is_free;
	}
	public long getNext_chapter_id() {
		return next_chapter_id;
	}
	public String getNext_chapter_name() {
		return next_chapter_name;
	}
	public long getNext_order() {
		return next_order;
	}
	public String getNext_type() {
		return next_type;
	}
	public long getOrder() {
		return order;
	}
	public long getPre_chapter_id() {
		return pre_chapter_id;
	}
	public String getPre_chapter_name() {
		return pre_chapter_name;
	}
	public long getPre_order() {
		return pre_order;
	}
	public String getPre_type() {
		return pre_type;
	}
	public int getStatus() {
		return status;
	}
	public String getWap_chapter_url() {
		return wap_chapter_url;
	}
	public String getWap_url() {
		return wap_url;
	}
	/**
	 * 已经购买
	 * @return
	 */
	public boolean hasPurchased(){
		// Same test as comparing against CHAPTER_PURCHASED.
		return is_free == 2;
	}
	/**
	 * 免费
	 * @return
	 */
	public boolean isFree(){
		return is_free == 0;
	}
	/**
	 * 章节的各项信息是否都没有获取到
	 * @return
	 */
	public boolean isNull() {
		// is_free and order are not checked, so a chapter whose only set field is is_free = 1
		// still counts as null. Any single other non-default field, such as chapter_id = 7, makes
		// it false.
		return (content_name == null
				&& chapter_id == 0
				&& chapter_name == null
				&& chapter_num == 0
				&& next_chapter_id == 0
				&& next_chapter_name == null
				&& next_type == null
				&& next_order == 0
				&& pre_chapter_id == 0
				&& pre_chapter_name == null
				&& pre_type == null
				&& pre_order == 0
				&& content == null
				&& wap_url == null
				&& wap_chapter_url == null && status == 0);

	}
	public void setChapter_id(long chapter_id) {
		this.chapter_id = chapter_id;
	}
	public void setChapter_name(String chapter_name) {
		this.chapter_name = chapter_name;
	}
	public void setChapter_num(int chapter_num) {
		this.chapter_num = chapter_num;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public void setContent_name(String content_name) {
		this.content_name = content_name;
	}
	public void setIs_free(int is_free) {
		this.is_free = is_free;
	}
	public void setNext_chapter_id(long next_chapter_id) {
		this.next_chapter_id = next_chapter_id;
	}
	public void setNext_chapter_name(String next_chapter_name) {
		this.next_chapter_name = next_chapter_name;
	}
	public void setNext_order(long next_order) {
		this.next_order = next_order;
	}
	public void setNext_type(String next_type) {
		this.next_type = next_type;
	}
	public void setOrder(long order) {
		this.order = order;
	}
	public void setPre_chapter_id(long pre_chapter_id) {
		this.pre_chapter_id = pre_chapter_id;
	}
	public void setPre_chapter_name(String pre_chapter_name) {
		this.pre_chapter_name = pre_chapter_name;
	}
	public void setPre_order(long pre_order) {
		this.pre_order = pre_order;
	}
	public void setPre_type(String pre_type) {
		this.pre_type = pre_type;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public void setWap_chapter_url(String wap_chapter_url) {
		this.wap_chapter_url = wap_chapter_url;
	}
	public void setWap_url(String wap_url) {
		this.wap_url = wap_url;
	}
}
