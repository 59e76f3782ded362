/*
 * Fetches every group and product profile of the org in one request, sorts them into groups,
 * product profiles and entries that are neither, and stores the three lists in the cache. It then
 * queries the members of each sysadmin group. The result stored is a map from each username to the
 * names of the sysadmin groups that user belongs to. An abort is checked between group queries and
 * again at the end. At the end it yields an abort message even though the cache has already been
 * written.
 */
package com.fennerix.discovery.probe.adobe.fetch.tasks;

import com.fennerix.discovery.probe.adobe.AdobeCache;
import com.fennerix.discovery.probe.adobe.UserManagementAPI.DataTypes.GroupOrProductProfile;
import com.fennerix.discovery.probe.adobe.UserManagementAPI.DataTypes.User;
import com.fennerix.discovery.probe.adobe.UserManagementAPI.UserManagementAPI;
import com.fennerix.discovery.probe.adobe.UserManagementAPI.UserManagementAPIResult;
import com.fennerix.discovery.probe.adobe.fetch.FetchTask;
import com.fennerix.discovery.probe.adobe.fetch.FetchTaskResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FetchGroupsAndProductProfiles extends FetchTask {

	public FetchGroupsAndProductProfiles(AdobeCache cache, UserManagementAPI umapi, String ognId) {
		super(cache, umapi, ognId);
	}

	@Override
	public FetchTaskResult call() throws Exception {
		try {
			log.debug("Fetching ProductProfiles And Groups");
			List<GroupOrProductProfile> groupOrProductProfiles = fetchProductProfilesAndGroups();
			log.debug("Finnished Fetching ProductProfiles And Groups");

            List<GroupOrProductProfile> groups = new ArrayList<GroupOrProductProfile>();
            List<GroupOrProductProfile> productProfiles = new ArrayList<GroupOrProductProfile>();
            List<GroupOrProductProfile> debugGroupsAndPrdocutProfiles = new ArrayList<GroupOrProductProfile>();
            int nullCount = 0;

            // Null entries are counted and dropped rather than stored, and an entry that is
            // neither a group nor a product profile goes to the third list.
            for(GroupOrProductProfile s: groupOrProductProfiles )
                if(s != null) {
                    if(s.isGroup())
                        groups.add(s);
                    else if(s.isProductProfile())
                        productProfiles.add(s);
                    else
                        debugGroupsAndPrdocutProfiles.add(s);
                } else
                	nullCount++;

            if(nullCount != 0)
            	log.warn(nullCount + " Adobe GroupOrProductProfile were null");

            cache.setGroups(groups);
            cache.setProductProfiles(productProfiles);
            cache.setDebugGroupAndProductProfiles(debugGroupsAndPrdocutProfiles);

			log.debug("Fetching ProductProfiles And Groups");
			Map<String, List<String>> usersInSysAdminGroups = fetchUsersInSysAdminGroups(groups);
			log.debug("Finished Fetching ProductProfiles And Groups");

			cache.setUsersInSysAdminGroups(usersInSysAdminGroups);
		} catch (IOException e) {
			FetchTaskResult result = super.ioExceptionToExceptionResult(e);
			if (result != null) {
				return result;
			} else {
				throw e;
			}
		}
		// Reached after a complete run or after the sysadmin loop stopped early; the possibly
		// partial map has been cached either way.
		if (super.isAborted()) {
			return super.abortResult();
		} else {
			return new FetchTaskResult(this);
		}
	}

	private List<GroupOrProductProfile> fetchProductProfilesAndGroups() throws IOException {
		List<GroupOrProductProfile> groupOrProductProfiles = new ArrayList<GroupOrProductProfile>();

		UserManagementAPIResult result = super.umapi.requestUserGroupsAndProductProfiles(super.orgId);
		// On an unsuccessful reply the error is logged and an empty list is returned, so the
		// caller caches empty lists instead of failing.
		if (result.isSuccessful()) {
			groupOrProductProfiles = (List<GroupOrProductProfile>) result.getSuccessData();
		} else {
            log.error("Could not get Groups and Product Profiles: " + result.prettyError());
		}
		return groupOrProductProfiles;
	}

	private Map<String, List<String>> fetchUsersInSysAdminGroups(List<GroupOrProductProfile> groups) throws IOException {
		Map<String, List<String>> userToGroups = new HashMap<String, List<String>>();
		List<GroupOrProductProfile> sysAdminGroups = new ArrayList<GroupOrProductProfile>();

		for(GroupOrProductProfile group : groups)
    	    if(group.isSysAdminGroup())
    	        sysAdminGroups.add(group);

		for(GroupOrProductProfile group : sysAdminGroups) {
		    // Stops between requests and returns the users gathered so far.
		    if(super.isAborted())
		        return userToGroups;

            UserManagementAPIResult result = super.umapi.requestUsersByGroup(super.orgId, group.getGroupName());
            // A failed lookup for one group is skipped without logging, which leaves that group
            // out of the map.
            if(result.isSuccessful()) {
                for(User u : (List<User>) result.getSuccessData()) {
                    // A user found in several sysadmin groups collects every group name, e.g. a
                    // user in G1 and G2 maps to [G1, G2] in query order.
                    if(userToGroups.containsKey(u.getUsername()))
                        userToGroups.get(u.getUsername()).add(group.getGroupName());
                    else {
                        List<String> groupNames = new ArrayList<String>();
                        groupNames.add(group.getGroupName());

                        userToGroups.put(u.getUsername(), groupNames);
                    }
                }
            }
        }

		return userToGroups;
	}
}
