/*
 * Hands a payment URL to TenPayer when the handler runs; the constructor rejects missing arguments
 * by throwing rather than calling back.
 */
package com.alrilio.txboss.charge.handler;

import android.content.Context;

import com.alrilio.txboss.charge.listener.ChargeListener;
import com.alrilio.txboss.charge.tenpay.TenPayer;
import com.alrilio.txboss.error.TxError;
import com.alrilio.txboss.handler.BaseHandler;

public class TenPayHandler extends BaseHandler {
	private ChargeListener listener;
	private String url;
	private Context context;
	
	/**
	 * The listener is checked first, so if every argument is null the exception carries
	 * MISS_LISTENER; isInitedSuccess is set only after all checks pass.
	 */
	public TenPayHandler(Context context, String url, ChargeListener listener) {
		if (listener == null) {
			throw new NullPointerException(TxError.MISS_LISTENER.toString());
		}
		if (context == null || url == null) {
			throw new NullPointerException(TxError.MISS_PARAM.toString());
		}
		
		this.context = context;
		this.url = url;
		this.listener = listener;
        isInitedSuccess = true;
    }
	@Override
	protected void handleProtocol() {
		// A new TenPayer is made for every run and given the stored context and URL.
		TenPayer tenPayer =  new TenPayer();
		tenPayer.pay(context, url);
	}
}
