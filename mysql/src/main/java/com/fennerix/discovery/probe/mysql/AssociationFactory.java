/*
 * Builds association objects between a database system and its parts, and records each link in
 * both directions. Each method first creates the association on the shared model instance, then
 * adds the reverse link on the other object. Both methods use the model instance given to the
 * constructor.
 */
package com.fennerix.discovery.probe.mysql;

import com.fennerix.cim.core.coreelements.EnabledLogicalElement;
import com.fennerix.cim.core.coreelements.SystemComponent;
import com.fennerix.cim.database.system.AssociatedDatabaseSystem;
import com.fennerix.cim.database.system.CommonDatabase;
import com.fennerix.cim.database.system.DatabaseSystem;
import com.fennerix.model.ModelInstanceImpl;

import java.net.UnknownHostException;
import java.sql.SQLException;

/**
 * Creates the associations derived from MySQL query results
 *
 */
public class AssociationFactory {
	ModelInstanceImpl mInst;
	
	public AssociationFactory(ModelInstanceImpl mInst){
		this.mInst = mInst;
	}
	
	/**
	 * Creates the association from dbsys to logelem, then records logelem on dbsys through
	 * assocAddSystemComponentPartComponent, so the link can be followed from either object.
	 */
	public SystemComponent makeSystemComponent(DatabaseSystem  dbsys, EnabledLogicalElement logelem){	
		/*
		 * Create basics
		 */
		SystemComponent sysComp = new SystemComponent(mInst,dbsys,logelem);
		
		/*
		 * create the opposite direction
		 */
		dbsys.assocAddSystemComponentPartComponent(logelem);
		
		/*
		 * return the association
		 */
		return sysComp;
	}
	
	/**
	 * Produces one association per database, in the same order as dbs, and adds dbsys as each
	 * database's antecedent; an empty dbs array yields an empty result.
	 */
	public AssociatedDatabaseSystem[] makesAssociatedDatabaseSystems(CommonDatabase dbs[],DatabaseSystem  dbsys) throws SQLException, UnknownHostException{
		AssociatedDatabaseSystem asoc[]=new AssociatedDatabaseSystem[dbs.length];
		for (int i=0;i<asoc.length;i++){
			/*
			 * Create basics
			 */
			asoc[i] = new AssociatedDatabaseSystem(mInst, dbsys, dbs[i]);
			
			/*
			 * create the opposite direction
			 */
			dbs[i].assocAddAssociatedDatabaseSystemAntecedent(dbsys);
		}
		/*
		 * return the association
		 */
		return asoc;
	}
	
	

}
