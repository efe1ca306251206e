package com.zenrivio.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import com.zenrivio.logging.LogRouter;

/**
 * utilities related to dates and times
 *
 */
public class DateUtils {

    /** The Constant logTag. */
    private static final String logTag = DateUtils.class.getSimpleName();

    /**
     * formats tried when parsing date strings
     */
    private static final String[] dateFormats = {
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm:ss"
    };

    /**
     * utility class; no instances
     */
    private DateUtils() {
    }

    /**
     * convert UTC time received from server to local time
     *
     * @param utcTime the utc time
     * @return the string
     * @throws ParseException the parse exception
     */
    public static String convertUtcToLocal (String utcTime) throws ParseException {
        String localTime = "";

        // A null input yields an empty string. A non-null input that cannot be parsed throws
        // ParseException to the caller.
        if (utcTime == null) {
            return localTime;
        }

        LogRouter.info(logTag, "received server UTC time = " + utcTime);
        String utcFormat = "MM/dd/yyyy HH:mm:ss";

        SimpleDateFormat utcSdf = new SimpleDateFormat(utcFormat, Locale.getDefault());
        SimpleDateFormat localSdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.getDefault());

        utcSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The input is read as UTC and printed in the default time zone with a 12-hour clock and
        // an AM/PM marker. In a UTC+2 zone, 13:30:00 becomes 03:30:00 PM.
        localTime = localSdf.format(utcSdf.parse(utcTime));

        LogRouter.info(logTag, "converted server UTC time to local time= " + localTime);
        return localTime;
    }

    /**
     * extracts the date part (yyyy-MM-dd) of a UTC date-time string
     *
     * @param date the date
     * @return Date as string, or null if no format matches
     */
    public static String getOnlyDate (String date) {
        String outDateString = null;

        for (String dateFormat: dateFormats) {
            SimpleDateFormat fmt = new SimpleDateFormat(dateFormat);
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                Date date1=fmt.parse(date);
                // The output formatter uses the default time zone, so the printed day is the local
                // day of that UTC instant. 23:30:00 UTC in a UTC+2 zone gives the following day.
                outDateString = new SimpleDateFormat("yyyy-MM-dd").format(date1);
                return outDateString;
            } catch (ParseException e) {
                LogRouter.error(logTag, "getOnlyDate() error " + date);
             }
        }

        return outDateString;
    }

    /**
     * parses yyyy-MM-dd HH:mm:ss format
     *
     * @param dateTime in yyyy-MM-dd HH:mm:ss
     * @return seconds since 1970 unix epoch
     */
    public static long toEpochSeconds (String dateTime) {
        long epochSeconds = 0;

        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
        Date date = null;

        try {
            date = fmt.parse(dateTime);
            // Parsed in the default time zone. Integer division drops the milliseconds, so 1,500
            // ms becomes 1 s.
            epochSeconds = date.getTime() / 1000;
        } catch (ParseException e) {
            // unparseable input yields 0
        }

        return epochSeconds;
    }

}
