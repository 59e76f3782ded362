/*
 * Converts directory entries read over LDAP (organizational units, group policy objects, groups,
 * computers, users and password settings objects) into CIM model elements held in a
 * CachingModelInstanceImpl. Each to* method first looks the element up in the instance model by
 * its ID. toOrgUnit, toGroupPolicy, toGroup, toAccount and toPasswordSettingObject build and fill
 * an element only when none is found, so a repeat call returns the cached element untouched;
 * toOperatingSystem and toComputerSystem re-apply their fields on every call. The private helpers
 * supply shared rules: safeSetCustomProperty applies defaults and drops blank strings, and
 * applyProbeAttributes runs last so built-in attributes win. Warnings about unknown Exchange
 * values go through debugWarnOnce, whose static state is shared by all callers and guarded by
 * synchronization.
 */
package com.fennerix.discovery.probe.ldap.elements;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.policy.PolicyGroup;
import com.fennerix.cim.system.operatingsystem.OperatingSystem;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.cim.user.account.Account;
import com.fennerix.cim.user.account.AccountManagementCapabilities;
import com.fennerix.cim.user.group.Group;
import com.fennerix.cim.user.org.OrgUnit;
import com.fennerix.discovery.SID;
import com.fennerix.discovery.pat.AttributeType;
import com.fennerix.discovery.pat.ProbeAttribute;
import com.fennerix.discovery.probe.ldap.LdapAttributeReader;
import com.fennerix.discovery.probe.ldap.values.GroupType;
import com.fennerix.discovery.probe.ldap.values.RecipientDisplayType;
import com.fennerix.discovery.probe.ldap.values.RecipientTypeDetails;
import com.fennerix.discovery.probe.ldap.values.RemoteRecipientType;
import com.fennerix.discovery.probe.ldap.values.SamAccountType;
import com.fennerix.discovery.probe.ldap.values.SystemFlags;
import com.fennerix.discovery.probe.ldap.values.UserAccountControl;
import com.fennerix.discovery.probe.ldap.values.ValueUtil;
import com.fennerix.ldap.LDAPEntry;
import com.fennerix.ldap.LDAPGroup;
import com.fennerix.ldap.LDAPUser;
import com.fennerix.ldap.ad.ADGroup;
import com.fennerix.ldap.ad.ADUser;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All members are static; the only mutable state is the pair of warning-throttle fields used by
 * debugWarnOnce, so callers never create an instance.
 */
public class ElementFactory {
	/**
	 * Periodically (after 12 hours) we clear out repeat messages; This
	 * is set to prevent us from spewing too much debug info to the log file but
	 * allow us flexible intervals so that we will show the message on different
	 * intervals. (Last time since the reset of states);
	 */
	private static Long lastWarnReset = null;
	
	/** See {@link #lastWarnReset} */
	private static Set<String> linesWritten = new HashSet<String>();
	
	/**
	 * Lets callers test isEmpty or iterate without a null check: a null set becomes the JDK's
	 * immutable empty set, so the result must not be modified.
	 */
	private static Set<String> safeGetStrings(Set<String> in) {
		if(in != null) {
			return in;
		}
		else {
			return Collections.emptySet();
		}
	}
	
	/**
	 * Central null and blank filter for custom attributes: a null value is replaced by
	 * defaultValue, and nothing is stored if the element, key or resulting value is null. For
	 * example, a null timestamp with default 0L stores 0L, while a null string with default null
	 * stores nothing.
	 */
	private static void safeSetCustomProperty(ManagedElement element, String key,
			Object value, Object defaultValue) {
		
		// The default is applied before the null check, so a null default simply means "store
		// nothing when absent".
		if(null == value) {
			value = defaultValue;
		}
		if(element == null || key == null || value == null) {
			return;
		}
		else {
			/*
			 * Trim strings
			 */
			if(value instanceof String) {
				// The trimmed text is what gets stored, so "  Sales " becomes "Sales"; a value
				// that is all whitespace, such as "   ", is dropped below rather than stored as an
				// empty string.
				value = ((String) value).trim();
				if("".equals(((String) value).trim())) {
					return;
				}
			}
			// Non-string values such as Long, Boolean or collections are stored as given; an empty
			// list default is stored even though it carries no data.
			element.setCustomAttribute(key, value);
		}
	}
	
	/**
	 * Returns null for a null or empty collection, otherwise the iterator's first element; for a
	 * Set, which element comes first follows that set's iteration order.
	 */
	public static String getFirstString(Collection<String> values) {
		if(values == null || values.isEmpty()) {
			return null;
		}
		else {
			return values.iterator().next();
		}
	}
	
	/**
	 * Outputs a log line only once every 12 hours
	 */
	public static synchronized void debugWarnOnce(final String msg) {
		/*
		 * Reset over time
		 */
		if(lastWarnReset == null) {
			// The first call starts the throttle window, so the 12-hour period counts from the
			// first warning rather than from class loading.
			lastWarnReset = System.currentTimeMillis();
		}
		// 43200000 ms is 12 × 60 × 60 × 1000, i.e. 12 hours; once that much time has passed, the
		// remembered messages are forgotten and each may be logged once more.
		if(System.currentTimeMillis() - lastWarnReset >= 43200000) {
			linesWritten.clear();//clear out set
			lastWarnReset = System.currentTimeMillis();
		}
		
		// Messages are matched by exact text, so a message that embeds a value, like the
		// unknown-Exchange-value warnings, is throttled separately for each distinct value.
		if(!linesWritten.contains(msg)) {
			LoggerFactory.getLogger(ElementFactory.class).warn(msg);
			linesWritten.add(msg);
		}
	}
	
	/**
	 *
	 * Translates an LDAPEntry into a cim OrgUnit
	 */
	public static OrgUnit toOrgUnit(final String objectID,
			CachingModelInstanceImpl instanceModel, final LDAPEntry entry) {
		// A null ID returns null before the model is consulted, so callers must handle a null
		// result.
		if(objectID == null) {
			return null;
		}
		// When the model already holds an OrgUnit under this ID, it is returned as is; none of the
		// entry's values are re-read.
		OrgUnit orgUnit = instanceModel.getElement(OrgUnit.class, objectID);
		
		if(orgUnit == null) {
			orgUnit = new OrgUnit(instanceModel);
			
			// ValueUtil.populate runs first, so the explicit setters below are applied after
			// whatever it sets.
			ValueUtil.populate(orgUnit, entry);
			
			final String ou = entry.getObjectAsString("ou");
			if(ou != null) {
				orgUnit.setOU(ou);
			}
			
			
			final String name = entry.getObjectAsString("name");
			if(name != null) {
				orgUnit.setName(name);
			}
			
			
			// Falls back to the ou value as the name when the entry has no usable name attribute.
			if(orgUnit.getName() == null && entry.getObjectAsString("ou") != null) {
				orgUnit.setName(entry.getObjectAsString("ou"));
			}
			
			// The entry's usnchanged value becomes the element's generation; when it is missing,
			// the generation is left unset.
			Long usnChanged = entry.getObjectAsLong("usnchanged");
			if(usnChanged != null) {
				orgUnit.setGeneration(usnChanged);
			}
			orgUnit.setInstanceID(objectID);
			orgUnit.setElementName("OrganizationalUnit");
			orgUnit.setProperty("elementLabel", "ActiveDirectoryOrganizationalUnit");
			
			// The entry's DN is stored only when nothing was stored under this key earlier, so a
			// value set by populate is kept.
			if(orgUnit.getCustomAttribute("distinguishedname") == null) {
				orgUnit.setCustomAttribute("distinguishedname", entry.getDn());
			}
		}
		return orgUnit;
	}
	
