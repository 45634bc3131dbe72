/*
 * Makes a single attempt with no retries and a 20000 ms connect timeout unless one is passed in.
 * The body goes to requestSuccess unless setDirty() was called before it arrives.
 */
package com.alrilio.net;

import android.content.Context;

import java.io.IOException;

public abstract class SendDataTask extends RequestTask {
	private static final String TAG = SendDataTask.class.getSimpleName();

	/** 默认最大请求时间 */
	private final int MAX_REQUEST_TIME_DEFAULT = 20000;

	/** 默认最大重试次数 */
	private final int MAX_RETRY_COUNT_DEFAULT = 0;

	private boolean isDirty;

	public SendDataTask(Context context, String strUrl, byte[] postData, int requestMethod,
			DragonHttpHeader dragonHttpHeader) {
		super(context, strUrl, postData, requestMethod, dragonHttpHeader);
		// Replaces the base defaults of 1 retry and 10000 ms.
		setMaxRetryCount(MAX_RETRY_COUNT_DEFAULT);
		setMaxRequestTime(MAX_REQUEST_TIME_DEFAULT);
	}

	public SendDataTask(Context context, String strUrl, byte[] postData, int requestMethod,
			DragonHttpHeader dragonHttpHeader, int maxRequestTime) {
		super(context, strUrl, postData, requestMethod, dragonHttpHeader);
		setMaxRetryCount(MAX_RETRY_COUNT_DEFAULT);
		setMaxRequestTime(maxRequestTime);
	}

	@Override
	public void dealResultData(byte[] buffData) throws IOException {
		// setDirty suppresses only success: failures still reach requestFail. An exception thrown
		// by requestSuccess is reported by the base class as a parse error.
		if (!isDirty) {
			requestSuccess(buffData);
		}
	}

	public abstract void requestSuccess(byte[] buffData);

	public void setDirty() {
		isDirty = true;
	}
}
