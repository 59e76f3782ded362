/*
 * Static helpers for the SQL Server probe. They turn packed decimal dates and times (yyyymmdd,
 * hhmmss) into epoch milliseconds or seconds, and result rows into column-keyed maps. They also
 * turn size strings with K/M/G/T suffixes into byte counts, and byte arrays into hex text. The
 * only shared state is the two patterns and the suffix-multiplier table, all built once when the
 * class loads. On bad input, most of these methods return null or an empty result rather than
 * throwing.
 */
package com.fennerix.discovery.probe.mssql;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.AssociationClass;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLUtil {
	/**
	 * Captures the leading run of digits, dots and commas and ignores the rest, so "12.5 GB"
	 * yields "12.5".
	 */
	public static Pattern numberPattern = Pattern.compile("(^[0-9\\.\\,]+).*");

	/**
	 * Captures a single K, M, G, T or P letter after the number, with at most one space before it,
	 * so "12.5 GB" yields "G".
	 */
	public static Pattern suffixPattern = Pattern.compile("^[0-9\\.\\,]+\\s?([KMGTP]{1}).*");

	/**
	 * Multipliers keyed by suffix letter. The null key maps to 1, so a number that suffixPattern
	 * finds no suffix for is used unchanged.
	 */
	public static Map<String, Long> multipeMap = new HashMap<String, Long>();
	static {
		multipeMap.put(null, 1L);
		multipeMap.put("K", 1L * 1024);// 1,024
		multipeMap.put("M", 1L * 1024 * 1024);// 1,048,576
		multipeMap.put("G", 1L * 1024 * 1024 * 1024);// 1,073,741,824
		multipeMap.put("T", 1L * 1024 * 1024 * 1024 * 1024);// 1,099,511,627,776
		multipeMap.put("P", 0L);
	}

	/**
	 * Splits the packed date with /10000 and /100 into year, month and day, and splits the time
	 * the same way: time 93005 gives h=9, mi=30, s=5. A null date or time leaves its three fields
	 * at 0.
	 */
	public static long dateAndTimeToTimeStamp(Helper helper, Long date, Long time) {
		Long y = 0L;
		Long m = 0L;
		Long d = 0L;

		Long h = 0L;
		Long mi = 0L;
		Long s = 0L;

		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// Clearing zeroes the milliseconds and any fields that set() does not touch.
		c.clear();

		if (date != null) {
			y = date / 10000;
			Long tmp = date - (y * 10000L);
			m = tmp / 100L;
			d = tmp - (m * 100);
		}

		if (time != null) {
			h = time / 10000;
			Long tmp = time - (h * 10000L);
			mi = tmp / 100L;
			s = tmp - (mi * 100);
		}

		// Calendar months are zero-based, so m is decremented, but an m of 0 is passed as 0 rather
		// than -1.
		c.set(y.intValue(), m > 0 ? m.intValue() - 1 : 0, d.intValue(), h.intValue(), mi.intValue(), s.intValue());

		// The calendar was filled in GMT, so the helper's offset, read as minutes (times 60000
		// ms), is subtracted. A null offset leaves the GMT value.
		return c.getTimeInMillis() - (helper.getUtcOffSet() != null ? helper.getUtcOffSet() * 60000L : 0);
	}

	public static String lowerCaseFirstChar(String str) {
		if (str == null || str.isEmpty()) {
			return str;
		}

		return str.substring(0, 1).toLowerCase() + str.substring(1);
	}

	/**
	 * Returns an insertion-ordered map from column name (first letter lowercased) to value.
	 * Columns whose value is null are left out. A null table or a row at or past the row count
	 * gives an empty map. A SQLException stops the loop, is logged, and the entries gathered so
	 * far are returned.
	 */
	public static Map<String, Object> rowToMap(ResultTable table, int row) {
		Map<String, Object> map = new LinkedHashMap<>();
		if (table != null && row < table.getRowCount()) {
			ResultTableRow tr = table.getRow(row);
			try {
				for (int i = 0; i < table.getMetaData().getColumnCount(); i++) {

					Object o = tr.getObjectAsPrefferedType(i);

					if (o != null) {
						map.put(lowerCaseFirstChar(table.getColumnName(i)), o);
					}
				}
			} catch (SQLException e) {
				LoggerFactory.getLogger(SQLUtil.class).error("Faild to generate map", e);
			}
		}

		return map;
	}

	/**
	 * An unset property gives defaultValue. Any set value other than "true" (ignoring case) gives
	 * false.
	 */
	public static boolean getSystemPropertyBoolean(String name, boolean defaultValue) {
		String systemProperty = System.getProperty(name);

		if (systemProperty == null) {
			return defaultValue;
		}

		try {
			return Boolean.parseBoolean(systemProperty);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Example: "1,5 k" becomes "1.5 K", so number 1.5 and suffix K give 1.5 * 1024 = 1536. Input
	 * that does not start with a digit, dot or comma logs a warning and returns null.
	 */
	public static Long stringWithSuffixToLong(String in) {
		if (in == null) {
			return null;
		}

		in = in.toUpperCase(); // Just in case a suffix is on e.g. "k"
		in = in.replace(",", "."); // Just in case we use comma as seperator in (some) locales

		Double number = null;
		String suffix = null;

		Matcher m = numberPattern.matcher(in);
		if (m.matches()) {
			number = Double.parseDouble(m.group(1));
		}

		m = suffixPattern.matcher(in);
		if (m.matches()) {
			suffix = m.group(1);
		}

		if (number != null) {
			// longValue truncates any fraction, so "1.7" gives 1.
			return ((Double) (number * multipeMap.get(suffix))).longValue();
		} else {
			LoggerFactory.getLogger(SQLUtil.class).warn("Unhandled: " + in);
		}
		return null; // Failed
	}

	/**
	 * Returns true if any association of a has b as its other end. A null associationClass accepts
	 * any association type; otherwise the class must match exactly, not as a subclass.
	 */
	public static boolean doesAssocExist(ManagedElement a, ManagedElement b,
			Class<? extends AssociationClass> associationClass) {
		for (AssociationClass association : a.getAssociations()) {
			if ((associationClass == null || associationClass.equals(association.getClass()))
					&& Objects.equals(association.getOtherEnd(a), b)) {
				return true;
			}
		}

		return false;
	}

	public static Long durationToSeconds(Object o) {
		// Converts a number on the form HHMMSS to seconds

		if (o == null) {
			return null;
		}

		String s = null;
		if (o instanceof String) {
			s = (String) o;
		} else {
			s = "" + o;
		}

		try {
			// Used only as a numeric check; the parsed value is discarded.
			Long.parseLong(s);
		} catch (Exception e) {
			return null;
		}

		// Left-pads so 13005 becomes "013005", which is 1 h, 30 min, 5 s = 5405 seconds.
		while (s.length() < 6) {
			s = "0" + s;
		}

		try {
			Long h = Long.parseLong(s.substring(0, 2));
			Long m = Long.parseLong(s.substring(2, 4));
			Long sec = Long.parseLong(s.substring(4, 6));

			return sec + (m * 60) + (h * 3600);
		} catch (Exception e) {
			// Failed
		}

		return null;
	}

	/**
	 * Each byte becomes two uppercase hex digits behind "0x": bytes 10 and -1 give "0x0AFF". An
	 * empty array gives "0x".
	 */
	public static String byteArrayToString(byte[] array) {
		if (array == null) {
			return null;
		}

		String result = "";
		try {
			for (int i = 0; i < array.length; i++) {
				result += String.format("%02X", array[i]);
			}
			result = "0x" + result.trim();
		} catch (Exception e) {
			return null;
		}

		return result;
	}
}
