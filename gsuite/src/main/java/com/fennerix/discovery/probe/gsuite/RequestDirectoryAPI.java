/*
 * Loads users, groups, group members, Chrome OS devices, mobile devices and organizational units
 * from the Google Admin Directory API, and stores each list in the shared GSuiteCache so later
 * calls reuse it instead of asking the API again. Each getter checks the cache first. On a miss it
 * requests page after page, following the next-page token, and caches the list only once every
 * page has arrived. A failed request is logged, sets the partial flag, leaves the cache untouched
 * and makes the getter return null. Without a service, most list getters return an empty list, but
 * getOrgUnits returns null.
 */
package com.fennerix.discovery.probe.gsuite;

import com.google.api.client.http.HttpResponse;
import com.google.api.services.admin.directory.Directory;
import com.google.api.services.admin.directory.model.ChromeOsDevice;
import com.google.api.services.admin.directory.model.ChromeOsDevices;
import com.google.api.services.admin.directory.model.Group;
import com.google.api.services.admin.directory.model.Groups;
import com.google.api.services.admin.directory.model.Member;
import com.google.api.services.admin.directory.model.Members;
import com.google.api.services.admin.directory.model.MobileDevice;
import com.google.api.services.admin.directory.model.MobileDevices;
import com.google.api.services.admin.directory.model.OrgUnit;
import com.google.api.services.admin.directory.model.OrgUnits;
import com.google.api.services.admin.directory.model.User;
import com.google.api.services.admin.directory.model.Users;
import com.fennerix.discovery.cred.GSuiteServiceAccountCredential;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class RequestDirectoryAPI{
    private final Logger log = LoggerFactory.getLogger(this.getClass());
	
	private final Directory service;
	private final GSuiteCache cache;
	/**
	 * Set to true by any getter whose request throws, and never reset, so isPartial tells callers
	 * that at least one list from this instance is missing.
	 */
	private final AtomicBoolean partial = new AtomicBoolean(false);

	public RequestDirectoryAPI(GSuiteCache cache, Directory service) {
		this.cache = cache;
		this.service = service;
	}
	
	public boolean isPartial() {
		return partial.get();
	}
	
	public List<User> getUsers(){
		// A null from the cache means the list was never stored. On failure nothing is cached, so
		// the next call tries the API again.
		List<User> l = cache.getListUser();
		if(l==null) {
			if(service != null) {
				try {
					List<User> tmp = new ArrayList<>();
					// Only users in the cache's domain are listed.
					Directory.Users.List request = service.users().list().setDomain(cache.getDomain());
					String pageToken;
					do {
						Users res = request.execute();
						// A page may carry no users, and then its list is null, so it is skipped
						// instead of passed to addAll.
						if (res.getUsers() != null) {
							tmp.addAll(res.getUsers());
						}
						// The last page has no next-page token. For example, with three pages
						// there are three execute calls, and the loop ends when the third returns
						// a null token. Setting the null token on the request is harmless, because
						// the loop exits right after.
						pageToken = res.getNextPageToken();
						request.setPageToken(pageToken);
					} while (pageToken != null);
					
					l = tmp;
					// The list is cached only after the last page, so an exception partway through
					// never leaves a truncated list in the cache.
					cache.setListUser(l);
				}catch(Exception e) {
					partial.set(true);
					log.error("Failed to get users",e);
				}
			}else {
				// This empty list is returned but not cached, so a later instance with a service
				// can still fill the cache.
				l = Collections.emptyList();
			}
		}
		return l;
	}
	
	public List<Group> getGroups(){
		List<Group> l = cache.getListGroup();
		if(l==null) {
			if(service != null) {
				try {
					List<Group> tmp = new ArrayList<>();
					// Same paging and caching pattern as getUsers, restricted to the cache's
					// domain.
					Directory.Groups.List request = service.groups().list().setDomain(cache.getDomain());
					String pageToken;
					do {
						Groups res = request.execute();
						if (res.getGroups() != null) {
							tmp.addAll(res.getGroups());
						}
						pageToken = res.getNextPageToken();
						request.setPageToken(pageToken);
					} while (pageToken != null);
					
					l = tmp;
					cache.setListGroup(l);
				}catch(Exception e) {
					partial.set(true);
					log.error("Failed to get groups",e);
				}
			}else {
				l = Collections.emptyList();
			}
		}
		return l;
	}
	
	public List<Member> getGroupMembers(String groupKey) {
		// Cached per group key, so each group's members are fetched at most once while the cache
		// holds them.
		List<Member> l = cache.getListGroupMembers(groupKey);
		if(l==null) {
			if(service != null){
				try {
					List<Member> tmp = new ArrayList<>();
					Directory.Members.List request =
					service.members().list(groupKey).set("domain", cache.getDomain());
					String pageToken;
					do {
						Members res = request.execute();
						if (res.getMembers() != null) {
							tmp.addAll(res.getMembers());
						}
						pageToken = res.getNextPageToken();
						request.setPageToken(pageToken);
					} while (pageToken != null);
					l = tmp;
					cache.setListGroupMembers(groupKey, l);
			    }catch(Exception e) {
			    	partial.set(true);
			    	log.error("Failed to get groups members",e);
			    }
			}else {
				l = Collections.emptyList();
			}
		}
		return l;
	}
	
	/**
	 * Requests all of the chrome devices for the given Google Admin console
	 *
	 * @return list of all of the chrome devices
	 */
	public List<ChromeOsDevice> getChromeDevices() {
		List<ChromeOsDevice> l = cache.getListChromeDevice();
		if (l == null) {
			if(service != null) {
				try {
					List<ChromeOsDevice> results = new ArrayList<>();
					// my_customer is the Directory API alias for the customer account the
					// credential belongs to.
					Directory.Chromeosdevices.List request = service.chromeosdevices().list("my_customer");
					String pageToken;
                    do {
                        ChromeOsDevices res = request.execute();
                        if (res.getChromeosdevices() != null) {
                            results.addAll(res.getChromeosdevices());
                        }
                        pageToken = res.getNextPageToken();
                        request.setPageToken(pageToken);
                    } while (pageToken != null);
                    
                    l = results;
					cache.setListChromeDevice(l);
				}catch(Exception e) {
					partial.set(true);
					log.error("Failed to get chrome devices",e);
				}
			}else {
				l = Collections.emptyList();
			}
		}
		return l;
	}
	
	/**
	 * Requests all of the organizational units for the given Google Admin console
	 *
	 * @return list of all of the organizational units
	 * <p>
	 * Does not support multiple pages
	 */
	public List<OrgUnit> getOrgUnits() {
		// Unlike the other list getters, this returns null both when the request fails and when
		// there is no service. Callers must handle null.
		List<OrgUnit> l = cache.getListOrgUnit();
		if (l == null) {
			if(service != null) {
				try {
					List<OrgUnit> results = new ArrayList<>();
					// Type all asks for every organizational unit in the tree, not just direct
					// children. Only one response is read.
					OrgUnits res = service.orgunits().list("my_customer").setType("all").execute();
					if (res.getOrganizationUnits() != null) {
						results.addAll(res.getOrganizationUnits());
					}
					l = results;
					cache.setListOrgUnit(l);
				}catch(Exception e) {
					partial.set(true);
					log.error("Failed to get organizational units");	
				}
			}
		}
		return l;
	}
	
	/**
	 * A null child returns null without touching the cache or the API. Otherwise the result is
	 * cached under the child value, and on failure null is returned with partial set.
	 */
	public OrgUnit getParentOrgUnit(String child) {
		OrgUnit l = null;
		if (child!=null){
			l = cache.getListParentOrgUnit(child);
			try {
				if(l == null && service != null) {
					OrgUnit results = service.orgunits().get("my_customer", Arrays.asList(child)).execute();
					l = results;
					cache.setListParentOrgUnit(child, l);
				}
			}catch(Exception e) {
				partial.set(true);
				log.error("Failed to get organizational units parent");
			}
		}
		return l;
	}
	
	/**
	 * Requests all of the mobile devices for the given Google Admin console
	 *
	 * @return list of all of the mobile devices
	 */
	public List<MobileDevice> getMobileDevices() {
		List<MobileDevice> l = cache.getListMobileDevice();
		if (l == null) {
			if (service != null) {
				try {
					List<MobileDevice> results = new ArrayList<>();
					Directory.Mobiledevices.List request = service.mobiledevices().list("my_customer");
					String pageToken;
                    do {
                        MobileDevices res = request.execute();
                        if (res.getMobiledevices() != null) {
                            results.addAll(res.getMobiledevices());
                        }
                        pageToken = res.getNextPageToken();
                        request.setPageToken(pageToken);
                    } while (pageToken != null);
                    
                    l = results;
					cache.setListMobileDevice(l);
				}catch(Exception e) {
					partial.set(true);
					log.error("Failed to get mobile devices", e);				
				}
			}else {
				l = Collections.emptyList();
			}
		}
		return l;
	}
	
	/**
	 * Checks credentials with a single small users request of at most ten results. It uses the
	 * given service and the credential's domain rather than this instance's fields, returns the
	 * raw HTTP response and lets IOException reach the caller instead of setting partial.
	 */
	public HttpResponse testAccess(Directory service, GSuiteServiceAccountCredential c) throws IOException {
		return service.users().list().setDomain(c.getDomain()).setMaxResults(10).executeUnparsed();
	}
}
