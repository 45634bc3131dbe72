/*
 * Names SDK-side failures, each carrying a fixed prompt for the user. toString returns that prompt
 * instead of the constant name, so showing or concatenating a TxError shows the prompt.
 */
package com.alrilio.txboss.error;

/**
 * SDK 内部错误，toString() 返回给用户看的提示。
 */
public enum TxError {
    MISS_CONTEXT("缺少Context参数"),
    MISS_APP_KEY("缺少appKey参数"),
    MISS_DEVELOPER_KEY("缺少developerKey参数"),
    MISS_LISTENER("缺少监听器"),
    MISS_PARAM("缺少参数"),
    SDK_NOT_INITED("服务未初始化"),
    SERVER_RESPONSE_FAIL("服务器响应失败"),
    CONNECT_NET_FAIL("网络连接失败");

    private String message;

    private TxError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
