/*
 * Discovers one MySQL server and turns what it reports into a model instance. call() first looks
 * for saved query answers keyed by the target's port. If there are none, it logs in with the first
 * working user credential and runs QueryChooser's fixed queries through a QueryCache wrapped
 * around a live ODBCQueryService. It then closes the connection and saves that cache. The model is
 * then built from the cache by ComponentFactory and AssociationFactory. testCredential works on
 * its own: it opens and closes a single connection to sort one credential's outcome into a result
 * type.
 */
package com.fennerix.discovery.probe.mysql;

import com.fennerix.cim.database.system.CommonDatabase;
import com.fennerix.cim.database.system.DatabaseService;
import com.fennerix.cim.database.system.DatabaseSystem;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.AbstractProbe;
import com.fennerix.discovery.CredentialResult;
import com.fennerix.discovery.CredentialTestResult;
import com.fennerix.discovery.CredentialTestResult.Result;
import com.fennerix.discovery.CredentialTester;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.ProbeResult.Status;
import com.fennerix.discovery.SpecifiedTarget;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.UserCredential;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.ModelInstanceImpl;
import com.fennerix.sql.Drivers;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

public class MySQLProbe extends AbstractProbe implements CredentialTester {
	private Logger log = LoggerFactory.getLogger(this.getClass());
	/**
	 * Model filled by call() and handed back in its ProbeResult.
	 */
	ModelInstanceImpl mInst;
	/**
	 * Set by connect(List) when a credential logs in; call() closes it in its finally block once
	 * querying ends.
	 */
	Connection conn;

	/**
	 * Registers the MySQL driver through Drivers.mysql() before any connection is tried; its
	 * ClassNotFoundException is passed on to the caller.
	 */
	public MySQLProbe() throws ClassNotFoundException {
			Drivers.mysql();
	}

	/**
	 * Only a UserCredential can be tested. The host is resolved first, so an unknown name is
	 * reported without any connection attempt.
	 */
	public CredentialTestResult testCredential(Credential cred, Target target) {
		if(!(cred instanceof UserCredential)){
			return new CredentialTestResult(CredentialTestResult.Result.WRONG_TYPE,"Wrong credential type: "+cred.getClass().getSimpleName());
		}
		InetAddress addr=null;
		try {
			addr = InetAddress.getByName(target.getAddress());
		} catch (UnknownHostException e1) {
			return new CredentialTestResult(Result.UNKNOWN_HOST,"Unknown host: "+e1.getMessage());
		}
		
		Connection conn = null;
		try{
			// Uses a 5-second login timeout and closes the connection at once, since only whether
			// the login succeeds matters here.
			conn = connect((UserCredential)cred,target,5);
			conn.close();
			return new CredentialTestResult(Result.OK,addr,"Login succeeded");
		}catch(SQLException e){
			log.debug("Connect failed",e);
			
			// The cause is checked before the message. A ConnectException whose text holds
			// "Connection refused" gives CONNECTION_REFUSED, and any other ConnectException gives
			// NO_ANSWER. A socket timeout also gives NO_ANSWER, and "Access denied" in the driver
			// message gives ACCESS_DENIED. Anything else gets the generic result that carries the
			// exception.
			if(e.getCause() instanceof ConnectException){
				if(e.getCause().getMessage()!=null && e.getCause().getMessage().contains("Connection refused")){
					return new CredentialTestResult(Result.CONNECTION_REFUSED,addr,"Connection refused");
				}else{
					return new CredentialTestResult(Result.NO_ANSWER,addr,e);
				}
			}else if(e.getCause() instanceof SocketTimeoutException){
				return new CredentialTestResult(Result.NO_ANSWER,addr,e.getCause().getMessage());
			}else if(e.getMessage()!=null && e.getMessage().contains("Access denied")){
				return new CredentialTestResult(Result.ACCESS_DENIED,addr,e.getMessage());
			}
			
			return new CredentialTestResult(addr,e);
		}
	}

