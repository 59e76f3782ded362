/*
 * Static helpers that turn raw database values into usable ones: packed numeric dates and times
 * into epoch milliseconds, size strings with binary unit suffixes into byte counts, and byte
 * arrays into hex literals. A fixed-width text dump of a ResultTable is also provided. The two
 * regex patterns and the multiplier map are shared public static state read by
 * stringWithSuffixToLong, and the map is filled once in the static initializer.
 */
package com.fennerix.discovery.probe.veeam;

import com.fennerix.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLUtil {


	public static Pattern numberPattern = Pattern.compile("(^[0-9\\.\\,]+).*");
	public static Pattern suffixPattern = Pattern.compile("^[0-9\\.\\,]+\\s?([KMGTP]{1}).*");
	/**
	 * Keyed by the captured suffix letter. The null key maps to 1, so a plain number without a
	 * suffix needs no special case. All multipliers are powers of 1024.
	 */
	public static Map<String, Long> multipeMap = new HashMap<String, Long>();

	static {
		multipeMap.put(null, 1l);
		multipeMap.put("K", 1024l); // kilo
		multipeMap.put("M", 1024l * 1024); // mega
		multipeMap.put("G", 1024l * 1024 * 1024); // giga
		multipeMap.put("T", 1024l * 1024 * 1024 * 1024); // tera
		multipeMap.put("P", 1024l * 1024 * 1024 * 1024 * 1024); // peta
		
	}

	/**
	 * The date is packed as yyyyMMdd and the time as HHmmss, and each is split by integer
	 * division. For example, time 143005 gives hour 14, a rest of 3005, minute 30 and second 5. A
	 * null date or time leaves its fields at zero, and month 0 is not shifted below zero. The
	 * Calendar resolves the fields in the default time zone.
	 */
	public static long dateAndTimeToTimeStamp(Long date, Long time) {
		Long year = 0l;
		Long month = 0l;
		Long day = 0l;
		Long hour = 0l;
		Long minute = 0l;
		Long seconds = 0l;

		Calendar calendar = Calendar.getInstance();

		if (date != null) {
			year = date / 10000l;
			Long rest = date - (year * 10000l);
			month = rest / 100l;
			day = rest - (month * 100l);
		}
		
		if (time != null) {
			hour = time / 10000l;
			Long rest = time - (hour * 10000l);
			minute = rest / 100l;
			seconds = rest - (minute * 100l);
		}
		
		// Veeam stores months in a one-index way, but java obj needs zero index!
		calendar.set(year.intValue(),
				month > 0 ? month.intValue() - 1 : 0, 
				day.intValue(),
				hour.intValue(),
				minute.intValue(),
				seconds.intValue());
		return calendar.getTimeInMillis();
	}

	
	/**
	 * For example, "Name" becomes "name"; null and "" are returned unchanged.
	 */
	public static String lowerCaseFirstChar(String fromString) {
		if (! (fromString == null || fromString.isEmpty())) {
			return fromString.substring(0, 1).toLowerCase() + fromString.substring(1);
		}
		return fromString;
	}


	/**
	 * Boolean.parseBoolean does not throw, so the default applies only when the property is unset.
	 * Any value other than "true", in any case, yields false.
	 */
	public static boolean getSystemPropertyBoolean(final String name, final boolean dflt) {
		final String value = System.getProperty(name);
		if (value == null)
			return dflt;

		try {
			return Boolean.parseBoolean(value);
		} catch (final Exception unused) {
			return dflt;
		}
	}


	/**
	 * Commas become dots before matching, so "1,5 k" becomes "1.5 K". numberPattern captures 1.5
	 * and suffixPattern captures K, giving 1.5 × 1024 = 1536. Without a suffix the null key
	 * multiplies by 1. Input that does not start with a digit, dot or comma logs a warning and
	 * returns null. The long cast truncates the product toward zero.
	 */
	public static Long stringWithSuffixToLong(String string) {
		if(string == null) {
			return null;
		}
		string = string.toUpperCase().replace(",", ".");
		Double amount = null;
		String prefix = null;
		Matcher numberMatcher = numberPattern.matcher(string);
		if(numberMatcher.matches()) {
			amount = Double.parseDouble(numberMatcher.group(1));
		}
		
		Matcher prefixMatcher = suffixPattern.matcher(string);
		if(prefixMatcher.matches()) {
			prefix = prefixMatcher.group(1);
		}
		if(amount != null) {
			return (long)(amount * multipeMap.get(prefix));
		}
		LoggerFactory.getLogger(SQLUtil.class).warn("Unhandled: "+string);
		return null;
	}

	/**
	 * Each byte becomes two uppercase hex digits read as unsigned, so {10, -1} gives "0x0AFF"; an
	 * empty array gives "0x".
	 */
	public static String byteArrayToString(byte[] bytes) {
		if(bytes == null) return null;
		String hex = "";

		try{
			for (int i = 0; i < bytes.length; i++) {
				hex += String.format("%02X", bytes[i]);
			}
			return "0x"+hex.trim();
		}catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * Makes two passes over the rows. The first sets each column's width to the longest of its
	 * header and non-null values, capped at 50. The second pads every cell to that width,
	 * separated by tabs, one row per line after the header line. Null cells print as "null", and
	 * longer values are cut to 47 characters plus "...", so they fill exactly 50.
	 */
	public static String toString(ResultTable table) {
		int MAX_COLUMN_SIZE = 50;
		
		String header = "";
		List<String> columns = table.getColumnNames();
		List<Integer> leftPad = new ArrayList<Integer>(columns.size());
		for(int columnNumber = 0; columnNumber < columns.size(); columnNumber++) {
			leftPad.add(columnNumber, Math.min(MAX_COLUMN_SIZE, columns.get(columnNumber).length()));
		}
		
		for(ResultTableRow r : table.getRows()) {
			for(int columnNumber = 0; columnNumber < columns.size(); columnNumber++) {
				Object o = r.getObject(columnNumber);
				if(o == null) {
					continue;
				}
				int columnLength = Math.min(MAX_COLUMN_SIZE, o.toString().length());
				Integer currentBiggestLength = leftPad.get(columnNumber);
				if(currentBiggestLength == null || columnLength > currentBiggestLength) {
					leftPad.set(columnNumber, columnLength);
				}
			}
		}
		
		for(int columnNumber = 0; columnNumber < columns.size(); columnNumber++) {
			int currentLength = leftPad.get(columnNumber);
			header += String.format("%-" + currentLength + "s\t", columns.get(columnNumber));
		}
	
		header += "\n";

		for(ResultTableRow r : table.getRows()) {
			for(int columnNumber = 0; columnNumber < columns.size(); columnNumber++) {
				int currentLength = leftPad.get(columnNumber);
				Object object = r.getObject(columnNumber);
				String value;
				if(object != null) {
					value = object.toString();
				}else {
					value = "null";
				}
				if(value.length() > MAX_COLUMN_SIZE) {
					value = value.substring(0, MAX_COLUMN_SIZE - 3) + "...";
				}
				header += String.format("%-" + currentLength + "s\t", value);
			}
			header += "\n";

		}
		return header;
	}
	
}
