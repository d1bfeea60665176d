/*
 * Static helpers that format and parse dates with SimpleDateFormat and do day arithmetic with
 * Calendar, all in the device's default time zone and locale. Each call builds its own formatter,
 * so no formatter is shared between calls or threads. Parse and format failures are caught and
 * replaced by a per-method fallback: false, null, 0, an empty string or the current time.
 */
package com.cmcm.picks.down.util;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil
{
  public static final String DATEFORMAT1 = "yyyy-MM-dd HH:mm:ss";
  public static final String DATEFORMAT2 = "yyyy-MM-dd";
  public static final String DATEFORMAT3 = "HH:mm";
  public static final String DATEFORMAT4 = "HH:mm:ss";
  public static final String DATEFORMAT5 = "yyyyMMddHHmmss";
  private static final String DATEFORMAT6 = "yyyyMMdd";
  public static final String DATEFORMAT7 = "hh:mm";
  private static int count;
  
  public static String getNowFormatDate(String pattern)
  {
    return new SimpleDateFormat(pattern).format(new Date());
  }
  
  public static String getFormatDate(long time)
  {
    // Uses the same compact year-month-day layout as DATEFORMAT6, written out here as a literal.
    return new SimpleDateFormat("yyyyMMdd").format(new Date(time));
  }
  
  /**
   * Only reports whether parsing throws; SimpleDateFormat is lenient by default and parses a
   * leading prefix, so trailing text or out-of-range fields can still return true.
   */
  public static boolean isValidDate(String text, String pattern)
  {
    try
    {
      new SimpleDateFormat(pattern).parse(text);
      return true;
    }
    catch (Exception e) {}
    return false;
  }
  
  public static String formatLongTime(long time, String pattern)
  {
    return new SimpleDateFormat(pattern).format(new Date(time));
  }
  
  public static String formatDate(Date date, String pattern)
  {
    return new SimpleDateFormat(pattern).format(date);
  }
  
  public static Date getDateBefore(Date date, int days)
  {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    // Field 5 is Calendar.DAY_OF_MONTH; the lenient Calendar rolls a zero or negative day into
    // earlier months, e.g. March 2 minus 5 days gives day -3, which becomes February 25 in a
    // non-leap year.
    calendar.set(5, calendar.get(5) - days);
    return calendar.getTime();
  }
  
  public static Date timeCodeToDate(String text, String pattern)
  {
    try
    {
      // Returns null on failure, unlike stringToDate, which falls back to the current time.
      return new SimpleDateFormat(pattern).parse(text);
    }
    catch (Exception e) {}
    return null;
  }
  
  public static long dateToTime(String text)
  {
    try
    {
      return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text).getTime();
    }
    catch (Exception e) {}
    // 0 doubles as the failure value, so a caller cannot tell a parse error from the epoch itself.
    return 0L;
  }
  
  public static String dateToString(Date date)
  {
    try
    {
      return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
    catch (Exception e) {}
    return "";
  }
  
  private static long getTodayIntevalDays(String text)
  {
    try
    {
      if (TextUtils.isEmpty(text)) {
        return 0L;
      }
      Date now = new Date();
      Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
      // Whole days elapsed, truncated toward zero: a time 36 hours ago gives 1, and a future time
      // gives a negative count.
      return (now.getTime() - date.getTime()) / 86400000L;
    }
    catch (Exception e) {}
    return 0L;
  }
  
  public static long getTodayIntevalDays(String text, String pattern)
  {
    try
    {
      if (TextUtils.isEmpty(text)) {
        return 0L;
      }
      Date now = new Date();
      Date date = new SimpleDateFormat(pattern).parse(text);
      // Same arithmetic as the private overload, but with a caller-chosen pattern; an empty text
      // or a parse failure gives 0.
      return (now.getTime() - date.getTime()) / 86400000L;
    }
    catch (Exception e) {}
    return 0L;
  }
  
  public static boolean moreNDays(String text, int days)
  {
    // Uses the private overload, so text must be in the yyyy-MM-dd HH:mm:ss layout; abs makes past
    // and future times count alike, and unparsable text yields 0, which is false for any positive
    // days.
    long interval = Math.abs(getTodayIntevalDays(text));
    return interval >= days;
  }
  
  public static boolean isDaysPassed(long startTime, long endTime, int days)
  {
    Calendar startCalendar = Calendar.getInstance();
    startCalendar.setTimeInMillis(startTime);
    Calendar endCalendar = Calendar.getInstance();
    endCalendar.setTimeInMillis(endTime);
    // Field 6 is DAY_OF_YEAR and field 1 is YEAR; add() carries across year ends, e.g. December 30
    // plus 3 becomes January 2 of the next year.
    startCalendar.add(6, days);
    if (startCalendar.get(1) == endCalendar.get(1)) {
      // Compares calendar days only, ignoring time of day: with the shifted start on day 2 and the
      // end on day 1 of the same year, 1 - 2 is negative, so false.
      return endCalendar.get(6) - startCalendar.get(6) >= 0;
    }
    return startCalendar.get(1) < endCalendar.get(1);
  }
  
  public static Date stringToDate(String text, String pattern)
  {
    try
    {
      return new SimpleDateFormat(pattern).parse(text);
    }
    catch (Exception e) {}
    // Falls back to the current time rather than null, so callers never need a null check.
    return new Date();
  }
  
  public static boolean isToday(long time)
  {
    Calendar calendar = Calendar.getInstance();
    // Reads day-of-year (field 6) before the calendar is moved to the given time; the year field
    // is not compared.
    int today = calendar.get(6);
    calendar.setTimeInMillis(time);
    return calendar.get(6) == today;
  }
  
  public static boolean isWeekEnd()
  {
    int dayOfWeek = Calendar.getInstance().get(7);
    // Field 7 is DAY_OF_WEEK, where 7 is Saturday and 1 is Sunday.
    return (dayOfWeek == 7) || (dayOfWeek == 1);
  }
  
  public static long getTodaySrcLocal()
  {
    Calendar calendar = Calendar.getInstance();
    // HOUR (10) is the 12-hour field; clearing it together with MINUTE, SECOND, MILLISECOND and
    // then AM_PM (9) to AM yields local midnight at the start of today.
    calendar.set(10, 0);
    calendar.set(12, 0);
    calendar.set(13, 0);
    calendar.set(14, 0);
    calendar.set(9, 0);
    return calendar.getTimeInMillis();
  }
  
  public static long getNextDayStartTick()
  {
    Calendar calendar = Calendar.getInstance();
    calendar.set(10, 0);
    calendar.set(12, 0);
    calendar.set(13, 0);
    calendar.set(14, 0);
    calendar.set(9, 0);
    // Adds a fixed 24 hours to today's local midnight, so on a daylight-saving change day the
    // result is an hour off the next midnight.
    return calendar.getTimeInMillis() + 86400000L;
  }
}
