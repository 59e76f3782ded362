/*
 * Static helpers for the SCCM SQL probe: packed date and time numbers become epoch milliseconds,
 * and size strings with a unit letter become byte counts. They also look up associations between
 * managed elements, turn byte arrays into hex text and lay out a ResultTable as text. Only
 * stringWithSuffixToLong uses the shared patterns and the multiplier map.
 */
package com.fennerix.discovery.probe.sccm;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.AssociationClass;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLUtil {
	
	/**
	 * matches() needs the whole string to match, hence the trailing .*.
	 */
	public static Pattern numberPattern = Pattern.compile("(^[0-9\\.\\,]+).*");
	/**
	 * One optional space may sit between the number and the unit, so "12 KB" gives K; a number
	 * with no unit letter gives no match.
	 */
	public static Pattern suffixPattern = Pattern.compile("^[0-9\\.\\,]+\\s?([KMGTP]{1}).*");
	/**
	 * The null key, which HashMap allows, gives a factor of 1 for a number that has no unit.
	 */
	public static Map<String, Long> multipeMap = new HashMap<>(); 
	static {
		multipeMap.put(null, 1l);
		multipeMap.put("K", 1024l);
		multipeMap.put("M", 1024l * 1024);
		multipeMap.put("G", 1024l * 1024 * 1024);
		multipeMap.put("T", 1024l * 1024 * 1024 * 1024);
		multipeMap.put("P", 1024l * 1024 * 1024 * 1024 * 1024);
	}
	
	/**
	 * Splits the values by division: date 20190321 gives 2019, 3, 21 and time 131747 gives
	 * 13:17:47, in the default time zone. Calendar months start at 0, hence month - 1; a null date
	 * or time leaves its fields at 0.
	 */
	public static long dateAndTimeToTimeStamp(Long date, Long time) {
		//20190321
		//131747
		Long year = 0l;
		Long month = 0l;
		Long day = 0l;
		
		Long hour = 0l;
		Long minute = 0l;
		Long second = 0l;
		
		Calendar cal = Calendar.getInstance();
		if (date != null) {
			year = date / 10000;
			date = date - year * 10000;
			
			month = date /100;
			date = date - month * 100;
			
			day = date;
		}
		
		if (time != null) {
			hour = time / 10000;
			time = time - hour * 10000;
			
			minute = time / 100;
			time = time - minute * 100;
			
			second = time;
		}
		
		//                      year,                      month - 1,               day,                       hour,               minute,               second)
		cal.set(year.intValue(), month > 0 ? month.intValue() - 1 : 0, day.intValue(), hour.intValue(), minute.intValue(), second.intValue());
		return cal.getTimeInMillis();
	}

	public static String lowerCaseFirstChar(final String str) {
		if (str == null || str.isEmpty()) {
			return str;
		}
		return str.substring(0, 1).toLowerCase() + str.substring(1);
	}
	
	/**
	 * Only a missing property yields defaultValue; any present value other than "true", ignoring
	 * case, yields false.
	 */
	public static boolean getSystemPropertyBoolean(String key, boolean defaultValue) {
		boolean result;
		String value = System.getProperty(key);
		if (value == null) {
			return defaultValue;
		} 
		
		try {
			result = Boolean.parseBoolean(value);
		} catch (Exception e) {
			return defaultValue;
		}
		
		return result;
	}

	/**
	 * Commas become dots and letters become upper case, so "1,5 g" reads as 1.5 with unit G: 1.5 *
	 * 1073741824 = 1610612736, and the cast to long drops any fraction. Text without a leading
	 * number is logged and gives null.
	 */
	public static Long stringWithSuffixToLong(String string) {
		if (string == null) {
			return null;
		}
		
		string = string.toUpperCase();
		string = string.replace(",", ".");
		
		Double number = null;
		String suffix = null;
		
		Matcher matcher = numberPattern.matcher(string);
		if (matcher.matches()) {
			number = Double.parseDouble(matcher.group(1));
		}
		
		matcher = suffixPattern.matcher(string);
		if (matcher.matches()) {
			suffix = matcher.group(1);
		}
		
		if (number != null) {
			return (long) (number * multipeMap.get(suffix));
		} else {
			LoggerFactory.getLogger(SQLUtil.class).warn("Unhandled: " + string);
		}
		
		return null;
	}

	/**
	 * A non-null clazz must equal the association's exact class, so subclasses are skipped; the
	 * first association whose other end equals target gives true.
	 */
	public static boolean doesAssocExist(ManagedElement source, ManagedElement target, Class<? extends AssociationClass> clazz) {
		Iterator iterator = source.getAssociations().iterator();
		while (iterator.hasNext()) {
			AssociationClass assoc = (AssociationClass) iterator.next();
			if (clazz != null) {
				if (!clazz.equals(assoc.getClass())) {
					continue;
				}
			}
			if (Objects.equals(assoc.getOtherEnd(source), target)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Writes two upper-case hex digits per byte after "0x": {0x0A, (byte) 0xFF} gives "0x0AFF",
	 * and an empty array gives "0x".
	 */
	public static String byteArrayToString(byte[] data) {
		if (data == null) return null;
		String retVal = "";
	    try {
	    	for(int i = 0; i < data.length ; i++) {
	    		retVal += String.format("%02X", data[i]);
	    	}
	    	retVal = "0x" + retVal.trim();
	    } catch (Exception e) {
	    	return null;
	    }
	    return retVal;
	    
	}

	/**
	 * The first pass sets each width to the longest header or non-null cell, capped at 50. The
	 * second pass prints left-aligned, tab-separated cells, cuts longer ones to 47 characters plus
	 * "..." and prints null as "null".
	 */
	public static String toString(ResultTable table) {
		int MAX_COLUMNWIDTH = 50;
		
		StringBuffer buffer = new StringBuffer();
		String out = "";
		List<String> columnNames = table.getColumnNames();
		List<Integer> columnWidths = new ArrayList<>(columnNames.size());
		for (int i=0; i<columnNames.size(); i++) {
			columnWidths.add(i, Integer.min(MAX_COLUMNWIDTH, columnNames.get(i).length()));
		}
		for (ResultTableRow resultTableRow : table.getRows()) {
			for (int i=0; i< columnNames.size(); i++) {
				Object value = resultTableRow.getObject(i);
				if (value != null) {
					int cellLength = Integer.min(MAX_COLUMNWIDTH, value.toString().length());
					if (columnWidths.get(i) == null || cellLength > columnWidths.get(i)) {
						columnWidths.set(i, cellLength);
					}
				}
			}
		}
		
		for (int i=0; i<columnNames.size(); i++) {
			int width = columnWidths.get(i);
			out += String.format("%-" + width + "s\t", columnNames.get(i));
		}
		buffer.append(out);
		buffer.append("\n");
		for (ResultTableRow resultTableRow : table.getRows()) {
			out = "";
			for (int i=0; i< columnNames.size(); i++) {
				int width = columnWidths.get(i);
				Object value = resultTableRow.getObject(i);
				
				String possibleShortened = value != null ? value.toString() : "null";
				if (possibleShortened.length() > MAX_COLUMNWIDTH) {
					possibleShortened = possibleShortened.substring(0, MAX_COLUMNWIDTH - 3) + "...";
				}
				
				out += String.format("%-" + width + "s\t", possibleShortened);
			}
			buffer.append(out);
			buffer.append("\n");
		}
		
		return buffer.toString();
	}
}
