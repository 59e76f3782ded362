/*
 * Holds a Veeam host row together with lists of its VMs and resource pools. Callers fill the VM
 * list through the list returned by getVms and add pools with addResourcePool. The toString
 * methods render the host and its VMs as indented text.
 */
package com.fennerix.discovery.probe.veeam;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class Host extends VeeamEntity{

	private List<Vm> vmList = new ArrayList<Vm>();
	private List<VeeamResourcePool> rpList = new ArrayList<VeeamResourcePool>();
	
	public Host(ResultTableRow row, VeeamSource sql, Root root) {
		super(row,root);
	}

	public String getVmId(Element element) {
		// Joins the host name, the ObjectName text and the second dot-separated part of ObjectRef;
		// for example, ObjectName web and ObjectRef a.b.c give hostname.web.b. The element needs
		// both tags, and ObjectRef needs at least one dot.
		return getName()+"."+element.getElementsByTagName("ObjectName").item(0).getTextContent()+"."+element.getElementsByTagName("ObjectRef").item(0).getTextContent().split("\\.")[1];
	}
	public String getName() {
		return getString("name");
	}

	public String getHostInstanceId() {
		return getString("host_instance_id");
	}

	public List<Vm> getVms() {
		return vmList;
	}
	
	public List<VeeamResourcePool> getRps() {
		return rpList;
	}
	
	@Override
	public String toString() {
		return "Host: "+getName()+"\\"+getHostInstanceId();
	}

	/**
	 * Only the host line uses indent; each VM is rendered with an empty indent and the prefix
	 * extended by two spaces.
	 */
	public String toString(String indent, String prefix) {
		String out= indent+prefix+ toString()+"\n";
		for (Vm vmImpl:vmList) {
			out+=vmImpl.toString("", prefix+"  ");
		}
		return out;
	}

	/**
	 * Linear search that returns the first pool whose name matches exactly, or null if none
	 * matches.
	 */
	public VeeamResourcePool getResourcePoolByName(String resourcePoolName) {
		for(VeeamResourcePool rp : rpList) {
			if(rp.getName().equals(resourcePoolName))
				return rp;
		}
		return null;
	}

	public void addResourcePool(VeeamResourcePool rp) {
		rpList.add(rp);
	}
}
