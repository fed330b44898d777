package com.torlerel.android.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The machine readable date/time of the runtime's data and databases, e.g.
 * "2019-06-03T10:12:00.000+0000": ISO 8601 with milliseconds and a numeric zone offset. Written in
 * UTC, so that stored values sort as text in time order.
 */
public class DateTimeUtils {

    private static final String MACHINE_READABLE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    /** Also read: the offset written as "Z" or "+02:00". */
    private static final String MACHINE_READABLE_ISO_ZONE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    public static String formatMachineReadableDateTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(MACHINE_READABLE_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    public static Date parseMachineReadableDateTime(String text) throws ParseException {
        try {
            return new SimpleDateFormat(MACHINE_READABLE_PATTERN, Locale.US).parse(text);
        } catch (ParseException e) {
            return new SimpleDateFormat(MACHINE_READABLE_ISO_ZONE_PATTERN, Locale.US).parse(text);
        }
    }
}
