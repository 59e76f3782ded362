/*
 * Turns an OkHttp request into a text key for looking up cached responses. The constructor copies
 * the method, full URL, headers and body bytes once, and getId joins method, URL, each header not
 * in the ignored set and a SHA-256 hex digest of the body with "|" separators. Two requests that
 * differ only in ignored headers, such as authorization or per-call client request ids, get the
 * same key.
 */
package com.fennerix.discovery.connector.http.cache;

import com.fennerix.logging.LoggerFactory;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;

import okhttp3.Request;

import okio.Buffer;

public class CachableRequest {

	/**
	 * Header names left out of the id; the lookup lowercases each header name before checking, so
	 * entries here must be lowercase to match.
	 */
	public static Set<String> ignoredHeadersForId =  new HashSet<String>((Arrays.asList(
		//ignored headers....
		"client-request-id",
		"x-ms-client-request-id",
		"authorization",
		"sdkversion"
	)));
	
	private final String requestUrl;
	private final String requestMethod;
	private final Map<String,String> requestHeaders;
	/**
	 * Stays null when the request has no body or reading it failed; getId then adds no body part.
	 */
	private byte[] requestBody;

	public CachableRequest(Request request) {
		requestUrl = request.url().uri().toString();
		requestMethod = request.method();
		
		// The body is read into a Buffer so the bytes can be hashed later; a read failure is only
		// logged, and the id is built without a body part.
		if (request.body()!=null) {
			try {
				Buffer buff = new Buffer();
				request.body().writeTo(buff);
				this.requestBody = buff.readByteArray();
			} catch (Exception e) {
				LoggerFactory.getLogger(getClass()).error("Failed to get request body",e);
			}
		}
		
		// LinkedHashMap keeps the request's header order, so the same headers in the same order
		// give the same id; a repeated header name keeps only its last value.
		this.requestHeaders = new LinkedHashMap<>();
		for (Pair<? extends String, ? extends String> header: request.headers()) {
			this.requestHeaders.put(header.getFirst(), header.getSecond());
		}
	}
	
	public String getId () {

		String id = requestMethod+"|"+requestUrl;
		
		if (requestHeaders!=null) {
			for (Map.Entry<String, String> e:requestHeaders.entrySet()) {
				
				if (ignoredHeadersForId.contains(e.getKey().toLowerCase())) continue;
				
				// Appending the entry uses its key=value string form, so both name and value
				// become part of the id.
				id+="|"+e;
			}
		}
		
		// If the digest fails, the warning is logged and the id is returned without the body part
		// rather than failing the lookup.
		try {
			if (requestBody!=null && requestBody.length > 0) {
				id += "|"+sha256(requestBody);
			}
		} catch (Exception e) {
			LoggerFactory.getLogger(getClass()).warn("Failed to hash request body",e);
		}
		
		return id;
	}

	private String sha256 (byte[] b) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA256");
        byte[] mdbytes = md.digest(b);
        StringBuffer hexString = new StringBuffer();

        for (int i=0;i<mdbytes.length;i++) {
        	// Adding 0x100 forces three hex digits, and substring(1) drops the leading one, giving
        	// a zero-padded pair; byte 0x0a becomes 266, "10a", then "0a".
        	hexString.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
        }
        
       return hexString.toString();
		
	}

	@Override
	public String toString() {
		return "CachableRequest [requestMethod=" + requestMethod + ", requestUrl=" + requestUrl + "]";
	}
}