	/**
	 * Reads the extra probe attributes from the entry and sets them as
	 * custom attributes on the target element
	 */
	private static void applyProbeAttributes(LDAPEntry entry, ManagedElement target, List<ProbeAttribute> attributes) {
		// A null list means no extra attributes are configured; an empty list also adds nothing.
		if(attributes == null) {
			return;
		}
		for(ProbeAttribute p : attributes) {
			try {
				// Each ProbeAttribute maps one LDAP field, read as the given AttributeType, onto
				// one custom attribute name.
				String customAttributeName = p.getCustomAttributeName();
				String ldapField = p.getAttributeName();
				AttributeType type = p.getAttributeType();
				
				/*
				 * skip if value is already set
				 */
				if(target.getCustomAttribute(customAttributeName) != null) {
					LoggerFactory.getLogger(ElementFactory.class).warn(
							"Custom attribute '" + customAttributeName + "' already set. Ignoring probe "
									+ "attribute + " + p);
					// Attributes already present win, whether set by the to* method or by an
					// earlier probe attribute with the same name; on a repeat call against a
					// reused element, every previously applied probe attribute is skipped with
					// this warning.
					continue;
				}
				
				// A fresh reader is built for each attribute; readAttribute converts the raw LDAP
				// value according to the requested type.
				LdapAttributeReader elfin = new LdapAttributeReader(entry, ldapField);
				Object value = elfin.readAttribute(type);
				if(value != null) {
					/*
					 * Skip values that are longer than 8k
					 */
					int length = value.toString().length();
					// The length is measured on the value's toString form, so values of 8192
					// characters or more are dropped with a warning; an 8191-character value is
					// kept.
					if(length < 8192) {
						target.setCustomAttribute(customAttributeName, value);
					}
					else {
						LoggerFactory.getLogger(ElementFactory.class).warn(
							"Skipping probe attribute " + p + " due to length = " + length);
					}
				}
			}
			catch(Exception ex) {
				// A failure on one probe attribute is logged with the attribute's details and the
				// loop carries on with the remaining ones.
				LoggerFactory.getLogger(ElementFactory.class).error(
						"Failed to process extra probe attribute: " + p, ex);
			}
		}
	}
	
	/**
	 * Builds a PolicyGroup for a group policy object only when the model has none under objectID;
	 * a cached element is returned without being refreshed.
	 */
	public static PolicyGroup toGroupPolicy(final String objectID,
			CachingModelInstanceImpl instanceModel,
			final LDAPEntry entry) {
		if(objectID == null) {
			return null;
		}
		PolicyGroup gpo = instanceModel.getElement(PolicyGroup.class, objectID);
		
		if(gpo == null) {
			gpo = new PolicyGroup(instanceModel);
			gpo.setInstanceID(objectID);
			gpo.setElementName("GPO");
			
			// Only the first display name is used as the policy group name; with several values,
			// which one is picked follows the set's iteration order.
			Set<String> displayNames = safeGetStrings(entry.getObjectAsStrings("displayname"));
			if(!displayNames.isEmpty()) {
				gpo.setPolicyGroupName(displayNames.iterator().next());
			}
			final String distinguishedName = entry.getObjectAsString("distinguishedname");
			if(distinguishedName != null) {
				// The distinguishedname attribute is used both as the common name and as a custom
				// attribute under the camel-case key.
				gpo.setCommonName(distinguishedName);
				gpo.setCustomAttribute("distinguishedName", distinguishedName);
			}
			
			// Falls back to the entry DN under the lowercase key when nothing has been stored
			// under that key.
			if(gpo.getCustomAttribute("distinguishedname") == null) {
				gpo.setCustomAttribute("distinguishedname", entry.getDn());
			}
			
			final String description = entry.getObjectAsString("description");
			if(description != null) {
				gpo.setDescription(description);
			}
			
			// The name is stored only when it is present and not blank after trimming.
			safeSetCustomProperty(gpo, "name", entry.getObjectAsString("name"), null);

			/*
			 * allow multiple values
			 */
			Set<String> filesyspaths = entry.getObjectAsStrings("gpcfilesyspath");
			// Every gpcfilesyspath value is kept, as a set, under the plural key; when the
			// attribute is missing or empty, no key is created.
			if(filesyspaths != null && !filesyspaths.isEmpty()) {
				gpo.setCustomAttribute("gpcfilesyspaths", filesyspaths);
			}
			
			
			/*
			 * Changed
			 */
			safeSetCustomProperty(gpo, "whenChanged",
					entry.getObjectAsTimeStamp("whenchanged"), 0L);
			
			/*
			 * Created
			 */
			safeSetCustomProperty(gpo, "whenCreated",
					entry.getObjectAsTimeStamp("whencreated"), 0L);
			
			// A missing versionNumber is stored as 0, so the version attribute is always present.
			safeSetCustomProperty(gpo, "version",
					entry.getObjectAsLong("versionNumber"), 0L);
			
			
			// With a null default, a missing flag is simply not stored rather than being recorded
			// as false.
			safeSetCustomProperty(gpo, "iscriticalsystemobject",
					entry.getObjectAsBoolean("iscriticalsystemobject"), null);
			

			/*
			 * objectClass
			 */
			Set<String> objectClasses = entry.getObjectAsStrings("objectclass");
			// The whole objectclass set is stored, with no conversion to a list.
			if(objectClasses != null) {
				gpo.setCustomAttribute("objectClass", objectClasses);
			}

			/*
			 * systemFlags
			 */
			Long systemFlags = entry.getObjectAsLong("systemflags");
			if(systemFlags != null) {
				// The numeric systemflags value is decoded into a list of flag names before it is
				// stored.
				SystemFlags flags = new SystemFlags(systemFlags);
				gpo.setCustomAttribute("systemflags",
						flags.getFlagsAsStrings());
			}
			
			/*
			 * Object OU
			 */
			String oU = entry.getDn(1);
			// The value returned by getDn(1) is stored under oU only when it is non-null.
			if(oU != null) {
				gpo.setCustomAttribute("oU", oU);
			}
			
			// usnchanged becomes the generation, as in the other converters.
			Long usnChanged = entry.getObjectAsLong("usnchanged");
			if(usnChanged != null) {
				gpo.setGeneration(usnChanged);
			}
			
			// Both enabled attributes are set only when flags is present: they start as true and
			// are then cleared by the value checks below. For example, flags 2 gives enabledUser
			// true and enabledComputer false. Any value other than 1, 2 or 3, including 0, leaves
			// both true.
			Long flags = entry.getObjectAsLong("flags");
			if(flags != null) {
				gpo.setCustomAttribute("enabledUser", true);
				gpo.setCustomAttribute("enabledComputer", true);
				/*		Value		Meaning
						0			Both user and computer settings are enabled.
						1			The user settings are disabled.
						2			The computer settings are disabled.
						3			Both user and computer settings are disabled.*/
				if(flags == 1) {
					gpo.setCustomAttribute("enabledUser", false);
				}
				else if(flags == 2) {
					gpo.setCustomAttribute("enabledComputer", false);
				}
				else if(flags == 3){
					gpo.setCustomAttribute("enabledUser", false);
					gpo.setCustomAttribute("enabledComputer", false);
				}
			}
		}
		
		// The result is either the cached element or the newly filled one.
		return gpo;
	}
	
