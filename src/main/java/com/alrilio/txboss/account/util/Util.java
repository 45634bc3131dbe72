/*
 * Small helpers for account requests: a random 16-character string and an MD5 digest delegated to
 * Utils.
 */
package com.alrilio.txboss.account.util;

import com.alrilio.utils.Utils;

import java.util.Random;

public class Util {
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final Random random = new Random();

    /**
     * 16 位随机串，用作请求头里的 nonceStr
     */
    public static String randomString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            // Each character is picked uniformly from the 62 letters and digits.
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * 32 位小写十六进制
     */
    public static String MD5(String str) {
        return Utils.MD5(str);
    }
}
