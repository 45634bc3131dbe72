/*
 * Response type for cmdid 13005. The common response fields come from JSONResponseBase, and the
 * payload sits in the nested Data. Each field has a getter and setter pair so it can be mapped to
 * and from JSON.
 */
package com.alrilio.txboss.charge.json;

import com.alrilio.txboss.json.JSONResponseBase;

/**
 * 13005 的应答：data 为计费点在该信道下的支付参数。
 */
public class JSONGetChargeCapabilityResponse extends JSONResponseBase {
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * Static, so it can be created without an enclosing response. Its code and message are fields
     * of Data itself, separate from whatever JSONResponseBase carries. Until set, the int fields
     * read 0 and the strings read null.
     */
    public static class Data {
        private int code;
        private String message;
        private int chargeChannelId;
        private int chargeTypeId;
        private String orderId;
        private String paramOne;
        private String paramTwo;
        private String extInfo;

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

        public int getChargeChannelId() {
            return chargeChannelId;
        }

        public void setChargeChannelId(int chargeChannelId) {
            this.chargeChannelId = chargeChannelId;
        }

        public int getChargeTypeId() {
            return chargeTypeId;
        }

        public void setChargeTypeId(int chargeTypeId) {
            this.chargeTypeId = chargeTypeId;
        }

        public String getOrderId() {
            return orderId;
        }

        public void setOrderId(String orderId) {
            this.orderId = orderId;
        }

        public String getParamOne() {
            return paramOne;
        }

        public void setParamOne(String paramOne) {
            this.paramOne = paramOne;
        }

        public String getParamTwo() {
            return paramTwo;
        }

        public void setParamTwo(String paramTwo) {
            this.paramTwo = paramTwo;
        }

        public String getExtInfo() {
            return extInfo;
        }

        public void setExtInfo(String extInfo) {
            this.extInfo = extInfo;
        }
    }
}
