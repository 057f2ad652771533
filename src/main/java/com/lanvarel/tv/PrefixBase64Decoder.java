/*
 * Trims the input, drops its first character and decodes the rest as Base64 into text using the
 * platform default charset.
 */
package com.lanvarel.tv;

import android.util.Base64;

public class PrefixBase64Decoder {
    public static String decode(String data) {

        // Remove the first character (prefix)
        data = data.trim().substring(1);

        return new String(Base64.decode(data, Base64.DEFAULT));
    }
}
