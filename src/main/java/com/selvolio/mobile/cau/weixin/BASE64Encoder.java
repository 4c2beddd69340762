/*
 * Static wrappers over the basic java.util.Base64 encoder and decoder; decode throws
 * IllegalArgumentException on malformed input.
 */
package com.selvolio.mobile.cau.weixin;

import java.util.Base64;

/**
 * 标准Base64编码
 */
public class BASE64Encoder {

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String data) {
        return Base64.getDecoder().decode(data);
    }
}
