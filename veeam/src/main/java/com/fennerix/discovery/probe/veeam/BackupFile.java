/*
 * Wraps one Veeam backup-file result row and turns it into a DataFile model element. populateModel
 * builds the DataFile once per instance and caches it. It fills the name from the last
 * backslash-separated segment of file_path and copies the size, ratio and object-id values only
 * when they are non-null. When the root version is 7, the size and ratio figures are parsed from
 * the XML in the stats column; other versions read them straight from typed columns.
 */
package com.fennerix.discovery.probe.veeam;

import com.fennerix.cim.system.fileelements.DataFile;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;

import org.w3c.dom.Element;

public class BackupFile extends VeeamEntity {
	private static Logger log = LoggerFactory.getLogger(BackupFile.class);

	/**
	 * Cached model element, set by the first populateModel call; later calls return this same
	 * DataFile even when given another model instance.
	 */
	private DataFile file = null;
	/**
	 * Lazily filled from creation_time; a null timestamp is not cached, so the column is read
	 * again on each call.
	 */
	private Long creationTime;

	

	public BackupFile(ResultTableRow row, Root root) {
		super(row,root);
	}

	public DataFile populateModel(CachingModelInstanceImpl c) {
		if (file != null) return file;
		file = new DataFile(c);
		file.setInstanceID(getInstanceId("File",getId()));
		file.setElementName("VeeamBackupFile");
		file.setName(getFileName());
		if(getBackupSize() != null)
			file.setFileSize(getBackupSize());
		if(getDataSize() != null)
			file.setCustomAttribute("dataSize",getDataSize());
		if(getDedupRatio() != null)
			file.setCustomAttribute("deduplicationRatio",getDedupRatio());
		if(getCompressRatio() != null)
			file.setCustomAttribute("compressRatio",getCompressRatio());
		if(getObjectId() != null)
			file.setCustomAttribute("objectId", getObjectId());
		return file;
	}
	
	public String getFileName() {
		// The regex matches a single backslash, so a path like C:\Backups\Job1.vbk yields
		// Job1.vbk, and a path without backslashes is returned whole.
		String[] list = getFilePath().split("\\\\");
		return list[list.length-1];
	}

	public String getFilePath() {
		return getString("file_path");
	}
	
	public Long getCreationTime() {
		if (creationTime == null) {
			creationTime = getTimestamp("creation_time");
		}
		return creationTime;
	}

	public Long getBackupSize() {
		// Version 7 keeps this figure inside the stats XML; the cast in the other branch expects
		// the backup_size column value to already be a Long.
		if (root.getVersion().intValue() == 7)
			return getXMLTagLong("BackupSize");
		else
			return (Long)getObject("backup_size");
	}

	public Long getDataSize() {
		if (root.getVersion().intValue() == 7)
			return getXMLTagLong("DataSize");
		return (Long)getObject("data_size");
	}
	
	public Integer getDedupRatio() {
		if (root.getVersion().intValue() == 7)
			return getXMLTagInteger("DedupRatio");
		return (Integer)getObject("dedup_ratio");
	}
	
	public Integer getCompressRatio() {
		if (root.getVersion().intValue() == 7)
			return getXMLTagInteger("CompressRatio");
		return (Integer)getObject("compress_ratio");
	}
	
	public String getObjectId() {
		return getString("object_id");
	}

	/**
	 * Returns the text of the first element named tag in the stats XML as a Long. A missing
	 * element gives null; unparsable text or a document error also gives null, after logging a
	 * warning.
	 */
	private Long getXMLTagLong(String tag) {
		try	{
			Element element=XmlUtil.firstElementByTagName(getString("stats"), tag);
			if (element==null) return null;
			return Long.parseLong(element.getTextContent());
		} 
		catch (NumberFormatException e) {
			log.warn("Number format exception wile parsing stats XML in BackupFile class. ", e);
		}
		catch (VeeamDocumentException e) {
			log.warn("Failed wile parsing stats XML in BackupFile class. ", e);
		}
		return null;
	}
	
	/**
	 * Integer counterpart of getXMLTagLong; text such as 2.5, or a number above Integer.MAX_VALUE,
	 * fails parseInt and yields null.
	 */
	private Integer getXMLTagInteger(String tag) {
		try {
			Element element = XmlUtil.firstElementByTagName(getString("stats"), tag);
			if (element==null) return null;
			return Integer.parseInt(element.getTextContent());
		} 
		catch (NumberFormatException e) {
			log.warn("Number format exception wile parsing stats XML in BackupFile class. ", e);
		}
		catch (VeeamDocumentException e) {
			log.warn("Failed wile parsing stats XML in BackupFile class. ", e);
		}
		return null;
	}
}