	/**
	 *
	 * Translates an LDAPGroup into a cim Group
	 */
	public static Group toGroup(final String objectID,
			CachingModelInstanceImpl instanceModel,
			final LDAPGroup ldapGroup,
			List<ProbeAttribute> extraProbeAttributes) {
		// A null ID returns null without creating or looking up a group.
		if(objectID == null) {
			return null;
		}
		// A cached Group under this ID is returned unchanged, so later changes to the directory
		// group are not picked up here.
		Group group = instanceModel.getElement(Group.class, objectID);
		
		if(group == null) {
			group = new Group(instanceModel);
			group.setInstanceID(objectID);
			// The group name comes from the LDAPGroup; the group is marked as not local, and its
			// domain is set through ValueUtil.
			group.setName(ldapGroup.getGroupName());
			group.setCustomAttribute("localAccount", false);
			ValueUtil.setCustomAttribute(group, "domain", ldapGroup.getDomain());
			group.setProperty("elementLabel", "ActiveDirectoryGroup");
			
			// The distinguishedname attribute is tried first; the DN of the entry is used below
			// only when that attribute was missing or blank.
			safeSetCustomProperty(group, "distinguishedname",
					ldapGroup.getAttributeAsString("distinguishedname"), null);

			
			if(group.getCustomAttribute("distinguishedname") == null) {
				group.setCustomAttribute("distinguishedname", ldapGroup.getDn());
			}
			
			
			// Only a non-null description is copied; a missing description leaves the existing
			// value untouched.
			final String description = ldapGroup.getAttributeAsString("description");
			if(description != null) {
				group.setDescription(description);
			}
			
			
			// The mail address is stored only when present and not blank.
			safeSetCustomProperty(group, "mail",
					ldapGroup.getAttributeAsString("mail"), null);
			
			/*
			 * Changed
			 */
			safeSetCustomProperty(group, "whenChanged",
					ldapGroup.getAttributeAsTimestamp("whenchanged"), 0L);
			
			/*
			 * Created
			 */
			safeSetCustomProperty(group, "whenCreated",
					ldapGroup.getAttributeAsTimestamp("whencreated"), 0L);
			
			// With a null default, a missing iscriticalsystemobject is simply not stored.
			safeSetCustomProperty(group, "iscriticalsystemobject",
					ldapGroup.getAttributeAsBoolean("iscriticalsystemobject"), null);
			
			/*
			 * manager
			 */
			safeSetCustomProperty(group, "manager",
					ldapGroup.getAttributeAsStrings("managedby"),
					Arrays.asList());
			/**
			 * SystemFlags
			 */
			Long systemFlagsLong = ldapGroup.getAttributeAsLong("systemflags");
			// systemflags is decoded into flag names, exactly as for group policy objects.
			if(systemFlagsLong != null) {
				final SystemFlags flags = new SystemFlags(systemFlagsLong);
				group.setCustomAttribute("systemflags", flags.getFlagsAsStrings());
			}

			/**
			 * Proxy addresses
			 */
			Set<String> proxyaddresses = ldapGroup.getAttributeAsStrings(
				"proxyaddresses");
			// proxyAddresses is always set, to an empty set when the attribute is absent, so
			// readers never see a missing key.
			group.setCustomAttribute("proxyAddresses", (proxyaddresses != null)
					? proxyaddresses
					: new HashSet<String>());
			
			
			// grouptype is decoded once, and several views of it are stored. The flag list is
			// always stored; the description, scope and type are stored only when non-null.
			// groupTypeSystem records whether SYSTEM_CREATED is among the flags.
			Long groupTypeLong = ldapGroup.getAttributeAsLong("grouptype");
			if(groupTypeLong != null) {
				GroupType type = new GroupType(groupTypeLong);
				
				List<String> groupTypeFlags = type.getFlagsAsStrings();
				String groupTypeDescription = type.getHumanReadable();
				String groupTypeScope = type.getScope();
				String groupType = type.getType();
				
				group.setCustomAttribute("groupTypeFlags", groupTypeFlags);
				if(groupTypeDescription != null) {
					group.setCustomAttribute("groupTypeDescription", groupTypeDescription);
				}
				if(groupTypeScope != null) {
					group.setCustomAttribute("groupTypeScope", groupTypeScope);
				}
				if(groupType != null) {
					group.setCustomAttribute("groupType", groupType);
				}
				group.setCustomAttribute("groupTypeSystem",
					type.getFlags().contains(GroupType.Flag.SYSTEM_CREATED));
			}

			/*
			 * objectClass
			 */
			Set<String> objectClasses = ldapGroup.getAttributeAsStrings(
				"objectclass");
			if(objectClasses != null) {
				group.setCustomAttribute("objectClass", objectClasses);
			}

			/*
			 * Object OU
			 */
			String oU = ldapGroup.getDn(1);
			if(oU != null) {
				group.setCustomAttribute("oU", oU);
			}
			
			// usnchanged becomes the group's generation when present.
			Long usnChanged = ldapGroup.getAttributeAsLong("usnchanged");
			if(usnChanged != null) {
				group.setGeneration(usnChanged);
			}
			
			// Despite the variable name, this holds samaccounttype, which is decoded into a single
			// string with getFlagsAsString.
			Long groupTypeString = ldapGroup.getAttributeAsLong("samaccounttype");
			if(groupTypeString != null) {
				SamAccountType type = new SamAccountType(groupTypeString);
				String accountType = type.getFlagsAsString();
				group.setCustomAttribute("samaccounttype", accountType);
			}

			/*
			 * MsExchange Properties
			 */
			try{
				/*
				 * Recepient Display type
				 */
				Long recipientDisplayType = ldapGroup.getAttributeAsLong(
					"msexchrecipientdisplaytype");
				// When the value matches no known flag, it is stored as a one-element list such as
				// [Unknown(0xff)] for 255. The warning goes through debugWarnOnce, so each
				// distinct value is logged at most once per 12 hours.
				if(recipientDisplayType != null) {
					/*
					 * Values that match no flags are stored as Unknown(0x...)
					 */
					List<String> flags= new RecipientDisplayType(recipientDisplayType).getFlagsAsStrings();
					
					if(flags == null || flags.isEmpty()) {
						final String hex_str = Long.toHexString(recipientDisplayType);
						flags = Arrays.asList("Unknown(0x" + hex_str + ")");
						debugWarnOnce("msexchrecipientdisplaytype = " + recipientDisplayType + " (" + hex_str + ")"
								+ " matched no flags");
					}
					group.setCustomAttribute("msexchrecipientdisplaytype", flags);
				}

				/*
				 * Recepient type details
				 */
				Long recipientTypeDetails = ldapGroup.getAttributeAsLong(
					"msexchrecipienttypedetails");
				// Same unknown-value handling as the display type: a value that decodes to no
				// flags is stored as Unknown followed by its hex form.
				if(recipientTypeDetails != null) {
					/*
					 * Values that match no flags are stored as Unknown(0x...)
					 */
					List<String> flags= new RecipientTypeDetails(recipientTypeDetails).getFlagsAsStrings();
					
					if(flags == null || flags.isEmpty()) {
						final String hex_str = Long.toHexString(recipientTypeDetails);
						flags = Arrays.asList("Unknown(0x" + hex_str + ")");
						debugWarnOnce("msexchrecipienttypedetails = " + recipientTypeDetails + " (" + hex_str + ")"
								+ " matched no flags");
					}
					group.setCustomAttribute("msexchrecipienttypedetails", flags);
				}

				/*
				 * Remote recepient type
				 */
				Long remoteRecipientType = ldapGroup.getAttributeAsLong(
					"msexchremoterecipienttype");
				// Same pattern again for the remote recipient type, so all three Exchange
				// attributes are stored as lists of names.
				if(remoteRecipientType != null) {
					/*
					 * Values that match no flags are stored as Unknown(0x...)
					 */
					List<String> flags= new RemoteRecipientType(remoteRecipientType).getFlagsAsStrings();
					
					if(flags == null || flags.isEmpty()) {
						final String hex_str = Long.toHexString(remoteRecipientType);
						flags = Arrays.asList("Unknown(0x" + hex_str + ")");
						debugWarnOnce("msexchremoterecipienttype = " + remoteRecipientType + " (" + hex_str + ")"
								+ " matched no flags");
					}
					group.setCustomAttribute("msexchremoterecipienttype", flags);
				}
			}
			catch(Exception ex) {
				// An exception in any of the three Exchange blocks skips the ones after it;
				// attributes already set on the group remain, and the group is still returned.
				LoggerFactory.getLogger(ElementFactory.class).warn("Failed to populate MsExchange attributes",
					ex);
			}
			
			/*
			 * Active directory specific
			 */
			if(ldapGroup instanceof ADGroup) {
				// SID-based attributes apply only to Active Directory groups. sidType is computed
				// only when a SID is present, so SID is never built from null.
				ValueUtil.setCustomAttribute(group, "sid",
						((ADGroup) ldapGroup).getSID());
				if(((ADGroup) ldapGroup).getSID() != null) {
					ValueUtil.setCustomAttribute(group, "sidType",
						new SID(((ADGroup) ldapGroup).getSID()).getType());
				}
				// The objectGUID is stored as converted by getAttributeAsGUID.
				ValueUtil.setCustomAttribute(group, "objectGUID",
					ldapGroup.getAttributeAsGUID("objectGUID"));
			}
			// Probe attributes are applied after every built-in attribute, so they cannot replace
			// any of them.
			applyProbeAttributes(ldapGroup.getEntry(), group, extraProbeAttributes);
		}
		return group;
	}
	
