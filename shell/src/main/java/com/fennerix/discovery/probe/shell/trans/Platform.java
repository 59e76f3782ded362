package com.fennerix.discovery.probe.shell.trans;

/**
 * Platform denotes what kind of platform is being dealt with
 */
public enum Platform
{
	UNKNOWN,
	LINUX,
	UNIX
}
