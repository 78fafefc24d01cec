/*
 * Converts between date strings, Date objects and yyyyMMdd integers, and does small calendar
 * arithmetic. Most string inputs are read as yyyy-MM-dd HH:mm:ss through parseDate, whose fallback
 * also accepts a date alone, and output goes through formatDate. Each call builds its own
 * SimpleDateFormat or Calendar, so no formatter is shared between threads. All calculations use
 * the device's default time zone.
 */
package com.teltator.mobisoins.utils;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

@SuppressLint({"SimpleDateFormat"})
public final class DateUtils {

    // Tries format first, then yyyy-MM-dd, so a bare date parses at midnight. SimpleDateFormat
    // stops at the end of its pattern, so trailing text is ignored. Empty input gives null, but if
    // both patterns fail the calendar keeps its starting value and the current time is returned.
    public static Date parseDate(String date, String format) {
        if (StringUtils.isEmpty(date)) {
            return null;
        }
        Calendar cal = GregorianCalendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat(format);
        try {
            cal.setTime(df.parse(date));
        } catch (ParseException e) {
            try {
                cal.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(date));
            } catch (ParseException e1) {
                e.getMessage();
                e1.getMessage();
            }
        }
        return cal.getTime();
    }

    public static  String formatDate(Date date, String format) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat df = new SimpleDateFormat(format, Locale.getDefault());
        return df.format(date);
    }

    public static Date parseTimeToday(String time) {
        String timeToday = getTodayWithTime(time);
        return parseDate(timeToday, "yyyy-MM-dd HH:mm:ss");
    }



    // date must parse. Its day is kept and its clock is replaced by time, so a date at 10:00:00
    // combined with "08:30" gives the same day at 08:30:00.
    public static Date addTime(String date, String time) {
        Date dateObject = parseDate(date, "yyyy-MM-dd HH:mm:ss");
        String dateTime = withTimeOfDay(dateObject, time);
        return parseDate(dateTime, "yyyy-MM-dd HH:mm:ss");
    }

    // time is H:m or H:m:s, and seconds default to 0. Fewer than two parts throws
    // ArrayIndexOutOfBoundsException, and non-digits throw NumberFormatException. The milliseconds
    // of date are dropped by the formatting.
    private static String withTimeOfDay(Date date, String time) {
        String[] components = time.split(":");
        int hour = Integer.parseInt(components[0]);
        int min  = Integer.parseInt(components[1]);
        int sec = 0;
        if (components.length > 2) {
            sec = Integer.parseInt(components[2]);
        }

        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, min);
        cal.set(Calendar.SECOND, sec);

        return formatDate(cal.getTime(), "yyyy-MM-dd HH:mm:ss");
    }

    public static String getTodayWithTime(String time) {
        Date today = new Date();
        return withTimeOfDay(today, time);
    }

    public static String reformatDateTime(String dateToConvert, String destinationFormat) {
        Date date = parseDate(dateToConvert, "yyyy-MM-dd HH:mm:ss");
        return (date != null) ? formatDate(date, destinationFormat) : null;
    }

    public static String formatDateTimeShort(String dateToConvert) {
        Date date = parseDate(dateToConvert, "yyyy-MM-dd HH:mm:ss");
        return (date != null) ? formatDate(date, "dd/MM/yyyy HH:mm") : null;
    }

    // A null date gives 00:00, the same result getTimeOfDay returns for empty input.
    public static String formatTime(Date date) {
        if (date == null) {
            return "00:00";
        }
        return formatDate(date, "HH:mm");
    }

    public static String getTimeOfDay(String dateSource) {
        if (StringUtils.isEmpty(dateSource)) {
            return "00:00";
        }
        Date date = parseDate(dateSource, "yyyy-MM-dd HH:mm:ss");
        return formatTime(date);
    }

    public static String formatDateOnly(String dateSource) {
        Date date = parseDate(dateSource, "yyyy-MM-dd HH:mm:ss");
        return formatDate(date, "dd/MM/yyyy");
    }

    public static String formatDifference(Date date1, Date date2) {
        TimeZone tz = TimeZone.getDefault();
        long diff = date1.getTime() - date2.getTime();

        Calendar time = GregorianCalendar.getInstance();
        // Removes the current time zone shift so the difference is formatted as a plain duration
        time.setTimeInMillis(diff - (tz.inDaylightTime(time.getTime())
                ? tz.getRawOffset()
                : tz.getOffset(time.getTimeInMillis())));

        // A 90-minute difference comes out as 01:30:00 on the epoch day.
        return formatDate(time.getTime(), "yyyy-MM-dd HH:mm:ss");
    }

    // Formats the date as yyyyMMdd and reads that as an int, so day 5 of month 3 of year Y becomes
    // Y * 10000 + 305.
    public static int toDateInt(Date date) {
        SimpleDateFormat    formatter = new SimpleDateFormat("yyyyMMdd", Locale.FRANCE);
        return Integer.parseInt(formatter.format(date));
    }

    // Reads the int as yyyyMMdd and reformats it, so destination dd/MM/yyyy turns Y0305 into
    // 05/03/Y.
    public static String formatDateInt(int date, String format) {
        Date temsdate = parseDate(String.valueOf(date), "yyyyMMdd");
        return (temsdate != null) ? formatDate(temsdate, format) : null;
    }

    public static Date parseDateInt(int date) {
        return parseDate(String.valueOf(date), "yyyyMMdd");
    }


    // Adds the hours and minutes of time to date. The seconds of time are ignored, and a null time
    // returns date unchanged.
    public static Date addTimeOfDay(Date date, Date time) {
        if (time == null) {
            return date;
        }
        Calendar r = GregorianCalendar.getInstance();
        r.setTime(date);
        r.add(Calendar.MINUTE, getMinutesOfDay(time));
        return r.getTime();
    }


    // 13:45 gives 13 * 60 + 45 = 825.
    private static int getMinutesOfDay(Date d) {
        Calendar r = GregorianCalendar.getInstance();
        r.setTime(d);
        int hours   = r.get(Calendar.HOUR_OF_DAY);
        int minutes = r.get(Calendar.MINUTE);
        if (hours > 0) {
            minutes += hours * 60;
        }

        return minutes;
    }

    // Non-lenient, so day 32 or month 13 fails instead of rolling over. date must not be null.
    public static boolean isValidDate(String date, String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        dateFormat.setLenient(false);
        try {
            dateFormat.parse(date.trim());
        } catch (ParseException pe) {
            return false;
        }
        return true;
    }

    public static Date getPreviousDay(Date day) {
        Calendar grc = GregorianCalendar.getInstance();
        grc.setTime(day);
        grc.add(Calendar.DATE, -1);
        return grc.getTime();
    }

    public static Date truncateToDay(Date date) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    // Integer division truncates toward zero: 90 minutes gives 1, and a toDate before fromDate
    // gives a negative count.
    public static long getHoursBetween(Date fromDate, Date toDate) {
        long diff = toDate.getTime() - fromDate.getTime();
        return diff / 1000 / 60 / 60;
    }

    public static String formatDateTimeSeconds(String dateSource) {
        Date date = parseDate(dateSource, "yyyy-MM-dd HH:mm:ss");
        return (date != null) ? formatDate(date, "dd/MM/yyyy HH:mm:ss") : null;
    }
}
