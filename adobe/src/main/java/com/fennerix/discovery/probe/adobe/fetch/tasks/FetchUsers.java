/*
 * Fetches all users of the org in one request and stores the list in the cache. I/O failures are
 * turned into a WARN result where possible.
 */
package com.fennerix.discovery.probe.adobe.fetch.tasks;

import com.fennerix.discovery.probe.adobe.AdobeCache;
import com.fennerix.discovery.probe.adobe.UserManagementAPI.DataTypes.User;
import com.fennerix.discovery.probe.adobe.UserManagementAPI.UserManagementAPI;
import com.fennerix.discovery.probe.adobe.UserManagementAPI.UserManagementAPIResult;
import com.fennerix.discovery.probe.adobe.fetch.FetchTask;
import com.fennerix.discovery.probe.adobe.fetch.FetchTaskResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetch users task.
 */
public class FetchUsers extends FetchTask {

	public FetchUsers(AdobeCache cache, UserManagementAPI umapi, String ognId) {
		super(cache, umapi, ognId);
	}

	@Override
	public FetchTaskResult call() throws Exception {
		try {
			log.debug("Fetching Users");
			List<User> users = fetchUsers();
			log.debug("Finished Fetching Users");
			
			// Even after an unsuccessful reply, this stores the empty list that fetchUsers
			// returns.
			super.cache.setUsers(users);
		} catch (IOException e) {
			FetchTaskResult result = super.ioExceptionToExceptionResult(e);
			if (result != null) {
				return result;
			} else {
				throw e;
			}
		}
		// This task has no abort check, so it returns a plain success result whenever the request
		// completes without an IOException.
		return new FetchTaskResult(this);
	}

	// Fetches all users in an org
	private List<User> fetchUsers() throws IOException {
		List<User> users = new ArrayList<User>();

		UserManagementAPIResult userMgnResult = super.umapi.requestAllUsers(super.orgId);
		// On failure the API's error is logged and users stays an empty list.
		if (userMgnResult.isSuccessful()) {
			users = (List<User>) userMgnResult.getSuccessData();
		} else {
            log.error("Could not get users: " + userMgnResult.prettyError());
		}

		return users;
	}
}
