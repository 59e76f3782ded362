/*
 * Holds a fixed set of column names whose values rows discard, both when read from a result set
 * and when reattached after deserialization; matching is exact and case-sensitive.
 */
package com.fennerix.discovery.probe.veeam;

import java.util.HashSet;
import java.util.Set;

public class ResultTableSettings
{

	static final Set<String> ignoredColumnNames=new HashSet<String>();
	static 
	{
		ignoredColumnNames.add("compressed_xml_data");
		ignoredColumnNames.add("log_xml");			// omit all log data !
		ignoredColumnNames.add("work_details");		// omit work details
	};

	public static boolean isIgnoredColumnName(String columnName)
	{
		return ignoredColumnNames.contains(columnName);
	}

}
