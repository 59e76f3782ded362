/*
 * Known OS flavours, each tied to a Platform and to substrings that pick it out of `uname` output.
 */
package com.fennerix.discovery.probe.shell.trans;

public enum Flavour
{
	DEBIAN(Platform.LINUX,"debian"),
	UBUNTU(Platform.LINUX,"ubuntu"),
	BSD(Platform.UNIX,"bsd"),
	HPUX(Platform.UNIX,"hp-ux","hpux"),
	UNKNOWN_LINUX(Platform.LINUX,"linux"),
	UNKNOWN_UNIX(Platform.UNIX,"unix"),
	UNKNOWN(Platform.UNKNOWN);
	
	private Platform platform;
	private String[] matchers=null;
	Flavour(Platform platform,String ...match)
	{
		this.platform=platform;
		this.matchers=match;
	}
	public boolean matches(String uname)
	{
		// UNKNOWN has no substrings, so it matches any input. The others need a case-sensitive
		// substring hit, so for example `hpux` selects HPUX.
		if(matchers==null || matchers.length<=0)
			return true;
		for(String str:matchers)
			if(uname.contains(str))
				return true;
		return false;
	}
	public Platform getPlatform()
	{
		return this.platform;
	}
	@Override
	public String toString()
	{
		return name()+"("+platform.name()+")";
	}
}
