/*
 * Static entry point for billing. init must run after TxBossAccount has been initialized: it
 * stores the context and keys, builds the request headers once and picks the billing server URL
 * from the account's server address type. Each query or charge method then checks isInitialized,
 * builds a handler from those shared static fields plus its own arguments, and calls execute, and
 * results come back through the listener. release clears all of this state, so init must be called
 * again before any further request.
 */
package com.alrilio.txboss;

import android.content.Context;

import com.alrilio.txboss.account.util.Util;
import com.alrilio.txboss.charge.handler.ChargeHandler;
import com.alrilio.txboss.charge.handler.GetChargeCapabilityHandler;
import com.alrilio.txboss.charge.handler.GetChargeOrderStateHandler;
import com.alrilio.txboss.charge.handler.GetChargePointHandler;
import com.alrilio.txboss.charge.handler.GetChargePointsHandler;
import com.alrilio.txboss.charge.listener.ChargeListener;
import com.alrilio.txboss.charge.listener.GetChargeCapabilityListener;
import com.alrilio.txboss.charge.listener.GetChargeOrderStateListener;
import com.alrilio.txboss.charge.listener.GetChargePointsListener;
import com.alrilio.txboss.debug.Debugger;
import com.alrilio.txboss.error.TxError;

import java.util.HashMap;
import java.util.Map;

public class TxBossCharge {
    /****************************
    *****************************
    *         信道               *
    *****************************
    *****************************/
    public enum ChargeChannel {
        /**
         * The numeric ids are what getChargeChannel matches against; UNDEFINE (0) is also what an
         * unknown id maps to.
         */
        UNDEFINE(0), CHINA_MOBILE(1), CHINA_UNION(2), CHINA_TELECOM(3), ALIPAY(4), TENPAY(5);

        private int id;

        private ChargeChannel(int id){
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * This is a linear scan over the values; for example, 4 gives ALIPAY, while 9, which has
         * no channel, gives UNDEFINE.
         */
        public static ChargeChannel getChargeChannel(int id) {
            ChargeChannel channel = ChargeChannel.UNDEFINE;
            for (ChargeChannel c : ChargeChannel.values()) {
                if (c.getId() == id) {
                    channel = c;
                    break;
                }
            }
            return channel;
        }
    }

    /****************************
     *****************************
     *         订单状态           *
     *****************************
     *****************************/
    public enum ChargeOrderState {
        /**
         * The states run from 0 to 4; the info texts mark 1 as a failed third-party trade, and 3
         * and 4 as the end of the order.
         */
        CHARGE_THIRD_PARTY_WAIT(0, "等待接收第三方支付平台通知"),
        CHARGE_THIRD_PARTY_FAIL_FINISH(1, "第三方支付平台返回交易失败"),
        CHARGE_ALRILIO_NOTIFY_URL_WAIT(2, "向notifyUrl发送通知未收到\"OK\"响应, 将继续发送通知"),
        CHARGE_ALRILIO_SUCCESS_FINISH(3, "向notifyUrl发送通知并收到\"OK\"响应(订单结束)"),
        CHARGE_ALRILIO_NOTIFY_URL_FAIL_FINISH(4, "向notifyUrl发送通知未收到\"OK\"响应, 达到重发次数上限, 不再继续发送通知(订单结束)");

        int state;
        String info;

        private ChargeOrderState(int state, String info) {
            this.state = state;
            this.info = info;
        }

        public int getState() {
            return state;
        }

        public String getInfo() {
            return info;
        }

        /**
         * An unknown state falls back to CHARGE_THIRD_PARTY_WAIT, so a caller cannot tell an
         * unknown number from state 0; for example, 7 gives the same result as 0.
         */
        public static ChargeOrderState getChargeOrderState(int state) {
            ChargeOrderState chargeOrderState = ChargeOrderState.CHARGE_THIRD_PARTY_WAIT;
            for (ChargeOrderState s : ChargeOrderState.values()) {
                if (s.getState() == state) {
                    chargeOrderState = s;
                    break;
                }
            }
            return chargeOrderState;
        }
    }


    private final static String TAG = TxBossCharge.class.getSimpleName();


    /**
     * This static state is shared by every request method: init fills it and release resets it to
     * null.
     */
    private static Context context = null;
    private static String appKey;
    private static String developerKey;
    private static String chargeUrl;

    /**
     * The header map is built once per init, so every request made until the next init reuses the
     * same nonceStr and sessionKey.
     */
    private static Map<String, String> header = null;
    private static boolean isInitialized = false;

    /**
     * 计费初始化
     *
     * @param context
     * @param appKey
     * @param developerKey
     */
    public static void init(Context context, String appKey, String developerKey) {
        // If the account module is not ready, init returns silently and leaves isInitialized
        // false, so later requests report SDK_NOT_INITED to their listeners.
        if (TxBossAccount.isInitialized() != true) return;
        if (context == null) {
            throw new NullPointerException(TxError.MISS_CONTEXT.toString());
        }
        if (appKey == null) {
            throw new NullPointerException(TxError.MISS_APP_KEY.toString());
        }
        if (developerKey == null) {
            throw new NullPointerException(TxError.MISS_DEVELOPER_KEY.toString());
        }

        // The parameters have the same names as the static fields, so the class name is needed
        // here to assign the fields.
        TxBossCharge.context = context;
        TxBossCharge.appKey = appKey;
        TxBossCharge.developerKey = developerKey;

        createHeaders(appKey, developerKey);

        // A server address type that matches none of the strings below leaves chargeUrl unchanged,
        // which is null after release or on the first init.
        String url = TxBossAccount.getServerAddressType();
        if ("test_45".equals(url)) {
            chargeUrl = TxBossChargeConst.TEST_CHARGE_URL_45;
        } else if ("test_52".equals(url)) {
            chargeUrl = TxBossChargeConst.TEST_CHARGE_URL_52;
        } else if ("test_201".equals(url)) {
            chargeUrl = TxBossChargeConst.TEST_CHARGE_URL_201;
        } else if ("test_250".equals(url)) {
            chargeUrl = TxBossChargeConst.TEST_CHARGE_URL_250;
        } else if ("test_251".equals(url)) {
            chargeUrl = TxBossChargeConst.TEST_CHARGE_URL_251;
        } else if ("producation".equals(url)) {
            chargeUrl = TxBossChargeConst.RPODUCTION_CHARGE_URL;
        }

        // This flag is set only after all three null checks have passed and the headers and URL
        // have been set up.
        isInitialized = true;
    }

