/*
 * Holds unit-conversion constants and turns an elapsed millisecond count into English text,
 * splitting it into weeks, days, hours, minutes and fractional seconds and writing only the
 * nonzero units.
 */
package com.solmevia.util;

import java.text.NumberFormat;

public class Time {
    public static final int  MillisecondsInSecond = 1000;
    public static final int  SecondsInMinute = 60;
    public static final int  MinutesInHour = 60;
    public static final int  HoursInDay = 24;
    public static final int  DaysInWeek = 7;
    public static final long HoursInWeek
        = HoursInDay * DaysInWeek;
    public static final long MinutesInDay  = MinutesInHour * HoursInDay;
    /**
     * Product of 60 and 168 hours, giving 10,080.
     */
    public static final long MinutesInWeek = SecondsInMinute * HoursInWeek;
    public static final long SecondsInHour = SecondsInMinute * MinutesInHour;
    public static final long SecondsInDay  = SecondsInMinute * MinutesInDay;
    public static final long SecondsInWeek = SecondsInMinute * MinutesInWeek;
    public static final long MillisecondsInMinute = MillisecondsInSecond * SecondsInMinute;
    public static final long MillisecondsInHour = MillisecondsInMinute * MinutesInHour;
    public static final long MillisecondsInDay  = MillisecondsInHour * HoursInDay;
    public static final long MillisecondsInWeek = MillisecondsInDay * DaysInWeek;

    private static final String Plural = "s";
    private static final String Blank = " ";
    /**
     * Each unit is the quotient of the next smaller one, with the remainder kept: 3,723,045 ms
     * gives 45 ms, 3 seconds, 2 minutes and 1 hour, written as 1 hour 2 minutes 3.045 seconds.
     */
    public static String elapsedTimeString(long elapsedMilliseconds) {
        long milliseconds = (elapsedMilliseconds % MillisecondsInSecond);
        long seconds = elapsedMilliseconds / MillisecondsInSecond;
        long minutes = (seconds / SecondsInMinute);
        seconds %= SecondsInMinute;
        long hours = (minutes / MinutesInHour);
        minutes %= MinutesInHour;
        long days = (hours / HoursInDay);
        hours %= HoursInDay;
        long weeks = (days / DaysInWeek);
        days %= DaysInWeek;
        StringBuffer time = new StringBuffer();
        if (weeks > 0) {
            time.append(formatNumber(weeks) + " week");
            if (weeks > 1) time.append(Plural);
        }
        if (days > 0) {
            if (time.length() > 0) time.append(Blank);
            time.append(formatNumber(days) + " day");
            if (days > 1) time.append(Plural);
        }
        if (hours > 0) {
            if (time.length() > 0) time.append(Blank);
            time.append(formatNumber(hours) + " hour");
            if (hours > 1) time.append(Plural);
        }
        if (minutes > 0) {
            if (time.length() > 0) time.append(Blank);
            time.append(formatNumber(minutes) + " minute");
            if (minutes > 1) time.append(Plural);
        }
        // Seconds appear when seconds or milliseconds are nonzero, or when nothing else was
        // written, so an input of 0 gives 0 seconds.
        if (seconds > 0 || (milliseconds > 0) || !(time.length() > 0)) {
            if (time.length() > 0) time.append(Blank);
            time.append(formatNumber(seconds));
            time.append(formatMilliseconds(milliseconds));
            time.append(" second");
            // Only a whole single second stays singular: 1000 ms gives 1 second, but 1500 ms gives
            // 1.500 seconds.
            if (seconds != 1 || (milliseconds > 0)) {
                time.append(Plural);
            }
        }
        return time.toString();
    }
    private final static String formatNumber(long number) {
        // Uses the default locale's grouping, so 1234 may print as 1,234.
        return NumberFormat.getInstance().format(number);
    }
    private final static String formatMilliseconds(long milliseconds) {
        StringBuffer time = new StringBuffer();
        if (milliseconds > 0) {
            time.append('.');
            // Pads to three digits: 5 becomes .005 and 45 becomes .045, while zero adds nothing.
            if (milliseconds < 100) {
                time.append('0');
            }
            if (milliseconds < 10) {
                time.append('0');
            }
            time.append(milliseconds);
        }
        return time.toString();
    }
}
