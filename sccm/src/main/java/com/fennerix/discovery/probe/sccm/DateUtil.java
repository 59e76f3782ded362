/*
 * Parses date strings in one of three fixed patterns, rejecting years outside a window, and
 * converts counts of 100-nanosecond ticks since 1601 into epoch milliseconds. Each DateFormatter
 * constant wraps a DateConverter that builds a fresh SimpleDateFormat on every call, and
 * parseString adds the year bounds on top of it. The two getDateDateFormatter methods try the
 * constants in declaration order and return the first whose parse throws nothing, so that order
 * decides which format wins for ambiguous input.
 */
package com.fennerix.discovery.probe.sccm;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class DateUtil {
	

	public enum DateFormatter{
		
		YYYYMMDDHHMMSS(new DateConverter() {			
			@Override
			public Date getDate(String dateString) throws Exception {
				
			    SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			    return dt.parse(dateString);
			}
		}),
		YYYYMMDD(new DateConverter() {			
			@Override
			public Date getDate(String dateString) throws Exception {
				
			    SimpleDateFormat dt = new SimpleDateFormat("yyyyMMdd");
			    return dt.parse(dateString);
			}
		}), 
		MMDDYYYYSlashed(new DateConverter() {			
			@Override
			public Date getDate(String dateString) throws Exception {
				
			    SimpleDateFormat dt = new SimpleDateFormat("MM/dd/yyyy");
			    return dt.parse(dateString);
			}
		});


		private DateConverter converter;
		
		DateFormatter(DateConverter converter){
			this.converter = converter;
		} 
		
		public DateConverter getDateConverter(){
			return this.converter;
		}
		
		/**
		 * The default window starts in 2000 and ends in the year after next, because maxYear is
		 * the current year plus one and the bound check adds one more year.
		 */
		public Date parseString(String dateString) throws Exception{
			
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			cal.add(Calendar.YEAR, 1);
			return parseString(dateString, 2000, cal.get(Calendar.YEAR));
			
		}
		
		/**
		 * Out-of-range dates return null rather than throwing, and a null bound turns off that
		 * side of the check; text the converter cannot parse still throws.
		 */
		public Date parseString(String dateString, Integer minYear, Integer maxYear) throws Exception{
			Date result = converter.getDate(dateString);
			
			if(result != null && (minYear != null || maxYear != null)){
				Calendar cal = Calendar.getInstance();
				if(minYear != null){
					cal.clear();
					cal.set(minYear, 1, 1);
					if(!result.after(cal.getTime())) return null;
				}
				
				if(maxYear != null){
					cal.clear();
					cal.set(maxYear, 1, 1);
					cal.add(Calendar.YEAR, 1);
					if(!result.before(cal.getTime())) return null;
					
				}
			}
			
			return result;
		}

		
	}
	
	
	public interface DateConverter{
		Date getDate(String dateString) throws Exception;
	}
	

	/**
	 * Null or blank entries are skipped, so an empty or all-blank list keeps success true and
	 * returns the first constant, YYYYMMDDHHMMSS. A date outside the year window yields null, not
	 * an exception, so it does not rule a format out.
	 */
	public static DateFormatter getDateDateFormatter (List<String> dateStringList) {
		

		for(DateFormatter format : DateFormatter.values()){
			DateFormatter curFormatter = null;
			boolean success = true;

			for(String dateString : dateStringList) {
				if (dateString == null || dateString.trim().isEmpty()){
					continue;
				}
				
				try {
					format.parseString(dateString);
				} catch (Exception e) {
					success = false;
					break;
				}
				
			}
			
			if(success){
				curFormatter = format;
				return curFormatter;
			}
		}
		return null;
	}

	public static DateFormatter getDateDateFormatter(String dateString) {
		if(dateString == null || dateString.trim().isEmpty()){
			return null;
		}
		for(DateFormatter format : DateFormatter.values()){
			DateFormatter curFormatter = null;
			boolean success = true;

			try {
				format.parseString(dateString);
			} catch (Exception e) {
				success = false;
			}
			if(success){
				curFormatter = format;
				return curFormatter;
			}
		}
		return null;
	}
	
	/**
	 * Dividing the tick count by 10000 gives milliseconds, which are added to the start of 1601
	 * UTC. For example, 116444736000000000 ticks become 11644473600000 ms, which exactly cancels
	 * the negative base and gives 0. Null or non-positive input returns null.
	 */
	public static Long convertADTimeToEPOCInMs(Long adTime) {
		
		if(adTime == null || adTime <=0){
			return null;
		}
		
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.clear();
		cal.set(1601, 0, 1, 0, 0, 0);
		Date startDate = new Date(cal.getTimeInMillis() + (adTime / 10000L));
		return startDate.getTime();
		
	}

}
