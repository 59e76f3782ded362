/*
 * Captures a probed URI's HTTP reply by copying the status code, protocol version, reason phrase,
 * headers and body out of an Apache HttpClient response in the constructor. Later calls read only
 * these fields. A null response marks an outcome with no HTTP reply by setting the code to -1 and
 * leaving the other fields null.
 */
package com.fennerix.discovery.probe.http;

import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;

public class ActiveResponse extends Response {


static Logger log = LoggerFactory.getLogger(ActiveResponse.class);

	int responseCode;				// 200 or something
	String responseProtocolVersion;		// HTTP/1.1
	String responseReason;  			// OK
	int responseTime;
	/**
	 * One value per header name: when a name repeats, the later header overwrites the earlier one,
	 * and lookups match the name case-sensitively.
	 */
	Map<String, String> responseHeaders;
	String responseBody;
	
	

	public ActiveResponse(URI uri, HttpResponse response) {
		super(uri);
		// Returning early leaves responseHeaders null, so only the code and the base URI data are
		// set.
		if (response == null)  {
			this.responseCode=-1;
			return;
		}
		this.responseCode=response.getStatusLine().getStatusCode();
		this.responseProtocolVersion=response.getProtocolVersion().toString();
		this.responseReason = response.getStatusLine().getReasonPhrase();
		this.responseHeaders = new HashMap<>();

		for(Header header : response.getAllHeaders() )
			responseHeaders.put(header.getName(), header.getValue());
		
		// A failed body read is logged and leaves responseBody null, while the status and headers
		// already read stay in place.
		if(response.getEntity()!=null ) {
			try {
				responseBody = EntityUtils.toString(response.getEntity());
			} catch (ParseException e) {
				log.warn("Failed to parse response body", e);
			} catch (IOException e) {
				log.warn("Failed to read response body", e);
			} 
		}
			  

	}
	
	/**
	 * Any positive status code counts, so this is false only for the -1 set when there was no
	 * response.
	 */
	public boolean isHttp() {
		if (responseCode > 0) return true;
		return false;
	}
	
	public int getResponseCode() {
		return responseCode;
	}
	
	public String getHeader(String name) {
		return responseHeaders.get(name);
	}
	
	public URI getNewLocation() {
		// The Location text is parsed as given, so a relative redirect stays relative, and
		// malformed text makes URI.create throw IllegalArgumentException.
		String str=responseHeaders.get("Location");
		if (str==null || str.isEmpty()) return null;
		return URI.create(str);
	}
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder
		.append(getClass().getSimpleName())
		.append(": ")
		.append(responseCode)
		.append(" ")
		.append(responseProtocolVersion)
		.append(" ")
		.append(responseReason)
		.append("  body: ")
		.append(responseBody == null ? 0 : responseBody.length())
		.append(" chars");
		return builder.toString();		
	}
	
}
