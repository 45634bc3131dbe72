/*
 * Holds the error part that every reply can carry. Subclasses add their own data field next to it.
 */
package com.alrilio.txboss.json;

/**
 * 应答的公共部分：出错时为 {"error":{"code":55,"message":"..."}}，data 由子类提供。
 */
public class JSONResponseBase {
    /**
     * Stays null when the reply has no error object.
     */
    private Error error;

    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }

    /**
     * The code and message of a server-side failure.
     */
    public static class Error {
        private int code;
        private String message;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
