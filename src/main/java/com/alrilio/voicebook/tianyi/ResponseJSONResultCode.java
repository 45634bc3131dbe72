/*
 * Flat entity for a result-code reply. code and message sit at the top level rather than under
 * response, so there is no nested class, and a missing code reads as 0.
 */
package com.alrilio.voicebook.tianyi;

/**
 * 结果码应答：{"code":10141,"message":"..."}。10141 表示已订购，1 表示阅点订购成功
 */
public class ResponseJSONResultCode {
    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
