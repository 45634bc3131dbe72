/*
 * Payment reply parsed from JSON: on top of the base reply fields, it carries an optional data
 * object with a code and a message.
 */
package com.alrilio.voicebook.netbook.json;

import com.alrilio.txboss.json.JSONResponseBase;

/**
 * 支付的应答：error 3101 表示余额不足，data 表示支付成功。
 */
public class JSONPayOrderResponse extends JSONResponseBase {
    /**
     * Stays null when the reply has no data member; the class comment treats that as a failure
     * such as error 3101.
     */
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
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
