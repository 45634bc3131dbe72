/*
 * Request body for command 13004 at API version V3.0 holding only the inherited session fields;
 * GetChargePointsHandler builds it with TXID, EID and token and posts the resulting JSON text.
 */
package com.alrilio.txboss.charge.json;

import com.alibaba.fastjson.JSON;
import com.alrilio.txboss.json.JSONRequestBase;

public class JSONGetChargePointsRequest extends JSONRequestBase {

	private Params params = new Params();

	public Params getParams() {
		return params;
	}

	public void setParams(Params params) {
		this.params = params;
	}

	public static class Builder {
  	private JSONGetChargePointsRequest json = new JSONGetChargePointsRequest();

	  public Builder() {
      json.apiVersion = "V3.0";
	    json.cmdid = 13004;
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

    public String toJSON() {
    	return JSON.toJSONString(json);
    }
  }
	/**
	 * Has no fields, so the serialized params object is empty.
	 */
	public class Params{

	}

}
