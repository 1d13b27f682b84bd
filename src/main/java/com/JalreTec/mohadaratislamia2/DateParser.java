package com.JalreTec.mohadaratislamia2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of podcast feeds. RSS 2.0 writes them in RFC 822 form, for example
 * "Mon, 06 Jan 2025 08:00:00 +0000".
 */
public class DateParser {
    private static final String RFC_822 = "EEE, dd MMM yyyy HH:mm:ss Z";

    /**
     * @param date an RFC 822 date
     * @return the date, or the epoch (new Date(0)) when it cannot be read. Never null.
     */
    public static Date parse(String date) {
        if (date != null) {
            // SimpleDateFormat is not thread-safe, so each call gets its own.
            SimpleDateFormat format = new SimpleDateFormat(RFC_822, Locale.US);
            try {
                return format.parse(date.trim());
            } catch (ParseException ex) {
                // Falls through to the epoch.
            }
        }
        return new Date(0);
    }
}