	/**
	 *
	 * Translates an LDAPEntry into a cim OperatingSystem
	 */
	public static OperatingSystem toOperatingSystem(String oSSID,
			CachingModelInstanceImpl instanceModel,
			final LDAPEntry entry) {
		// A null ID returns null; otherwise an OperatingSystem is always returned.
		if(oSSID == null) {
			return null;
		}
		OperatingSystem os = null;
			// A cached element is reused here but, unlike most converters, it is still updated
			// with the entry's values below.
			os = instanceModel.getElement(OperatingSystem.class, oSSID);
		
		if(os == null) {
			os = new OperatingSystem(instanceModel);
			os.setInstanceID(oSSID);
		}	
		
			// Each present value overwrites the previous one on every call; a missing value leaves
			// whatever an earlier call stored.
			String name = entry.getObjectAsString("operatingsystem");
			if(name != null) {
				os.setName(name);
			}

			String version = entry.getObjectAsString("operatingsystemversion");
			if(version != null) {
				os.setVersion(version);
			}
			//servicepack
			String servicepack = entry.getObjectAsString("operatingsystemservicepack");
			if(servicepack != null) {
				// The service pack is kept as a custom attribute, not a typed property.
				os.setCustomAttribute("servicepack", servicepack);
			}
		return os;
	}
	
