/*
 * Builds the JSON text of a list request for a sub-column. The Builder fills the header and params
 * of one fresh request instance, and toJSON serializes it with fastjson. Unlike the search
 * request, the command id is not preset: callers must call setCmdid before toJSON, or cmdid stays
 * as JSONRequestBase initializes it.
 */
package com.alrilio.voicebook.netbook.json;

import com.alibaba.fastjson.JSON;
import com.alrilio.txboss.json.JSONRequestBase;

/**
 * 子栏目（推荐、最新、最热、免费）的书单请求，cmdid 由调用者给出（11003）。
 */
public class JSONTxSubFieldRequest extends JSONRequestBase {

    private Params params = new Params();

    public Params getParams() {
        return params;
    }

    public static class Builder {
        private JSONTxSubFieldRequest json = new JSONTxSubFieldRequest();

        /**
         * Only the api version is fixed; appId, type, paging and the login values all come from
         * the caller.
         */
        public Builder() {
            json.apiVersion = "V3.0";
        }

        public Builder setAppId(int appId) {
            json.params.appId = appId;
            return this;
        }

        public Builder setCmdid(int cmdid) {
            json.cmdid = cmdid;
            return this;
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
         * type selects which sub-column list is requested; the value is passed through without any
         * check.
         */
        public Builder setType(int type) {
            json.params.type = type;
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

        public String toJSON() {
            return JSON.toJSONString(json);
        }
    }

    public class Params {
        private int appId;
        private int type;
        private int startIndex;
        private int itemsPerPage;

        public int getAppId() {
            return appId;
        }

        public int getType() {
            return type;
        }

        public int getStartIndex() {
            return startIndex;
        }

        public int getItemsPerPage() {
            return itemsPerPage;
        }
    }
}
