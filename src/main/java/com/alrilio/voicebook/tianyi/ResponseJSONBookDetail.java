/*
 * Entity for the book-detail reply, with field and setter names that match its JSON keys.
 * getBookDetail unwraps response.content and returns null when the reply carried no response
 * object.
 */
package com.alrilio.voicebook.tianyi;

/**
 * 图书详细信息应答：{"response":{"content":{...}}}
 */
public class ResponseJSONBookDetail {
    private Response response;

    public BookDetail getBookDetail() {
        return response == null ? null : response.getContent();
    }

    public void setResponse(Response response) {
        this.response = response;
    }

    public static class Response {
        private BookDetail content;

        public BookDetail getContent() {
            return content;
        }

        public void setContent(BookDetail content) {
            this.content = content;
        }
    }
}
