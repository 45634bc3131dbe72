/*
 * Fetches a client-credentials token with one blocking GET and parses it with fastjson; callers
 * decide where to keep it.
 */
package com.alrilio.voicebook.tianyi;

import com.alibaba.fastjson.JSON;

/**
 * 请求天翼公共令牌（client_credentials），不保存结果
 */
public class PublicTokenRequester {
    private static final String REQUEST_URL_PUBLIC_TOKEN = "http://api.189read.com/oauth/token"
            + "?client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&grant_type=client_credentials";

    /**
     * 阻塞的请求，不能在UI线程调用
     *
     * @return 公共令牌，请求或解析失败时为null
     */
    public static Token request() {
        // Only the parse step is guarded here; exceptions thrown by httpGet itself are not caught.
        String result = TYNetTask.httpGet(REQUEST_URL_PUBLIC_TOKEN);
        try {
            return JSON.parseObject(result, Token.class);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }
}
