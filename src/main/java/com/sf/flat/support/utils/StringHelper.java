/*
 * Decodes length bytes of the array, starting at offset, as UTF-8 text.
 */
package com.sf.flat.support.utils;

import java.nio.charset.StandardCharsets;

public class StringHelper {
    public static String newStringUTF8(byte[] bytes, int offset, int length) {
        return new String(bytes, offset, length, StandardCharsets.UTF_8);
    }
}
