/*
 * Holds the reply to a purchase request. Data carries the result code, the prompt shown to the
 * user and the order id that a payment request sends back.
 */
package com.alrilio.voicebook.netbook.json;

import com.alrilio.txboss.json.JSONResponseBase;

/**
 * 购买的应答：data.message 是请用户确认支付的提示，data.orderId 是待支付的订单。
 */
public class JSONBuyGoodsResponse extends JSONResponseBase {
    /**
     * Stays null when the reply has only an error object.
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
        /**
         * The value JSONPayOrderRequest.toJSON takes as its orderId when the order is paid.
         */
        private String orderId;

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

        public String getOrderId() {
            return orderId;
        }

        public void setOrderId(String orderId) {
            this.orderId = orderId;
        }
    }
}
