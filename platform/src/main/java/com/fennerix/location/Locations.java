/*
 * Resolves an OSGi bundle's data folder as an IFolder. For the BUNDLE area it takes the bundle's
 * data area and creates it. It then copies each file the bundle ships directly under data/ into
 * the area when no file of that name is there yet. Finally it wraps the area in a LocalFolder,
 * optionally descending into a sub folder. The copy step runs on every call, but it never
 * overwrites a file that already exists, so local changes are kept.
 */
package com.fennerix.location;

import com.fennerix.vfs.IFolder;
import com.fennerix.vfs.impl.local.LocalFolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;

import org.osgi.framework.BundleContext;

public final class Locations {

	private Locations() {
	}

	/**
	 * The data folder of the area, created when absent. A sub folder name gives that folder inside
	 * it instead; with create false a missing sub folder gives null (a null create counts as true).
	 *
	 * @throws IllegalStateException when the framework gives the bundle no data area
	 */
	public static IFolder getDataFolder(BundleContext context, Area area, String subFolder, Boolean create) {
		final File root;
		switch (area) {
		case BUNDLE:
			// getDataFile("") gives the root of the data area, or null when the framework offers
			// the bundle no file system.
			root = context.getDataFile("");
			if (root == null)
				throw new IllegalStateException("No data area for bundle " + context.getBundle().getSymbolicName());
			root.mkdirs();
			// the data files the bundle ships under data/ are put into its data area when absent
			final Enumeration<URL> shipped = context.getBundle().findEntries("data", "*", false);
			while (shipped != null && shipped.hasMoreElements()) {
				final URL entry = shipped.nextElement();
				// The target name is the part of the entry path after the last slash:
				// "/data/x.json" becomes x.json in the root. A directory entry ending in "/" gives
				// the root itself, which exists and is skipped.
				final File file = new File(root, entry.getPath().substring(entry.getPath().lastIndexOf('/') + 1));
				if (!file.exists()) {
					try (InputStream in = entry.openStream()) {
						Files.copy(in, file.toPath());
					} catch (IOException e) {
						// A failed copy aborts the call as an UncheckedIOException naming the
						// entry and the root.
						throw new UncheckedIOException("Failed to put " + entry + " into " + root, e);
					}
				}
			}
			break;
		default:
			throw new IllegalArgumentException("Unsupported area " + area);
		}
		final LocalFolder folder = new LocalFolder(root);
		// Without a sub folder the root itself is returned, and create is not used.
		return subFolder == null ? folder : folder.getFolder(subFolder, create == null || create);
	}
}
