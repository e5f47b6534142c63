/*
 * Turns Base64 text from the encrypted definition files into raw bytes through the platform
 * decoder with its default flags. The class holds no state.
 */
package com.quavitec.intelligent.privacy.sentinel.utils.blanket;

import android.util.Base64;

/**
 * Standard (RFC 4648) Base64 for the encrypted definition files. Line breaks and other whitespace
 * in the input are skipped. Malformed input throws IllegalArgumentException.
 */
public class RedMorphBase64 {

    public RedMorphBase64() {
    }

    /**
     * Decodes Base64 text into bytes.
     */
    public static byte[] decode(String s) {
        return Base64.decode(s, Base64.DEFAULT);
    }
}
