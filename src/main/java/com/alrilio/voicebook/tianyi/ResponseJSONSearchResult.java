/*
 * Entity for a search reply that unwraps response.total_count and response.content_list. Both
 * getters tolerate a missing response.
 */
package com.alrilio.voicebook.tianyi;

import java.util.List;

/**
 * 搜索应答：{"response":{"total_count":N,"content_list":[...]}}
 */
public class ResponseJSONSearchResult {
    private Response response;
    /** 本页对应的关键字和起始位置，由 NetBookSearcher 记下 */
    String key;
    /**
     * These two fields have no setters and are not among the reply's keys, so only code in this
     * package fills them after parsing.
     */
    int start;

    public List<SearchResult> getSearchResultList() {
        return response == null ? null : response.getContent_list();
    }

    public int getTotalCount() {
        // 0 when the response is absent, which looks the same as a search with no hits.
        return response == null ? 0 : response.getTotal_count();
    }

    public void setResponse(Response response) {
        this.response = response;
    }

    public static class Response {
        private int total_count;
        private List<SearchResult> content_list;

        public List<SearchResult> getContent_list() {
            return content_list;
        }

        public int getTotal_count() {
            return total_count;
        }

        public void setContent_list(List<SearchResult> content_list) {
            this.content_list = content_list;
        }

        public void setTotal_count(int total_count) {
            this.total_count = total_count;
        }
    }
}
