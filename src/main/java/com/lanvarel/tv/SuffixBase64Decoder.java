/*
 * Drops the input's last character, without trimming, and decodes the rest as Base64 into text in
 * the platform default charset.
 */
package com.lanvarel.tv;

import android.util.Base64;

public class SuffixBase64Decoder {
    public static String decode(String data) {

        // Remove the last character (suffix)
        data = data.substring(0, data.length() - 1);

        return new String(Base64.decode(data, Base64.DEFAULT));
    }
}
