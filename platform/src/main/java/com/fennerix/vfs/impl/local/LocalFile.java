/*
 * Maps IFile onto one java.io.File. Streams are plain file streams and size and time come from the
 * File. Deletion goes through NIO, so a failure raises an IOException instead of a false result.
 */
package com.fennerix.vfs.impl.local;

import com.fennerix.vfs.IFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/** A file on the local file system. */
public class LocalFile implements IFile {

	private final File file;

	public LocalFile(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public InputStream read() throws IOException {
		return new FileInputStream(file);
	}

	@Override
	public OutputStream write() throws IOException {
		// FileOutputStream truncates an existing file and creates a missing one, which gives the
		// replace behaviour IFile.write describes.
		return new FileOutputStream(file);
	}

	@Override
	public long getSize() {
		// File.length() gives 0 for a file that does not exist.
		return file.length();
	}

	@Override
	public long getLastModified() {
		return file.lastModified();
	}

	@Override
	public void delete() throws IOException {
		Files.delete(file.toPath());
	}

	@Override
	public String toString() {
		return file.getAbsolutePath();
	}
}
