/*
 * Hands out a new ProbeStorage on each call, rooted at the shared project folder, with the session
 * id used as the storage identifier; save ignores its arguments.
 */
package com.fennerix.discovery;

import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.vfs.IFolder;

import java.io.IOException;

public class ProbeStorages {

	private final Logger log = LoggerFactory.getLogger(this.getClass());
	private final IFolder projectFolder;
	public ProbeStorages(IFolder projectFolder) {
		this.projectFolder = projectFolder;
	}

	public void save(ClassLoader classLoader, Object data, String fileNamePart) throws IOException {
		// Intentionally does nothing.
	}

	public ProbeStorage getProbeStorage(Target target, Probe probe, String sessionId) {
		return new ProbeStorage(projectFolder, target, probe, sessionId);
	}

}
