package com.quaralix.quaralix.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads and writes the one date format shared with the server, always in UTC, so that
 * comparing two date texts gives the same order as comparing the dates. Example:
 * 2015-03-01T09:05:00.000Z.
 */
public class DateSupport {

    private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * SimpleDateFormat is not thread-safe, so each call gets its own.
     */
    private static DateFormat format() {
        DateFormat dateFormat = new SimpleDateFormat(FORMAT, Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat;
    }

    /**
     * Null when the text is null, empty or not in the format.
     */
    public static Date fromString(String date) {
        if (date == null || date.isEmpty()) {
            return null;
        }
        try {
            return format().parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String fromDate(Date date) {
        return format().format(date);
    }
}
