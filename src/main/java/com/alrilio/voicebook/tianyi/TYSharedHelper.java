/*
 * Static wrappers that build a fresh VoiceBookPreferenceHelper on each call and return one stored
 * value. Every lookup therefore reads the current preferences, and callers need no helper instance
 * of their own.
 */
package com.alrilio.voicebook.tianyi;

import android.content.Context;

import com.alrilio.voicebook.VoiceBookPreferenceHelper;

/**
 * 读取保存在 "VoiceBookSharedData" 中的天翼令牌和用户ID，未保存时返回null
 */
public class TYSharedHelper {

    /** 用户（登录）令牌：key_token_implicit */
    public static String getUserToken(Context context) {
        return new VoiceBookPreferenceHelper(context).getLoginToken();
    }

    /** 公共令牌：key_token_public */
    public static String getPublicToken(Context context) {
        return new VoiceBookPreferenceHelper(context).getPublicToken();
    }

    /** 天翼用户ID：key_ty_user_id */
    public static String getUserId(Context context) {
        return new VoiceBookPreferenceHelper(context).getUserId();
    }
}