	/**
	 *
	 * Translates an LDAPEntry into a cim ComputerSystem
	 */
	public static ComputerSystem toComputerSystem(String objectID,
			Map<String, ComputerSystem> entryGUIDToComputerSystem,
			CachingModelInstanceImpl instanceModel,
			final LDAPEntry entry,
			List<ProbeAttribute> extraProbeAttributes) {
		// A null ID returns null before the caller's GUID map is read or changed.
		if(objectID == null) {
			return null;
		}
		
		/*
		 * Match on the objectGUID first, then on the object ID
		 */
		String entryGUID = entry.getObjectAsGUID("objectGUID");
		ComputerSystem computerSystem = null;
		// Matching by objectGUID through the caller's map first returns the same element for a
		// computer seen before, even when it is now passed with a different objectID.
		if(entryGUID != null) {
			 computerSystem = entryGUIDToComputerSystem.get(entryGUID);
		}
		if(computerSystem == null) {
			// The instance model is consulted only when the GUID is missing or not yet in the map.
			computerSystem = instanceModel.getElement(ComputerSystem.class, objectID);
		}
		
		if(computerSystem == null) {
			computerSystem = new ComputerSystem(instanceModel);
			computerSystem.setInstanceID(objectID);
		}	
		if(entryGUID != null && computerSystem != null) {
			// The caller-owned map is updated so later calls with this GUID resolve to this
			// element; the map therefore persists state across calls.
			entryGUIDToComputerSystem.put(entryGUID, computerSystem);
		}
		
			// All fields below are re-applied on every call, including for a reused element;
			// absent values never clear values stored earlier.
			String name = entry.getObjectAsString("name");
			if(name != null) {
				computerSystem.setName(name);
			}
			
			
			String description = entry.getObjectAsString("description");
			if(description != null) {
				computerSystem.setDescription(description);
				// The description is kept both as the typed description and as the addescription
				// custom attribute.
				safeSetCustomProperty(computerSystem, "addescription", description, null);
			}
			
			
			/*
			 * badPwdCount
			 */
			safeSetCustomProperty(computerSystem, "badpwdcount",
					entry.getObjectAsLong("badpwdcount"), null);
			
			/*
			 * badPasswordTime
			 */
			safeSetCustomProperty(computerSystem, "badpasswordtime",
					entry.getObjectAsTimeStamp("badpasswordtime"), null);
			
			
			/*
			 * whenCreated
			 */
			safeSetCustomProperty(computerSystem, "whencreated",
					entry.getObjectAsTimeStamp("whencreated"), null);
			
			
			
			/*
			 * lastLogon
			 */
			safeSetCustomProperty(computerSystem, "lastlogon",
					entry.getObjectAsTimeStamp("lastLogon"), null);
			
			
			/*
			 * lastLogonTimestamp
			 */
			safeSetCustomProperty(computerSystem, "lastlogontimestamp",
					entry.getObjectAsTimeStamp("lastLogonTimestamp"), null);


			/*
			 * Location
			 */
			safeSetCustomProperty(computerSystem, "location",
					entry.getObjectAsString("location"), null);
			

			/*
			 * LogonCount
			 */
			safeSetCustomProperty(computerSystem, "logoncount",
				entry.getObjectAsLong("logoncount"), null);
			

			/*
			 * DNSHostname
			 */
			safeSetCustomProperty(computerSystem, "dnshostname",
				entry.getObjectAsString("dnsHostName"), null);
			
			/*
			 * Manager
			 */
			safeSetCustomProperty(computerSystem, "managedby",
				entry.getObjectAsString("managedby"), null);
			
			
			/*
			 * primaryGroupId
			 */
			String primaryGroupId = entry.getObjectAsString("primarygroupid");
			// primaryGroupId is stored as read, and it is also used to derive primaryGroupSID.
			if(primaryGroupId != null) {
				safeSetCustomProperty(computerSystem, "primaryGroupId",
					primaryGroupId, null);
				
				/*
				 * Replace to get primaryGroupSID
				 */
				String objectSID = entry.getObjectAsSID("objectSid");
				if(objectSID != null) {
					// The last -digits part of the computer's objectSid is replaced by the primary
					// group ID. For example, S-1-5-21-1-2-3-1105 with primarygroupid 515 gives
					// S-1-5-21-1-2-3-515. A SID without a trailing numeric part is left unchanged.
					safeSetCustomProperty(computerSystem, "primaryGroupSID",
							objectSID.replaceAll("-[0-9]+$", "-" + primaryGroupId),
							null);
				}
			}
			
			
			/*
			 * userAccountControl
			 */
			Long userAccountControlLong = entry.getObjectAsLong("useraccountcontrol");
			if(userAccountControlLong != null) {
				// For computers, the decoded flag names go into a statusdescriptions custom
				// attribute, whereas accounts use setStatusDescriptions.
				UserAccountControl userAccountControl_obj = new UserAccountControl(userAccountControlLong);
				List<String> statusdescriptions = userAccountControl_obj.getFlagsAsStrings();
				computerSystem.setCustomAttribute("statusdescriptions", statusdescriptions);
			}
			
			/*
			 * samaccounttype
			 */
			Long samAccountTypeLong = entry.getObjectAsLong("samaccounttype");
			// samaccounttype is decoded to a single string, as for groups and accounts.
			if(samAccountTypeLong != null) {
				SamAccountType samAccountType = new SamAccountType(samAccountTypeLong);
				String accountType = samAccountType.getFlagsAsString();
				computerSystem.setCustomAttribute("samaccounttype", accountType);
			}
			
			/*
			 * Extract domain
			 */
			String dnsHostName = entry.getObjectAsString("dnsHostName");
			if(dnsHostName != null) {
				// The domain is everything after the first dot: host1.sub.local gives sub.local.
				// When there is no dot, or the name starts with one (index 0 or -1), no domain is
				// stored. A trailing dot, as in host1., stores an empty string, because this
				// bypasses safeSetCustomProperty.
				int index = dnsHostName.indexOf('.');
				if(index > 0) {
					String domain = dnsHostName.substring(index + 1);
					computerSystem.setCustomAttribute("domain", domain);
				}
			}


			
			
			// The element name and label are set on every call, so a reused element always carries
			// these values.
			computerSystem.setElementName("GenericSystem");
			computerSystem.setProperty("elementLabel", "ActiveDirectoryComputer");

			// The DN is stored only on the first fill, so a reused element keeps the DN from when
			// it was first filled.
			if(computerSystem.getCustomAttribute("distinguishedname") == null) {
				safeSetCustomProperty(computerSystem, "distinguishedname", entry.getDn(), null);
			}
			/*
			 * objectsid
			 */
			String objectsid = entry.getObjectAsSID("objectsid");
			// The computer's own SID is stored in string form, separately from the primaryGroupSID
			// derived above.
			if(objectsid != null) {
				safeSetCustomProperty(computerSystem, "objectsid",
					objectsid, null);
			}
			
			/*
			 * ms-ds-creatorsid
			 */
			String msDsCreatorSID = entry.getObjectAsSID("ms-ds-creatorsid");
			// The creator SID is stored only when present.
			if(msDsCreatorSID != null) {
				safeSetCustomProperty(computerSystem, "ms-ds-creatorsid",
					msDsCreatorSID, null);
			}
			
			// For a reused element, probe attributes applied on an earlier call are already
			// present, so each is skipped with a warning rather than refreshed.
			applyProbeAttributes(entry, computerSystem, extraProbeAttributes);
			
			return computerSystem;
	}	
	
