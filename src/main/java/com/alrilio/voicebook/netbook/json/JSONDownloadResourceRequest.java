/*
 * Builds the JSON for a goods content download, taking the login txid, eid and token from the
 * saved preferences at call time.
 */
package com.alrilio.voicebook.netbook.json;

import com.alibaba.fastjson.JSON;
import com.alrilio.txboss.account.db.PreferenceHelper;
import com.alrilio.txboss.json.JSONRequestBase;

/**
 * 下载商品内容的请求，cmdid 12003；DownloadTask 带 Range 头重发它以续传。
 */
public class JSONDownloadResourceRequest extends JSONRequestBase {

    private Params params = new Params();

    public Params getParams() {
        return params;
    }

    /**
     * Builds a fresh request on each call, so resending for a resumed download yields the same
     * body as long as the login stays the same.
     */
    public static String toJSON(PreferenceHelper pref, int goodsId) {
        JSONDownloadResourceRequest json = new JSONDownloadResourceRequest();
        json.apiVersion = "V3.0";
        json.cmdid = 12003;
        json.setTxid(pref.getLoginTXID());
        json.setEid(pref.getLoginEID());
        json.setToken(pref.getToken());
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
