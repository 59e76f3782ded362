/*
 * Gives access to one folder that represents the project.
 */
package com.fennerix.backend;

import com.fennerix.vfs.IFolder;

/** A project: the folder where the node keeps its caches and probe data. */
public interface Project {

	IFolder getFolder();
}
