/*
 * Computes the MD5 digest of a byte array and returns it as lowercase hexadecimal text, two digits
 * per byte, so the result is always 32 characters long.
 */
package com.alrilio.net.utils;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Encoder {
    private static final String TAG = "MD5";

    private static String toHexString(byte data[]) {
        Log.v(TAG, "toMd5 size: " + data.length);
        StringBuilder sb = new StringBuilder();

        for (byte b : data) {
            // The high nibble and then the low nibble each become one hex digit, so leading zeros
            // are kept; for example 0x0a gives "0a" and not "a".
            sb.append(Integer.toHexString((b & 0xf0) >> 4));
            sb.append(Integer.toHexString(b & 0x0f));
        }

        return sb.toString();
    }

    public static String toMd5(byte[] byteResources) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");

            md5.reset();
            md5.update(byteResources);

            byte data[] = md5.digest();

            return toHexString(data);
        } catch (NoSuchAlgorithmException e) {
            Log.v(TAG, "toMd5(): " + e);
            // MD5 should always be present, so a missing algorithm is rethrown unchecked rather
            // than returned as null.
            throw new RuntimeException(e);
        }
    }
}
