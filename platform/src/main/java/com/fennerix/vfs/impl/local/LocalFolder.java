/*
 * Maps IFolder onto a local directory. Each call builds fresh LocalFile or LocalFolder wrappers,
 * so nothing is cached and results reflect the disk at the time of the call. Both listings go
 * through one sorted child array, which gives them a stable order.
 */
package com.fennerix.vfs.impl.local;

import com.fennerix.vfs.IFile;
import com.fennerix.vfs.IFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A folder on the local file system. */
public class LocalFolder implements IFolder {

	private final File dir;

	public LocalFolder(File dir) {
		this.dir = dir;
	}

	public File getFile() {
		return dir;
	}

	@Override
	public String getName() {
		return dir.getName();
	}

	@Override
	public IFolder getFolder(String name, boolean create) {
		final File sub = new File(dir, name);
		// The result of mkdirs() is ignored; the isDirectory() check below decides the outcome, so
		// a failed create gives null.
		if (create)
			sub.mkdirs();
		return sub.isDirectory() ? new LocalFolder(sub) : null;
	}

	@Override
	public IFile getFile(String name) {
		final File file = new File(dir, name);
		return file.isFile() ? new LocalFile(file) : null;
	}

	@Override
	public IFile newFile(String name) {
		// There is no existence check: the wrapper points at a path that write() will create.
		return new LocalFile(new File(dir, name));
	}

	@Override
	public List<IFile> listFiles() {
		final List<IFile> files = new ArrayList<>();
		for (final File f : sortedChildren())
			if (f.isFile())
				files.add(new LocalFile(f));
		return files;
	}

	@Override
	public List<IFolder> listFolders() {
		final List<IFolder> folders = new ArrayList<>();
		for (final File f : sortedChildren())
			if (f.isDirectory())
				folders.add(new LocalFolder(f));
		return folders;
	}

	private File[] sortedChildren() {
		final File[] children = dir.listFiles();
		// listFiles() gives null when the directory is missing or unreadable, and the empty array
		// turns that into empty listings instead of a NullPointerException.
		if (children == null)
			return new File[0];
		// File sorts by abstract path, which fixes the order in which FolderCompressor writes the
		// entries.
		Arrays.sort(children);
		return children;
	}

	@Override
	public String toString() {
		return dir.getAbsolutePath();
	}
}
