/*
 * Serializable record of one book from a list reply; the field and accessor names keep the reply's
 * underscore key names so the JSON maps onto them directly.
 */
package com.alrilio.voicebook.tianyi;

import java.io.Serializable;

/**
 * 图书列表中的一本书，图书列表应答（content_list）的JSON实体
 */
public class Book implements Serializable {
    /**
     * A fixed serial version keeps previously serialized Book objects readable as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 5385127163470951618L;

    /**
     * BookAdapter uses this id to ask for a cover URL when cover_path is missing.
     */
    private long book_id;
    private String book_name;
    private String author_name;
    private String description;
    private String catalog_name;
    /** 封面图片的URL */
    private String cover_path;

    public String getAuthor_name() {
        return author_name;
    }

    public long getBook_id() {
        return book_id;
    }

    public String getBook_name() {
        return book_name;
    }

    public String getCatalog_name() {
        return catalog_name;
    }

    public String getCover_path() {
        return cover_path;
    }

    public String getDescription() {
        return description;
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

    public void setCatalog_name(String catalog_name) {
        this.catalog_name = catalog_name;
    }

    public void setCover_path(String cover_path) {
        this.cover_path = cover_path;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
