/*
 * Holds the fields every request shares. Subclasses add params and set apiVersion and cmdid.
 */
package com.alrilio.txboss.json;

/**
 * 请求的公共部分：{"apiVersion","cmdid","txid","eid","token","params"}，params 由子类提供。
 * fastjson 通过 getter 序列化，null 值不输出。
 */
public class JSONRequestBase {
    /**
     * Protected and without setters, so only subclasses or their builders set the version and
     * command id.
     */
    protected String apiVersion;
    /**
     * Serialized as the command number that picks the server operation.
     */
    protected int cmdid;
    /**
     * txid, eid and token come from the caller's login through the setters. They stay 0 or null
     * until set.
     */
    private int txid;
    private int eid;
    private String token;

    public String getApiVersion() {
        return apiVersion;
    }

    public int getCmdid() {
        return cmdid;
    }

    public int getTxid() {
        return txid;
    }

    public void setTxid(int txid) {
        this.txid = txid;
    }

    public int getEid() {
        return eid;
    }

    public void setEid(int eid) {
        this.eid = eid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
