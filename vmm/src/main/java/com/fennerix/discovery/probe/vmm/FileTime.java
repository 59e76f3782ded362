/*
 * Converts Windows FILETIME values between hex strings, Unix-epoch milliseconds and Date, and
 * marks which attribute names may carry such values. A FILETIME counts 100-nanosecond ticks from
 * its own epoch. Conversion divides by the ticks per millisecond and then shifts by the gap
 * between the two epochs.
 */
package com.fennerix.discovery.probe.vmm;

import java.math.BigInteger;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class FileTime {
	public static Pattern fileTime = Pattern.compile("^0[0-9a-f]{15}$", Pattern.CASE_INSENSITIVE);

	static Set<String> possibleFileTimeAttributes;
	static {
		possibleFileTimeAttributes = new HashSet<String>();
		possibleFileTimeAttributes.add("InstalledOn");
	}

	/**
	 * Milliseconds between the FILETIME epoch and the Unix epoch.
	 */
	private static final long FILETIME_EPOCH_DIFF = 11644473600000L;
	/**
	 * One tick is 100 ns, so 10,000 ticks make one millisecond.
	 */
	private static final long FILETIME_ONE_MILLISECOND = 10 * 1000;

	public static Date fileTimeToDate(String dateString) {
		if (dateString == null) {
			return null;
		}
		Date tmp_date = null;
		try {
			// The string is parsed as hex through BigInteger, and longValue keeps the low 64 bits.
			// Any parse failure lands in the catch, and the method returns null.
			long filetimeVal = (new BigInteger(dateString, 16).longValue());

			long millis = filetimeToMillis(filetimeVal);

			GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			gc.clear();
			gc.setTimeInMillis(millis);
			tmp_date = gc.getTime();
		}
		catch (Exception e) {
			// not a parsable file time, return null
		}
		return tmp_date;
	}

	public static long filetimeToMillis(long filetime) {
		// Integer division drops sub-millisecond ticks, so millisToFiletime of the result can be
		// up to 9,999 ticks lower than the input.
		return (filetime / FILETIME_ONE_MILLISECOND) - FILETIME_EPOCH_DIFF;
	}

	/**
	 * True only for a listed attribute name whose value has the 16-hex-digit FILETIME shape.
	 */
	public static boolean isFileTime(String metricName, String value) {
		if (value != null && metricName != null && possibleFileTimeAttributes.contains(metricName) && fileTime.matcher(value).matches()) {
			return true;
		}
		return false;
	}

	public static long millisToFiletime(long millis) {
		return ((millis + FILETIME_EPOCH_DIFF) * FILETIME_ONE_MILLISECOND);
	}
}
