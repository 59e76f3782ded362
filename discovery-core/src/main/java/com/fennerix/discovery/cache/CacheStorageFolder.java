/*
 * Stores cache data and info entries as files in a VFS folder. Each file name is derived from
 * target, probe name and extra ID by the base class's name helpers. Reads return null when the
 * file is missing, and writes go through newFile. findFirstCacheProperties looks at every info
 * file to find the oldest one.
 */
package com.fennerix.discovery.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.fennerix.vfs.IBase;
import com.fennerix.vfs.IFile;
import com.fennerix.vfs.IFolder;

/**
 * A cache storage in a project folder: the VFS counterpart of {@link CacheStorageDir}.
 */
public class CacheStorageFolder extends AbstractCacheStorage {
	private final IFolder folder;

	public CacheStorageFolder(IFolder folder) {
		this.folder = folder;
	}

	@Override
	protected InputStream getInput(String target, String probeName, String extraId) throws IOException {
		IFile file = folder.getFile(genFilename(target, probeName, extraId));
		// Returns null instead of throwing when nothing is stored under that name.
		return file == null ? null : file.read();
	}

	@Override
	protected OutputStream getOutput(String target, String probeName, String extraId) throws IOException {
		return folder.newFile(genFilename(target, probeName, extraId)).write();
	}

	@Override
	protected InputStream getInfoInput(String target, String probeName, String extraId) throws IOException {
		IFile file = folder.getFile(genInfoFilename(target, probeName, extraId));
		return file == null ? null : file.read();
	}

	@Override
	protected OutputStream getInfoOutput(String target, String probeName, String extraId) throws IOException {
		return folder.newFile(genInfoFilename(target, probeName, extraId)).write();
	}

	@Override
	protected CacheProperties findFirstCacheProperties() throws IOException {
		// Reads every entry that ends in the info suffix and keeps the properties with the
		// earliest creation time. Info files created at times 5 and 3 yield the one from time 3.
		// With no info file the result is null.
		CacheProperties result = null;
		for (IBase base : folder.listFiles()) {
			if (base.getName().endsWith(INFO_FILE_SUFFIX)) {
				CacheProperties props = readProperties(((IFile) base).read());
				// Because the comparison is a strict before, a later entry with the same creation
				// time never replaces the first one listed.
				if (result == null || props.getCreated().before(result.getCreated())) {
					result = props;
				}
			}
		}
		return result;
	}
}
