/*
 * Holds the admin, write and read permission lists of a login reply as string arrays.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Auth;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

public class UserPermissions {
	
	@JsonProperty("admin") private String[] admin;
	@JsonProperty("write") private String[] write;
	@JsonProperty("read") private String[] read;
	
	/**
	 * The getters hand out the stored arrays themselves, so changing an element changes this
	 * object; a key missing from the JSON leaves its array null.
	 */
	@JsonGetter("admin")
	public String[] getAdmin() {
		return admin;
	}
	@JsonGetter("write")
	public String[] getWrite() {
		return write;
	}
	@JsonGetter("read")
	public String[] getRead() {
		return read;
	}

}