	/**
	 * 
	 * Translates an LDAPUser into a cim Account
	 */
	public static Account toAccount(final String objectID,
			CachingModelInstanceImpl instanceModel, final LDAPUser ldapuser,
			List<ProbeAttribute> extraProbeAttributes) {
		// A null ID returns null without any lookup.
		if(objectID == null) {
			return null;
		}
		// A cached Account is returned as is; the whole fill below happens only once per ID.
		Account account = instanceModel.getElement(Account.class, objectID);
		
		if(account == null) {
			account = new Account(instanceModel);
			account.setInstanceID(objectID);
			// The account name comes from getUsername; the account is marked as not local, and its
			// domain is set through ValueUtil.
			account.setName(ldapuser.getUsername());
			account.setCustomAttribute("localAccount",false);
			ValueUtil.setCustomAttribute(account, "domain", ldapuser.getDomain());
			account.setProperty("elementLabel", "ActiveDirectoryUser");
			
			/*
			 * distinguishedName
			 */
			String distinguishedName = ldapuser.getAttributeAsString("distinguishedname");
			// The distinguishedname attribute is preferred; if it is missing or blank, the check
			// below stores the entry DN instead.
			safeSetCustomProperty(account, "distinguishedname", distinguishedName, null);
			
			if(account.getCustomAttribute("distinguishedname") == null) {
				account.setCustomAttribute("distinguishedname", ldapuser.getDn());
			}
			
			/*
			 * description
			 */
			String description = ldapuser.getAttributeAsString("description");
			// Only a non-null description is copied.
			if(description != null) {
				account.setDescription(description);
			}
			
			/*
			 * Full name
			 */
			String fullName = ldapuser.getDisplayName();
			// fullName falls back to cn when there is no display name; if both are absent,
			// fullName is not stored.
			if(fullName == null) { //fallback to the cn
				fullName = ldapuser.getAttributeAsString("cn");
			}
			
			/*
			 * Proxy addresses
			 */
			
			Set<String> proxyaddresses = ldapuser.getAttributeAsStrings(
					"proxyaddresses");
					// proxyAddresses is always present, as an empty set when the attribute is
					// missing.
					account.setCustomAttribute("proxyAddresses",
							(proxyaddresses != null) ? proxyaddresses
									: new HashSet<String>());
			safeSetCustomProperty(account, "fullName",
					fullName, null);
			/*
			 * department
			 */
			safeSetCustomProperty(account, "department",
					ldapuser.getAttributeAsString("department"), null);
			
			/*
			 * departmentNumber
			 */
			safeSetCustomProperty(account, "departmentNumber",
					ldapuser.getAttributeAsString("departmentNumber"), null);
			
			/*
			 * company
			 */
			safeSetCustomProperty(account, "company",
					ldapuser.getAttributeAsString("company"), null);

			/*
			 * Address
			 */
			safeSetCustomProperty(account, "addrStreet",
					ldapuser.getAttributeAsString("streetaddress"), null);
			// The short LDAP attribute names l, st and co supply the city, state and country parts
			// of the address.
			safeSetCustomProperty(account, "addrPoBox",
					ldapuser.getAttributeAsString("postofficebox"), null);
			safeSetCustomProperty(account, "addrCity",
					ldapuser.getAttributeAsString("l"), null);
			safeSetCustomProperty(account, "addrState",
					ldapuser.getAttributeAsString("st"), null);
			safeSetCustomProperty(account, "addrPostalCode",
					ldapuser.getAttributeAsString("postalcode"), null);
			safeSetCustomProperty(account, "addrCountry",
					ldapuser.getAttributeAsString("co"), null);
			
			/*
			 * Other
			 */
			safeSetCustomProperty(account, "info",
					ldapuser.getAttributeAsString("info"), null);
			// Like the other string fields, a blank homepage is dropped by safeSetCustomProperty.
			safeSetCustomProperty(account, "wwwhomepage",
					ldapuser.getAttributeAsString("wwwhomepage"), null);
			
			/*
			 * primaryGroupId
			 */
			String primaryGroupId = ldapuser.getAttributeAsString("primarygroupid");
			// primaryGroupSID is derived as for computers: the last -digits part of objectSid is
			// swapped for the primary group ID.
			if(primaryGroupId != null) {
				safeSetCustomProperty(account, "primaryGroupId",
					primaryGroupId, null);
				
				/*
				 * Replace to get primaryGroupSID
				 */
				String objectSID = ldapuser.getAttributeAsSID("objectSid");
				if(objectSID != null) {
					safeSetCustomProperty(account, "primaryGroupSID",
							objectSID.replaceAll("-[0-9]+$", "-" + primaryGroupId),
							null);
				}
			}
			
			/*
			 * whenChanged
			 */
			safeSetCustomProperty(account, "whenChanged",
					ldapuser.getAttributeAsTimestamp("whenchanged"), 0L);
			
			/*
			 * whenCreated
			 */
			safeSetCustomProperty(account, "whenCreated",
					ldapuser.getAttributeAsTimestamp("whencreated"), 0L);
			
			/*
			 * lastLogon
			 */
			safeSetCustomProperty(account, "lastLogon",
					ldapuser.getAttributeAsTimestamp("lastlogon"), 0L);
			
			
			/*
			 * lastLogonTimestamp
			 */
			safeSetCustomProperty(account, "lastLogonTimestamp",
					ldapuser.getAttributeAsTimestamp("lastlogontimestamp"), 0L);
			

			/*
			 * badpwdcount
			 */
			safeSetCustomProperty(account, "badpwdcount",
					ldapuser.getAttributeAsLong("badpwdcount"), 0L);
			

			/*
			 * badPasswordTime
			 */
			safeSetCustomProperty(account, "badpasswordtime",
					ldapuser.getAttributeAsTimestamp("badpasswordtime"), 0L);
			

			/*
			 * pwdLastSet
			 */
			Long passwordLastSet = ldapuser.getAttributeAsTimestamp("pwdlastset");
			// Timestamps and counters on accounts default to 0L, so pwdlastset and the other time
			// fields are always present, as 0 when missing.
			safeSetCustomProperty(account, "pwdlastset",
					passwordLastSet, 0L);
			
			
			/*
			 * accountExpires
			 */
			Long expireTime = ldapuser.getAttributeAsTimestamp("accountexpires");
			// accountexpires follows the same rule: a missing value is stored as 0.
			safeSetCustomProperty(account, "accountexpires",
				expireTime, 0L);
			
			
			// The user principal name and sAMAccountName are stored only when present and not
			// blank.
			safeSetCustomProperty(account, "userprincipalname",
					ldapuser.getAttributeAsString("userprincipalname"), null);
			safeSetCustomProperty(account, "samaccountname",
					ldapuser.getAttributeAsString("samaccountname"), null);
			
			/*
			 * scriptpath
			 */
			safeSetCustomProperty(account, "scriptpath",
				ldapuser.getAttributeAsStrings("scriptpath"),
				Arrays.asList());
			
			
			
			
			/*
			 * title
			 */
			safeSetCustomProperty(account, "title",
					ldapuser.getAttributeAsString("title"), null);
			/*
			 * email
			 */
			safeSetCustomProperty(account, "mail",
					ldapuser.getAttributeAsString("mail"), null);
			
			// With a null default, a missing iscriticalsystemobject is not stored.
			safeSetCustomProperty(account, "iscriticalsystemobject",
					ldapuser.getAttributeAsBoolean("iscriticalsystemobject"), null);
			
			/*
			 * userworkstations
			 */
			safeSetCustomProperty(account, "userworkstations",
				ldapuser.getAttributeAsStrings("userworkstations"),
				Arrays.asList("ALL"));
			
			
			/*
			 * manager
			 */
			safeSetCustomProperty(account, "manager",
				ldapuser.getAttributeAsStrings("manager"),
				Arrays.asList());
			
			
			/*
			 * employeeid
			 */
			safeSetCustomProperty(account, "employeeId",
				ldapuser.getAttributeAsString("employeeid"), null);
			
			/*
			 * employeenumber
			 */
			safeSetCustomProperty(account, "employeeNumber",
				ldapuser.getAttributeAsString("employeeNumber"), null);
			
			/*
			 * physicalDeliveryOfficeName
			 */
			safeSetCustomProperty(account, "physicalDeliveryOfficeName",
				ldapuser.getAttributeAsString("physicalDeliveryOfficeName"), null);
			
			/*
			 * keywords
			 */
			safeSetCustomProperty(account, "keywords",
					ldapuser.getAttributeAsStrings("keywords"), null);
			
			/*
			 * division
			 */
			safeSetCustomProperty(account, "division",
				ldapuser.getAttributeAsString("division"), null);
			
			
			/*
			 * mobile
			 */
			safeSetCustomProperty(account, "mobile",
				ldapuser.getAttributeAsString("mobile"), null);
			
			/*
			 * othermobile
			 */
			safeSetCustomProperty(account, "othermobile",
				ldapuser.getAttributeAsString("othermobile"), null);
			
			
			/*
			 * faxtelephonenumber
			 */
			safeSetCustomProperty(account, "faxnumber",
				ldapuser.getAttributeAsString("facsimiletelephonenumber"), null);
			
			/*
			 * telephonenumber
			 */
			safeSetCustomProperty(account, "telephonenumber",
				ldapuser.getAttributeAsString("telephonenumber"), null);
			/*
			 * homephone
			 */
			safeSetCustomProperty(account, "homephone",
				ldapuser.getAttributeAsString("homephone"), null);
			/*
			 * ipphone
			 */
			safeSetCustomProperty(account, "ipphone",
				ldapuser.getAttributeAsString("ipphone"), null);
			/*
			 * pager
			 */
			safeSetCustomProperty(account, "pager",
				ldapuser.getAttributeAsString("pager"), null);
			
			
			/*
			 * Drop the bad password count when a logon happened after the last bad password
			 */
			if(account.getCustomAttribute(
				"badpwdcount") instanceof Long
					&& ((Long) account.getCustomAttribute(
						"badpwdcount")) > 0) {
				// This runs only when badpwdcount is a Long above 0; a missing count was stored as
				// 0L, so it is skipped. Because of the 0L defaults above, badpasswordtime and both
				// logon times are normally present.
				Long badPasswordTime = (Long) account.getCustomAttribute("badpasswordtime");
				if(badPasswordTime != null) {
					Long lastLogon = (Long) account.getCustomAttribute("lastLogon");
					Long lastLogonTimestamp = (Long) account.getCustomAttribute("lastLogonTimestamp");
					// latestLogon is the larger of lastLogon and lastLogonTimestamp, taking
					// whichever one is non-null.
					Long latestLogon = lastLogon;
					if((lastLogonTimestamp != null)
							&& ((latestLogon == null) || (latestLogon < lastLogonTimestamp))) {
						latestLogon = lastLogonTimestamp;
					}
					if((latestLogon != null) && (latestLogon > badPasswordTime)) {
						// The bad-password count is cleared once a logon is later than the last
						// bad password. For example, with count 3, badpasswordtime 100, lastLogon
						// 90 and lastLogonTimestamp 150, the latest logon 150 is greater than 100,
						// so badpwdcount becomes null.
						account.setCustomAttribute("badpwdcount", null);
					}
				}
			}

			
			// This maps a three-state value to text: a missing msNPAllowDialin becomes "Controlled
			// by NPS", true becomes "Allow" and false becomes "Deny", so the attribute is always
			// set.
			Boolean msNPAllowDialin = ldapuser.getAttributeAsBoolean("msNPAllowDialin");
			if(msNPAllowDialin == null) {
				account.setCustomAttribute("msNPAllowDialin", "Controlled by NPS");
			}
			else if(msNPAllowDialin){
				account.setCustomAttribute("msNPAllowDialin", "Allow");
			}
			else {
				account.setCustomAttribute("msNPAllowDialin", "Deny");
			}
			
			
			/*
			 * objectClass
			 */
			Set<String> objectClasses = ldapuser.getAttributeAsStrings("objectclass");
			if(objectClasses != null) {
				// On accounts the object classes go to the typed setObjectClass, not to a custom
				// attribute as for groups and policies.
				account.setObjectClass(objectClasses);
			}
			
			/*
			 * Object OU
			 */
			String oU = ldapuser.getDn(1);
			// The value returned by getDn(1) is stored under oU when non-null.
			if(oU != null) {
				account.setCustomAttribute("oU", oU);
			}
			
			
			Long userAccountControlLong = ldapuser.getAttributeAsLong("useraccountcontrol");
			if(userAccountControlLong != null) {
				UserAccountControl userAccountControl_obj = new UserAccountControl(userAccountControlLong);
				List<String> statusdescriptions = userAccountControl_obj.getFlagsAsStrings();
				// The decoded userAccountControl flag names become the account's status
				// descriptions.
				account.setStatusDescriptions(statusdescriptions);
			}
			
			
			/*
			 * samaccounttype
			 */
			Long samAccountTypeLong = ldapuser.getAttributeAsLong("samaccounttype");
			if(samAccountTypeLong != null) {
				SamAccountType samAccountType = new SamAccountType(samAccountTypeLong);
				String accountType = samAccountType.getFlagsAsString();
				// samaccounttype is decoded to one string and stored as a custom attribute.
				account.setCustomAttribute("samaccounttype", accountType);
			}

			/*
			 * MsExchange params
			 */
			try {
				// The delegate list is read inside the try, so a failure here also skips the three
				// recipient-type attributes below.
				safeSetCustomProperty(account, "msexchdelegatelistlink",
					ldapuser.getAttributeAsStrings("msExchDelegateListLink"), null);
				
				/*
				 * Recepient Display type
				 */
				Long recipientDisplayType = ldapuser.getAttributeAsLong(
					"msexchrecipientdisplaytype");
				if(recipientDisplayType != null) {
					/*
					 * Values that match no flags are stored as Unknown(0x...)
					 */
					List<String> flags= new RecipientDisplayType(recipientDisplayType).getFlagsAsStrings();
					
					if(flags == null || flags.isEmpty()) {
						final String hex_str = Long.toHexString(recipientDisplayType);
						flags = Arrays.asList("Unknown(0x" + hex_str + ")");
						debugWarnOnce("msexchrecipientdisplaytype = " + recipientDisplayType + " (" + hex_str + ")"
								+ " matched no flags");
					}
					// Unmatched values are stored as a one-element Unknown(0x…) list, with a
					// throttled warning, as for groups.
					account.setCustomAttribute("msexchrecipientdisplaytype", flags);
				}

				/*
				 * Recepient type details
				 */
				Long recipientTypeDetails = ldapuser.getAttributeAsLong(
					"msexchrecipienttypedetails");
				if(recipientTypeDetails != null) {
					/*
					 * Values that match no flags are stored as Unknown(0x...)
					 */
					List<String> flags= new RecipientTypeDetails(recipientTypeDetails).getFlagsAsStrings();
					
					if(flags == null || flags.isEmpty()) {
						final String hex_str = Long.toHexString(recipientTypeDetails);
						flags = Arrays.asList("Unknown(0x" + hex_str + ")");
						debugWarnOnce("msexchrecipienttypedetails = " + recipientTypeDetails + " (" + hex_str + ")"
								+ " matched no flags");
					}
					// The same unknown-value fallback applies to the recipient type details.
					account.setCustomAttribute("msexchrecipienttypedetails", flags);
				}

				/*
				 * Remote recepient type
				 */
				Long remoteRecipientType = ldapuser.getAttributeAsLong(
					"msexchremoterecipienttype");
				if(remoteRecipientType != null) {
					/*
					 * Values that match no flags are stored as Unknown(0x...)
					 */
					List<String> flags= new RemoteRecipientType(remoteRecipientType).getFlagsAsStrings();
					
					if(flags == null || flags.isEmpty()) {
						final String hex_str = Long.toHexString(remoteRecipientType);
						flags = Arrays.asList("Unknown(0x" + hex_str + ")");
						debugWarnOnce("msexchremoterecipienttype = " + remoteRecipientType + " (" + hex_str + ")"
								+ " matched no flags");
					}
					// The same applies to the remote recipient type; all three end up as lists of
					// names.
					account.setCustomAttribute("msexchremoterecipienttype", flags);
				}
			}
			catch(Exception ex) {
				// An Exchange failure only logs a warning; the rest of the account is still filled
				// and returned.
				LoggerFactory.getLogger(ElementFactory.class).warn("Failed to populate MsExchange attributes",
					ex);
			}
			
			
			Long systemFlagsLong = ldapuser.getAttributeAsLong("systemflags");
			if(systemFlagsLong != null) {
				// systemflags is decoded into flag names when present.
				final SystemFlags flags = new SystemFlags(systemFlagsLong);
				account.setCustomAttribute("systemflags", flags.getFlagsAsStrings());
			}
			
			
			
			Long usnChanged = ldapuser.getAttributeAsLong("usnchanged");
			if(usnChanged != null) {
				// usnchanged becomes the account's generation.
				account.setGeneration(usnChanged);
			}
			
			/*
			 * Active directory specific
			 */
			if(ldapuser instanceof ADUser) {
				// On accounts the SID is stored under sID, with a capital ID, unlike the sid key
				// used for groups.
				ValueUtil.setCustomAttribute(account, "sID",
						((ADUser) ldapuser).getSID());
				if(((ADUser) ldapuser).getSID() != null) {
					// For AD users with a SID, the SID also becomes the account's user ID, and its
					// type is stored only when SID yields a non-null type.
					account.setUserID(((ADUser) ldapuser).getSID());
					final String sidType = new SID(((ADUser) ldapuser).getSID()).getType();
					if(sidType != null) {
						account.setCustomAttribute("sidType",sidType);
					}
				}
				// The objectGUID is stored as converted by getAttributeAsGUID.
				ValueUtil.setCustomAttribute(account, "objectGUID",
					ldapuser.getAttributeAsGUID("objectGUID"));
			}
			
			// Probe attributes come last, so any whose name matches a built-in attribute is
			// skipped with a warning.
			applyProbeAttributes(ldapuser.getEntry(), account, extraProbeAttributes);
		}
		return account;
	}	
	
