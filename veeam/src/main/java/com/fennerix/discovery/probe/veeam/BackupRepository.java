/*
 * Wraps one backup repository row and maps it onto a Directory model element, built once and
 * cached by populateModel. Text columns are copied only when non-empty, and space figures only
 * when non-null. The per-VM backup flag is read from the options XML and written only for versions
 * other than 7, while isFull is written for every version.
 */
package com.fennerix.discovery.probe.veeam;

import com.fennerix.cim.system.fileelements.Directory;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class BackupRepository extends VeeamEntity {
	private static Logger log = LoggerFactory.getLogger(BackupRepository.class);
	private Directory dir = null;

	public BackupRepository(ResultTableRow row, VeeamSource sql, Root root) {
		super(row,root);
	}

	public Directory populateModel(CachingModelInstanceImpl c) {
		// The cached Directory is returned on repeat calls, so the attributes reflect the row as
		// it was on the first call.
		if (dir != null) return dir;
		dir = new Directory(c);
		dir.setInstanceID(getInstanceId("BackupRepository",getId()));
		dir.setElementName("VeeamBackupRepository");
		// Empty strings are left unset rather than written as blank attributes.
		if(!getName().isEmpty())
			dir.setName(getName());
		if(!getPath().isEmpty())
			dir.setCustomAttribute("path", getPath());
		if(!getDescription().isEmpty())
			dir.setDescription(getDescription());
		Long totalSpace = getTotalSpace();
		if(totalSpace != null)
			dir.setCustomAttribute("totalSpace", totalSpace);
		Long freeSpace = getFreeSpace();
		if(freeSpace != null)
			dir.setCustomAttribute("freeSpace", freeSpace);
		if(root.getVersion().intValue() != 7)
			dir.setCustomAttribute("perVmBackupEnabled", getPerVmBackupEnabled());
		dir.setCustomAttribute("isFull", getIsFull());
		return dir;
	}

	public String getName() {
		return getString("name");
	}

	public String getPath() {
		return getString("path");
	}

	private String getDescription() {
		return getString("description");
	}

	private Long getTotalSpace() {
		return getLong("total_space");
	}

	private Long getFreeSpace() {
		return getLong("free_space");
	}

	/**
	 * Finds the first RepositoryOptions element in the options XML and parses its direct child
	 * named OneBackupFilePerVm, matched case-insensitively. A missing document, element or child,
	 * or a parse failure, yields false. parseBoolean returns true only for the text true in any
	 * case, so a value like yes reads as false.
	 */
	private boolean getPerVmBackupEnabled() {
		try {
			Document doc=XmlUtil.toDocument(getString("options"));
			if(doc == null || doc.getElementsByTagName("RepositoryOptions").item(0) == null)
				return false;
			NodeList nl = doc.getElementsByTagName("RepositoryOptions").item(0).getChildNodes();
			for(int i = 0; i < nl.getLength(); i++) {
				if(nl.item(i).getNodeName().equalsIgnoreCase("OneBackupFilePerVm"))
					return Boolean.parseBoolean(nl.item(i).getTextContent().toString());
			}
		}
		catch (VeeamDocumentException e) {
			log.warn("Failed to parse repository options for per VM backup file option ", e);
			return false;
		}
		return false;
	}

	/**
	 * parseBoolean gives false for null or any text other than true, so this never returns null
	 * despite the Boolean type.
	 */
	private Boolean getIsFull() {
		return Boolean.parseBoolean(getString("is_full"));
	}

}