    /**
     * After release, every request method with a non-null listener reports SDK_NOT_INITED until
     * init runs again.
     */
    public static void release() {
        isInitialized = false;
        header = null;
        context = null;
        chargeUrl = null;
        appKey = null;
        developerKey = null;
    }



    /******************************************************************************
     ******************************************************************************
     *                              Charge Method
     ******************************************************************************
     ******************************************************************************
     * @param chargePointId  计费点ID
     * @param outOrderId     开发者生成的订单号
     * @param signType       信道标识
     * @param listener       监听器
     * 交易计费
     *****************************************************************************/

    public static void charge(int chargePointId, String outOrderId, String signType, ChargeListener listener) {
        // When not initialized, the error goes to listener.onSdkError and no handler is created.
        if(isInitialized != true && listener != null) {
            listener.onSdkError(TxError.SDK_NOT_INITED);
            return;
        }
        // getHeaders passes the shared map object itself, the same one all other requests get.
        ChargeHandler handler = new ChargeHandler(
                context,
                chargeUrl,
                chargePointId,
                outOrderId,
                signType,
                TxBossCharge.getHeaders(),
                listener);
        handler.execute();
    }

    /*******************************************************************************
     *******************************************************************************
     *
     * @param orderId  平台生成的orderId
     * @param listener 监听器
     * 用于查询计费的结果
     ******************************************************************************
     ******************************************************************************/

    public static void getChargeOrderState(String orderId, GetChargeOrderStateListener listener) {
        if(isInitialized != true && listener != null) {
            listener.onSdkError(TxError.SDK_NOT_INITED);
            return;
        }

        // The orderId here is the one the platform generated, not the developer's outOrderId
        // passed to charge.
        GetChargeOrderStateHandler handler = new GetChargeOrderStateHandler(context, chargeUrl, orderId, TxBossCharge.getHeaders(), listener);
        handler.execute();
    }


    /*******************************************************************************
     ******************************************************************************
     * @param listener 监听器
     * 从服务端查询具体的计费点信息
     ******************************************************************************
     ******************************************************************************/

    public static void getChargePoints(GetChargePointsListener listener) {
        if(isInitialized != true && listener != null) {
            listener.onSdkError(TxError.SDK_NOT_INITED);
            return;
        }

        GetChargePointsHandler handler = new GetChargePointsHandler(context, chargeUrl, TxBossCharge.getHeaders(), listener);
        handler.execute();
    }

    /*******************************************************************************
     ******************************************************************************
     * @param chargePointId 计费点ID
     * @param listener 监听器
     * 获取指定计费点的信息
     ******************************************************************************
     ******************************************************************************/

    public static void getChargePoint(int chargePointId, GetChargePointsListener listener) {
        if(isInitialized != true && listener != null) {
            listener.onSdkError(TxError.SDK_NOT_INITED);
            return;
        }

        GetChargePointHandler handler = new GetChargePointHandler(context, chargeUrl, chargePointId, TxBossCharge.getHeaders(), listener);
        handler.execute();
    }


    /*******************************************************************************
     ******************************************************************************
     * @param listener 监听器
     * 通过chargePointID 和信道id查询计费点独立设置信息
     ******************************************************************************
     ******************************************************************************/
    public static void getChargeCapability(int chargePointId, String outOrderId, String signType, GetChargeCapabilityListener listener) {
        if(isInitialized != true && listener != null) {
            listener.onSdkError(TxError.SDK_NOT_INITED);
            return;
        }

        // The signature is computed from the same three values before the handler is built, and is
        // passed in alongside them.
        String sign = GetChargeCapabilityHandler.sign(chargePointId, outOrderId, signType);

        GetChargeCapabilityHandler handler = new GetChargeCapabilityHandler(context, chargeUrl,
                chargePointId, outOrderId, signType, sign, TxBossCharge.getHeaders(), listener);
        handler.execute();
    }

    /*******************************************************************************
     ******************************************************************************
     *  Header add appKey, NonceStr, sessionKey
     ******************************************************************************
     ******************************************************************************/

    private static void createHeaders(String appKey, String developerKey) {
        // Each init replaces the map with a new one; sessionKey is the MD5 of a fresh random nonce
        // followed by developerKey, so the headers carry only this derived value and never
        // developerKey itself.
        header = new HashMap<String, String>();
        header.put("appKey", "" + appKey);
        String nonceStr = Util.randomString();
        String sessionKey = Util.MD5(nonceStr + developerKey);
        // Only appKey and the nonce are logged, never sessionKey or developerKey.
        Debugger.i(TAG,"appKey ="+appKey);
        Debugger.i(TAG,"nonceStr ="+nonceStr);
        header.put("nonceStr", nonceStr);
        header.put("sessionKey", sessionKey);
    }

    /**
     * This returns the live map, not a copy; it is null before init and after release.
     */
    public static Map<String, String> getHeaders() {
        return header;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static String getDeveloperKey() {
        return developerKey;
    }
}
