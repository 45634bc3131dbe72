/*
 * Entity for a chapter reply that carries either a chapter under response or a top-level error
 * code and message. A null chapter alone does not say why it is missing; the error fields hold the
 * reason.
 */
package com.alrilio.voicebook.tianyi;

/**
 * 章节内容应答。成功：{"response":{"chapter":{...}}}；
 * 失败：{"error_code":"10021","error_msg":"..."}，错误码见 Chapter.ERROR_NOT_LOGIN、Chapter.ERROR_NOT_PURCHASED
 */
public class ResponseJSONChapter {
    private Response response;
    /**
     * Held as a string, so a code such as "10021" is compared as text.
     */
    private String error_code;
    private String error_msg;

    public Chapter getChapter() {
        // Null both on failure and when a success reply lacks its response object.
        return response == null ? null : response.getChapter();
    }

    /** 成功时为null */
    public String getErrorCode() {
        return error_code;
    }

    /** 成功时为null */
    public String getErrorMsg() {
        return error_msg;
    }

    public void setError_code(String error_code) {
        this.error_code = error_code;
    }

    public void setError_msg(String error_msg) {
        this.error_msg = error_msg;
    }

    public void setResponse(Response response) {
        this.response = response;
    }

    public static class Response {
        private Chapter chapter;

        public Chapter getChapter() {
            return chapter;
        }

        public void setChapter(Chapter chapter) {
            this.chapter = chapter;
        }
    }
}
