/*
 * Holds one OAuth access token and, for user tokens, the user ID. The no-arg constructor and the
 * setters follow the JSON keys. The one-argument constructor wraps a token that is already known
 * and leaves user_id null.
 */
package com.alrilio.voicebook.tianyi;

/**
 * 天翼OAuth令牌，/oauth/token 应答的JSON实体：{"access_token":"...","user_id":"..."}
 */
public class Token {
    private String access_token;
    /** 天翼用户ID，仅用户令牌带有 */
    private String user_id;

    public Token() {
    }

    public Token(String accessToken) {
        this.access_token = accessToken;
    }

    public String getAccess_token() {
        return access_token;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }
}
