/*
 * Stand-in for the maker's util library (not served by any registry): hands on to java.util.Base64.
 */
package com.zalnoren.util.encode;

public class Base64 {

    public static byte[] decode(byte[] data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
