/*
 * Keeps cache entries as flat files in one directory, named by AbstractCacheStorage's filename
 * scheme. Reads use the directory as it is, while writes first create it if it is missing. A
 * missing data file fails on open, but a missing info file is treated as absent.
 */
package com.fennerix.discovery.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CacheStorageDir extends AbstractCacheStorage{
	private File dirPath;

	/**
	 * The default is the process's current working directory.
	 */
	public CacheStorageDir() {
		dirPath = new File(".");
	}

	public CacheStorageDir(File dirPath) {
		this.dirPath = dirPath;
	}

	@Override
	protected InputStream getInput(String target, String probeName, String extraId) throws IOException {
		// A missing file makes FileInputStream throw FileNotFoundException, so loadCache reports
		// that it failed to get the cache rather than that no cache was found.
		return new FileInputStream(new File(getPath(false), CacheStorageDir.genFilename(target, probeName, extraId)));
	}

	@Override
	protected OutputStream getOutput(String target, String probeName, String extraId) throws IOException {
		return new FileOutputStream(new File(getPath(true), CacheStorageDir.genFilename(target, probeName, extraId)));
	}

	@Override
	protected InputStream getInfoInput(String target, String probeName, String extraId) throws IOException {
		File file = new File(getPath(false), CacheStorageDir.genInfoFilename(target, probeName, extraId));
		if (!file.isFile()) {
			return null;
		}
		return new FileInputStream(file);
	}
	
	@Override
	protected OutputStream getInfoOutput(String target, String probeName, String extraId) throws IOException {
		return new FileOutputStream(new File(getPath(true), CacheStorageDir.genInfoFilename(target, probeName, extraId)));
	}
	
	/**
	 * Scans every ".info" file and keeps the one with the earliest created date. Returns null when
	 * the directory cannot be listed or holds no info files.
	 */
	@Override
	protected CacheProperties findFirstCacheProperties()throws IOException {
		CacheProperties result = null;

		File[] files = dirPath.listFiles();
		if (files == null) {
			return null;
		}

		for (File file : files) {
			if (file.isFile() && file.getName().endsWith(INFO_FILE_SUFFIX)) {
				CacheProperties props = readProperties(new FileInputStream(file));

				if (result == null || props.getCreated().before(result.getCreated())) {
					result = props;
				}
			}
		}

		return result;
	}
	
	private File getPath(boolean create) {
		// Creation is tried only for writes and only when the path is not already a directory;
		// mkdir creates just the last path element, so the parent must exist.
		if (!dirPath.isDirectory() && create && !dirPath.mkdir()) {
			throw new RuntimeException(new StringBuilder().append("Could not create missing cache directory: ").append(dirPath).toString());
		}
		return dirPath;
	}
}
