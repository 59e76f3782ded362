/*
 * Task that loads and caches the members of one group, using the group id as the key. No members
 * are processed here. Filling the cache is the whole effect.
 */
package com.fennerix.discovery.probe.gsuite.fetch;

import com.google.api.services.admin.directory.model.Group;
import com.fennerix.discovery.probe.gsuite.RequestDirectoryAPI;

import java.nio.file.DirectoryIteratorException;

public class FetchDirectoryGroupMembers extends FetchTask{
	
	private final RequestDirectoryAPI request;
	private final Group group;
	
	public FetchDirectoryGroupMembers(LiveFetcher liveFetcher, RequestDirectoryAPI request, Group group) {
		super(liveFetcher);
		this.request = request;
		this.group = group;
	}

	@Override
	public FetchTaskResult call() throws Exception {
		try {
			// A null group passes a null key straight to getGroupMembers.
			request.getGroupMembers(group == null ? null : group.getId());
		}catch(DirectoryIteratorException e) {
			FetchTaskResult r = DirectoryExceptionToResult(e);
			if(r!=null)
				return r;
			throw e;
		}
		return new FetchTaskResult(this);
	}

}
