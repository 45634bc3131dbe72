/*
 * Request for cmdid 13006, built through Builder. Builder's constructor fixes apiVersion V3.0 and
 * cmdid 13006, and its setters fill the inherited txid, eid and token and the order id. toJSON
 * serializes the whole request with fastjson.
 */
package com.alrilio.txboss.charge.json;

import com.alibaba.fastjson.JSON;
import com.alrilio.txboss.json.JSONRequestBase;

/**
 * Request for cmdid 13006 asking the state of one order the platform created.
 */
public class JSONGetChargeOrderStateRequest extends JSONRequestBase {

    private Params params = new Params();

    public Params getParams() {
        return params;
    }

    public static class Builder {
        private JSONGetChargeOrderStateRequest json = new JSONGetChargeOrderStateRequest();

        public Builder() {
            json.apiVersion = "V3.0";
            json.cmdid = 13006;
        }

        public Builder setTxid(int txid) {
            json.setTxid(txid);
            return this;
        }

        public Builder setEid(int eid) {
            json.setEid(eid);
            return this;
        }

        public Builder setToken(String token) {
            json.setToken(token);
            return this;
        }

        public Builder setOrderId(String orderId) {
            json.params.orderId = orderId;
            return this;
        }

        /**
         * Can be called again after more setters; each call serializes the request's current
         * state.
         */
        public String toJSON() {
            return JSON.toJSONString(json);
        }
    }

    /**
     * An inner class, so each Params belongs to its request. Builder writes the private orderId
     * directly, which Java allows within one top-level class.
     */
    public class Params {
        private String orderId;

        public String getOrderId() {
            return orderId;
        }
    }
}
