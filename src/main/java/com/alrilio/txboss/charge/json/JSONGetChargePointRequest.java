/*
 * Request body for command 13004 at API version V3.0 that names a single charge point by id; the
 * Builder fills the inherited session fields and chargePointId, and toJSON serializes it with
 * fastjson.
 */
package com.alrilio.txboss.charge.json;

import com.alibaba.fastjson.JSON;
import com.alrilio.txboss.json.JSONRequestBase;

public class JSONGetChargePointRequest extends JSONRequestBase{

	private Params params = new Params();
	
	public Params getParams() {
		return params;
	}

	public void setParams(Params params) {
		this.params = params;
	}

	public static class Builder {
  	private JSONGetChargePointRequest json = new JSONGetChargePointRequest();

	  public Builder() {
      json.apiVersion = "V3.0";
	    // Same cmdid as JSONGetChargePointsRequest; this body differs by carrying chargePointId in
	    // params.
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

    /**
     * If never called, chargePointId serializes as 0, the int default.
     */
    public Builder setChargePointId(int chargePointId) {
      json.params.chargePointId = chargePointId;
      return this;
    }

    public String toJSON() {
    	return JSON.toJSONString(json);
    }
  }
	public class Params{
	  private int chargePointId;

		public int getChargePointId() {
			return chargePointId;
		}

		public void setChargePointId(int chargePointId) {
			this.chargePointId = chargePointId;
		}
		
	}

}
