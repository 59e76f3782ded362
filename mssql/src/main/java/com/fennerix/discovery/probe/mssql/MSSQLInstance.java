/*
 * An immutable record of a discovered SQL Server instance: server, name, version and TCP port.
 * toString lists server, name, port and version in that order, separated by commas and skipping
 * null fields. The port is always present, for example {Name:SQL1, Port:1433}.
 */
package com.fennerix.discovery.probe.mssql;

public class MSSQLInstance {
	private final String serverName;
	private final String name;
	private final String version;
	private final int port;

	public MSSQLInstance(String serverName, String name, String version, int port) {
		this.serverName=serverName;
		this.name=name;
		this.version = version;
		this.port = port;
	}

	public String getServerName() {
		return serverName;
	}

	public String getName() {
		return name;
	}
	
	public String getVersion() {
		return version;
	}
	
	public int getPort() {
		return port;
	}
	
	@Override
	public String toString(){
		String result="";
		if (this.serverName!=null) { result+=(!result.isEmpty()?", ":"") + "Server:"+this.serverName; }
		if (this.name!=null) { result+=(!result.isEmpty()?", ":"") + "Name:"+this.name; }
		result+=(!result.isEmpty()?", ":"") + "Port:"+this.port;
		if (this.version!=null) { result+=(!result.isEmpty()?", ":"") + "Version:"+this.version; }
		return "{"+result+"}";
	}
}
