/*
 * Holds everything one Jamf fetch collected, so JamfProbe can save it under a domain or target
 * address and later populate a model from it without fetching again. It stores the computer, user
 * and mobile ID lists and the per-ID detail lists in three maps. It also keeps the ignore flags
 * chosen for the fetch and any exception that ended it.
 */
package com.fennerix.discovery.probe.jamf;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

public class JamfCache {

	/**
	 * JamfProbe sets only one of these two fields: domain for a JamfCredential, target address
	 * otherwise.
	 */
	private String                target;
	private String                domain;

	private Long                  timestamp;

	/**
	 * Set when the fetch failed; the cache is still saved with it.
	 */
	private Exception             exception;

	/**
	 * These ID lists stay null until a fetch sets them.
	 */
	private List<JSONObject>      listComputerID;
	private List<JSONObject>      listUserID;
	private List<JSONObject>      listMobileID;
	
	/**
	 * The per-ID maps are created eagerly, so their getters work on a fresh cache and return null
	 * for an ID never stored; storing the same ID again replaces its list.
	 */
	private Map<Long, List<JSONObject>> mapComputers = new HashMap<Long, List<JSONObject>>();
	private Map<Long, List<JSONObject>> mapUsers     = new HashMap<Long, List<JSONObject>>();
	private Map<Long, List<JSONObject>> mapMobiles   = new HashMap<Long, List<JSONObject>>();

	/**
	 * Each flag stays null when the matching option was absent for the credential.
	 */
	private Boolean ignoreApplications;
	private Boolean ignoreMobileDevices;
	private Boolean ignoreLocalUserAccounts;
	
	public String getDomain() {
		return domain;
	}
	public void setDomain(String domain) {
		this.domain = domain;
	}
	public Long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}
	public Exception getException() {
		return exception;
	}
	public void setException(Exception exception) {
		this.exception = exception;
	}
	public List<JSONObject> getListComputerID() {
		return listComputerID;
	}
	public void setListComputerID(List<JSONObject> listComputerID) {
		this.listComputerID = listComputerID;
	}
	public List<JSONObject> getListComputers(Long id) {
		return mapComputers.get(id);
	}
	public void setListComputers(Long id, List<JSONObject> listComputers) {
		this.mapComputers.put(id, listComputers);
	}
	public List<JSONObject> getListUserID() {
		return listUserID;
	}
	public void setListUserID(List<JSONObject> listUserID) {
		this.listUserID = listUserID;
	}
	public List<JSONObject> getListUsers(Long id) {
		return mapUsers.get(id);
	}
	public void setListUsers(Long id, List<JSONObject> listUsers) {
		this.mapUsers.put(id, listUsers);
	}
	public Boolean getIgnoreApplications() {
		return ignoreApplications;
	}
	public void setIgnoreApplications(Boolean ignoreApplications) {
		this.ignoreApplications = ignoreApplications;
	}
	public Boolean getIgnoreMobileDevices() {
		return ignoreMobileDevices;
	}
	public void setIgnoreMobileDevices(Boolean ignoreMobileDevices) {
		this.ignoreMobileDevices = ignoreMobileDevices;
	}
	public List<JSONObject> getListMobileID() {
		return listMobileID;
	}
	public void setListMobileID(List<JSONObject> listMobileID) {
		this.listMobileID = listMobileID;
	}
	public List<JSONObject> getListMobiles(Long id) {
		return mapMobiles.get(id);
	}
	public void setListMobiles(Long id, List<JSONObject> listMobiles) {
		this.mapMobiles.put(id, listMobiles);
	}
	public String getTarget() {
		return target;
	}
	public void setTarget(String target) {
		this.target = target;
	}
	public Boolean getIgnoreLocalUserAccounts() {
		return ignoreLocalUserAccounts;
	}
	public void setIgnoreLocalUserAccounts(Boolean ignoreLocalUserAccounts) {
		this.ignoreLocalUserAccounts = ignoreLocalUserAccounts;
	}

	
}
