/*
 * Asks the server how a charge point can be paid for. handleProtocol builds a JSON request from
 * the stored login identifiers plus the charge point, order and signature values, posts it to url,
 * and turns the reply into exactly one listener callback. The static sign helper computes an MD5
 * signature over the charge point and order id that fits the sign parameter.
 */
package com.alrilio.txboss.charge.handler;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alrilio.txboss.TxBossCharge;
import com.alrilio.txboss.account.db.PreferenceHelper;
import com.alrilio.txboss.account.util.NetRequester;
import com.alrilio.txboss.account.util.Util;
import com.alrilio.txboss.charge.json.JSONGetChargeCapabilityRequset;
import com.alrilio.txboss.charge.json.JSONGetChargeCapabilityResponse;
import com.alrilio.txboss.charge.listener.GetChargeCapabilityListener;
import com.alrilio.txboss.debug.Debugger;
import com.alrilio.txboss.error.TxError;
import com.alrilio.txboss.handler.BaseHandler;
import com.alrilio.txboss.json.JSONResponseBase;

import java.io.IOException;
import java.util.Map;

/**
 * 获取充值能力Handler
 * 
 */

public class GetChargeCapabilityHandler extends BaseHandler {
    private static final String TAG = GetChargeCapabilityHandler.class.getSimpleName();

    private Context context;
    private String url;
    private int chargePointId;
    private String outOrderId;
    private String signType;
    private String sign;
    private Map<String, String> headers;
    private GetChargeCapabilityListener listener;

    public GetChargeCapabilityHandler(Context context, String url, int chargePointId, String outOrderId,
            String signType, String sign, Map<String, String> headers, GetChargeCapabilityListener listener) {
        // Checks run in order: a missing listener throws, then a missing context or url reports
        // SDK_NOT_INITED before a missing outOrderId or signType reports MISS_PARAM. sign and
        // headers are not checked and may be null. isInitedSuccess becomes true only when every
        // check passes.
        if (listener == null) {
            throw new NullPointerException(TxError.MISS_LISTENER.toString());
        } else if (context == null || url == null) {
            listener.onSdkError(TxError.SDK_NOT_INITED);
        } else if (outOrderId == null || signType == null) {
            listener.onSdkError(TxError.MISS_PARAM);
        } else {
            this.context = context;
            this.url = url;
            this.chargePointId = chargePointId;
            this.outOrderId = outOrderId;
            this.signType = signType;
            this.sign = sign;
            this.headers = headers;
            this.listener = listener;
            isInitedSuccess = true;
        }
    }

    @Override
    protected void handleProtocol() {
        PreferenceHelper pref = PreferenceHelper.getInstance(context);
        // txid, eid and token are read from PreferenceHelper when this runs, so the request
        // carries whatever login state is stored at that moment.
        String postBody = new JSONGetChargeCapabilityRequset.Builder().setTxid(pref.getLoginTXID())
                .setEid(pref.getLoginEID()).setToken(pref.getToken()).setChargePointId(chargePointId)
                .setOutOrderId(outOrderId).setSignType(signType).setSign(sign).toJSON();
        try {
            String responseText = new NetRequester().setUrl(url).setRequestMethod(NetRequester.RequestMethod.POST)
                    .setPostBody(postBody).setHeaders(headers).requestText();
            // Logging happens only after requestText returns, so a request that throws leaves no
            // log lines.
            Debugger.i(TAG, "url:" + url);
            Debugger.i(TAG, "post body:" + postBody);
            Debugger.i(TAG, "response:" + responseText);
            JSONGetChargeCapabilityResponse json = JSON.parseObject(responseText, JSONGetChargeCapabilityResponse.class);
            if (json == null) {
                listener.onSdkError(TxError.SERVER_RESPONSE_FAIL);
            } else {
                JSONGetChargeCapabilityResponse.Data data = json.getData();
                JSONResponseBase.Error error = json.getError();
                // data wins over error when both are present; a reply with neither, like a reply
                // that parses to null, is reported as SERVER_RESPONSE_FAIL.
                if (data != null) {
                    listener.onSuccess(data.getCode(), data.getMessage(), data.getChargeChannelId(),
                            data.getChargeTypeId(), data.getOrderId(), data.getParamOne(), data.getParamTwo(),
                            data.getExtInfo());
                } else if (error != null) {
                    listener.onFail(error.getCode(), error.getMessage());
                } else {
                    listener.onSdkError(TxError.SERVER_RESPONSE_FAIL);
                }
            }
        } catch (InterruptedException | IOException e) {
            // Interruption and I/O errors are reported the same way, so the listener cannot tell
            // them apart.
            listener.onSdkError(TxError.CONNECT_NET_FAIL);
        }
    }

    /**
     * Returns null for any signType other than MD5, compared ignoring case. The developer key is
     * appended with no separator, so chargePointId 5 and outOrderId A1 give the MD5 of
     * "chargePointId=5&outOrderId=A1" followed directly by the key.
     */
    public static String sign(int chargePointId, String outOrderId, String signType) {
        String sign = null;
        if ("MD5".equalsIgnoreCase(signType)) {
            StringBuilder sb = new StringBuilder();
            sb.append("chargePointId=").append(chargePointId).append("&outOrderId=").append(outOrderId)
                    .append(TxBossCharge.getDeveloperKey());
            sign = Util.MD5(sb.toString());
        }
        return sign;
    }

}
