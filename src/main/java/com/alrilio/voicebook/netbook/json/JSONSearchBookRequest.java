/*
 * Builds the JSON text of the search request. The static toJSON fills a Builder with the saved
 * login values, and the Builder writes the header fields and the nested params object of its own
 * fresh request instance. toJSON then serializes that instance with fastjson, so each call yields
 * a complete, independent request string.
 */
package com.alrilio.voicebook.netbook.json;

import com.alibaba.fastjson.JSON;
import com.alrilio.txboss.account.db.PreferenceHelper;
import com.alrilio.txboss.json.JSONRequestBase;

/**
 * 搜索请求，cmdid 11004：按关键字搜索，或按 goodsId 查一件商品（goodsId 为 0 时不限）。
 */
public class JSONSearchBookRequest extends JSONRequestBase {

    /**
     * Created together with the request so the Builder setters can write its fields directly; it
     * is serialized as the params member.
     */
    private Params params = new Params();

    public Params getParams() {
        return params;
    }

    /**
     * 一页 10 条；查一件商品时 keyWord 为 ""。
     */
    public static String toJSON(PreferenceHelper pref, int goodsId, String keyWord, int startIndex) {
        // appId is always 2 and the page size is always 10, so startIndex should advance by 10 per
        // page, e.g. 0, 10, 20.
        Builder builder = new Builder().setTxid(pref.getLoginTXID()).setEid(pref.getLoginEID())
                .setToken(pref.getToken()).setAppId(2).setKeyWord(keyWord).setStartIndex(startIndex)
                .setItemsPerPage(10);
        // goodsId has no Builder setter, so it is written straight into the params; passing 0
        // keeps the no-goods-filter case.
        builder.json.params.goodsId = goodsId;
        return builder.toJSON();
    }

    public static class Builder {
        private JSONSearchBookRequest json = new JSONSearchBookRequest();

        /**
         * The api version and command id are fixed here, so every request built by this Builder is
         * a search request.
         */
        public Builder() {
            json.apiVersion = "V3.0";
            json.cmdid = 11004;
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

        public Builder setAppId(int appId) {
            json.params.appId = appId;
            return this;
        }

        public Builder setKeyWord(String keyWord) {
            json.params.keyWord = keyWord;
            return this;
        }

        public Builder setStartIndex(int startIndex) {
            json.params.startIndex = startIndex;
            return this;
        }

        public Builder setItemsPerPage(int itemsPerPage) {
            json.params.itemsPerPage = itemsPerPage;
            return this;
        }

        /**
         * fastjson reads the private Params fields through their public getters, which is why each
         * field has one.
         */
        public String toJSON() {
            return JSON.toJSONString(json);
        }
    }

    public class Params {
        private int appId;
        private int goodsId;
        private String keyWord;
        private int startIndex;
        private int itemsPerPage;

        public int getAppId() {
            return appId;
        }

        public int getGoodsId() {
            return goodsId;
        }

        public String getKeyWord() {
            return keyWord;
        }

        public int getStartIndex() {
            return startIndex;
        }

        public int getItemsPerPage() {
            return itemsPerPage;
        }
    }
}
