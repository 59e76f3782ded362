/*
 * A file in the virtual file system, with streams to read and replace its content, plus its size,
 * modification time and deletion.
 */
package com.fennerix.vfs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IFile extends IBase {

	/**
	 * Callers close the returned stream, as FolderCompressor does.
	 */
	InputStream read() throws IOException;

	/** Creates the file if needed and replaces its content. */
	OutputStream write() throws IOException;

	long getSize();

	long getLastModified();

	void delete() throws IOException;
}
