/*
 * Request body for command 13005 at API version V3.0: the Builder fills the session fields
 * inherited from JSONRequestBase and four params, and toJSON serializes the whole object with
 * fastjson, with Params nested under the params key.
 */
package com.alrilio.txboss.charge.json;

import com.alibaba.fastjson.JSON;
import com.alrilio.txboss.json.JSONRequestBase;

public class JSONGetChargeCapabilityRequset extends JSONRequestBase{

	/**
	 * Created eagerly so the Builder can write into params without a null check; setParams can
	 * replace it, including with null.
	 */
	private Params params = new Params();
	
	public Params getParams() {
		return params;
	}

	public void setParams(Params params) {
		this.params = params;
	}

	public static class Builder {
  	private JSONGetChargeCapabilityRequset json = new JSONGetChargeCapabilityRequset();

	  /**
	   * apiVersion and cmdid are fixed for this request type here, and the Builder offers no
	   * setter to change them.
	   */
	  public Builder() {
      json.apiVersion = "V3.0";
	    json.cmdid = 13005;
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
     * The Builder writes Params' private fields directly, which Java allows because both are
     * nested in this class; a later call overwrites an earlier value.
     */
    public Builder setChargePointId(int chargePointId) {
      json.params.chargePointId = chargePointId;
      return this;
    }

    public Builder setOutOrderId(String outOrderId) {
      json.params.outOrderId = outOrderId;
      return this;
    }

    public Builder setSignType(String signType) {
      json.params.signType = signType;
      return this;
    }

    public Builder setSign(String sign) {
      json.params.sign = sign;
      return this;
    }

    /**
     * Can be called more than once; each call serializes the current state of the same underlying
     * object, so setters called afterwards show up in later output.
     */
    public String toJSON() {
    	return JSON.toJSONString(json);
    }
  }
	/**
	 * Non-static inner class, so each instance belongs to an enclosing request; fastjson reads its
	 * values through the public getters.
	 */
	public class Params{
	  private int chargePointId;
	  private String outOrderId;
		private String signType;
		private String sign;
		public int getChargePointId() {
			return chargePointId;
		}
		
		public void setChargePointId(int chargePointId) {
			this.chargePointId = chargePointId;
		}
		public String getOutOrderId() {
			return outOrderId;
		}
		public void setOutOrderId(String outOrderId) {
			this.outOrderId = outOrderId;
		}
		public String getSignType() {
			return signType;
		}
		public void setSignType(String signType) {
			this.signType = signType;
		}
		public String getSign() {
			return sign;
		}
		public void setSign(String sign) {
			this.sign = sign;
		}
		
	}

}
