/*
 * Backend with no store behind it: every stream hook returns null. As a result, loadCache fails
 * with "No cache found" and saveCache fails with a CacheException. getFirstProperties still
 * reports a created time, namely when this instance was constructed.
 */
package com.fennerix.discovery.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class CacheStorageEmpty extends AbstractCacheStorage{

	private final Date created = new Date();
	
	@Override
	protected InputStream getInput(String target, String probeName, String extraId) throws IOException {
		return null;
	}

	@Override
	protected OutputStream getOutput(String target, String probeName, String extraId) throws IOException {
		return null;
	}

	@Override
	protected InputStream getInfoInput(String target, String probeName, String extraId) throws IOException {
		return null;
	}

	@Override
	protected OutputStream getInfoOutput(String target, String probeName, String extraId) throws IOException {
		return null;
	}

	@Override
	protected CacheProperties findFirstCacheProperties() throws IOException {
		// The anonymous subclass overrides only getCreated; its property table stays empty.
		return new CacheProperties() {

			private static final long serialVersionUID = 2874938457037947423L;

			@Override
			public Date getCreated() {
				return created;
			}
			
		};
	}

}
