/*
 * Holds the billing server base URLs that TxBossCharge.init chooses between by server address
 * type; all use port 20000. The class is package-private, so only code in this package reads it.
 */
package com.alrilio.txboss;

class TxBossChargeConst {
    public final static String TEST_CHARGE_URL_45 = "http://203.0.113.45:20000";
    public final static String TEST_CHARGE_URL_52 = "http://203.0.113.52:20000";
    public final static String TEST_CHARGE_URL_201 = "http://10.0.1.201:20000";
    public final static String TEST_CHARGE_URL_250 = "http://10.0.1.250:20000";
    public final static String TEST_CHARGE_URL_251 = "http://10.0.1.251:20000";
    public final static String RPODUCTION_CHARGE_URL = "http://charge.payments.example:20000";
}
