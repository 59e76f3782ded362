/*
 * File system element with size, type, root, free space and block size properties, each getter
 * reading the key its setter writes. It can rest on several storage extents through add-style
 * ResidesOnExtent links, while its hosting element and an imported NFS share are set-style links
 * with the second flag true.
 */
package com.fennerix.cim.system.fileelements;

import com.fennerix.cim.core.coreelements.EnabledLogicalElement;
import com.fennerix.cim.core.storageextent.StorageExtent;
import com.fennerix.model.ModelInstance;

public class FileSystem extends EnabledLogicalElement {

	public FileSystem(ModelInstance model) {
		super(model);
	}

	public void setFileSystemSize(Long value) { set("FileSystemSize", value); }

	public Long getFileSystemSize() { return get("FileSystemSize"); }

	public void setFileSystemType(String value) { set("FileSystemType", value); }

	public String getFileSystemType() { return get("FileSystemType"); }

	public void setRoot(String value) { set("Root", value); }

	public String getRoot() { return get("Root"); }

	public void setAvailableSpace(Long value) { set("AvailableSpace", value); }

	public void setBlockSize(Long value) { set("BlockSize", value); }

	public ResidesOnExtent assocAddResidesOnExtentAntecedent(StorageExtent other) { return link(other, true, false, ResidesOnExtent::new); }

	/**
	 * Accepts any EnabledLogicalElement, not just ComputerSystem, as the hosting side.
	 */
	public HostedFileSystem assocSetHostedFileSystemGroupComponent(EnabledLogicalElement other) { return link(other, true, true, HostedFileSystem::new); }

	public ImportedShare assocSetImportedShareSameElement(NFSShare other) { return link(other, false, true, ImportedShare::new); }
}
