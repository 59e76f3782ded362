/*
 * Generic envelope for an API reply: status and error fields around a typed message_response
 * payload, with unknown keys ignored. Success is judged from status alone. The getCorrect methods
 * combine the two error styles, int error_code with error_description and string errorCode with
 * errorMsg. copyToNewMessageResponse rebuilds the envelope around a payload of another type.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GetResponse<T> {
	
	
	private String messageType;
	private String messageVersion;
	private String status;
	private int responseCode;
	
	private T messageResponse;
	
	/**
	 * The two error styles sit side by side; which pair is filled depends on the reply, and the
	 * getCorrect methods pick between them.
	 */
	private int error_Code;
	private String errorDescription;
	
	private String errorCode;
	private String errorMsg;
	
	public GetResponse() {
		
	}
	
	public GetResponse(String messageType, String messageVersion, String status, int responseCode,
			T messageResponse, int error_Code, String errorDescription, String errorCode, String errorMsg) {
		super();
		this.messageType = messageType;
		this.messageVersion = messageVersion;
		this.status = status;
		this.responseCode = responseCode;
		this.messageResponse = messageResponse;
		this.error_Code = error_Code;
		this.errorDescription = errorDescription;
		this.errorCode = errorCode;
		this.errorMsg = errorMsg;
	}

	@JsonGetter("message_type")
	public String getMessageType() {
		return messageType;
	}
	
	@JsonGetter("message_response")
	public T getMessageResponse() {
		return messageResponse;
	}
	
	@JsonGetter("message_version")
	public String getMessageVersion() {
		return messageVersion;
	}
	
	@JsonGetter("status")
	public String getStatus() {
		return status;
	}
	
	@JsonGetter("response_code")
	public int getResponseCode() {
		return responseCode;
	}
	
	/**
	 * A response code of 0 counts as absent, since an unset int field also reads 0.
	 */
	public boolean hasReponseCode() {
		if(this.responseCode != 0) {return true;}
		return false;
	}
	
	@JsonGetter("error_code")
	public int getError_Code() {
		return error_Code;
	}

	@JsonGetter("errorCode")
	public String getErrorCode() {
		return errorCode;
	}
	
	@JsonGetter("errorMsg")
	public String getErrorMsg() {
		return errorMsg;
	}
	
	@JsonGetter("error_description")
	public String getErrorDescription() {
		return errorDescription;
	}
	
	/**
	 * Only a status equal to "success" in any letter case counts; a null status gives false,
	 * because equalsIgnoreCase is called on the literal.
	 */
	public boolean wasSuccessful() {
		return "success".equalsIgnoreCase(this.status);
	}
	
	/**
	 * For a failed reply, this reads errorDescription only and never errorMsg;
	 * getCorrectErrorMessage looks at both.
	 */
	public String prettyError() {
		if(wasSuccessful()) {
			return "Error code was 200, there is no error";
		}else {
			return this.errorDescription;
		}
	}
	
	/**
	 * Prefers the string errorCode; when it is null, the int code is formatted instead, so a reply
	 * with neither gives "0".
	 */
	public String getCorrectErrorCode() {
		String ec = getErrorCode();
		if(ec == null) {
			return Integer.toString(getError_Code());
		}
		return ec;
		
	}
	
	/**
	 * Prefers errorMsg and falls back to errorDescription, which may itself be null.
	 */
	public String getCorrectErrorMessage() {
		String em = getErrorMsg();
		if(em == null) {
			return getErrorDescription();
		}
		return em;
		
	}
	
	/**
	 * Passes every envelope field by reference into a new object with the new payload, whose type
	 * A may differ from T; this object is left unchanged.
	 */
	public <A> GetResponse<A> copyToNewMessageResponse(A newMessageResponse){
		return new GetResponse<>(messageType, 
				messageVersion, 
				status, 
				responseCode, 
				newMessageResponse,
				error_Code, 
				errorDescription, 
				errorCode, 
				errorMsg);
	}
	
	
}
