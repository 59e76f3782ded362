/*
 * Inventories a directory domain through the Directory API using a service-account credential, and
 * also tests such credentials. call first tries a cache keyed by the client email. On a miss it
 * builds credentials, creates a Directory client with timeouts, checks access, stores the options,
 * runs fetch tasks through a LiveFetcher and always saves the cache. It then fills a model
 * instance from the cache and reports the result as partial if either fetching or population was
 * partial. testCredential reuses the same credential, client and access-check path without a
 * cache, and abort stops a fetcher that is running.
 */
package com.fennerix.discovery.probe.gsuite;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.admin.directory.Directory;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.http.HttpTransportFactory;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.fennerix.discovery.CredentialTestResult;
import com.fennerix.discovery.CredentialTester;
import com.fennerix.discovery.CustomizableAbstractProbe;
import com.fennerix.discovery.Option;
import com.fennerix.discovery.OptionDef;
import com.fennerix.discovery.OptionNode;
import com.fennerix.discovery.PlatformUtil;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.SpecifiedTarget;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.GSuiteServiceAccountCredential;
import com.fennerix.discovery.pat.ProbeAttributeHandler;
import com.fennerix.discovery.probe.gsuite.fetch.FetchDirectoryChromeDevices;
import com.fennerix.discovery.probe.gsuite.fetch.FetchDirectoryGroups;
import com.fennerix.discovery.probe.gsuite.fetch.FetchDirectoryMobileDevices;
import com.fennerix.discovery.probe.gsuite.fetch.FetchDirectoryOrgUnits;
import com.fennerix.discovery.probe.gsuite.fetch.FetchDirectoryUsers;
import com.fennerix.discovery.probe.gsuite.fetch.LiveFetcher;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;
import com.fennerix.setting.ProgramSettings;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class GSuiteProbe extends CustomizableAbstractProbe implements
		CredentialTester
{
	private final Logger	log					 = LoggerFactory.getLogger( getClass() );
	/**
	 * Every credential built by getCredentials requests all of these read-only directory and
	 * user-security scopes, so a service account lacking any of them can fail authentication; the
	 * testCredential error text points the user there.
	 */
	static List<String>	    scopes				 = Arrays.asList(
		"https://www.googleapis.com/auth/admin.directory.user.readonly",
		"https://www.googleapis.com/auth/admin.directory.group.readonly",
		"https://www.googleapis.com/auth/admin.directory.device.chromeos.readonly",
		"https://www.googleapis.com/auth/admin.directory.orgunit.readonly",
		"https://www.googleapis.com/auth/admin.directory.device.mobile.readonly",
		"https://www.googleapis.com/auth/admin.directory.user.security"
	);
	private static transient HttpTransportFactory transportFactory;

	boolean aborted = false;

	/**
	 * Created once per live collection in call; it stays null on a cached run, which is why abort
	 * checks it.
	 */
	private LiveFetcher	liveFetcher;

	/**
	 * Becomes true only after the access test returns 200 and is copied into the cache.
	 * doPopulation consults the cache's flag, so a run that reads the cache reuses the stored
	 * access result instead of testing again.
	 */
	boolean access = false;

	public GSuiteProbe()
	{
		super();

	}	

	@Override
	public void abort()
	{
		// abort can arrive before call has created the fetcher, or during a run that reads the
		// cache, so the fetcher is only told to stop when it exists.
		if (liveFetcher != null)
		{
			liveFetcher.abort();
		}
		aborted = true;
		super.abort();
	}

	@Override
	public ProbeResult call() throws Exception
	{
		long start = System.currentTimeMillis();
		ProbeAttributeHandler pah = getPossibleAttributesHandler();
		SpecifiedTarget specifiedTarget = (SpecifiedTarget) getTarget();
		GSuiteServiceAccountCredential credential = ( GSuiteServiceAccountCredential ) specifiedTarget.getCredential();
		ServiceAccountCredentials credentials = getCredentials( credential );
		
		boolean populationPartial = false;
		// A cache hit for this client email skips the whole live block, including authentication
		// and the access check, and goes straight to population.
		GSuiteCache cache = loadCache( GSuiteCache.class, credentials.getClientEmail() );
		if( cache == null )
		{
			//Do the live collection
			cache = new GSuiteCache();
			//Caching the live data is done in finally
			try
			{
				Directory service = authenticate( credentials, credential );
	        	RequestDirectoryAPI directory = new RequestDirectoryAPI( cache, service );
	        	
	        	//Testing the DirectoryAPI access
	        	HttpResponse response = directory.testAccess( service, credential );
	        	
	        	liveFetcher = new LiveFetcher( log() );
	        	int statusCode = response.getStatusCode();
	        	// Any status other than 200 ends the run as NO_VALID_CREDENTIALS; the finally
	        	// block still saves the cache, without access set.
	        	if( statusCode != 200)
	        	{
	        		log.error( "Failed to get access: Status: " + response.getStatusCode() + " Reason: " + response.getStatusMessage() );
	        		return new ProbeResult( ProbeResult.Status.NO_VALID_CREDENTIALS  );
	        	}
	        	access = true;
	        	cache.setDomain( credential.getDomain() );
	        	cache.setAccess( access );
	        	// The options must be in the cache before the isOptionEnabled checks below, which
	        	// decide whether the Chromebook and mobile-device fetches are submitted.
	        	validateAndAddOptionsToCache( credential, cache );
	        	
				log.debug( "G Suite Access");
				log.debug( "G Suite Client Email: " + credential.getClientEmail() );
				log.debug( "G Suite Serviceaccount User: " + credential.getServiceAccountUser() );
				log.debug( "G Suite Domain: " + credential.getDomain() );
	        	
				// Users, groups and org units are always fetched; the two device kinds are fetched
				// only when their options are enabled.
				FetchDirectoryUsers directoryUsers =  new FetchDirectoryUsers( liveFetcher, directory );
				liveFetcher.submitFetchTask( directoryUsers );
				
				FetchDirectoryGroups directoryGroups = new FetchDirectoryGroups( liveFetcher, directory );
				liveFetcher.submitFetchTask( directoryGroups );
				
				if( cache.isOptionEnabled( OptionDef.GSUITE_INVENTORY_CHROMEBOOKS ) )
				{
					FetchDirectoryChromeDevices directoryChromeDevices = new FetchDirectoryChromeDevices( liveFetcher, directory );
					liveFetcher.submitFetchTask( directoryChromeDevices );
				}
				
				if( cache.isOptionEnabled( OptionDef.GSUITE_INVENTORY_MOBILE_DEVICES ) )
				{
					FetchDirectoryMobileDevices directoryMobileDevices = new FetchDirectoryMobileDevices( liveFetcher, directory );
					liveFetcher.submitFetchTask( directoryMobileDevices );
				}
				
				FetchDirectoryOrgUnits directoryOrgUnits = new FetchDirectoryOrgUnits( liveFetcher, directory );
				liveFetcher.submitFetchTask( directoryOrgUnits );				
				
				// Blocks until every submitted task has finished, so the partial flag read next
				// and the cache saved in finally reflect the complete fetch.
				liveFetcher.waitForAllFetchTasks();
	
				if( directory != null )
				{
					 populationPartial = directory.isPartial();
				}
			}
			catch( Exception e )
			{
				cache.setException(e);
				log.error( "Failed to get access", e );
				return new ProbeResult( e );
			}
			finally
			{
				// Runs on normal completion, on the non-200 return and on the exception return. A
				// failed run therefore also caches its state (with the exception set, or without
				// access) under the same client email.
				saveCache( cache, credentials.getClientEmail() );
			}
			log.debug( "Fetched live data in " + ( System.currentTimeMillis() - start ) + "ms" );
			
		}
		
		// Checked after both the live and the cached path, so an abort during fetching returns
		// ABORTED instead of a populated result.
		if( aborted() )
		{
    		return new ProbeResult( ProbeResult.Status.ABORTED );
		}

		CachingModelInstanceImpl gsuiteInstance = new CachingModelInstanceImpl( true );
		
		// The result is partial if either the live fetch or the population step reported missing
		// data.
		populationPartial |= doPopulation( cache, gsuiteInstance, pah );
		
		if( gsuiteInstance != null )
			gsuiteInstance.freeMemory();

		if ( pah != null )
		{
			pah.reportAvailableAttributes();
		}
		
		if ( populationPartial )
		{
			log.debug( "Result classified as PARTIAL_OK" );
		}
		
		return new ProbeResult(gsuiteInstance, populationPartial);
	}
	
	/**
	 * An exception during population does not fail the probe: it is logged and the result is
	 * marked partial, so the model built so far is still returned.
	 */
	private boolean doPopulation( GSuiteCache cache, CachingModelInstanceImpl gsuiteInstance, ProbeAttributeHandler pah )
	{
		boolean populationPartial = false;
		PopulateDirectoryAPI directory = new PopulateDirectoryAPI( cache, gsuiteInstance, pah );
	    try 
	    {
	    	
	    	// Without recorded access, populate is skipped and the instance stays as built.
	    	if( cache.getAccess() )
			{
	    		directory.populate( );
			}
	    	
	    	if( directory != null) 
	    	{
	    		populationPartial = directory.isPartial();
	    	}
	    }
	    catch( Exception e )
	    {
	    	log.warn( "Could not parse directory", e );
	    	populationPartial = true;
	    }
	    return populationPartial;
	}

	/**
	 * Runs the same getCredentials, authenticate and testAccess path as call, but with no cache,
	 * and turns each outcome into a result. A non-200 status gives ERROR with the status message,
	 * any exception gives ERROR with the exception message, and a credential of another class
	 * gives WRONG_TYPE.
	 */
	@Override
	public CredentialTestResult testCredential( Credential credential, Target target )
	{
		String OK = "G Suite Access OK";	
		String NOT_OK = "G Suite Access Failed";
		
		if( ( credential instanceof GSuiteServiceAccountCredential ) )
		{
			GSuiteServiceAccountCredential GSuiteCrendential = (GSuiteServiceAccountCredential)credential;

        	try
        	{
        		ServiceAccountCredentials creds = getCredentials( GSuiteCrendential );
		    	Directory service = authenticate( creds, GSuiteCrendential );
		    	// The null cache is used because a credential test only needs the access check and
		    	// stores nothing.
		    	RequestDirectoryAPI directory = new RequestDirectoryAPI( null, service );
		    	HttpResponse response = directory.testAccess( service, GSuiteCrendential );
	        	if( response.getStatusCode() != 200 )
	        	{
	        		log.error( "Failed to get access: Status: " + response.getStatusCode() + " Reason: " + response.getStatusMessage() );
	        		return new CredentialTestResult( CredentialTestResult.Result.ERROR, NOT_OK + " : " + response.getStatusMessage() );
	        	}
	        	else
	        	{
	        		return new CredentialTestResult( CredentialTestResult.Result.OK, OK );
	        	}
        	}
        	catch( Exception e )
        	{
	        	log.error( "Failed to get access", e );
	        	return new CredentialTestResult( CredentialTestResult.Result.ERROR, NOT_OK + " Reason: " + e.getMessage() 
	        			+ ". Verify the credentials and the permissions to the required scopes for the service account." );
        	}
		}
		else
		{
			return new CredentialTestResult( CredentialTestResult.Result.WRONG_TYPE,  "Wrong credential type: " + credential.getClass().getSimpleName() );
		}	
	}
	
	/**
	 * Builds credentials that act as serviceAccountUser (domain-wide delegation), with all scopes
	 * and the token endpoint from the settings.
	 */
	public static ServiceAccountCredentials getCredentials( GSuiteServiceAccountCredential gsuiteCrendential ) throws Exception
	{
		ServiceAccountCredentials GSuiteCreds = null;
        
		ServiceAccountCredentials.Builder builder = ServiceAccountCredentials.newBuilder();
        builder.setClientEmail(gsuiteCrendential.getClientEmail() );
        builder.setServiceAccountUser(gsuiteCrendential.getServiceAccountUser() );
        builder.setPrivateKey(gsuiteCrendential.getPrivateKey() );
        builder.setScopes( scopes );
        builder.setHttpTransportFactory( transportFactory );
        // The token endpoint comes from program settings. A malformed value throws
        // URISyntaxException, which the caller sees as a failure to build credentials.
        URI tokenServerUri = new URI(ProgramSettings.instance().get(ProgramSettings.DISCOVERY_PROBE_GSUITE_TOKEN_SERVER_URI));
		builder.setTokenServerUri( tokenServerUri );
		GSuiteCreds = builder.build();
        
        if ( GSuiteCreds != null && GSuiteCreds instanceof ServiceAccountCredentials )
        {
        	return GSuiteCreds;
        }
        else
        {
        	throw new Exception( "Service accounts credentials expected" );
        }
	}
	
	//Authenticate using the credentials
	private Directory authenticate( ServiceAccountCredentials  credentials, GSuiteServiceAccountCredential gsuitecredential) throws IOException
    {
		
		// Create NetHttpTransport for authentication
		final NetHttpTransport HTTP_TRANSPORT = new NetHttpTransport();
		// Each call builds its own transport and JSON factory, so call and testCredential never
		// share a client. The root URL also comes from program settings.
		final JacksonFactory JSON_FACTORY = new JacksonFactory();
        
        // Wrap the credentials with the request timeouts
        HttpRequestInitializer requestInitializer = setHttpTimeout( new HttpCredentialsAdapter( credentials ) );

        // Create the service
        final Directory service = new Directory.Builder( HTTP_TRANSPORT, JSON_FACTORY, null )
                .setRootUrl( ProgramSettings.instance().get( ProgramSettings.DISCOVERY_PROBE_GSUITE_ROOT_URL ) )
                .setHttpRequestInitializer( requestInitializer )
                .build();
        
        return service;
    }
	
	/**
	 * Wraps the credential adapter so each request is first initialized by it, which adds
	 * authorization. The timeouts are set afterwards, so a 30 000 ms connect timeout and a 120 000
	 * ms read timeout override whatever the adapter set.
	 */
	private HttpRequestInitializer setHttpTimeout( final HttpRequestInitializer requestInitializer )
	{
		return new HttpRequestInitializer()
		{

			@Override
			public void initialize( HttpRequest httpRequest ) throws IOException
			{
				requestInitializer.initialize( httpRequest );
				//Timeout settings
				httpRequest.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(30) );
				httpRequest.setReadTimeout((int) TimeUnit.MINUTES.toMillis(2) );
            }
		};
	}
	
	/**
	 * Resolves the four inventory options (Chromebooks, mobile devices and their deprovisioned
	 * variants) through getOption, so target-level settings take precedence. It then converts them
	 * to option nodes and records each node in the cache, where the fetch and population steps can
	 * check them.
	 */
	private void validateAndAddOptionsToCache( GSuiteServiceAccountCredential credential, GSuiteCache cache )
	{
		List<OptionDef<?>> optionsDefs = Arrays.asList(
				OptionDef.GSUITE_INVENTORY_CHROMEBOOKS
				,OptionDef.GSUITE_INVENTORY_MOBILE_DEVICES
				,OptionDef.GSUITE_INVENTORY_DEPROVISIONED_CHROMEBOOKS
				,OptionDef.GSUITE_INVENTORY_DEPROVISIONED_MOBILE_DEVICES
		);
		
		List<Option<?>> optionList = new ArrayList<>();
		for( OptionDef<?> optionDef :optionsDefs )
		{
			Option option = getOption( credential, optionDef );
			optionList.add(  option );
		}
		Set<OptionNode> optionNodes = PlatformUtil.toNodes( optionList, null, true );
		optionNodes.forEach( optionNode -> cache.setEnabledOptionDef( optionNode ) );
	}
	
	/**
	 * An option set on a SpecifiedTarget wins. The superclass lookup is used when the target is of
	 * another kind or does not define this option.
	 */
	@Override @SuppressWarnings( { "rawtypes", "unchecked" } )
	public <T> Option<T> getOption( Credential credential, OptionDef<T> def )
	{
		Option option = null;
		if ( getTarget() instanceof SpecifiedTarget )
		{
			SpecifiedTarget specifiedTarget = (SpecifiedTarget)getTarget();
			option = specifiedTarget.getOption( def );
		}
		if ( option == null )
			option = super.getOption( credential, def );
		return option;
	}	
}
