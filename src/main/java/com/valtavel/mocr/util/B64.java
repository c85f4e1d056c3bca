/*
 * Decodes Base64 text to bytes using Android's Base64 with DEFAULT flags.
 */
package com.valtavel.mocr.util;

import android.util.Base64;

public class B64 {
    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
