/*
 * Holds a book list reply and turns it into the older DirDataSet shape. Data's items list is never
 * null, so the conversion can loop over it without a check.
 */
package com.alrilio.voicebook.netbook.json;

import com.alrilio.txboss.json.JSONResponseBase;
import com.alrilio.voicebook.netbook.BookEntry;
import com.alrilio.voicebook.netbook.DirDataSet;
import com.alrilio.voicebook.netbook.FileDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * 书单（子栏目、分类、搜索）的应答：data.path 是封面地址的前缀，pageIndex 从 1 数起。
 */
public class JSONBookListResponse extends JSONResponseBase {
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * 转成旧的目录结构（BookListSearchAdapter 用）；没有 data 时为 null。不叫 getXxx，免得 fastjson 当成属性。
     */
    public DirDataSet retrieveDirDataSet() {
        // A reply that had only an error gives null, and callers must handle that.
        if (data == null) {
            return null;
        }
        DirDataSet dir = new DirDataSet();
        // pageIndex counts from 1 and mIndex from 0: a reply with pageIndex 3 gives mIndex 2, and
        // pageIndex 1 gives 0.
        dir.mIndex = data.pageIndex - 1;
        dir.mPages = data.totalPages;
        dir.mFiles = new ArrayList<FileDataSet>();
        // With no items the result is a DirDataSet with an empty file list, not null.
        for (BookEntry entry : data.items) {
            FileDataSet file = new FileDataSet();
            file.mId = entry.getId();
            file.mName = entry.getName();
            file.mAuthor = entry.getAuthor();
            // The cover is appended to path as it is, with no separator added.
            file.mPic = data.path + entry.getCover();
            // Doubled: a hotLevel of 4 gives mRank 8, and 0 gives 0.
            file.mRank = entry.getHotLevel() * 2;
            dir.mFiles.add(file);
        }
        return dir;
    }

    public static class Data {
        private String path;
        private int pageIndex;
        private int totalPages;
        /**
         * Starts empty, so a reply with no items field still yields an empty list.
         */
        private List<BookEntry> items = new ArrayList<BookEntry>();

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public int getPageIndex() {
            return pageIndex;
        }

        public void setPageIndex(int pageIndex) {
            this.pageIndex = pageIndex;
        }

        public int getTotalPages() {
            return totalPages;
        }

        public void setTotalPages(int totalPages) {
            this.totalPages = totalPages;
        }

        /** 从不为 null：没有书时是空表。 */
        public List<BookEntry> getItems() {
            return items;
        }

        public void setItems(List<BookEntry> items) {
            // A null list is replaced with an empty one, so a reply with "items": null gives zero
            // books.
            this.items = items == null ? new ArrayList<BookEntry>() : items;
        }
    }
}
