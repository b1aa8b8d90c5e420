/*
 * Converts epoch milliseconds into Asia/Tokyo calendar terms: yyyyMMdd strings, the end of a day,
 * or the end of a reset window counted in days, hours or ten-minute slots. The comparison methods
 * pass both timestamps through these helpers and report whether the compared time lands in an
 * earlier day or window. Most methods print the stack trace and return a default on an exception.
 */
package jp.elbeza.cap.internal.misc;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class CapTimeUtil {
	
	public static String getJapaneseTimeYYYYMMDD(long timeMSec) {
		String rc = "00000000";
		try {
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
			cal.setTimeInMillis(timeMSec);
			// Calendar.MONTH is zero based, hence the +1, so a month index of 0 formats as 01.
			rc = String.format(Locale.US, "%4d%02d%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rc;
	}
	
	
	public static boolean isOlderThanJapaneseCurrentDay(long currentTimeMSec, long compareTimeMSec) {
		boolean rc = false;
		try {
			// Fixed-width yyyyMMdd values compare as integers in date order, so only an earlier
			// Tokyo date gives true.
			rc = Integer.valueOf(getJapaneseTimeYYYYMMDD(compareTimeMSec)) < Integer.valueOf(getJapaneseTimeYYYYMMDD(currentTimeMSec));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rc;
	}
	
	public static boolean isOlderThanJapaneseByIntervalTime(long currentTimeMSec, long compareTimeMSec, long resetIntervalTimeMSec) {
		boolean rc = false;
		try {
			// Dividing by 1000 drops milliseconds, which Calendar.set leaves at their value from
			// when the calendar was created. Two times in the same window then compare equal.
			long compareTimeAllowed = getLastestTimeSecOfJapaneseIntervalTime(compareTimeMSec, resetIntervalTimeMSec) / 1000;
			long currentTimeAllowed = getLastestTimeSecOfJapaneseIntervalTime(currentTimeMSec, resetIntervalTimeMSec) / 1000;
			
			CapLogUtil.debugLog("CapTimeUtil.isOlderThanJapaneseByIntervalTime currentTimeMSec: " + currentTimeMSec + ", compareTimeMSec: " + compareTimeMSec + ", calcCompareLimitTimeSec: " + compareTimeAllowed + ", calcCurrentLimitTimeSec: " + currentTimeAllowed + ", resetIntervalTimeMSec: " + resetIntervalTimeMSec);
			
			rc = compareTimeAllowed < currentTimeAllowed;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rc;
	}
	
	public static long getTimeMSecAddingDay(long timeMSec, int offsetDay) {
		// offsetDay * 86400 is still computed as an int and only the final 1000L step is long, so
		// results stay exact only while the absolute value of offsetDay is below 24856.
		return getTimeMsecAddingTimeMSec(timeMSec, offsetDay * 60 * 60 * 24 * 1000L);
	}
	
	public enum INTERVAL_UNIT {
		PER_DAY,
		PER_HOUR,
		/**
		 * PER_MINUTE works in ten-minute slots, not single minutes.
		 */
		PER_MINUTE
	}
	
	private static Calendar getCalculatedCalendarByAddingUnit(long timeMSec, INTERVAL_UNIT unit) {
		TimeZone timeZoneJapan = TimeZone.getTimeZone("Asia/Tokyo");
		Calendar calendarSrc = Calendar.getInstance(timeZoneJapan);
		Calendar calendarDst = Calendar.getInstance(timeZoneJapan);
		
		calendarSrc.setTimeInMillis(timeMSec);
 		
		int year = calendarSrc.get(Calendar.YEAR);
		int month = calendarSrc.get(Calendar.MONTH);
		int day = calendarSrc.get(Calendar.DAY_OF_MONTH);

		int hour = calendarSrc.get(Calendar.HOUR_OF_DAY);
		int minute = calendarSrc.get(Calendar.MINUTE);
		

		switch (unit) {
		case PER_MINUTE: {
			// Moves to the last minute of the ten-minute slot, so minute 37 becomes 39, giving
			// hh:39:59.
			minute = minute / 10 * 10 + 9;
			calendarDst.set(year, month, day, hour, minute, 59);
			break;
		}
		case PER_HOUR:
			calendarDst.set(year, month, day, hour, 59, 59);
			break;
		case PER_DAY:
		default:
			calendarDst.set(year, month, day, 23, 59, 59);
			break;
		}
		return calendarDst;
	}
	
	public static long getLastestTimeSecOfJapaneseIntervalTime(long timeMSec, long resetIntervalTimeMSec) {
		long rc = timeMSec;
		try {
			Calendar calendar;
			// The largest unit that fits the interval is chosen, the time moves ahead by the whole
			// units counted minus one, and then that unit's end is taken. Three days adds two days
			// and ends at 23:59:59; 25 minutes counts two slots, so 12:37 becomes 12:47 and ends
			// at 12:49:59.
			if (resetIntervalTimeMSec >= 1000 * 60 * 60 * 24) {
				calendar = getCalculatedCalendarByAddingUnit(timeMSec + 1000L * 60 * 60 * 24 * (Math.max((int)(resetIntervalTimeMSec / (1000L * 60 * 60 * 24)), 1) - 1), INTERVAL_UNIT.PER_DAY);
			} else if (resetIntervalTimeMSec >= 1000 * 60 * 60) {
				calendar = getCalculatedCalendarByAddingUnit(timeMSec + 1000L * 60 * 60 * (Math.max((int)(resetIntervalTimeMSec / (1000L * 60 * 60)), 1) - 1), INTERVAL_UNIT.PER_HOUR);
			} else {
				calendar = getCalculatedCalendarByAddingUnit(timeMSec + 1000L * 60 * 10 * (Math.max((int)(resetIntervalTimeMSec / (1000L * 60 * 10)), 1) - 1), INTERVAL_UNIT.PER_MINUTE);
			}
			// The result is in milliseconds despite the method name; on an exception the input
			// time is returned unchanged.
			rc = calendar.getTimeInMillis();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rc;
	}
	
	public static long getLastestTimeSecOfJapaneseDay(long timeMSec) {
		long rc = timeMSec;
		try {
			TimeZone timeZoneJapan = TimeZone.getTimeZone("Asia/Tokyo");
			Calendar calendarSrc = Calendar.getInstance(timeZoneJapan);
			calendarSrc.setTimeInMillis(timeMSec);
	 		int year = calendarSrc.get(Calendar.YEAR);
			int month = calendarSrc.get(Calendar.MONTH) + 1;
			int day = calendarSrc.get(Calendar.DAY_OF_MONTH);
			Calendar calendarDst = Calendar.getInstance(timeZoneJapan);
			calendarDst.set(year, month - 1, day, 23, 59, 59);
			rc = calendarDst.getTimeInMillis();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rc;
	}
	
	public static long getTimeMsecAddingTimeMSec(long timeMSec, long offsetTimeMSec) {
		return timeMSec + offsetTimeMSec;
	}
	
}
