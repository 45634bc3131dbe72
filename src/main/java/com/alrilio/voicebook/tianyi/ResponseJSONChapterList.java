/*
 * Entity for a chapter-list reply, with names that follow its JSON keys. getChapterList unwraps
 * response.chapter_list.
 */
package com.alrilio.voicebook.tianyi;

import java.util.ArrayList;

/**
 * 章节列表应答：{"response":{"chapter_list":[...]}}
 */
public class ResponseJSONChapterList {
    private Response response;

    /**
     * @return 章节列表，应答中没有时为null
     */
    public ArrayList<Chapter> getChapterList() {
        // Returns the stored list rather than a copy. Null means the response object was absent,
        // while an empty list means no chapters.
        return response == null ? null : response.getChapter_list();
    }

    public void setResponse(Response response) {
        this.response = response;
    }

    public static class Response {
        private ArrayList<Chapter> chapter_list;

        public ArrayList<Chapter> getChapter_list() {
            return chapter_list;
        }

        public void setChapter_list(ArrayList<Chapter> chapter_list) {
            this.chapter_list = chapter_list;
        }
    }
}
