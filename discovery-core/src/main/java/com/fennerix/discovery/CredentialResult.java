/*
 * Records the outcome of using one credential: a status, wall-clock and monotonic times taken
 * together, an optional list of message lines and an optional parsed throwable. Results are built
 * either from a status with a message or exception, or by converting a CredentialTestResult, whose
 * result codes map onto statuses of the same meaning. Status, timestamp and nano time are fixed at
 * construction, and message and throwable are set only by the constructors.
 */
package com.fennerix.discovery;

import com.fennerix.discovery.status.ParsedThrowable;
import com.fennerix.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CredentialResult {
	public enum Status {
		OK
		, NOT_USED
		, ACCESS_DENIED
		, ACCESS_LIMITED
		, SYSTEM_NOT_SUPPORTED
		/**
		 * Basically timeout
		 */
		, NO_RESPONSE
		, CONNECTION_REFUSED
		, CONNECTION_RESET
		, UNKNOWN_HOST
		, UNREACHABLE
		, ERROR
		, FAILED
		, ABORTED
		, EXCEPTION
		/**
		 * Target is set but it didn't answer with the expected answer
		 */
		, WRONG_ANSWER
		/**
		 * The target wasn't a good pick for this credential type
		 */
		, WRONG_TYPE
	}
	
	private final Status status;
	private final long timestamp;
	/**
	 * Value of System.nanoTime at creation; it is only meaningful when compared with another nano
	 * time from the same JVM, unlike timestamp, which is epoch milliseconds.
	 */
	private final long nanoTime;
	private ParsedThrowable throwable;
	private List<String> message;
		
	public CredentialResult(Status status) {
		this(status, System.currentTimeMillis(), System.nanoTime(), (List<String>)null);
	}
	
	/**
	 * The given list is copied, so later changes to the caller's list do not show here; a null
	 * list stays null.
	 */
	public CredentialResult(Status status, long timestamp, long nanoTime, List<String> message){
		this.status = status;
		this.timestamp = timestamp;
		this.nanoTime = nanoTime;
		this.message = message != null ? new ArrayList<>(message) : null;
	}
	
	public CredentialResult(Status status, long timestamp, long nanoTime, List<String> message, Throwable exception){
		this(status, timestamp, nanoTime, message);
		if( exception != null ){
			this.throwable = new ParsedThrowable(exception);
		}
	}
	
	/**
	 * When the exception has a message it becomes the single message line; otherwise message stays
	 * null while the parsed throwable is still kept.
	 */
	public CredentialResult(Status status, long timestamp, long nanoTime, Throwable exception){
		this(status, timestamp, nanoTime, (List<String>)null);
		if( exception != null ){
			this.throwable = new ParsedThrowable(exception);
			if( exception.getMessage() != null ){
				this.message = Arrays.asList(exception.getMessage());
			}
		}
	}
	
	/**
	 * Creates a result from a {@link CredentialTestResult}
	 * @param ctr
	 */
	public CredentialResult(CredentialTestResult ctr) {
		// Each known test result maps to the status of the same meaning, except that NO_ANSWER
		// becomes NO_RESPONSE.
		switch (ctr.getResult()) {
		case OK:
			status = Status.OK;
			break;
		case WRONG_TYPE:
			status = Status.WRONG_TYPE;
			break;
		case UNKNOWN_HOST:
			status = Status.UNKNOWN_HOST;
			break;
		case UNREACHABLE:
			status = Status.UNREACHABLE;
			break;
		case NO_ANSWER:
			status = Status.NO_RESPONSE;
			break;
		case CONNECTION_REFUSED:
			status = Status.CONNECTION_REFUSED;
			break;
		case WRONG_ANSWER:
			status = Status.WRONG_ANSWER;
			break;
		case ACCESS_DENIED:
			status = Status.ACCESS_DENIED;
			break;
		case FAILED:
			status = Status.FAILED;
			break;
		case ERROR:
			status = Status.ERROR;
			break;
		default:
			LoggerFactory.getLogger(getClass()).warn("Unknown credential result status: " + ctr.getResult());
			status = Status.OK;
		}
		// Times are taken when this conversion runs, not when the test itself finished.
		this.timestamp = System.currentTimeMillis();
		this.nanoTime = System.nanoTime();
		this.message = ctr.getMessage() != null ? Arrays.asList(ctr.getMessage()) : null;
		if( ctr.getException() != null ){
			this.throwable = new ParsedThrowable(ctr.getException());
		}
	}

	public CredentialResult(Status status, String message) {
		this(status, message, null);
	}
	
	/**
	 * A non-null message is wrapped as a one-element list and then passed to the list constructor,
	 * which copies it.
	 */
	public CredentialResult(Status status, String message, Throwable exception) {
		this(status, System.currentTimeMillis(), System.nanoTime(), message != null ? Arrays.asList(message) : null, exception);
	}


	public List<String> getMessage() {
		return message;
	}


	public long getNanoTime() {
		return nanoTime;
	}


	public Status getStatus() {
		return status;
	}


	public ParsedThrowable getThrowable() {
		return throwable;
	}


	public long getTimestamp() {
		return timestamp;
	}
	
	@Override
	public String toString() {
		// Example: ACCESS_DENIED with the message line "bad password" gives "ACCESS_DENIED:[bad
		// password]", while a null or empty message gives just the status name.
		String msg = status.toString();
		if( message != null && !message.isEmpty()) {
			msg += ":" + message;
		}
		return msg;
	}
}