	public static AccountManagementCapabilities toPasswordSettingObject(
			final String objectID,
			CachingModelInstanceImpl instanceModel,
			final LDAPEntry entry) {
		// A null ID returns null, matching the other converters.
		if(objectID == null) {
			return null;
		}
		// A cached password settings element is returned without being refreshed.
		AccountManagementCapabilities pso = instanceModel.getElement(AccountManagementCapabilities.class, objectID);
		
		if(pso == null) {
			pso = new AccountManagementCapabilities(instanceModel);
			pso.setInstanceID(objectID);
			pso.setElementName("PasswordSettingObject");
			// These values go straight to setCustomAttribute, bypassing safeSetCustomProperty. A
			// missing attribute is therefore passed as null rather than skipped, and the DN comes
			// from the raw getObject value.
			pso.setCustomAttribute("distinguishedname", entry.getObject("distinguishedname"));
			pso.setCustomAttribute("msds-maximumpasswordage", entry.getObjectAsLong("msds-maximumpasswordage"));
			pso.setCustomAttribute("msds-minimumpasswordage", entry.getObjectAsLong("msds-minimumpasswordage"));
			pso.setCustomAttribute("msds-passwordsettingsprecedence", entry.getObjectAsLong("msds-passwordsettingsprecedence"));
			pso.setCustomAttribute("msds-minimumpasswordlength", entry.getObjectAsLong("msds-minimumpasswordlength"));
			
			
		}
		
		// The result is either the cached element or the newly filled one.
		return pso;
	}
}
