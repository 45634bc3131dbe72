/*
 * Fetches charge point information for one chargePointId. handleProtocol posts the stored login
 * identifiers and the id to url with the given headers, then hands the parsed charge points to the
 * listener or reports an error. Unlike the other handlers here, the constructor checks only
 * context and url.
 */
package com.alrilio.txboss.charge.handler;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alrilio.txboss.account.db.PreferenceHelper;
import com.alrilio.txboss.account.util.NetRequester;
import com.alrilio.txboss.charge.json.JSONGetChargePointRequest;
import com.alrilio.txboss.charge.json.JSONGetChargePointsResponse;
import com.alrilio.txboss.charge.listener.GetChargePointsListener;
import com.alrilio.txboss.debug.Debugger;
import com.alrilio.txboss.error.TxError;
import com.alrilio.txboss.handler.BaseHandler;
import com.alrilio.txboss.json.JSONResponseBase;

import java.io.IOException;
import java.util.Map;

public class GetChargePointHandler extends BaseHandler {

    private static final String TAG = GetChargePointHandler.class.getSimpleName();

    private Context context;
    private String url;
    private int chargePointId;
    private Map<String, String> headers;
    private GetChargePointsListener listener;

    public GetChargePointHandler(Context context, String url, int chargePointId, Map<String, String> headers,
            GetChargePointsListener listener) {

        // The listener is called here without a prior null check, so callers must supply one. A
        // null context or url reports SDK_NOT_INITED and leaves isInitedSuccess unset.
        if (context == null || url == null) {
            listener.onSdkError(TxError.SDK_NOT_INITED);
        } else {
            this.context = context;
            this.url = url;
            this.chargePointId = chargePointId;
            this.headers = headers;
            this.listener = listener;
            isInitedSuccess = true;
        }

    }

    @Override
    protected void handleProtocol() {

        PreferenceHelper pref = PreferenceHelper.getInstance(context);
        String postBody = new JSONGetChargePointRequest.Builder().setTxid(pref.getLoginTXID())
                .setEid(pref.getLoginEID()).setToken(pref.getToken()).setChargePointId(chargePointId).toJSON();
        try {
            String responseText = new NetRequester().setUrl(url).setRequestMethod(NetRequester.RequestMethod.POST)
                    .setPostBody(postBody).setHeaders(headers).requestText();
            Debugger.i(TAG, "url:" + url);
            Debugger.i(TAG, "post body:" + postBody);
            Debugger.i(TAG, "response:" + responseText);
            // A null parse result, or a reply with neither data nor error, maps to
            // SERVER_RESPONSE_FAIL; data takes precedence over error.
            JSONGetChargePointsResponse json = JSON.parseObject(responseText, JSONGetChargePointsResponse.class);
            if (json == null) {
                listener.onSdkError(TxError.SERVER_RESPONSE_FAIL);
            } else {
                JSONGetChargePointsResponse.Data data = json.getData();
                JSONResponseBase.Error error = json.getError();
                if (data != null) {
                    // getChargePoints is handed over as parsed, with no check for null or an empty
                    // result.
                    listener.onSuccess(data.getCode(), data.getMessage(), data.getChargePoints());
                } else if (error != null) {
                    listener.onFail(error.getCode(), error.getMessage());
                } else {
                    listener.onSdkError(TxError.SERVER_RESPONSE_FAIL);
                }
            }
        } catch (InterruptedException | IOException e) {
            // Interruption and I/O failure both map to CONNECT_NET_FAIL, and no response is logged
            // in that case.
            listener.onSdkError(TxError.CONNECT_NET_FAIL);
        }
    }

}
