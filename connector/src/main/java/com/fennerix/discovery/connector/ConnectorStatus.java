/*
 * Snapshot of a connector run's outcome: a Status code plus optional target, credential, found
 * targets, per-credential results, exception and message. Most constructors stamp wall-clock and
 * nanosecond times at creation; logReceived or setReceivedTimeStamp later stamp when the status
 * was received, so callers can compare the two nanosecond values for elapsed time. Only status is
 * final; the other fields are filled through setters after construction.
 */
package com.fennerix.discovery.connector;

import com.fennerix.discovery.CredentialResult;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.Credential;

import java.util.Collection;
import java.util.Map;

/**
 * 
 * This class contains the Status of the connector. It can be used outside of the connector to
 * show current status information
 */
public class ConnectorStatus
{
	
  /**
   * Outcome codes; each carries a display name returned by getFriendlyName, while toString still
   * gives the constant name.
   */
  public static enum Status
  {
    OK("OK"),
    PARTIAL_OK("Partial OK"),
    NO_CREDENTIALS("No Credentials"),
    NO_TARGET("No target"),
    NO_VALID_CREDENTIALS("No Valid Credentials"),
    NO_VALID_CONNECTOR_TYPE("No valid connector type"),
    NO_RESPONSE("No Response"),
    CONNECTION_REFUSED("Connection Refused"),
    SYSTEM_NOT_SUPPORTED("System Not Supported"),
    FAILED("Failed"),
    ABORTED("Aborted"),
    OVERDUE("Overdue"),
    EXCEPTION("Exception"),
    BUSY("Busy");
  	
    private String friendlyName;
    
    private Status( String friendlyName ) {
    	this.friendlyName = friendlyName;
    }
    
    
    public String getFriendlyName()
    {
      return friendlyName;
    }
  }

  private Target target = null;
  private final Status status;
  private Credential usedCredential = null;
  private Collection<Target> foundTargets = null;
  /**
   * Wall-clock millis and System.nanoTime at creation; nanoTime is only meaningful as a difference
   * to another nanoTime value such as receivedNanos.
   */
  private Long timestamp = null;
  private Long nanoTime = null;
  private Exception exception = null;
  private String message = null;
  private Map<Long, CredentialResult> credentialResults = null;
  private Long receivedNanos;
  private Long receivedTimestamp;
  



  
  public ConnectorStatus( Status status )
  {
    this.status = status;
    timestamp = System.currentTimeMillis();
    nanoTime = System.nanoTime();
  }

  /**
   * Always Status.EXCEPTION; a null exception is accepted and leaves message null.
   */
  public ConnectorStatus( Exception ex )
  {
    this.status = Status.EXCEPTION;
    exception = ex;
    timestamp = System.currentTimeMillis();
    nanoTime = System.nanoTime();
    message = ex != null ? ex.getMessage() : null;
  }
  
  /**
   * true gives PARTIAL_OK, false gives OK.
   */
  public ConnectorStatus( boolean partial )
  {
    status = partial ? Status.PARTIAL_OK : Status.OK;
    timestamp = System.currentTimeMillis();
    nanoTime = System.nanoTime();
  }
  
  /**
   * Unlike the other constructors this leaves status, timestamp and nanoTime null, so getStatus
   * returns null and toString prints ConnectorStatus:null.
   */
  public ConnectorStatus( Credential usedCredential)
  {
    super();
    this.status = null;
    this.usedCredential = usedCredential;
  }
  
  public ConnectorStatus( Status status, String message)
  {
    this.status = status;
    this.message = message;
    timestamp = System.currentTimeMillis();
    nanoTime = System.nanoTime();
  }
  

  public Map<Long, CredentialResult> getCredentialResults()
  {
    return credentialResults;
  }
  public Exception getException()
  {
    return exception;
  }
  public Collection<Target> getFoundTargets()
  {
    return foundTargets;
  }
  public String getMessage()
  {
    return message;
  }
  public Long getReceivedNanos()
  {
    return receivedNanos;
  }
  public Long getReceivedTimestamp()
  {
    return receivedTimestamp;
  }
  public Status getStatus()
  {
    return status;
  }
  public Target getTarget()
  {
    return target;
  }
  public Long getTimestamp()
  {
    return timestamp;
  }
  
  public Long getNanoTime(){
	  return this.nanoTime;
  }
  
  
  
  public Credential getUsedCredential()
  {
    return usedCredential;
  }
  public void logReceived()
  {
    this.receivedNanos = System.nanoTime();
    this.receivedTimestamp = System.currentTimeMillis();
  }
  public void setCredentialResults( Map<Long, CredentialResult> credentialResults )
  {
    this.credentialResults = credentialResults;
  }
  public void setFoundTargets( Collection<Target> foundTargets )
  {
    this.foundTargets = foundTargets;
  }

  public void setTarget( Target target )
  {
    this.target = target;
  }

  public void setTimestamp( Long timestamp )
  {
    this.timestamp = timestamp;
  }
  /**
   * The given wall-clock time is stored as is, but receivedNanos is still taken from
   * System.nanoTime() at the moment of the call.
   */
  public void setReceivedTimeStamp(long timestamp ){
	this.receivedNanos = System.nanoTime();
	this.receivedTimestamp = timestamp;
  }

  public void setUsedCredential( Credential usedCredential )
  {
    this.usedCredential = usedCredential;
  }

  /**
   * Gives the runtime class's simple name and status, e.g. ConnectorStatus:OK, with ":" and the
   * exception appended when one is set.
   */
  @Override
  public String toString()
  {
    String result = new StringBuilder(getClass().getSimpleName()).append(":").append(status).toString();
    if (exception != null)
      result = new StringBuilder(result).append(":").append(exception).toString();
    return result;
  }

}
