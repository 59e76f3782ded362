/*
 * Serves cache data and info files from the entries of a zip archive, looking each one up as the
 * prefix followed by the generated file name. A missing entry reads as null, and every write
 * throws IOException because the storage only reads. The constructor opens the archive and keeps
 * it open until dispose closes it, so dispose has to be called when the storage is done.
 */
package com.fennerix.discovery.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A read-only cache storage over a zipped cache folder, whose entries sit under a prefix.
 */
public class CacheStorageZipFile extends AbstractCacheStorage {
	private final ZipFile zip;
	private final String prefix;

	/**
	 * A path that is not a readable zip fails here, at construction, not on the first read.
	 */
	public CacheStorageZipFile(String zipAbsolutePath, String entryPrefix) throws IOException {
		this.zip = new ZipFile(zipAbsolutePath);
		// The prefix is joined to names with no separator, so prefix "cache/" and file name f look
		// up "cache/f". A prefix without the trailing slash would look up "cachef".
		this.prefix = entryPrefix;
	}

	private InputStream open(String name) throws IOException {
		ZipEntry entry = zip.getEntry(prefix + name);
		return entry == null ? null : zip.getInputStream(entry);
	}

	@Override
	protected InputStream getInput(String target, String probeName, String extraId) throws IOException {
		return open(genFilename(target, probeName, extraId));
	}

	@Override
	protected OutputStream getOutput(String target, String probeName, String extraId) throws IOException {
		throw new IOException("Compressed cache storage is read-only: " + zip.getName());
	}

	@Override
	protected InputStream getInfoInput(String target, String probeName, String extraId) throws IOException {
		return open(genInfoFilename(target, probeName, extraId));
	}

	@Override
	protected OutputStream getInfoOutput(String target, String probeName, String extraId) throws IOException {
		throw new IOException("Compressed cache storage is read-only: " + zip.getName());
	}

	@Override
	protected CacheProperties findFirstCacheProperties() throws IOException {
		CacheProperties result = null;
		for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
			ZipEntry entry = e.nextElement();
			// Only entries under the prefix count, so other content in the archive is skipped. The
			// earliest creation time wins, and a tie keeps the first entry found.
			if (entry.getName().startsWith(prefix) && entry.getName().endsWith(INFO_FILE_SUFFIX)) {
				CacheProperties props = readProperties(zip.getInputStream(entry));
				if (result == null || props.getCreated().before(result.getCreated())) {
					result = props;
				}
			}
		}
		return result;
	}

	@Override
	public void dispose() {
		try {
			zip.close();
		} catch (IOException e) {
			// nothing left to release
		}
	}
}
