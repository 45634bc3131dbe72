/*
 * Builds the JSON for a goods purchase request, taking the login txid, eid and token from the
 * saved preferences at call time.
 */
package com.alrilio.voicebook.netbook.json;

import com.alibaba.fastjson.JSON;
import com.alrilio.txboss.account.db.PreferenceHelper;
import com.alrilio.txboss.json.JSONRequestBase;

/**
 * 购买商品的请求，cmdid 12001；成功时应答给出待支付的订单。
 */
public class JSONBuyGoodsRequest extends JSONRequestBase {

    private Params params = new Params();

    public Params getParams() {
        return params;
    }

    /**
     * Each call builds a fresh request, so nothing is shared between calls.
     */
    public static String toJSON(PreferenceHelper pref, int goodsId) {
        JSONBuyGoodsRequest json = new JSONBuyGoodsRequest();
        json.apiVersion = "V3.0";
        json.cmdid = 12001;
        json.setTxid(pref.getLoginTXID());
        json.setEid(pref.getLoginEID());
        json.setToken(pref.getToken());
        // Nested code can set the private goodsId field directly; there is no setter.
        json.params.goodsId = goodsId;
        return JSON.toJSONString(json);
    }

    public class Params {
        private int goodsId;

        public int getGoodsId() {
            return goodsId;
        }
    }
}
