package com.fennerix.discovery.probe.gsuite;

import com.google.api.services.admin.directory.model.ChromeOsDevice;
import com.google.api.services.admin.directory.model.Group;
import com.google.api.services.admin.directory.model.Member;
import com.google.api.services.admin.directory.model.MobileDevice;
import com.google.api.services.admin.directory.model.OrgUnit;
import com.google.api.services.admin.directory.model.User;
import com.fennerix.discovery.OptionDef;
import com.fennerix.discovery.OptionNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Directory API data of one live collection, saved and loaded under the client email. A list
 * stays null until it was fetched. The fetch tasks fill it from several threads, so every accessor
 * is synchronized.
 */
public class GSuiteCache {

	private String domain;
	private boolean access;
	private Exception exception;

	private Set<String> enabledOptionDefs = new HashSet<String>();

	private List<User> listUser;
	private List<Group> listGroup;
	private Map<String, List<Member>> mapGroupMembers = new HashMap<String, List<Member>>();
	private List<ChromeOsDevice> listChromeDevice;
	private List<OrgUnit> listOrgUnit;
	private Map<String, OrgUnit> mapParentOrgUnit = new HashMap<String, OrgUnit>();
	private List<MobileDevice> listMobileDevice;

	public synchronized String getDomain() {
		return domain;
	}
	public synchronized void setDomain(String domain) {
		this.domain = domain;
	}
	public synchronized boolean getAccess() {
		return access;
	}
	public synchronized void setAccess(boolean access) {
		this.access = access;
	}
	public synchronized void setException(Exception exception) {
		this.exception = exception;
	}

	public synchronized boolean isOptionEnabled(OptionDef<?> def) {
		return enabledOptionDefs.contains(def.getId());
	}

	/**
	 * Records the option of the node when its value is true, then does the same for its children
	 * (a false parent has already made its children false).
	 */
	public synchronized void setEnabledOptionDef(OptionNode node) {
		if (Boolean.TRUE.equals(node.getNodeValue())) {
			enabledOptionDefs.add(node.getOption().getDefinition().getId());
		}
		if (node.getChildren() != null) {
			for (OptionNode child : node.getChildren()) {
				setEnabledOptionDef(child);
			}
		}
	}

	public synchronized List<User> getListUser() {
		return listUser;
	}
	public synchronized void setListUser(List<User> listUser) {
		this.listUser = listUser;
	}
	public synchronized List<Group> getListGroup() {
		return listGroup;
	}
	public synchronized void setListGroup(List<Group> listGroup) {
		this.listGroup = listGroup;
	}
	public synchronized List<Member> getListGroupMembers(String groupKey) {
		return mapGroupMembers.get(groupKey);
	}
	public synchronized void setListGroupMembers(String groupKey, List<Member> listGroupMembers) {
		this.mapGroupMembers.put(groupKey, listGroupMembers);
	}
	public synchronized List<ChromeOsDevice> getListChromeDevice() {
		return listChromeDevice;
	}
	public synchronized void setListChromeDevice(List<ChromeOsDevice> listChromeDevice) {
		this.listChromeDevice = listChromeDevice;
	}
	public synchronized List<OrgUnit> getListOrgUnit() {
		return listOrgUnit;
	}
	public synchronized void setListOrgUnit(List<OrgUnit> listOrgUnit) {
		this.listOrgUnit = listOrgUnit;
	}
	public synchronized OrgUnit getListParentOrgUnit(String id) {
		return mapParentOrgUnit.get(id);
	}
	public synchronized void setListParentOrgUnit(String id, OrgUnit parentOrgUnit) {
		this.mapParentOrgUnit.put(id, parentOrgUnit);
	}
	public synchronized List<MobileDevice> getListMobileDevice() {
		return listMobileDevice;
	}
	public synchronized void setListMobileDevice(List<MobileDevice> listMobileDevice) {
		this.listMobileDevice = listMobileDevice;
	}
}
