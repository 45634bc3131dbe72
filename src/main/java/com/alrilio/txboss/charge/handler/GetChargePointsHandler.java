/*
 * Fetches a list of charge points from the server: the constructor stores context, URL, headers
 * and listener, and handleProtocol builds a request from stored login values, POSTs it and routes
 * the parsed reply to a listener callback. Data in the reply is preferred over an error object. A
 * reply with neither, or a null parse result, is reported as an SDK error, and network failures
 * are reported the same way.
 */
package com.alrilio.txboss.charge.handler;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alrilio.txboss.account.db.PreferenceHelper;
import com.alrilio.txboss.account.util.NetRequester;
import com.alrilio.txboss.charge.json.JSONGetChargePointsRequest;
import com.alrilio.txboss.charge.json.JSONGetChargePointsResponse;
import com.alrilio.txboss.charge.listener.GetChargePointsListener;
import com.alrilio.txboss.debug.Debugger;
import com.alrilio.txboss.error.TxError;
import com.alrilio.txboss.handler.BaseHandler;
import com.alrilio.txboss.json.JSONResponseBase;

import java.io.IOException;
import java.util.Map;

public class GetChargePointsHandler extends BaseHandler {
  private static final String TAG = GetChargePointsHandler.class.getSimpleName();
  private String url;
  private Context context;
  private Map<String, String> headers;
  private GetChargePointsListener listener;

  /**
   * When context or url is null the listener is told at once and the constructor returns before
   * isInitedSuccess is set, leaving the other fields null; listener must be non-null here since it
   * is called without a check.
   */
  public GetChargePointsHandler(Context context, String url, Map<String, String> headers, GetChargePointsListener listener) {
    if(context == null || url == null) {
      listener.onSdkError(TxError.SDK_NOT_INITED);
      return;
    }

    this.context = context;
    this.url = url;
    this.headers = headers;
    this.listener = listener;

    isInitedSuccess = true;
  }

  @Override
  protected void handleProtocol() {
    // Login TXID, EID and token are read from preferences on each run, so the request reflects the
    // session at call time rather than at construction.
    PreferenceHelper helper = PreferenceHelper.getInstance(context);
    String post = new JSONGetChargePointsRequest.Builder()
        .setTxid(helper.getLoginTXID())
        .setEid(helper.getLoginEID())
        .setToken(helper.getToken()).toJSON();
    try {
      // requestText returns the reply text directly, so handleProtocol blocks this thread until
      // the server answers or the request fails.
      NetRequester requester = new NetRequester().setUrl(url).setRequestMethod(NetRequester.RequestMethod.POST).setPostBody(post).setHeaders(headers);
      String responseText = requester.requestText();
      Debugger.i(TAG, "url:" + url);
      Debugger.i(TAG, "response:" + responseText);
      // fastjson returns null for empty reply text, which the null check below reports as
      // SERVER_RESPONSE_FAIL.
      JSONGetChargePointsResponse response = JSON.parseObject(responseText, JSONGetChargePointsResponse.class);
      if (response == null) {
        listener.onSdkError(TxError.SERVER_RESPONSE_FAIL);
      } else {
        JSONGetChargePointsResponse.Data data = response.getData();
        JSONResponseBase.Error error = response.getError();
        // Data is checked first, so a reply carrying both data and error counts as success;
        // onSuccess passes along the server's own code and message with the list.
        if (data != null) {
          listener.onSuccess(data.getCode(), data.getMessage(), data.getChargePoints());
        } else if (error != null) {
          listener.onFail(error.getCode(), error.getMessage());
        } else {
          listener.onSdkError(TxError.SERVER_RESPONSE_FAIL);
        }
      }
    } catch (InterruptedException | IOException e) {
      listener.onSdkError(TxError.CONNECT_NET_FAIL);
    }
  }

}
