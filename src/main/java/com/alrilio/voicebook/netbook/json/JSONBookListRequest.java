/*
 * Builds the JSON for a category request. Builder fixes the version and command, and fills the
 * base fields and params in any order; toJSON serializes the request. Params unset stay 0, so an
 * id left out lists the categories.
 */
package com.alrilio.voicebook.netbook.json;

import com.alibaba.fastjson.JSON;
import com.alrilio.txboss.json.JSONRequestBase;

/**
 * 分类请求，cmdid 11002：id 为 0 时列出分类，否则列出该分类的书。
 */
public class JSONBookListRequest extends JSONRequestBase {

    /**
     * Created with the request, so the builder's setters never see it null.
     */
    private Params params = new Params();

    public Params getParams() {
        return params;
    }

    /**
     * Keeps one request object, so toJSON can be called again after more setters and reflects
     * every change so far.
     */
    public static class Builder {
        private JSONBookListRequest json = new JSONBookListRequest();

        public Builder() {
            // Set here rather than by the caller, so every request built this way carries the same
            // version and command.
            json.apiVersion = "V3.0";
            json.cmdid = 11002;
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

        /**
         * A nested class can write Params' private fields directly.
         */
        public Builder setId(int id) {
            json.params.id = id;
            return this;
        }

        public Builder setAppId(int appId) {
            json.params.appId = appId;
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
         * A token left null is left out of the output; txid and eid always appear, even as 0.
         */
        public String toJSON() {
            return JSON.toJSONString(json);
        }
    }

    /**
     * An inner class, with no setters; it is serialized only through its getters.
     */
    public class Params {
        private int appId;
        private int id;
        private int startIndex;
        private int itemsPerPage;

        public int getAppId() {
            return appId;
        }

        public int getId() {
            return id;
        }

        public int getStartIndex() {
            return startIndex;
        }

        public int getItemsPerPage() {
            return itemsPerPage;
        }
    }
}
