/*
 * Entity for the chapter-count reply, with names that follow its JSON keys. getChapterCount
 * unwraps response.count.
 */
package com.alrilio.voicebook.tianyi;

/**
 * 章节总数应答：{"response":{"count":N}}
 */
public class ResponseJSONChapterCount {
    private Response response;

    /**
     * @return 章节总数，应答中没有时为0
     */
    public int getChapterCount() {
        // A missing response maps to 0, the same value as a book with no chapters, so 0 cannot
        // tell the two apart.
        return response == null ? 0 : response.getCount();
    }

    public void setResponse(Response response) {
        this.response = response;
    }

    public static class Response {
        private int count;

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }
}
