/*
 * The kinds of operating system name that ClassifyUtil.is can test for.
 */
package com.fennerix.model;

public enum OsType {
	Client, Server, Windows, Linux
}
