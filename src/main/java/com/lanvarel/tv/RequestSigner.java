/*
 * Derives a token from a random string and an HTTP-style GMT date string by deleting four
 * characters whose positions depend on the date's century digits, two-digit year, month plus 10,
 * and day. Each position is counted back from the end of the already shortened string, so the
 * order of the removals matters. A date that does not match the pattern throws ParseException.
 */
package com.lanvarel.tv;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class RequestSigner {

    static String generateToken(String randomString, String dateGMT) throws ParseException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateFormat.parse(dateGMT));
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar months start at zero, so March gives 2 + 1 + 10 = 13.
        int month = calendar.get(Calendar.MONTH) + 1 + 10;
        int year = calendar.get(Calendar.YEAR);
        int firstYearDigits = Integer.parseInt(String.valueOf(year).substring(0, 2));
        int lastYearDigits = Integer.parseInt(String.valueOf(year).substring(2, 4));

        OffsetStringBuffer customStringBuilder = new OffsetStringBuffer(randomString);
        // For 5 March 2024 the offsets are 20, 24, 13 and 5, so the indexes removed are length−22,
        // then length−27, length−17 and length−10 of the shrinking string.
        customStringBuilder.removeCharAt(customStringBuilder.length() - 2 - firstYearDigits);
        customStringBuilder.removeCharAt(customStringBuilder.length() - 3 - lastYearDigits);
        customStringBuilder.removeCharAt(customStringBuilder.length() - 4 - month);
        customStringBuilder.removeCharAt(customStringBuilder.length() - 5 - day);

        return customStringBuilder.toString();
    }
}