	@Override
	public ProbeResult call() throws Exception{
		QueryService query = null;
		progress(1);
		// The cache key is the port as text, e.g. port 3307 gives "3307". A SpecifiedTarget with
		// no port gives "null", and other targets use null. The save below builds the same key, so
		// a later run finds the same entry.
		if(getTarget() instanceof SpecifiedTarget){
			query = loadCache(QueryCache.class,""+((SpecifiedTarget) getTarget()).getPort());
		}else{
			query = loadCache(QueryCache.class,null);
		}
		Helper helper = new Helper();
		
		// The probe connects only when no cached answers were found; a loaded cache is used as it
		// is and is not saved again.
		if(query == null){
			try {
				List<UserCredential> credentials = getCredentials(UserCredential.class);
				if(credentials.size()==0) {
					return new ProbeResult(Status.NO_CREDENTIALS);
				}
					
				Status res = connect(credentials);
				if(res != Status.OK){
					log.debug("Connect failed: "+res);
					return new ProbeResult(res);
				}
				
				// Wrapping the live service in QueryCache records every answer that makeCache asks
				// for, and those recorded answers are what gets saved.
				query =  new QueryCache(new ODBCQueryService(conn));
				query.setIP(getTarget().getAddress());
				
				QueryChooser.makeCache(query,helper);
				
			}catch(Exception e){
				log.error("Querying failed", e);
				throw e;

			}finally{
				// This runs even when querying throws, so the connection is closed and any answers
				// gathered so far are still saved. When connect fails, query is still null and
				// nothing is saved.
				if(conn != null) conn.close();
				if(query != null) {
					if(getTarget() instanceof SpecifiedTarget){
						saveCache(query, ""+((SpecifiedTarget) getTarget()).getPort());
					}else{
						saveCache(query,null);
					}
				}
			}
		}
		
		mInst = new ModelInstanceImpl();
		
		try{
			ComponentFactory componentFactory = new ComponentFactory(mInst,helper,query);
			AssociationFactory assocFactory = new AssociationFactory(mInst);
			
			// The computer system is built first because the database system, the service, the
			// network components and the associations all attach to it.
			ComputerSystem computerSystem = componentFactory.makeComputerSystem();
			DatabaseSystem databaseSystem = componentFactory.makeDatabaseSystem(computerSystem);
			CommonDatabase[] commonDatabases = componentFactory.makeCommonDatabase(databaseSystem);
			DatabaseService databaseService = componentFactory.makeDatabaseService(computerSystem);
			
			// The hosted-service link is made only when both ends were built.
			if(databaseService != null && computerSystem!=null){
				databaseService.assocSetHostedServiceAntecedent(computerSystem);
			}
				
			componentFactory.makeNetworkComponents(getTarget().getAddress(), computerSystem);
				
			assocFactory.makesAssociatedDatabaseSystems(commonDatabases,databaseSystem);
			assocFactory.makeSystemComponent(databaseSystem,computerSystem);
			
		}catch(Exception e){
			log.error("Model building failed",e);
			throw e;
		}

		return new ProbeResult(mInst);
	}
		
	/**
	 * Tries credentials in list order and reports each outcome through credentialResult. The first
	 * login that succeeds returns OK and leaves conn open. A ConnectException ends the loop at
	 * once with NO_RESPONSE. Access-denied and other failures move on to the next credential, and
	 * once the list runs out the result is NO_VALID_CREDENTIALS.
	 */
	private Status connect(List<UserCredential> credentials) {
		for (UserCredential cred : credentials) {
			try {
				// A null target makes the lower connect use the probe's own target.
				conn = connect(cred,null, 5);
				credentialResult(cred, new CredentialResult(
						CredentialResult.Status.OK));
				return Status.OK;
			} catch (SQLException e) {
				if (e.getCause() instanceof ConnectException) {
					credentialResult(cred, new CredentialResult(
							CredentialResult.Status.NO_RESPONSE));
					return Status.NO_RESPONSE;
				} else if (e.getMessage() != null
						&& e.getMessage().contains("Access denied")) {
					credentialResult(cred, new CredentialResult(
							CredentialResult.Status.ACCESS_DENIED, e
									.getMessage()));
				} else {
					credentialResult(cred, new CredentialResult(
							CredentialResult.Status.FAILED, e.getMessage()));
					log.warn("Failed connecting to " + getTarget() + " with "
							+ cred, e);
				}
			}
		}
		return Status.NO_VALID_CREDENTIALS;
	}

	private Connection connect(UserCredential cred,Target target, int loginTimeout) throws SQLException {
		Properties prop = new Properties();
	
		prop.setProperty("progName", "vScope");

		
		if(target == null) target = getTarget();
		
		
	    String username = cred.getUsername();
	    if(username != null){
	    	// Splits a domain prefix at the first backslash, e.g. "CORP\alice" gives domain "CORP"
	    	// and user "alice". A backslash at index 0 does not split, so "\alice" is sent whole
	    	// as the user.
	    	int domainBreakUsername = username.indexOf('\\');
	    	if(domainBreakUsername > 0){
	    		prop.setProperty("domain",username.substring(0, domainBreakUsername));
	    		prop.setProperty("user",username.substring(domainBreakUsername+1));
	    	}else{
	    		prop.setProperty("user",username);
	    	}
	    }

		prop.setProperty("password",cred.getPassword());
		
		String tempaddress="jdbc:mysql://"+target.getAddress();
		
		if(target instanceof SpecifiedTarget && ((SpecifiedTarget)target).getPort() != null){
			SpecifiedTarget sTarget = (SpecifiedTarget)target;
			
			tempaddress+=":"+sTarget.getPort();
		}
		
		
		// The login timeout is a static DriverManager setting, so it applies to every later
		// connection opened through DriverManager, not just this one.
		DriverManager.setLoginTimeout(loginTimeout);
		Connection conn = DriverManager.getConnection(tempaddress, prop);

		return conn;
	}

}
