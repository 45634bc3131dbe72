/*
 * Queries the server for the state of one charge order. It posts the stored login identifiers and
 * the order id to url and makes exactly one listener callback, passing the raw integer state on
 * success. ChargeHandler runs it after an Alipay payment and maps that state to its own result.
 */
package com.alrilio.txboss.charge.handler;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alrilio.txboss.account.db.PreferenceHelper;
import com.alrilio.txboss.account.util.NetRequester;
import com.alrilio.txboss.charge.json.JSONGetChargeOrderStateRequest;
import com.alrilio.txboss.charge.json.JSONGetChargetOrderStateResponse;
import com.alrilio.txboss.charge.listener.GetChargeOrderStateListener;
import com.alrilio.txboss.debug.Debugger;
import com.alrilio.txboss.error.TxError;
import com.alrilio.txboss.handler.BaseHandler;
import com.alrilio.txboss.json.JSONResponseBase;

import java.io.IOException;
import java.util.Map;

/**
 * 获取充值结果Handler
 * 
 */

public class GetChargeOrderStateHandler extends BaseHandler {
    private static final String TAG = GetChargeOrderStateHandler.class.getSimpleName();

    private Context context;
    private String url;
    private String orderId;
    private Map<String, String> headers;
    private GetChargeOrderStateListener listener;

    public GetChargeOrderStateHandler(Context context, String url, String orderId, Map<String, String> headers,
            GetChargeOrderStateListener listener) {
        // The listener is checked first since other problems go through it. A missing context or
        // url gives SDK_NOT_INITED, a missing orderId gives MISS_PARAM, and only a full set of
        // inputs sets isInitedSuccess.
        if (listener == null) {
            throw new NullPointerException(TxError.MISS_LISTENER.toString());
        } else if (context == null || url == null) {
            listener.onSdkError(TxError.SDK_NOT_INITED);
        } else if (orderId == null) {
            listener.onSdkError(TxError.MISS_PARAM);
        } else {
            this.context = context;
            this.url = url;
            this.orderId = orderId;
            this.headers = headers;
            this.listener = listener;
            isInitedSuccess = true;
        }
    }

    @Override
    protected void handleProtocol() {
        PreferenceHelper pref = PreferenceHelper.getInstance(context);
        // txid, eid and token are read from PreferenceHelper at call time, not at construction, so
        // a change to the stored login before execute changes what is sent.
        String postBody = new JSONGetChargeOrderStateRequest.Builder().setTxid(pref.getLoginTXID())
                .setEid(pref.getLoginEID()).setToken(pref.getToken()).setOrderId(orderId).toJSON();
        try {
            String responseText = new NetRequester().setUrl(url).setRequestMethod(NetRequester.RequestMethod.POST)
                    .setPostBody(postBody).setHeaders(headers).requestText();
            Debugger.i(TAG, "url:" + url);
            Debugger.i(TAG, "post body:" + postBody);
            Debugger.i(TAG, "response:" + responseText);
            JSONGetChargetOrderStateResponse json = JSON.parseObject(responseText,
                    JSONGetChargetOrderStateResponse.class);
            if (json == null) {
                listener.onSdkError(TxError.SERVER_RESPONSE_FAIL);
            } else {
                JSONGetChargetOrderStateResponse.Data data = json.getData();
                JSONResponseBase.Error error = json.getError();
                // data is checked before error, so a reply holding both counts as success; state
                // is passed through unconverted for the listener to interpret.
                if (data != null) {
                    listener.onSuccess(data.getCode(), data.getMessage(), data.getState());
                } else if (error != null) {
                    listener.onFail(error.getCode(), error.getMessage());
                } else {
                    listener.onSdkError(TxError.SERVER_RESPONSE_FAIL);
                }
            }
        } catch (InterruptedException | IOException e) {
            // Nothing is logged on this path, because logging happens only after a reply arrives.
            listener.onSdkError(TxError.CONNECT_NET_FAIL);
        }
    }

}
