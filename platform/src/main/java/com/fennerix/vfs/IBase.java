/*
 * The common root of the virtual file system types: anything that has a name.
 */
package com.fennerix.vfs;

/** A file or folder. */
public interface IBase {

	String getName();
}
