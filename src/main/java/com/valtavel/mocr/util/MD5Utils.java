package com.valtavel.mocr.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public class MD5Utils {
    /**
     * Returns the MD5 of the UTF-8 text as 32 lower-case hex digits.
     */
    public static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
        StringBuilder sb = new StringBuilder(32);
        for (byte b : digest) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
