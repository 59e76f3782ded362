/*
 * Turns two SCCM views, users and users' primary machines, into Account objects and into
 * PrimaryUser and SCCMLastLogonUser Role associations in the model instance. process takes each
 * table from the cache. processUsers first fills the users map, then bindUsers builds or reuses
 * one Account per user and registers it with the SccmProcessor under a database-qualified resource
 * ID. bindPrimaryMachines runs after that because it looks accounts up through the processor; it
 * and the last-logon binding also need computer systems already registered there. bindUsers,
 * bindPrimaryMachines and bindLastLogonUsers each catch and log their own exceptions.
 */
package com.fennerix.discovery.probe.sccm.querysets;

import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.cim.user.account.Account;
import com.fennerix.cim.user.role.Role;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.pat.ProbeAttributeTarget;
import com.fennerix.discovery.probe.sccm.ResultTable;
import com.fennerix.discovery.probe.sccm.ResultTableRow;
import com.fennerix.discovery.probe.sccm.SccmCache;
import com.fennerix.discovery.probe.sccm.SccmProcessor;
import com.fennerix.discovery.probe.sccm.sqlresponse.SCCMSqlRowUser;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuerySetUsers extends QuerySet {
	private static volatile Logger log=LoggerFactory.getLogger(QuerySetUsers.class);
	private final String databaseName;
	private final SccmProcessor sccmProcessor;
	/**
	 * Keyed by the raw ResourceID string, so a later row with the same ResourceID replaces the
	 * earlier one.
	 */
	private HashMap<String, SCCMSqlRowUser> users;

	//Query for users
	private final String SCCMv_R_User;
	private final String tablev_R_User;
	private final String queryv_R_User;

	//Query for users' primary machines
	private final String SCCMv_UsersPrimaryMachines;
	private final String tablev_UsersPrimaryMachines;
	private final String queryv_UsersPrimaryMachines;
	/**
	 * Passed both to reportAvailableProbeAttributes and to applyProbeAttributes, so the two calls
	 * use the same prefix for user-view columns.
	 */
	private final String userPrefix = "[v_R_User]";

	public QuerySetUsers(SccmProcessor sccmProcessor, String databaseName) {
		this.databaseName=databaseName;
		this.sccmProcessor=sccmProcessor;
		users = new HashMap<>();

		//Query for users
		SCCMv_R_User = databaseName+".SCCMv_R_User";
		tablev_R_User = "["+databaseName+"][dbo].[v_R_User]";
		queryv_R_User = "SELECT * FROM ["+databaseName+"].[dbo].[v_R_User]";

		//Query for users' primary machines
		SCCMv_UsersPrimaryMachines = databaseName+".SCCMv_UsersPrimaryMachines";
		tablev_UsersPrimaryMachines = "["+databaseName+"][dbo].[v_UsersPrimaryMachines]";
		queryv_UsersPrimaryMachines = "SELECT * FROM ["+databaseName+"].[dbo].[v_UsersPrimaryMachines]";
	}

	@Override
	public void process(CachingModelInstanceImpl mi, SccmCache sccmCache, ProbeLogger lw) {
		try {
			// Looked up with the same key and query that getQueries hands out for this view.
			ResultTable tablev_R_User = sccmCache.getTableFromCacheAndDrop(SCCMv_R_User, queryv_R_User);
			processUsers(tablev_R_User);
			// Must run before bindPrimaryMachines, which finds accounts through
			// sccmProcessor.getUser; bindUsers fills that lookup through addUser.
			bindUsers(mi,lw);
			tablev_R_User.logMissingColumns();
			// Drops this method's reference to the user table before the next table is loaded.
			tablev_R_User = null;
			ResultTable tablev_UsersPrimaryMachines = sccmCache.getTableFromCacheAndDrop(SCCMv_UsersPrimaryMachines, queryv_UsersPrimaryMachines);
			bindPrimaryMachines(mi,lw,tablev_UsersPrimaryMachines);
			tablev_UsersPrimaryMachines = null;
			lw.info("Successfully parsed Users");
		} catch (Exception e) {
			lw.info("Could not parse Users");
			log.warn("Could not parse Users",e);
		}
	}

	private void bindPrimaryMachines(CachingModelInstanceImpl mi,ProbeLogger lw,ResultTable t) {
		try {
			if (t!=null) {
				//Association Type instanceId to Association
				HashMap<String,Role> assocs = new HashMap<>();
				for (ResultTableRow r:t.getRows()) {
					// The ID columns are cast to Integer. A null value or a value of another type
					// throws, and the catch below then ends the whole loop.
					final String ruserResourceID = ((Integer)r.getObject("UserResourceID")).toString();
					final String resourceID = ((Integer)r.getObject("MachineID")).toString();
					// Keys are database-qualified: database CM_ABC and UserResourceID 42 give
					// CM_ABC.42, the same form bindUsers registers with addUser.
					final Account u = sccmProcessor.getUser(databaseName+"."+ruserResourceID);
					final ComputerSystem cs = sccmProcessor.getComputerSystem(databaseName+"."+resourceID);
					// Rows whose user or machine is not known to the processor are skipped.
					if (u!=null && cs!=null) {
						final String assocName = cs.getInstanceID()+".SCCMPrimaryUser";
						Role a = assocs.get(assocName);
						if (a==null) {
							a = new Role(mi);
							a.setInstanceID(assocName);
							a.setElementName("PrimaryUser");
							a.assocAddRoleLimitedToTargetTargetElement(cs);
							assocs.put(assocName, a);
						}
						// Keeps a user from being linked twice when several rows pair the same
						// user with the same machine.
						if (!doesAssocExist(a, u, null)) a.assocAddMemberOfCollectionMember(u);
					}
				}
			}
			// Also logged when the table is null and nothing was bound.
			lw.info("Successfully parsed Primary Users for Computers");
		} catch (Exception e) {
			lw.info("Could not parse Primary Users for Computers");
			log.warn("Could not parse Primary Users for Computers",e);
		}
	}

	private void bindUsers(CachingModelInstanceImpl mi,ProbeLogger lw) {
		// Fetched once and applied to every user in the loop.
		final List uatts = getProbeAttributes(ProbeAttributeTarget.USER_ACCOUNT,sccmProcessor);
		try {
			if (users!=null) {
				for (Map.Entry<String, SCCMSqlRowUser> e:users.entrySet()) {
					final SCCMSqlRowUser u = new SCCMSqlRowUser(e.getValue().getRow());
					final String resource=u.getResourceID();
					if (resource==null) continue;
					final String uname=u.getUserName();
					final String domain=u.getFullDomainName();
					final String sid=u.getSID();
					// A user is kept only if name, domain and SID are all non-blank.
					if (uname==null || uname.trim().isEmpty() || 
							domain==null || domain.trim().isEmpty() || 
							sid==null || sid.trim().isEmpty()) continue;
					final String guid=u.getGUID();
					final String distinguishedname=u.getDistinguishedName();
					// GUID is preferred over the distinguished name: a null GUID with DN "CN=x"
					// gives id SCCM.usr.CN=x. A blank but non-null GUID is not replaced by the DN,
					// so the check below then skips the user.
					final String uniquekey = guid!=null ? guid : distinguishedname;
					if (uniquekey==null || uniquekey.trim().isEmpty()) continue;
					final String id="SCCM.usr."+uniquekey;
					Account a = mi.getElement(Account.class, id);
					// An Account that already exists under this ID is not filled in again, but it
					// is registered for this resource too and gets its last-logon binding.
					if (a==null) {
						a=new Account(mi);
						a.setInstanceID(id);
						a.setCustomAttribute("localAccount", false);
						a.setUserID(sid);
						a.setName(uname);
						a.setCustomAttribute("domain", domain);
						a.setCustomAttribute("distinguishedname", distinguishedname);
						final String display = u.getPossibleDisplayName();
						// Falls back to the full user name when the display name is missing or
						// blank.
						if (display==null || display.trim().isEmpty()) {
							a.setCustomAttribute("sccmfullName",u.getFullUserName());
						} else a.setCustomAttribute("sccmfullName",display);
						a.setCustomAttribute("mail",u.getMail());
						a.setCustomAttribute("primaryGroupId",u.getPrimaryGroupID());
						a.setCustomAttribute("sccmprincipalname",u.getUserPrincipalName());
						if (u.getADObjectCreationTime()!=null) {
							a.setCustomAttribute("whenCreated", u.getADObjectCreationTime().getTime());
						}
					}
					// Two resource IDs with the same GUID or DN map to one shared Account.
					sccmProcessor.addUser(databaseName+"."+resource, a);
					bindLastLogonUsers(mi,lw,u,a);
					// Runs on every pass, so an Account reused from the model also gets attributes
					// from this row.
					SccmProcessor.applyProbeAttributes(u.getRow(), a, uatts, userPrefix);
				}
			}
		} catch (Exception e) {
			lw.info("Could not bind Users");
			log.warn("Could not bind Users",e);
		}
	}

	private void processUsers(ResultTable t) {
		if (t!=null) {
			for (ResultTableRow r:t.getRows()) {
				final SCCMSqlRowUser u = new SCCMSqlRowUser(r);
				final String resourceID=u.getResourceID();
				if (resourceID!=null) {
					users.put(resourceID, u);
					// Reports the columns of each accepted row, so attributes are offered only
					// from rows that have a ResourceID.
					reportAvailableProbeAttributes(t, r, ProbeAttributeTarget.USER_ACCOUNT, sccmProcessor, userPrefix);
				}
			}
		}
	}

	@Override
	public List<Query> getQueries() {
		List<Query> l = new ArrayList<>();
		// The user query is listed first, the same order in which process consumes the tables.
		l.add(new Query(SCCMv_R_User,tablev_R_User,queryv_R_User));

		// Add queries for primary machine for users
		l.add(new Query(SCCMv_UsersPrimaryMachines, tablev_UsersPrimaryMachines, queryv_UsersPrimaryMachines));
		return l;
	}
	
	private void bindLastLogonUsers(CachingModelInstanceImpl mi,ProbeLogger lw,SCCMSqlRowUser usr,Account a) {
		try {
			final String machuname=usr.getUniqueUserName();
			if (machuname==null || machuname.isBlank()) return;
			// The lookup key is the database name plus the lower-cased unique user name, e.g.
			// database CM_ABC and name ALICE give CM_ABC.alice.
			List<ComputerSystem> l = sccmProcessor.getComputerSystemsByLastLogonUser(databaseName+"."+machuname.toLowerCase());
			if (l==null) return;
			for (ComputerSystem c:l) {
				if (c==null) continue;
				// One Role per account, named after the account ID. Because it is looked up in the
				// model, it is reused across calls, e.g. for an account reached from several
				// resource IDs.
				final String assocName = a.getInstanceID()+".SCCMLastLogonUser";
				Role lu = mi.getElement(Role.class, assocName);
				if (lu==null) {
					lu = new Role(mi);
					lu.setInstanceID(assocName);
					lu.setElementName("SCCMLastLogonUser");
					// The account is added as member only when the Role is created; a reused Role
					// already holds it.
					lu.assocAddMemberOfCollectionMember(a);
				}
				// Each computer is linked to the Role once, even if the processor returns it
				// again.
				if (!doesAssocExist(lu, c, null)) lu.assocAddRoleLimitedToTargetTargetElement(c);
			}
		} catch (Exception e) {
			lw.info("Could not bind Last Logon Users for Account");
			log.warn("Could not bind Last Logon Users for Account",e);
		}
	}
}
