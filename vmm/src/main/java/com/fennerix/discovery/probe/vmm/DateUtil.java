/*
 * Recognizes and parses date strings in several textual formats, each held as a DateFormatter
 * constant wrapping its own DateConverter. A formatter's parseString runs its converter and then
 * turns dates outside a year window into null, by default from 2000 to one year past the current
 * year. getDateDateFormatter tries the constants in declaration order against a list of sample
 * strings and returns the first one that parses every non-blank sample. The order of the constants
 * therefore decides which format wins when several fit.
 */
package com.fennerix.discovery.probe.vmm;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateUtil {
	public static interface DateConverter {
		Date getDate(String string) throws Exception;
	}

	public static enum DateFormatter {
		WMIDate(new DateConverter() {
			// The groups are year, month, day, hour, minute, second, fraction digits and a signed
			// offset in minutes, as in 20131015153128.000000+060.
			Pattern patternWmiDate = Pattern.compile("^([0-9]{4})([0-9]{2})([0-9]{2})([0-9]{2})([0-9]{2})([0-9]{2})\\.([0-9]+)([+-]{1}[0-9]+)$");

			@Override
			public Date getDate(String dateString) throws Exception {
				Matcher matcher = patternWmiDate.matcher(dateString);
				if (matcher.matches()) {
					int year = Integer.parseInt(matcher.group(1));
					int month = Integer.parseInt(matcher.group(2));
					int day = Integer.parseInt(matcher.group(3));
					int hour = Integer.parseInt(matcher.group(4));
					int minute = Integer.parseInt(matcher.group(5));
					int second = Integer.parseInt(matcher.group(6));
					int milli = Integer.parseInt(matcher.group(7));
					// The plus sign is stripped and a minus is kept, so +060 gives 60 and -300
					// gives -300.
					int offsetMinutes = Integer.parseInt(matcher.group(8).replace("+", ""));

					// The fields are set in UTC and the offset is subtracted afterwards, so 15:31
					// with +060 yields 14:31 UTC.
					GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
					gc.clear();
					gc.set(year, (month - 1), day, hour, minute, second);

					if (milli > 0) {
						gc.add(Calendar.MILLISECOND, milli / 1000); // add milli seconds
					}
					gc.add(Calendar.MINUTE, -offsetMinutes); // add offset

					return gc.getTime();
				}

				// Throwing on a non-matching string makes getDateDateFormatter count this format
				// as failed for that sample.
				throw new IllegalArgumentException("Not a valid file wmi date string");
			}

		}),

		// 2013-10-15 15:31:28
		YYYYMMDDHHMMSS(new DateConverter() {
			@Override
			public Date getDate(String dateString) throws Exception {
				// A new SimpleDateFormat is built on each call because the class is not
				// thread-safe. This lenient format parses from the start of the string and ignores
				// any trailing text.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				return format.parse(dateString);
			}
		}),

		// 20130506
		YYYYMMDD(new DateConverter() {
			@Override
			public Date getDate(String dateString) throws Exception {
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
				// Strict parsing together with the end-position check below rejects impossible
				// dates such as 20131340 and longer strings such as 2013050612.
				format.setLenient(false);
				ParsePosition pos = new ParsePosition(0);
				Date date = format.parse(dateString, pos);
				if (date == null || pos.getIndex() != dateString.length()) {
					throw new IllegalArgumentException("Not a valid yyyyMMdd date string");
				}
				return date;
			}
		}),

		// 05/07/2013
		MMDDYYYYSlashed(new DateConverter() {
			@Override
			public Date getDate(String dateString) throws Exception {
				SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
				return format.parse(dateString);
			}
		}),

		FILETIME(new DateConverter() {
			@Override
			public Date getDate(String dateString) throws Exception {
				// Only 16 hex digits with a leading zero reach the conversion. fileTimeToDate can
				// still return null, and parseString passes that null through.
				if (FileTime.fileTime.matcher(dateString).matches()) {
					return FileTime.fileTimeToDate(dateString);
				}
				throw new IllegalArgumentException("Not a valid file time string");
			}
		})

		;

		private DateUtil.DateConverter converter;

		DateFormatter(DateConverter converter) {
			this.converter = converter;
		}

		public DateConverter getDateConverter() {
			return converter;
		}

		/**
		 * The default window uses maxYear = current year + 1, so dates up to the end of next year
		 * are kept.
		 */
		public Date parseString(String string) throws Exception {
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			cal.add(Calendar.YEAR, 1);

			return parseString(string, 2000, cal.get(Calendar.YEAR));

		}

		/**
		 * Either bound may be null to skip that side. An out-of-range date gives null rather than
		 * an exception, so getDateDateFormatter still counts such a sample as parsed.
		 */
		public Date parseString(String string, Integer minYear, Integer maxYear) throws Exception {
			Date date = converter.getDate(string);

			// do sanity check on given dates (constrain to range)
			if (date != null && (minYear != null || maxYear != null)) {
				Calendar cal = Calendar.getInstance();
				// 1900 is not valid
				if (minYear != null) {
					cal.clear();
					cal.set(minYear, 1, 1);
					// The lower bound is exclusive: a date equal to the computed instant is also
					// dropped.
					if (!date.after(cal.getTime())) {
						date = null;
					}
				}
				// 2400 is not valid
				if (date != null && maxYear != null) {
					cal.clear();
					cal.set(maxYear, 1, 1);
					// Adding one year makes the range cover maxYear itself; a date at or after
					// that instant is dropped.
					cal.add(Calendar.YEAR, 1);
					if (!date.before(cal.getTime())) {
						date = null;
					}
				}
			}

			return date;
		}
	}

	/**
	 * Null and blank samples are skipped, so an empty or all-blank list returns the first
	 * constant, WMIDate. The method returns null only when every formatter throws on some sample.
	 */
	public static DateFormatter getDateDateFormatter(List<String> examples) {
		for (final DateFormatter formatter : DateFormatter.values()) {
			boolean format_failed = false;
			for (String testDateString : examples) {
				if (testDateString != null && !testDateString.trim().isEmpty()) {
					try {
						formatter.parseString(testDateString);
					}
					catch (Exception e) {
						format_failed = true;
						break;
					}
				}
			}
			if (!format_failed) {
				return formatter;
			}
		}
		return null;
	}
}
