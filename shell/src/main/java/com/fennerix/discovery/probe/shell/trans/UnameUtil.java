/*
 * Returns the first Flavour in declaration order that matches the lowercased uname text, or
 * UNKNOWN when none matches or the text is null or empty.
 */
package com.fennerix.discovery.probe.shell.trans;

public class UnameUtil
{
	public static Flavour unameToFlavour(String strUname)
	{
		if (strUname != null && !strUname.isEmpty())
		{
			strUname = strUname.toLowerCase();
			for (Flavour flavour : Flavour.values())
			{
				if (flavour.matches(strUname))
				{
					return flavour;
				}
			}
		}
		return Flavour.UNKNOWN;
	}
}
