/*
 * Groups backup files under one job. addFile keys files by id and keeps the first file given for
 * each id. populateModel builds one ConcreteCollection whose instance id joins the replication
 * service's instance id, .FileGroup. and the group id. It links that collection as a component of
 * the parent job and adds each file's DataFile in insertion order.
 */
package com.fennerix.discovery.probe.veeam;

import com.fennerix.cim.core.collection.ConcreteCollection;
import com.fennerix.cim.core.coreelements.ConcreteJob;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.LinkedHashMap;
import java.util.Map;

public class FileGroup {
	
	private final String id;
	private final Root root;
	private ConcreteCollection group=null;
	
	/**
	 * LinkedHashMap keeps the order in which files were added, so model components follow that
	 * order.
	 */
	private Map<String,BackupFile> files = new LinkedHashMap<String,BackupFile>();
	private ConcreteJob job;

	public FileGroup(String id, Root root, ConcreteJob parent) {
		this.id = id;
		this.root = root;
		this.job = parent;
	}

	public ConcreteCollection populateModel(CachingModelInstanceImpl c) {
		// The group is built only once, so files added after the first populateModel call are not
		// linked into it.
		if (this.group != null) return this.group;
		this.group =  new ConcreteCollection(c);
		
		this.group.setInstanceID(root.getReplicationService().getInstanceID()+".FileGroup."+getId());
		this.group.setElementName("VeeamBackupFileGroup");

		job.assocAddConcreteComponentPartComponent(this.group);
		for (BackupFile file: files.values()) {
			this.group.assocAddConcreteComponentPartComponent(file.populateModel(c));
		}
		
		return this.group;
	}
	
	private String getId() { return id; }

	public void addFile(BackupFile file) {
		if (files.containsKey(file.getId())) return;
		files.put(file.getId(), file);
	}
}
