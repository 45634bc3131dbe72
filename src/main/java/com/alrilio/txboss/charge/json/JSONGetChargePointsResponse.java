/*
 * Holds the parsed reply to the 13004 charge point query, filled through its setters by the JSON
 * parser. The base class carries any error, and Data carries a result code, a message and the
 * charge points, which match the arguments of GetChargePointsListener.onSuccess.
 */
package com.alrilio.txboss.charge.json;

import com.alrilio.txboss.charge.entity.ChargePoint;
import com.alrilio.txboss.json.JSONResponseBase;

import java.util.List;

/**
 * 13004 的应答（单个计费点与计费点列表共用）。
 */
public class JSONGetChargePointsResponse extends JSONResponseBase {
    /**
     * Left null when the reply carries only the error object that JSONResponseBase describes.
     */
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        private int code;
        private String message;
        /**
         * A single point and a full list both arrive here, so a one-point query gives a list of
         * one.
         */
        private List<ChargePoint> chargePoints;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public List<ChargePoint> getChargePoints() {
            return chargePoints;
        }

        public void setChargePoints(List<ChargePoint> chargePoints) {
            this.chargePoints = chargePoints;
        }
    }
}
