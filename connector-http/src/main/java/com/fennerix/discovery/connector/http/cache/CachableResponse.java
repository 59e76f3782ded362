/*
 * Holds a fully read copy of an OkHttp response so it can be stored and replayed. The constructor
 * copies status, message, protocol, content type and headers, and reads the whole body as a
 * string. If reading fails, the IOException is kept in place of the body. toReponse later builds a
 * fresh Response for a given request from these fields, so a cached entry can be replayed more
 * than once.
 */
package com.fennerix.discovery.connector.http.cache;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Pair;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class CachableResponse {

	private final int code; 
	private final String message;
	private final Protocol protocol;
	private final MediaType mediaType;
	private final Map<String,String> headers;
	private String body;
	private IOException throwable;
	/**
	 * Shared across all instances so equal content types from many responses end up as one stored
	 * object.
	 */
	private final static Map<MediaType, MediaType> mediaTypeDedup = new ConcurrentHashMap<MediaType,MediaType>();
	
	/**
	 * Returns the first stored instance equal to t, storing t itself when none is present yet;
	 * null passes through.
	 */
	private final static MediaType dedup(MediaType t) {
		if (t==null) return null;
		final MediaType r = mediaTypeDedup.get(t);
		if (r!=null) return r;
		mediaTypeDedup.put(t,t);
		return t;
	}
	
	public CachableResponse(Request request, Response response) {
		this.code = response.code();
		this.message = response.message();
		this.protocol = response.protocol();
		// The content type is taken from the body before string() consumes and closes it.
		this.mediaType = dedup(response.body().contentType());
		//FIXME: dont read the whole object in, use streaming in & out...
		try {
			this.body = response.body().string();
		} catch (IOException e) {
			// body stays null here, so a rebuilt response will carry no body; callers can read the
			// failure from getThrowable.
			this.throwable = e;
		}
		// HashMap does not keep header order, and a repeated header name keeps only its last
		// value.
		this.headers = new HashMap<String, String>();
		for (Pair<? extends String, ? extends String> header:response.headers()) {
			this.headers.put(header.getFirst(), header.getSecond());
		}
	}
	
	/**
	 * Builds a new Response on each call from the stored string, since an OkHttp body can only be
	 * read once.
	 */
	public Response toReponse (Request request) {
		Response.Builder b = new Response.Builder().
		request(request)
		.message(message)
		.protocol(protocol)
		.code(code);
		if (body!=null)
			b=b.body(ResponseBody.create(body, mediaType));
		if (headers!=null)
			b = b.headers(Headers.of(headers));
		return b.build();
	}

	public IOException getThrowable() {
		return throwable;
	}
}
