/*
 * Holds what a credential tester reports for one attempt: a result code, optionally the address
 * the credential worked with, a message and an exception. toProbeResult turns it into a
 * ProbeResult by mapping each result to a coarser probe status with a default message, and any
 * message set on this object overrides that default.
 */
package com.fennerix.discovery;

import com.fennerix.discovery.ProbeResult.Status;

import java.net.InetAddress;

/**
 * Return value from test credential
 *
 */
public class CredentialTestResult {
	public enum Result {
		OK
		, WRONG_TYPE
		, UNKNOWN_HOST
		, UNREACHABLE
		, NO_ANSWER
		, CONNECTION_REFUSED
		/**
		 * Target is set but it didn't answer with the expected answer
		 */
		, WRONG_ANSWER
		, ACCESS_DENIED
		, FAILED
		, ERROR;
	};

	private final Result result;
	/**
	 * Target that the credential worked with
	 */
	private final InetAddress address;
	private final String message;
	private final Exception exception;
	
	public CredentialTestResult(Result result, InetAddress address) {
		this(result, address, null, null);
	}
	
	public CredentialTestResult(Result result, InetAddress address, String message) {
		this(result, address, message, null);
	}
	
	public CredentialTestResult(Result result, String message) {
		this(result, null, message, null);
	}
	
	public CredentialTestResult(Result result, InetAddress address, Exception exception) {
		this(result, address, null, exception);
	}
	
	/**
	 * Shorthand for an outcome that has only an exception, recorded as ERROR with no message.
	 */
	public CredentialTestResult(InetAddress address, Exception exception) {
		this(Result.ERROR, address, exception);
	}
	
	public CredentialTestResult(Result result, InetAddress address, String message, Exception exception) {
		this.result = result;
		this.address = address;
		this.message = message;
		this.exception = exception;
	}
	
	public Result getResult() {
		return result;
	}
	
	public InetAddress getAddress() {
		return address;
	}
	
	public String getMessage() {
		return message;
	}
	
	public Exception getException() {
		return exception;
	}
	
	public ProbeResult toProbeResult(){
		Status status;
		String msg = null;
		
		// Several results share a probe status: UNKNOWN_HOST, UNREACHABLE and NO_ANSWER all become
		// NO_RESPONSE, and FAILED and ERROR both become FAILED, so only the default message tells
		// the first group apart.
		switch (result) {
		case OK:
			status = Status.OK;
			break;
		case WRONG_TYPE:
			status = Status.NO_CREDENTIALS;
			msg = "Wrong credential type";
			break;
		case UNKNOWN_HOST:
			status = Status.NO_RESPONSE;
			msg = "Unknown host";
			break;
		case UNREACHABLE:
			status = Status.NO_RESPONSE;
			msg = "Unreachable";
			break;
		case NO_ANSWER:
			status = Status.NO_RESPONSE;
			break;
		case CONNECTION_REFUSED:
			status = Status.CONNECTION_REFUSED;
			break;
		case WRONG_ANSWER:
			status = Status.SYSTEM_NOT_SUPPORTED;
			msg = "Wrong answer";
			break;
		case ACCESS_DENIED:
			status = Status.NO_VALID_CREDENTIALS;
			msg = "Access denied";
			break;
		case FAILED:
			status = Status.FAILED;
			break;
		case ERROR:
			status = Status.FAILED;
			break;
		default:
			status = Status.FAILED;
			msg = result.toString();
			break;
		}
		
		// The tester's own message wins; for example, WRONG_ANSWER with the message "bad banner"
		// yields SYSTEM_NOT_SUPPORTED with "bad banner" instead of "Wrong answer".
		if (message != null) {
			msg = message;
		}
	    
		return new ProbeResult(status, msg);
	}
	
	@Override
	public String toString() {
		// The address and the message are appended with " > " separators only when they are not
		// null.
		String msg = result.toString();
		if (address != null) {
			msg += " > " + address;
		}
		if (message != null) {
			msg += " > " + message;
		}
		return msg;
	}
}
