/*
 * Collects folders and then streams them into one zip archive, in the order they were added. Each
 * folder is walked depth first: a directory entry for the folder, then its files with their
 * content copied in, then its sub folders under a longer name prefix.
 */
package com.fennerix.vfs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Writes folders to a zip archive; each folder's entries are named "folderName/...". */
public class FolderCompressor {

	private final List<IFolder> folders = new ArrayList<>();

	public void addFolder(IFolder folder) {
		folders.add(folder);
	}

	/** Writes the archive; the stream is finished but left open. */
	public void toStream(OutputStream out) throws IOException {
		final ZipOutputStream zip = new ZipOutputStream(out);
		for (final IFolder folder : folders)
			addEntries(zip, folder, folder.getName() + "/");
		// finish() completes the archive without closing out, so the caller keeps ownership of the
		// underlying stream.
		zip.finish();
		zip.flush();
	}

	private void addEntries(ZipOutputStream zip, IFolder folder, String prefix) throws IOException {
		// An entry name ending in '/' is a directory entry, so even an empty folder appears in the
		// archive.
		zip.putNextEntry(new ZipEntry(prefix));
		zip.closeEntry();
		for (final IFile file : folder.listFiles()) {
			zip.putNextEntry(new ZipEntry(prefix + file.getName()));
			// Each file's input stream is closed right after its content is copied, even when the
			// copy fails.
			try (InputStream in = file.read()) {
				in.transferTo(zip);
			}
			zip.closeEntry();
		}
		for (final IFolder sub : folder.listFolders())
			addEntries(zip, sub, prefix + sub.getName() + "/");
	}
}
