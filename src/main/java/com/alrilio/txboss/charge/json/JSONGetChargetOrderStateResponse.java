/*
 * Holds the parsed reply to an order state query: the base class carries any error, and Data
 * carries the code, message and state that GetChargeOrderStateListener.onSuccess takes as its
 * three arguments.
 */
package com.alrilio.txboss.charge.json;

import com.alrilio.txboss.json.JSONResponseBase;

/**
 * 订单状态查询的应答：data.state 见 TxBossCharge.ChargeOrderState。
 */
public class JSONGetChargetOrderStateResponse extends JSONResponseBase {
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
         * A plain int, so a reply without a state reads as 0.
         */
        private int state;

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

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }
    }
}
