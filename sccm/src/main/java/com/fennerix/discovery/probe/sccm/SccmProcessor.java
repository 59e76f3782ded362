/*
 * Keeps per-run lookup maps keyed by string for computer systems, accounts, collections and
 * products, plus a list-valued index of computer systems by last logon user and a primary site
 * code; query sets fill them with the add methods and read them back with the get methods. The two
 * static helpers copy configured probe attributes from result rows onto a managed element as
 * custom attributes. Each attribute name has the form "table:column", and only names whose table
 * part matches tableFQN, ignoring case, are applied. The handler given to the constructor is
 * exposed so query sets can ask it which attributes to read.
 */
package com.fennerix.discovery.probe.sccm;

import com.fennerix.cim.core.collection.ConcreteCollection;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.core.productfru.Product;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.cim.user.account.Account;
import com.fennerix.discovery.pat.AttributeType;
import com.fennerix.discovery.pat.ProbeAttribute;
import com.fennerix.discovery.pat.ProbeAttributeHandler;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SccmProcessor {

	private static transient Logger log = LoggerFactory.getLogger(SccmProcessor.class);

	private final ProbeAttributeHandler probeAttributesHandler;

	/**
	 * Stays null until setPrimarySiteCode is called.
	 */
	private String primarySiteCode;
	private HashMap<String, ComputerSystem> computerSystems;
	private HashMap<String, Account> users;
	private HashMap<String, ConcreteCollection> collections;
	private HashMap<String, Product> applications;
	/**
	 * Each key maps to every system added under it, in insertion order; a system added twice
	 * appears twice.
	 */
	private HashMap<String, List<ComputerSystem>> computerSystemsByLastLogonUser;

	public SccmProcessor(ProbeAttributeHandler probeAttributesHandler) {
		this.probeAttributesHandler = probeAttributesHandler;
		computerSystems = new HashMap<String, ComputerSystem>();
		users = new HashMap<String, Account>();
		collections = new HashMap<String, ConcreteCollection>();
		applications = new HashMap<String, Product>();
		computerSystemsByLastLogonUser = new HashMap<String, List<ComputerSystem>>();
	}

	/**
	 * HashMap.put replaces any earlier entry under the same key, so the last system added for a
	 * key wins.
	 */
	public void addComputerSystem(String key, ComputerSystem modelInstance) {
		computerSystems.put(key, modelInstance);
	}

	/**
	 * The list for a key is created the first time that key is seen and then reused.
	 */
	public void addComputerSystemsByLastLogonUser(String key, ComputerSystem modelInstance) {
		List<ComputerSystem> list = computerSystemsByLastLogonUser.get(key);
		if (list == null) {
			list = new ArrayList<ComputerSystem>();
			computerSystemsByLastLogonUser.put(key, list);
		}
		list.add(modelInstance);
	}

	public ComputerSystem getComputerSystem(String key) {
		return computerSystems.get(key);
	}

	/**
	 * Returns the stored list itself, not a copy, so changing it changes the index; returns null
	 * for a key never added.
	 */
	public List<ComputerSystem> getComputerSystemsByLastLogonUser(String key) {
		return computerSystemsByLastLogonUser.get(key);
	}

	public void addUser(String key, Account modelInstance) {
		users.put(key, modelInstance);
	}

	public Account getUser(String key) {
		return users.get(key);
	}

	public void addCollection(String key, ConcreteCollection modelInstance) {
		collections.put(key, modelInstance);
	}

	public ConcreteCollection getCollection(String key) {
		return collections.get(key);
	}

	public void addApplication(String key, Product modelInstance) {
		applications.put(key, modelInstance);
	}

	public Product getApplication(String key) {
		return applications.get(key);
	}

	public void setPrimarySiteCode(String primarySiteCode) {
		this.primarySiteCode = primarySiteCode;
	}

	public String getPrimarySiteCode() {
		return primarySiteCode;
	}

	/**
	 * Each attribute is handled on its own, and a failure on one is logged without stopping the
	 * rest. A null list does nothing. For example, the name "DB.X:Publisher0" with tableFQN "db.x"
	 * matches, and column Publisher0 is read from the row.
	 */
	public static void applyProbeAttributes(ResultTableRow row, ManagedElement me, List<ProbeAttribute> probeAttributes, String tableFQN) {
		if (probeAttributes != null) {
			for (ProbeAttribute att : probeAttributes) {
				try {
					String customAtrributeName = att.getCustomAttributeName();
					String attrI = att.getAttributeName();

					AttributeType attributeType = att.getAttributeType();

					String str = new String(attrI);
					// Names without exactly one colon, including "table:" whose trailing empty
					// token String.split drops, give a length other than 2 and are skipped without
					// a log entry.
					String[] toks = str.split(":");
					if (toks.length == 2) {
						if (toks[0].equalsIgnoreCase(tableFQN)) {
							String rA = toks[1];

							// A custom attribute already on the element is kept, so the first
							// value applied wins over later ones.
							if (me.getCustomAttribute(customAtrributeName) != null) {
								log.warn("Custom attribute '" + customAtrributeName + "' already set. Ignoring probe attribute + " + att);
								continue;
							}
							SccmAttributeReader reader = new SccmAttributeReader(row, rA);
							Object attributeValue = reader.readAttribute(attributeType);
							// Null values leave the attribute unset, and values whose string form
							// is 8192 characters or longer are skipped with a warning.
							if (attributeValue != null) {
								int length = attributeValue.toString().length();
								if (length < 8192) {
									me.setCustomAttribute(customAtrributeName, attributeValue);
								} else {
									log.warn("Skipping probe attribute " + att + " due to length = " + length);
								}
							}
						}
					}
				} catch (Exception e) {
					log.error("Failed to process extra probe attribute: " + att, e);
				}
			}
		}

	}

	/**
	 * Applies the same name matching as applyProbeAttributes, but reads the column from every row
	 * and stores all usable values as one list. Null or oversized values are dropped row by row,
	 * and the list is stored even when it ends up empty.
	 */
	public static void applyMultipleProbeAttributes(List<ResultTableRow> rows, ManagedElement me, List<ProbeAttribute> probeAttributes, String tableFQN) {
		if (probeAttributes != null) {
			for (ProbeAttribute att : probeAttributes) {
				try {
					String customAtrributeName = att.getCustomAttributeName();
					String attrI = att.getAttributeName();

					AttributeType attributeType = att.getAttributeType();

					String str = new String(attrI);
					String[] toks = str.split(":");
					if (toks.length == 2) {
						if (toks[0].equalsIgnoreCase(tableFQN)) {
							String rA = toks[1];

							if (me.getCustomAttribute(customAtrributeName) != null) {
								log.warn("Custom attribute '" + customAtrributeName + "' already set. Ignoring probe attribute + " + att);
								continue;
							}
							// A List, not a set: duplicates are kept in row order.
							List<Object> set = new ArrayList<Object>();
							for (ResultTableRow row : rows) {
								SccmAttributeReader reader = new SccmAttributeReader(row, rA);
								Object attributeValue = reader.readAttribute(attributeType);
								if (attributeValue != null) {
									int length = attributeValue.toString().length();
									if (length < 8192) {
										set.add(attributeValue);
									} else {
										log.warn("Skipping probe attribute " + att + " due to length = " + length);
									}
								}
							}
							me.setCustomAttribute(customAtrributeName, set);
						}
					}
				} catch (Exception e) {
					log.error("Failed to process extra probe attribute: " + att, e);
				}
			}
		}

	}

	public ProbeAttributeHandler getProbeAttributesHandler() {
		return probeAttributesHandler;
	}

}
