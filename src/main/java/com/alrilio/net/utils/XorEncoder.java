/*
 * Encodes text by XORing its bytes with a key built from BASE_KEY, then writes the resulting bytes
 * as colon-separated hexadecimal. Encode is the only entry point: it sizes the key to the content,
 * applies the XOR and formats the output, with no state kept between calls.
 */
package com.alrilio.net.utils;

public class XorEncoder {
    private static final String TAG = "XorEncoder";
    private static String BASE_KEY = "KEY_PLACEHOLDER";

    public static String Encode(String content) {
        // The key is at least as long as the content; for example, 20 characters of content and an
        // 8-character BASE_KEY give two full copies plus the first 4 characters.
        String key = getRepeatKey(content);

        return stringToHex(EncryptString(content, key));
    }

    private static String EncryptString(String content, String encryptKey) {
        byte[] b_n = content.getBytes();
        byte[] key = encryptKey.getBytes();

        // Every content byte is XORed with every key byte in turn, so all bytes get the same
        // combined key value, whatever their position.
        for (int i = 0; i < b_n.length; i++) {
            for (int j = 0; j < key.length; j++) {
                b_n[i] = (byte) (b_n[i] ^ key[j]);
            }
        }

        return new String(b_n);
    }

    private static String getRepeatKey(String content) {
        String key;

        if (content.length() <= BASE_KEY.length()) {
            key = BASE_KEY;
        } else {
            StringBuilder sb = new StringBuilder();
            int iTime = content.length() / BASE_KEY.length();
            for (int i = 0; i < iTime; i++) {
                sb.append(BASE_KEY);
            }

            int remainder = content.length() % BASE_KEY.length();
            if (remainder != 0) {
                String sub_key = BASE_KEY.substring(0, remainder);
                sb.append(sub_key);
            }
            key = sb.toString();
        }

        return key;
    }

    private static String stringToHex(String content) {
        byte[] b_n = content.getBytes();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b_n.length; i++) {
            // Each byte gives one or two hex digits with no zero padding, and a colon follows
            // every byte, the last one included; for example, bytes 0x05 and 0x1f give "5:1f:".
            String s = String.format("%x", b_n[i]);
            s += ":";
            sb.append(s);
        }

        return sb.toString();
    }
}
