package com.galleza.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

/**
 * Date formats and day arithmetic, in the device time zone.
 */
public final class DateUtils {

    /**
     * Dates shown in the lists, e.g. "2024/03/05 14:07"; server dates are shown with '-' turned
     * into '/', so both read alike.
     */
    private static final String APP_DATE_FORMAT = "yyyy/MM/dd HH:mm";
    /**
     * Times sent in query parameters: digits only, e.g. "20240305140709", so no encoding is
     * needed.
     */
    private static final String SERVER_TIME_FORMAT = "yyyyMMddHHmmss";
    /**
     * End part of a course term "start~end", e.g. "24/03/01~24/06/30".
     */
    private static final String TERM_DATE_FORMAT = "yy/MM/dd";

    private DateUtils() {
    }

    /**
     * A new instance per call: SimpleDateFormat is not thread-safe.
     */
    public static DateFormat getAppDateFormat() {
        return new SimpleDateFormat(APP_DATE_FORMAT, Locale.ENGLISH);
    }

    public static String getTimeForServer(long millis) {
        return new SimpleDateFormat(SERVER_TIME_FORMAT, Locale.ENGLISH).format(new Date(millis));
    }

    public static String getNowTimeUrlSafe() {
        return getTimeForServer(System.currentTimeMillis());
    }

    /**
     * CrsTerm is read as "start~end" with end in yy/MM/dd. No "~", an empty end or a parse failure
     * gives null. The result is midnight at the start of the end day.
     */
    public static Date getExpireDate(final String time) {
        String expireTimeStr = null;
        if (time.contains("~")) {
            // The limit -1 keeps a trailing empty end ("24/03/01~"), which then gives null.
            expireTimeStr = time.split("~", -1)[1];
        }

        Date expireDate = null;

        if (expireTimeStr != null && expireTimeStr.length() > 0) {
            final SimpleDateFormat dateFormat = new SimpleDateFormat(TERM_DATE_FORMAT, Locale.ENGLISH);

            try {
                expireDate = dateFormat.parse(expireTimeStr);
            } catch (ParseException e) {
                Timber.e(e);
            }
        }

        return expireDate;
    }

    /**
     * Local midnight today, comparable with {@link #getExpireDate(String)}.
     */
    public static Date getTodayDateOnly() {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTime();
    }
}
