/*
 * Holds an editable copy of a string whose deletions use offset-shifted positions, plus a static
 * Base64 helper that skips the first character and decodes the rest as UTF-8.
 */
package com.lanvarel.tv;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

class OffsetStringBuffer {

    private StringBuilder buffer;
    private int removedCount = 0;

    OffsetStringBuffer(String str) {
        this.buffer = new StringBuilder(str);
    }

    // The index is shifted by the number of removals made so far, including this one
    void removeCharAt(final int i) {
        // The first call with i = 3 deletes index 4, and a second call with i = 3 deletes index 5.
        removedCount++;
        this.buffer.deleteCharAt(i + removedCount);
    }

    @Override
    public String toString() {
        return this.buffer.toString();
    }

    public static String decode(String str){
        try {
            return new String(Base64.decode(str.substring(1), Base64.DEFAULT), "UTF-8");
        } catch(UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    public int length() {
        return this.buffer.length();
    }
}
