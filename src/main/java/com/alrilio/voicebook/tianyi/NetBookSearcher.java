/*
 * Searches the online store page by page and keeps the accumulated results for one keyword in a
 * process-wide instance. search runs the blocking request on a worker thread and tags the reply
 * with its key and start offset. accept then merges the reply on the UI thread, replacing the list
 * for a new key or appending a matching next page. The end flag and scroll position stay with the
 * instance, so a rebuilt screen can show the same state.
 */
package com.alrilio.voicebook.tianyi;

import com.alibaba.fastjson.JSON;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 天翼书城的图书搜索。整个进程共用一个实例，保存当前关键字的搜索结果和列表位置，
 * 搜索界面重建后可以再显示。
 */
public class NetBookSearcher {
    private static final String SEARCH_URL = "http://api.189read.com/api/search_content.json";
    private static final String ENCODING = "UTF-8";
    /** 每次获取的结果数 */
    private static final int FETCH_COUNT = 20;

    private static NetBookSearcher instance;

    private String key;
    /**
     * Must be set before search; a null token makes URLEncoder throw, which is caught with other
     * runtime errors, so search returns null.
     */
    private String token;
    private List<SearchResult> searchResultList = new ArrayList<SearchResult>();
    private boolean searchOver;
    private int firstShowItemPosition;

    private NetBookSearcher() {
    }

    public static synchronized NetBookSearcher getInstance() {
        if (instance == null) {
            instance = new NetBookSearcher();
        }
        return instance;
    }

    /**
     * @return 当前结果列表的关键字，还没有结果时为null
     */
    public String getKey() {
        return key;
    }

    public void setToken(String accessToken) {
        this.token = accessToken;
    }

    /**
     * 阻塞的请求，不能在UI线程调用。新关键字从头搜索，与当前关键字相同时取下一页。不改变结果列表，
     * 结果交给 accept 合并。
     *
     * @return 搜索应答，网络或解析失败时为null
     */
    public ResponseJSONSearchResult search(String key) {
        // Example: with 20 results held for the same key, the next request uses start=20; any
        // other key starts at 0.
        int start = key.equals(this.key) ? searchResultList.size() : 0;
        try {
            String url = SEARCH_URL + "?access_token=" + URLEncoder.encode(token, ENCODING)
                    + "&keyword=" + URLEncoder.encode(key, ENCODING) + "&start=" + start
                    + "&count=" + FETCH_COUNT;
            ResponseJSONSearchResult result = JSON.parseObject(TYNetTask.httpGet(url),
                    ResponseJSONSearchResult.class);
            if (result != null) {
                result.key = key;
                result.start = start;
            }
            return result;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 在UI线程调用：新关键字的结果替换列表，下一页的结果接在列表后面
     */
    public void accept(ResponseJSONSearchResult result) {
        // A start of 0 resets the list even for the same key, so a repeated first-page reply does
        // not duplicate results.
        if (!result.key.equals(key) || result.start == 0) {
            key = result.key;
            searchResultList.clear();
        }
        List<SearchResult> page = result.getSearchResultList();
        if (page == null) {
            page = new ArrayList<SearchResult>();
        }
        // Appends only when the page begins exactly at the current end; a stale page, such as
        // start 20 while 40 results are already held, is dropped.
        if (result.start == searchResultList.size()) {
            searchResultList.addAll(page);
        }
        // The search ends on a short page or once the reported total is reached: a page of 7 ends
        // it, and so does holding 40 of a total of 40.
        searchOver = page.size() < FETCH_COUNT || searchResultList.size() >= result.getTotalCount();
    }

    public List<SearchResult> getSearchResultList() {
        // Returns the live list, not a copy; it changes on the next accept.
        return searchResultList;
    }

    public boolean isSearchOver() {
        return searchOver;
    }

    public int getFirstShowItemPosition() {
        return firstShowItemPosition;
    }

    public void setFirstShowItemPosition(int firstShowItemPosition) {
        this.firstShowItemPosition = firstShowItemPosition;
    }
}
