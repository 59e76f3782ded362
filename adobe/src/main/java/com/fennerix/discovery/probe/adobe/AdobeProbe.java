/*
 * Runs Adobe discovery for one target. It reuses a cache stored for the target, or else
 * authenticates, fills a new cache through two fetch tasks on a LiveFetcher and saves it. It then
 * populates a fresh model instance from the cache and returns it, with progress split into 0–50
 * for fetching and 50–100 for populating. Credential testing does only the authentication call.
 * Both paths share one HTTP client.
 */
package com.fennerix.discovery.probe.adobe;

import com.fennerix.discovery.AbstractProbe;
import com.fennerix.discovery.CredentialTestResult;
import com.fennerix.discovery.CredentialTester;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.SpecifiedTarget;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.AdobeCredential;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.listeners.ProbeListener;
import com.fennerix.discovery.probe.adobe.UserManagementAPI.DataTypes.AccessToken;
import com.fennerix.discovery.probe.adobe.UserManagementAPI.UserManagementAPI;
import com.fennerix.discovery.probe.adobe.UserManagementAPI.UserManagementAPIAuth;
import com.fennerix.discovery.probe.adobe.UserManagementAPI.UserManagementAPIResult;
import com.fennerix.discovery.probe.adobe.fetch.LiveFetcher;
import com.fennerix.discovery.probe.adobe.fetch.tasks.FetchGroupsAndProductProfiles;
import com.fennerix.discovery.probe.adobe.fetch.tasks.FetchUsers;
import com.fennerix.discovery.probe.adobe.http.ExponentialBackOffInterceptor;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;

import okhttp3.OkHttpClient;

//@formatter:off
/**
 *  Main Probe 
 *
 */
//@formatter:on
public class AdobeProbe extends AbstractProbe implements CredentialTester
{
    private final Logger log = LoggerFactory.getLogger( getClass() );
    /**
     * Every request made through this client passes through the ExponentialBackOffInterceptor,
     * both for probe runs and for credential tests.
     */
    private final OkHttpClient httpClient = new OkHttpClient.Builder().addInterceptor( new ExponentialBackOffInterceptor() ).build();

    /**
     * Runs the Adobe probe
     */
    @Override
    public ProbeResult call() throws Exception
    {
        long millisStartProcess = System.currentTimeMillis();

        SpecifiedTarget target = ((SpecifiedTarget)getTarget());

        // The cache key is the target's hash code as a decimal string, so targets with equal hash
        // codes share one cache.
        String cacheName = target.hashCode() + "";
        AdobeCredential cred = (AdobeCredential)target.getCredential();

        AdobeCache cache = loadCache( AdobeCache.class, cacheName );

        // A null result leads to a live fetch; a loaded cache skips authentication and goes
        // straight to populating.
        if ( cache == null )
        {
            cache = new AdobeCache();

            try
            {
                UserManagementAPIResult initialConnection = UserManagementAPI.authenticate( cred, httpClient );
                ProbeListener liveFetchListener = newSubProgress( 0, 50 );

                LiveFetcher fetcher = new LiveFetcher( log(), liveFetchListener );

                // Returns NO_VALID_CREDENTIALS, and the finally block still saves the cache, which
                // has no data at this point.
                if ( !initialConnection.isSuccessful() )
                {
                    log.error( "Failed to get access: Status: " + initialConnection.getCode() + " Reason: " + initialConnection.prettyError() ); //$NON-NLS-2$
                    return new ProbeResult( ProbeResult.Status.NO_VALID_CREDENTIALS );
                }

                log.debug( "Adobe Accessed" );

                // Set before the fetch tasks run because AdobePopulator reads it when it is
                // constructed.
                cache.setOrganizationalID( cred.getOrganizationalID() );

                UserManagementAPIAuth accessInfo = new UserManagementAPIAuth( cred.getClientID(), (AccessToken)initialConnection.getSuccessData() );

                UserManagementAPI api = new UserManagementAPI( accessInfo, httpClient );

                // Both tasks write into the same cache.
                fetcher.submitFetchTask( new FetchUsers( cache, api, cred.getOrganizationalID() ) );

                fetcher.submitFetchTask( new FetchGroupsAndProductProfiles( cache, api, cred.getOrganizationalID() ) );

                // Populating starts only after this returns, so the populator reads a fully filled
                // cache.
                fetcher.waitForAllFetchTasks();

                super.progress( 50 );
            }
            catch ( Exception e )
            {
                // Recorded on the cache before the finally block saves it.
                cache.setException( e );
                log.error( "Failed to get access", e );
                return new ProbeResult( e );
            }
            finally
            {
                //Save the cache so future probe runs can load it
                saveCache( cache, cacheName );
            }

            log.debug( "Fetched live data in " + (System.currentTimeMillis() - millisStartProcess) + "ms" );
        }

        // Abort is checked once, after the fetch or load and before populating.
        if ( aborted() )
        {
            return new ProbeResult( ProbeResult.Status.ABORTED );
        }

        CachingModelInstanceImpl out = new CachingModelInstanceImpl( false );
        ProbeListener livePopulateListener = newSubProgress( 50, 100 );

        AdobePopulator barc = new AdobePopulator( cache, out, livePopulateListener );
        barc.populate();

        return new ProbeResult( out );
    }

    @Override
    public CredentialTestResult testCredential( Credential cred, Target target )
    {
        String OK = "Adobe Access OK";
        String FAIL = "Adobe Access FAIL";

        // A credential of another type gets WRONG_TYPE without any network call.
        if ( !(cred instanceof AdobeCredential) )
        {
            return new CredentialTestResult( CredentialTestResult.Result.WRONG_TYPE, "Wrong credential type: " + cred.getClass().getSimpleName() );
        }

        AdobeCredential barCred = (AdobeCredential)cred;

        CredentialTestResult result = new CredentialTestResult( CredentialTestResult.Result.FAILED, "Adobe Credential Test Didn't run" );

        try
        {
            UserManagementAPIResult initialConnection = UserManagementAPI.authenticate( barCred, httpClient );

            // An unsuccessful response gives ERROR with its code and message, while an exception
            // gives ERROR with a connectivity hint.
            if ( initialConnection.isSuccessful() )
            {
                result = new CredentialTestResult( CredentialTestResult.Result.OK, OK );
            }
            else
            {
                log.error( "Failed to get access: Status: " + initialConnection.getCode() + " Reason: " + initialConnection.prettyError() ); //$NON-NLS-2$
                result = new CredentialTestResult( CredentialTestResult.Result.ERROR, FAIL + " code: " + initialConnection.getCode() + " : " + initialConnection.prettyError() ); //$NON-NLS-2$
            }
        }
        catch ( Exception e )
        {
            log.error( "Failed to get access to the Adobe Admin Console", e );
            result = new CredentialTestResult( CredentialTestResult.Result.ERROR, FAIL + " Reason: Failed to connect to Adobe Admin Console. Check your internet connectivity." );
        }

        return result;
    }
}
