/*
 * JSON entity for the cover reply, with field and setter names that match the reply's keys.
 * getCoverURL reaches through the nested Response to cover_url.
 */
package com.alrilio.voicebook.tianyi;

/**
 * 图书封面应答：{"response":{"cover_url":"http://..."}}
 */
public class ResponseJSONBookCover {
    private Response response;

    /**
     * @return 封面图片的URL，应答中没有时为null
     */
    public String getCoverURL() {
        return response == null ? null : response.getCover_url();
    }

    public void setResponse(Response response) {
        this.response = response;
    }

    public static class Response {
        private String cover_url;

        public String getCover_url() {
            return cover_url;
        }

        public void setCover_url(String cover_url) {
            this.cover_url = cover_url;
        }
    }
}
