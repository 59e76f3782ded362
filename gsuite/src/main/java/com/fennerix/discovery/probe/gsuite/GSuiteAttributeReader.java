/*
 * Converts one raw value from the directory API into the form that an AttributeType asks for.
 * readAttribute picks one private converter by type, and each converter returns null for null or
 * unconvertible input. The result is then returned only if the requested type accepts its class.
 * Dates go through parseValueAsTimestamp, which accepts a positive DateTime or a 14-digit string
 * and yields epoch milliseconds that readAttribute wraps in a Date.
 */
package com.fennerix.discovery.probe.gsuite;

import com.google.api.client.util.DateTime;
import com.fennerix.discovery.pat.AttributeReader;
import com.fennerix.discovery.pat.AttributeType;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class GSuiteAttributeReader implements AttributeReader
{
	/**
	 * Matches, case-insensitively and against the whole string, exactly 14 digits alone, or 14
	 * digits followed by a dot, more digits and a Z. For example "12345678901234.5z" matches, but
	 * 14 digits followed by a bare "Z" does not, because the Z is only allowed after the fraction.
	 */
	public static Pattern dotZTimePattern = Pattern.compile("[0-9]{14}(?:$|\\.([0-9]+)Z)", Pattern.CASE_INSENSITIVE );
	
	protected static transient Logger log = LoggerFactory.getLogger( GSuiteAttributeReader.class );
	
	/**
	 * The raw value every readAttribute call converts; it is only set in the constructor, so
	 * repeated reads with different types all start from the same input.
	 */
	private Object deviceValue;
	
	public GSuiteAttributeReader( Object deviceValue )
	{
		this.deviceValue = deviceValue;
	}

	/**
	 * A null requested type returns null. Otherwise the converted value is passed through
	 * isCorrectClass, so a conversion that produced the wrong kind of object also yields null.
	 */
	public Object readAttribute( AttributeType requestedType )
	{
		if( requestedType != null )
		{
			Object val = null;
			
			switch( requestedType )
			{
			case STRING:
				val = getObjectAsString( deviceValue );
				break;
			case STRING_LIST:
				val = getObjectAsStrings( deviceValue );
				break;
			case NUMERIC:
				val = getObjectAsLong( deviceValue );
				break;
			case BOOLEAN:
				val = getObjectAsBoolean( deviceValue );
				break;
			case DATE:
				val = getObjectAsTimeStamp( deviceValue );
				// The timestamp parser returns epoch milliseconds, and DATE attributes are handed
				// out as java.util.Date, so only a non-null Long is wrapped.
				if ( val instanceof Long)
					val = new Date( ((Long) val).longValue() );
				break;
			// TIMESPAN and VERSION share the NUMERIC conversion, so a version must already be a
			// Number or a plain digit string to produce a value.
			case TIMESPAN:
				val = getObjectAsLong( deviceValue );
				break;
			case VERSION:
				val = getObjectAsLong( deviceValue);
				break;
			default:
				log.warn( "Unhandled attribute type: " + requestedType );
			}
			
			if( requestedType.isCorrectClass( val ) )
			{
				return val;
			}
		}
		return null;
	}
	
	/**
	 * Accepts only a Boolean or the strings "true" and "false" in any case; "yes", "1" or any
	 * other object gives null.
	 */
	private Boolean getObjectAsBoolean( Object value )
	{
		Boolean boolValue = null;
		if( value != null )
		{
			if( value instanceof Boolean )
			{
				boolValue = ((Boolean) value).booleanValue();
			}
			else if( value instanceof String )
			{
				String valStr = (String)value;
				// Boolean.parseBoolean returns false for any string that is not "true", so this
				// check keeps strings such as "no" as null instead of false.
				if( "true".equalsIgnoreCase( valStr ) || "false".equalsIgnoreCase( valStr ) )
				{
					try
					{
						boolValue = Boolean.parseBoolean(valStr);
					}
					catch( Exception e )
					{
						 log.warn( "Failed to parse: " + value + " Reason: " + e.getMessage() );
					}
				}
			}
		}
		
		return boolValue;
	}
	
	/**
	 * Any exception from the parser, such as a ParseException, is logged and turned into null, so
	 * callers never see a parse failure.
	 */
	private Long getObjectAsTimeStamp( Object value )
	{
		Long timestamp = null;
		if( value != null )
		{
			try
			{
				timestamp = parseValueAsTimestamp( value );
				if (timestamp == null)
					return null;
			}
			catch( Exception e )
			{
				log.warn("Failed to parse: " + value + " Reason: " + e.getMessage() );
				return null;
			}	
		}
		return timestamp;
	}
	
	private static Long parseValueAsTimestamp( Object value ) throws Exception 
	{
		// A DateTime whose value is zero or negative fails this test, and because it is not a
		// String it falls through to the final else and returns null.
		if( (value instanceof DateTime) && (((DateTime) value).getValue() > 0) )
		{
			return ((DateTime) value).getValue();
		
		} 
		else if ( value instanceof String && dotZTimePattern.matcher((String)value).matches() )
		{
			// The pattern guarantees the first 14 characters are digits, and parse reads only that
			// prefix. Any fraction is ignored. A trailing 'Z' means UTC; otherwise the JVM default
			// time zone is used.
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			if( ((String) value).toUpperCase().endsWith( "Z" ) )
			{
				format.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
			}
			Date timestamp = format.parse((String)(value));
			// A parsed time at or before the epoch gives null, the same rule applied to DateTime
			// above.
			if( timestamp.getTime() > 0 )
			{
				return timestamp.getTime();
			}
		}
		else
		{
			return null;
		}
		return null;
	}

	/**
	 * Number values are truncated by longValue, so 2.9 gives 2. Strings must contain only digits
	 * and minus signs, so "1.5" gives null without parsing. "1-2" or a 20-digit string passes the
	 * check, but parseLong throws on it, and that is logged and gives null.
	 */
	private Long getObjectAsLong( Object value )
	{
		Long longValue = null;
		if( value != null )
		{
			if( value instanceof Number )
			{
				longValue = ((Number) value).longValue();
			}
			else //Testing for digits
			{
				if ( value.toString().matches( "^[0-9-]+$" ) )
				{
					try
					{
						longValue = Long.parseLong( value.toString() );
					}
					catch( Exception e )
					{
						log.warn( "Failed to parse: " + value + " Reason: " + e.getMessage() );
					}
				}
				else
				{
					return null;
				}
			}
		}
		
		return longValue;
	}

	private String getObjectAsString( Object value )
	{
		String stringValue = null;
		
		if( value != null)
		{
			if(  value instanceof String )
			{
				stringValue = (String) value;
			}
			else
			{
				stringValue = value.toString();
			}
		}
		return stringValue;
	}
	
	private Set<String> getObjectAsStrings( Object value )
	{
		Set<String> stringValues = null;
		
		if( value != null )
		{
			// A LinkedHashSet keeps the first-seen order and drops repeats, so a collection of
			// "a", "b", "a" gives "a", "b". An empty collection gives an empty set, not null.
			stringValues = new LinkedHashSet<String>();
			
			if( value instanceof String )
			{
				stringValues.add( (String) value );
			}
			else if( value instanceof Collection<?> )
			{
				for( Object object : (Collection<?>) value )
				{
					stringValues.add(  object.toString() );
				}
			}
			else
			{
				stringValues.add( value.toString() );
			}
		}
		return stringValues;
	}
}
