/*
 * Builds and reshapes short string tokens from the current UTC time. buildToken and buildTimeToken
 * take the time, XOR it with a constant or the given key, and interleave each digit of the result
 * with its index. The scramble methods remove four characters at positions counted back from the
 * end of the trimmed input, and decryptDate trims its input and passes it with the key to
 * RequestSigner.generateToken.
 */
package com.lanvarel.tv;

import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;

@SuppressWarnings({"unused", "UnusedAssignment"})
public class TokenHelper {


    // Falls back to AppUtils.fallbackToken if any step throws.
    static String buildToken(Checksum key) {


        try {

            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("utc"));
            long timeInMilli = calendar.getTimeInMillis();


            // Adds 1825 to the time in milliseconds before the XOR below.
            timeInMilli = timeInMilli + 1800 + 25;

            // The XOR with a fixed constant turns the time into a different number of similar
            // size, so the token changes on every millisecond.
            long c = timeInMilli ^ 0x1010024L;

            String token = String.valueOf(c);

            char[] chars = token.toCharArray();
            token = "";
            // Puts each digit's index after it; for example, the value 123 becomes "102132", and
            // digits past the tenth get a two-digit index such as "x10".
            for (int i = 0; i < chars.length; i++) {
                char ch = chars[i];
                String num = String.valueOf(i);

                token = token + ch + num;
            }

            return token;
        } catch (Exception e) {

            // Any exception in the steps above hands control to AppUtils.fallbackToken with the
            // exception and the given key.
            return AppUtils.fallbackToken(e, key);
        }
    }

    static String buildTimeToken(int key) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("utc"));
        // Seconds and milliseconds are zeroed, so every call within the same UTC minute gives the
        // same token.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long timeInMilli = calendar.getTimeInMillis();

        // Converts to whole seconds before the XOR, so the result is based on minute-aligned Unix
        // seconds.
        timeInMilli = timeInMilli / 1000;

        // The int key is widened to long before the XOR, so only the low bits of the time are
        // changed by a non-negative key.
        long c = timeInMilli ^ key;
        String time = String.valueOf(c);

        // interleave each digit with its index
        char[] timeChars = time.toCharArray();
        time = "";
        for (int i = 0; i < timeChars.length; i++) {
            char ch = timeChars[i];
            String num = String.valueOf(i);
            time = time + ch + num;
        }
        return time;
    }

    static String scrambleA(String inputToken) {
        inputToken = inputToken.trim();

        OffsetStringBuffer sb = new OffsetStringBuffer(inputToken);

        int lastIndex = inputToken.length() - 1;

        // Each position is measured back from the last index of the trimmed input; with 100
        // characters the removals are at 67, 69, 61 and 45, and an input shorter than 55
        // characters gives a negative position for the last removal.
        sb.removeCharAt(lastIndex - 32);

        sb.removeCharAt(lastIndex - 30);

        sb.removeCharAt(lastIndex - 38);

        sb.removeCharAt(lastIndex - 54);
        return sb.toString();
    }

    static String scrambleB(String inputToken) {

        inputToken = inputToken.trim();

        OffsetStringBuffer sb = new OffsetStringBuffer(inputToken);

        int lastIndex = inputToken.length() - 1;

        // Same pattern as scrambleA with offsets 34, 44, 54 and 62; with 100 characters this
        // removes at 65, 55, 45 and 37.
        sb.removeCharAt(lastIndex - 34);

        sb.removeCharAt(lastIndex - 44);

        sb.removeCharAt(lastIndex - 54);

        sb.removeCharAt(lastIndex - 62);

        return sb.toString();
    }

    static String scrambleC(String inputToken) {
        inputToken = inputToken.trim();

        OffsetStringBuffer sb = new OffsetStringBuffer(inputToken);

        int lastIndex = inputToken.length() - 1;

        // Same pattern with offsets 36, 48, 60 and 70; with 100 characters this removes at 63, 51,
        // 39 and 29, and inputs shorter than 71 characters give a negative last position.
        sb.removeCharAt(lastIndex - 36);

        sb.removeCharAt(lastIndex - 48);

        sb.removeCharAt(lastIndex - 60);

        sb.removeCharAt(lastIndex - 70);

        return sb.toString();
    }

    static String decryptDate(String inputToken, String key) throws ParseException {
        inputToken = inputToken.trim();
        // Only the trimmed input and key are passed on; a ParseException from generateToken
        // reaches the caller.
        return RequestSigner.generateToken(inputToken, key);
    }
}
