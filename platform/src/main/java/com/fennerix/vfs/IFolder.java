/*
 * A folder in the virtual file system. It looks up named children, creates sub folders and files,
 * and lists its direct files and sub folders.
 */
package com.fennerix.vfs;

import java.util.List;

public interface IFolder extends IBase {

	/** The sub folder of that name; created when absent and create is set, else null when absent. */
	IFolder getFolder(String name, boolean create);

	/** The file of that name, or null when there is none. */
	IFile getFile(String name);

	/** A file of that name in this folder, to be written. */
	IFile newFile(String name);

	List<IFile> listFiles();

	List<IFolder> listFolders();
}
