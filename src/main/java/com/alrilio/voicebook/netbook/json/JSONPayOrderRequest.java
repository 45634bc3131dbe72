/*
 * Builds the JSON that pays an order, taking the login txid, eid and token from the saved
 * preferences at call time.
 */
package com.alrilio.voicebook.netbook.json;

import com.alibaba.fastjson.JSON;
import com.alrilio.txboss.account.db.PreferenceHelper;
import com.alrilio.txboss.json.JSONRequestBase;

/**
 * 支付订单的请求，cmdid 12002。
 */
public class JSONPayOrderRequest extends JSONRequestBase {

    private Params params = new Params();

    public Params getParams() {
        return params;
    }

    /**
     * Each call builds a fresh request with the given order id.
     */
    public static String toJSON(PreferenceHelper pref, String orderId) {
        JSONPayOrderRequest json = new JSONPayOrderRequest();
        json.apiVersion = "V3.0";
        json.cmdid = 12002;
        json.setTxid(pref.getLoginTXID());
        json.setEid(pref.getLoginEID());
        json.setToken(pref.getToken());
        // A null orderId is left out of the output, since null values are not written, and params
        // serializes as an empty object.
        json.params.orderId = orderId;
        return JSON.toJSONString(json);
    }

    public class Params {
        private String orderId;

        public String getOrderId() {
            return orderId;
        }
    }
}
