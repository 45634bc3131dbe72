/*
 * Entity for a book-list reply, with field and setter names that match its JSON keys. getBookList
 * unwraps response.content_list.
 */
package com.alrilio.voicebook.tianyi;

import java.util.ArrayList;

/**
 * 图书列表应答：{"response":{"content_list":[...]}}
 */
public class ResponseJSONBooks {
    private Response response;

    /**
     * @return 图书列表，应答中没有时为null
     */
    public ArrayList<Book> getBookList() {
        // Returns the stored list itself, so a caller that edits it changes this reply. An empty
        // content_list stays an empty list, which is distinct from the null for a missing
        // response.
        return response == null ? null : response.getContent_list();
    }

    public void setResponse(Response response) {
        this.response = response;
    }

    public static class Response {
        private ArrayList<Book> content_list;

        public ArrayList<Book> getContent_list() {
            return content_list;
        }

        public void setContent_list(ArrayList<Book> content_list) {
            this.content_list = content_list;
        }
    }
}
