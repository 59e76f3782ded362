package com.fennerix.discovery;

import java.util.regex.Pattern;

/**
 * Irregular utils for credentials
 *
 */
public class CredentialUtil {
	// Matches a string made up only of *
	private static Pattern allStars = Pattern.compile(Pattern.quote("*")+"*");

	/**
	 * Check if the value is null, empty or only *
	 * @param value
	 * @return true if null, empty or only *
	 */
	public static boolean isNullOrAllStars(String value){
		// Null and empty count as all stars. "***" gives true and "*a" gives false, since
		// matches() needs the whole string to be stars.
		if( value != null && !value.isEmpty() ) {
			return allStars.matcher(value).matches();
		}
		
		return true;
	}
}
