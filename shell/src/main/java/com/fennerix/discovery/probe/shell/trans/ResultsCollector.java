package com.fennerix.discovery.probe.shell.trans;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ResultsCollector provides utility functions for collecting values from
 * command line output. ValueExtractors can be added per CommandLine. Once
 * a CommandLine has been executed its output can be populated to the collector
 * for further processing.
 */
public class ResultsCollector
{
	private Map<CommandLine, Set<ValueExtractor>> valueExtractors = new HashMap<CommandLine, Set<ValueExtractor>>();

	public ResultsCollector() {};

	public void addValue(CommandLine cmdLine, String name, Pattern rgx)
	{
		Set<ValueExtractor> values = valueExtractors.get(cmdLine);
		if (values == null)
		{
			values = new HashSet<ValueExtractor>();
		}
		// ValueExtractor does not override equals, so adding the same name twice keeps both
		// entries. getValue then returns whichever one iteration reaches first.
		values.add(new ValueExtractor(name, rgx));
		valueExtractors.put(cmdLine, values);
	}

	public void addValue(CommandLine cmdLine, String name, String rgx)
	{
		// Patterns given as strings are compiled case-insensitive. The Pattern overload keeps
		// whatever flags the caller used.
		addValue(cmdLine, name, Pattern.compile(rgx, Pattern.CASE_INSENSITIVE));
	}

	/**
	 * Returns false when nothing is registered for the command line. Returns true only once every
	 * extractor has a value.
	 */
	public boolean allValuesPopulated(CommandLine cmdLine)
	{
		Set<ValueExtractor> values = valueExtractors.get(cmdLine);
		if (values == null)
		{
			return false;
		}
		for (ValueExtractor valExt : values)
		{
			if (valExt.value == null)
			{
				return false;
			}
		}
		return true;
	}

	public String getValue(CommandLine cmdLine, String name)
	{
		Set<ValueExtractor> values = valueExtractors.get(cmdLine);
		if (values != null)
		{
			for (ValueExtractor valExt : values)
			{
				if (valExt.name.equals(name))
				{
					return valExt.value;
				}
			}
		}
		return null;
	}

	/**
	 * Each pattern must match the whole line and have capture group 1. An extractor keeps its
	 * first match, and later matching lines never overwrite it.
	 */
	public void populate(CommandLine cmdLine, String line)
	{
		Set<ValueExtractor> values = valueExtractors.get(cmdLine);
		if (values == null)
		{
			return;
		}
		for (ValueExtractor valExt : values)
		{
			if (valExt.value != null)
			{
				continue;
			}
			Matcher m = valExt.pattern.matcher(line);
			if (m.matches())
			{
				// Group 1 is null if it did not take part in the match, which leaves the extractor
				// unfilled for the next line.
				valExt.value = m.group(1);
			}
		}
	}

	/**
	 * ValueExtractor denotes a regex pattern and a potential value that
	 * can be assessed using the pattern.
	 */
	private static class ValueExtractor
	{
		public ValueExtractor(String valueName, Pattern rgx)
		{
			this.name = valueName;
			this.pattern = rgx;
		}

		String name;
		Pattern pattern;
		String value;
	}
}
