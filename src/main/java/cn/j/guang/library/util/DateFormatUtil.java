/*
 * Formats dates for display and reads the current time in several units. The formatter fields are
 * static and shared, built with the default locale and time zone. formatRelativeTime sorts the age
 * of a date into just now, minutes, hours or days, and otherwise falls back to a month-day or
 * year-month pattern. The same-day checks compare compact yyyyMMdd strings.
 */
package cn.j.guang.library.util;

import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期格式化工具
 */
public class DateFormatUtil {

	private static final DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private static final DateFormat compactDateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	private static final DateFormat compactDateFormat = new SimpleDateFormat("yyyyMMdd");
	private static final DateFormat minuteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	// 显示到分钟
	private static final DateFormat shortDateTimeFormat = new SimpleDateFormat("MM-dd HH:mm");
	// 斜杆分割月日
	private static final DateFormat slashDateTimeFormat = new SimpleDateFormat("MM/dd HH:mm");
	// 显示到分钟
	private static final DateFormat timeFormat = new SimpleDateFormat("HH:mm");
	// 显示分秒
	private static final DateFormat durationFormat = new SimpleDateFormat("mm:ss");
	// 带Z的格式
	private static final DateFormat isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	private static final DateFormat chineseMonthDayTimeFormat = new SimpleDateFormat("MM月dd日 HH:mm");
	private static final DateFormat weekdayFormat = new SimpleDateFormat("E");
	// 显示到星期
	private static final DateFormat weekdayDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd E HH:mm");

	/**
	 * 例如:12:11 01月01日 2014年
	 */
	private static final DateFormat chineseFullDateTimeFormat = new SimpleDateFormat("HH:mm MM月dd日 yyyy年");

	/**
	 * 例如:01月01日
	 */
	private static final DateFormat chineseMonthDayFormat = new SimpleDateFormat("MM月dd日");

	/**
	 * 将时间转换为相对时间
	 * 
	 * @return 将时间的描述
	 */
	public static String formatRelativeTime(Date date) {
		// A null date is treated as now, which yields "刚刚".
		if (date == null) {
			date = new Date();
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月");
		SimpleDateFormat sdf2 = new SimpleDateFormat("MM月dd日");
		long dateMilles = date.getTime();
		dateMilles = dateMilles / 1000;
		long currentTimeMillis = System.currentTimeMillis();
		currentTimeMillis = currentTimeMillis / 1000;
		// Both times are truncated to whole seconds first; a date in the future gives a negative
		// value and so also lands in the first bucket.
		long seconds = currentTimeMillis - dateMilles;
		Calendar calendar = Calendar.getInstance();
		int currentYear = calendar.get(Calendar.YEAR);
		calendar.setTime(date);
		int year = calendar.get(Calendar.YEAR);
		try {
			if (seconds <= 60) { // 1分钟之内
				return "刚刚";
			} else if (seconds <= 60 * 60) { // 1小时之内
				return seconds / 60 + "分钟前";
			} else if (seconds <= 60 * 60 * 24) { // 24个小时
				return seconds / 60 / 60 + "小时前";
			} else if (seconds <= 60 * 60 * 24 * 30) { // 30天
				return seconds / 60 / 60 / 24 + "天前";
			} else {
				// Past 30 days, a date in the current calendar year shows month and day; any other
				// year, or an exception in the buckets, falls through to the year-month pattern.
				if (currentYear == year) {
					return sdf2.format(date);
				}
			}
		} catch (Exception e) {
			Log.e("fromNow", e.getMessage());
		}
		return sdf.format(date);

	}

	public static int currentUnixSeconds() {
		// The cast to int keeps seconds since the epoch in 32 bits.
		return (int) (System.currentTimeMillis() / 1000);
	}

	public static String getTimeZoneOffset() {
		// The "Z" pattern gives the default zone's current offset as a sign plus four digits, e.g.
		// "+0800"; Locale.US keeps the digits ASCII.
		return new SimpleDateFormat("Z", Locale.US).format(new Date());
	}

	public static String formatDate(Date date) {
		return dateFormat.format(date);
	}

	public static String formatCompactDate(Date date) {
		// Returns "" for null so the same-day checks can compare results without a null check.
		if (date == null) {
			return "";
		}
		return compactDateFormat.format(date);
	}

	public static boolean isSameDayAsToday(long time) {
		String today = formatCompactDate(new Date());
		String other = formatCompactDate(new Date(time));
		// Compares calendar days in the default time zone, not a 24-hour window: 23:59 and 00:01
		// of the next day count as different days.
		return today.equals(other);
	}

	public static boolean isSameDay(long time1, long time2) {
		String day1 = formatCompactDate(new Date(time1));
		String day2 = formatCompactDate(new Date(time2));
		return day1.equals(day2);
	}

	/**
	 * 取得当前时间的毫秒数
	 */
	public static long getCurrentMillis() {
		Date date = new Date();
		return date.getTime();
	}

	/**
	 * 取得当前时间的秒数
	 * 
	 * @return 加0.5秒作为四舍五入
	 */
	public static long getRoundedUnixSeconds() {
		// Adding 500 ms rounds to the nearest second: 1499 ms gives 1999 / 1000 = 1, while 1500 ms
		// gives 2000 / 1000 = 2.
		return (System.currentTimeMillis() + 500) / 1000;
	}
}
