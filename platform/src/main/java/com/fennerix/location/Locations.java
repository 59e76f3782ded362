package com.fennerix.location;

import com.fennerix.vfs.IFolder;
import com.fennerix.vfs.impl.local.LocalFolder;

import java.io.File;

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
			root = context.getDataFile("");
			if (root == null)
				throw new IllegalStateException("No data area for bundle " + context.getBundle().getSymbolicName());
			root.mkdirs();
			break;
		default:
			throw new IllegalArgumentException("Unsupported area " + area);
		}
		final LocalFolder folder = new LocalFolder(root);
		return subFolder == null ? folder : folder.getFolder(subFolder, create == null || create);
	}
}
