/*
 * Static helpers over the virtual file system. Recursive deletion works only for folders backed by
 * the local disk, and does so by walking the real directory tree.
 */
package com.fennerix.vfs;

import com.fennerix.vfs.impl.local.LocalFolder;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

public final class VfsUtil {

	private VfsUtil() {
	}

	/** Deletes the folder with everything in it. */
	public static void deleteFolderRecursive(IFolder folder) throws IOException {
		// Any other IFolder implementation is refused with an IOException before anything is
		// deleted.
		if (!(folder instanceof LocalFolder))
			throw new IOException("Cannot delete folder of type " + folder.getClass().getName());
		final Path root = ((LocalFolder) folder).getFile().toPath();
		// A folder that is already gone is not treated as an error.
		if (!Files.exists(root))
			return;
		// Files are deleted as they are visited, and each directory only after its contents,
		// because a directory must be empty before it can be deleted.
		Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				Files.delete(file);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
				// An error raised while listing the directory is rethrown, which stops the walk.
				if (exc != null)
					throw exc;
				Files.delete(dir);
				return FileVisitResult.CONTINUE;
			}
		});
	}
}
