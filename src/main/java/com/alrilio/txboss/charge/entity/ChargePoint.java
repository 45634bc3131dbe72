/*
 * Mutable data holder for one charge point: its id and name, a fee stored as an int, and the id
 * and name pairs of its charge channel and charge type, exposed through plain getters and setters
 * that do no validation.
 */
package com.alrilio.txboss.charge.entity;

public class ChargePoint{
    /**
     * Until a setter runs, the int fields stay 0 and the String fields stay null, so an
     * unpopulated instance reports id 0 and null names.
     */
    private   int chargePointId ;
    private  String chargePointName ;
    /**
     * No unit or range is enforced for the fee, and the setter accepts any int, including zero and
     * negative values.
     */
    private  int chargeFee ;
    private int chargeChannelId ;
    private String  chargeChannelName ;
    private int chargeTypeId ;
    private String chargeTypeName ;
    public int getChargePointId() {
        return chargePointId;
    }
    public void setChargePointId(int chargePointId) {
        this.chargePointId = chargePointId;
    }
    public String getChargePointName() {
        return chargePointName;
    }
    public void setChargePointName(String chargePointName) {
        this.chargePointName = chargePointName;
    }
    public int getChargeFee() {
        return chargeFee;
    }
    public void setChargeFee(int chargeFee) {
        this.chargeFee = chargeFee;
    }
    public int getChargeChannelId() {
        return chargeChannelId;
    }
    public void setChargeChannelId(int chargeChannelId) {
        this.chargeChannelId = chargeChannelId;
    }
    public String getChargeChannelName() {
        return chargeChannelName;
    }
    public void setChargeChannelName(String chargeChannelName) {
        this.chargeChannelName = chargeChannelName;
    }
    public int getChargeTypeId() {
        return chargeTypeId;
    }
    public void setChargeTypeId(int chargeTypeId) {
        this.chargeTypeId = chargeTypeId;
    }
    public String getChargeTypeName() {
        return chargeTypeName;
    }
    public void setChargeTypeName(String chargeTypeName) {
        this.chargeTypeName = chargeTypeName;
    }

}
