/*
 * Links the elements built by the component factory into associations on the shared model
 * instance. Some methods also rewrite instance IDs by prefixing the owning system's ID on every
 * call, so each should run once per set of elements. makeDatabaseFiles pairs files with databases
 * through their "database_id" attributes, and bindFilesToFileSystems takes those database files
 * and groups them under per-drive file systems keyed on the database system's ID, reusing any the
 * model already holds.
 */
package com.fennerix.discovery.probe.mssql;

import com.fennerix.cim.core.coreelements.EnabledLogicalElement;
import com.fennerix.cim.core.coreelements.HostedDependency;
import com.fennerix.cim.core.coreelements.SystemComponent;
import com.fennerix.cim.database.storage.DatabaseFile;
import com.fennerix.cim.database.system.AssociatedDatabaseSystem;
import com.fennerix.cim.database.system.CommonDatabase;
import com.fennerix.cim.database.system.DatabaseSystem;
import com.fennerix.cim.network.protocolendpoints.IPProtocolEndpoint;
import com.fennerix.cim.network.protocolendpoints.LANEndpoint;
import com.fennerix.cim.system.fileelements.FileSystem;
import com.fennerix.cim.system.fileelements.LogicalFile;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.model.CachingModelInstanceImpl;

import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AssociationFactory {
	private CachingModelInstanceImpl mInst;
	
	public AssociationFactory(CachingModelInstanceImpl mInst) {
		this.mInst = mInst;
	}
	
	public void makeHostedAccessPoints(Set<LANEndpoint> lanEndPoints, ComputerSystem computerSystem) {
		for (LANEndpoint lanEndpoint : lanEndPoints) {
			// For example "MSSQLDBHOST" + "." + "default.lan"; a second call would add the prefix
			// again.
			lanEndpoint.setInstanceID(computerSystem.getInstanceID() + "." + lanEndpoint.getInstanceID());
			computerSystem.assocAddHostedAccessPointDependent(lanEndpoint);
		}
	}
	
	public void makeBindToLanEndpoint(ComputerSystem computerSystem, IPProtocolEndpoint ipEndPoint, Set<LANEndpoint> lanEndPoints) {
		// prefix the IP endpoint's ID once, not once per LAN endpoint
		if (!lanEndPoints.isEmpty()) {
			// For example "MSSQLDBHOST.ip.10.0.0.5"; with an empty set the ID is left unchanged
			// and nothing is bound.
			ipEndPoint.setInstanceID(computerSystem.getInstanceID() + ".ip." + ipEndPoint.getInstanceID());
		}
		for (LANEndpoint lep : lanEndPoints) {
			lep.assocAddBindsToLANEndpointDependent(ipEndPoint);
		}
	}
	
	public HostedDependency makeHostedDependency(ComputerSystem computerSystem, com.fennerix.cim.system.processing.Process process) {
		return computerSystem.assocAddHostedDependencyDependent(process);
	}
	
	public SystemComponent makeSystemComponent(DatabaseSystem databaseSystem, EnabledLogicalElement enabledLogElement) {
		return databaseSystem.assocAddSystemComponentPartComponent(enabledLogElement);
	}
	

	public List<DatabaseFile> makeDatabaseFiles(QueryService query, List<CommonDatabase> commonDatabases, List<LogicalFile> logFiles) throws SQLException, UnknownHostException { 
		List<DatabaseFile> databaseFiles = null;
		
		// Keyed by each database's "database_id"; a later database with the same ID replaces an
		// earlier one.
		Map<Integer, CommonDatabase> mapOfDB_IDs = new HashMap<Integer, CommonDatabase>();
		databaseFiles = new ArrayList<DatabaseFile>(); 
		
		if (commonDatabases != null) {
			for (CommonDatabase cdb: commonDatabases) {
				// The cast throws ClassCastException for a non-Integer attribute; a missing
				// attribute becomes the null key.
				mapOfDB_IDs.put((Integer)cdb.getCustomAttribute("database_id"), cdb);
			}
		}
		
		if (logFiles != null) {
			for (LogicalFile lFile: logFiles) {
				// Files whose ID matches no database are skipped, so the result may be shorter
				// than the input, and it is empty rather than null when either list is null.
				final CommonDatabase cDatabase = mapOfDB_IDs.get((Integer)lFile.getCustomAttribute("database_id"));
				
				if (cDatabase != null) {
					databaseFiles.add(cDatabase.assocAddDatabaseFilePartComponent(lFile));
				}
			}
		}
		
		return databaseFiles;
	}
		

	/**
	 * Makes one association per database, all with the same database system as antecedent; a null
	 * or empty list gives an empty result.
	 */
	public List<AssociatedDatabaseSystem> makesAssociatedDatabaseSystems(List<CommonDatabase> commonDatabases, DatabaseSystem databaseSystem) throws SQLException, UnknownHostException {
		List<AssociatedDatabaseSystem> asstocDatabaseSystem = new ArrayList<AssociatedDatabaseSystem>();
		
		if (commonDatabases != null && !commonDatabases.isEmpty()) {
			Iterator<CommonDatabase> citr = commonDatabases.iterator();
			
			while (citr.hasNext()) {
				CommonDatabase cDatabase = citr.next();
				asstocDatabaseSystem.add(cDatabase.assocAddAssociatedDatabaseSystemAntecedent(databaseSystem));
			}
		}
		
		return asstocDatabaseSystem;
	}
	

	public void bindFilesToFileSystems(final ComputerSystem cs, final DatabaseSystem ds, final List<DatabaseFile> databaseFiles) {
		
		if (cs == null || databaseFiles == null || ds == null) return;
		
		for (DatabaseFile db : databaseFiles) {
			final LogicalFile lf = db.getPartComponent();
			if (lf == null) continue;

			String path = null;
			// The instanceof test also rejects a missing attribute, so such files are skipped.
			if (lf.getCustomAttribute("absolute_path") instanceof String) {
				path = (String) lf.getCustomAttribute("absolute_path");
			}
			if (path == null) continue;

			path = path.toLowerCase();
			// Only the first backslash counts: "C:\Data\x.mdf" gives 2.
			final int sep = path.indexOf('\\');
			
			// Paths starting with a backslash, such as UNC paths, or with none at all, are
			// skipped.
			if (sep > 0) {
				// Lowercasing then uppercasing the root makes "c:\" and "C:\" share one file
				// system, giving "C:\".
				final String root = path.substring(0, sep+1).toUpperCase();
				final String instID = ds.getInstanceID() + ".fs." + root;

				// Looking up by ID lets every file on the same drive share one file system,
				// created and hosted on the database system only once.
				FileSystem fileSystem = this.mInst.getElement(FileSystem.class, instID);
				if (fileSystem == null) {
					fileSystem = new FileSystem(this.mInst);
					fileSystem.setInstanceID(instID);
					fileSystem.setRoot(root);
					fileSystem.assocSetHostedFileSystemGroupComponent(ds);
				}
				
				// Each association is added only when SQLUtil.doesAssocExist returns false for the
				// pair, so repeated files on one drive do not add it again.
				if (!SQLUtil.doesAssocExist(lf, fileSystem, null)) {
					lf.assocSetFileStorageGroupComponent(fileSystem);
				}
				
				if (!SQLUtil.doesAssocExist(cs, fileSystem, null)) {
					cs.assocAddHostedFileSystemPartComponent(fileSystem);
				}
			}
		} 

	}

}
