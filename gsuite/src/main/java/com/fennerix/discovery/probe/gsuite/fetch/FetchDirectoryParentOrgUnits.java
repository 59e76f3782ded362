/*
 * Task that looks up and caches the parent of one organizational unit, using that unit's parent
 * id. When the unit or its parent id is null, getParentOrgUnit returns at once without any API
 * call.
 */
package com.fennerix.discovery.probe.gsuite.fetch;

import com.google.api.services.admin.directory.model.OrgUnit;
import com.fennerix.discovery.probe.gsuite.RequestDirectoryAPI;

import java.nio.file.DirectoryIteratorException;

public class FetchDirectoryParentOrgUnits extends FetchTask{

	private final RequestDirectoryAPI request;
	private final OrgUnit orgUnit;
	
	public FetchDirectoryParentOrgUnits(LiveFetcher liveFetcher, RequestDirectoryAPI request, OrgUnit orgUnit) {
		super(liveFetcher);
		this.request = request;
		this.orgUnit = orgUnit;
	}

	@Override
	public FetchTaskResult call() throws Exception {
		try {
			// The result is discarded. Only the cache entry matters to later readers.
			request.getParentOrgUnit(orgUnit == null ? null : orgUnit.getParentOrgUnitId());
		}catch(DirectoryIteratorException e) {
			FetchTaskResult r = DirectoryExceptionToResult(e);
			if(r!=null)
				return r;
			throw e;
		}
		return new FetchTaskResult(this);
	}
}
