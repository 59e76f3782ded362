package com.fennerix.discovery.probe.vmm;

import com.fennerix.cim.core.collection.ConcreteCollection;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.device.storageextents.LogicalDisk;
import com.fennerix.cim.network.protocolendpoints.LANEndpoint;
import com.fennerix.cim.system.fileelements.FileSystem;
import com.fennerix.cim.system.fileelements.LogicalFile;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.cim.system.systemelements.VirtualComputerSystem;
import com.fennerix.cim.system.systemelements.VirtualSystemSettingData;
import com.fennerix.discovery.Target;
import com.fennerix.model.AssociationClass;
import com.fennerix.model.CachingModelInstanceImpl;
import com.fennerix.model.ElementClass;
import com.fennerix.model.ModelInstance;
import com.fennerix.model.ModelUtil;
import com.fennerix.validation.ip.IPAddressValidator;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Contains references to various entities used/collected by the VMM translation
 * classes so they don't get duplicated.
 * <p>
 * Also used as a place to put certain utility methods related to any
 * translation that don't specifically live in any particular class.
 */
public class TranslateContext {

	public static final String ID_MAIN = "main";

	/**
	 * Returns true if an association of the specified class type exists between
	 * <code>e1</code> and <code>e2</code> elements.
	 */
	public static boolean doesAssocExist(ManagedElement e1, ManagedElement e2, Class<? extends AssociationClass> assocClass) {
		for (AssociationClass assoc : (Set<AssociationClass>) (Set) e1.getAssociations()) {
			// A null assocClass matches any association type; otherwise the runtime class must
			// equal it exactly, so subclasses do not match. Only e1's associations are scanned.
			if ((assocClass == null || assocClass.equals(assoc.getClass())) && Objects.equals(assoc.getOtherEnd(e1), e2)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Keyed by element class name, '.', and context id, e.g. a ComputerSystem stored under ID_MAIN
	 * has the key "<ComputerSystem class name>.main".
	 */
	protected Map<String, Set<? extends ManagedElement>> resultElements = new HashMap<String, Set<? extends ManagedElement>>();

	/**
	 * One host can appear twice here, under its lower-cased id and its lower-cased fqdn, so
	 * lookups must lower-case as well.
	 */
	protected Map<String, ComputerSystem> hyperVHostsByIdAndFqdn = new HashMap<String, ComputerSystem>();
	/**
	 * Keys are lower-cased; getVM lower-cases its argument to match.
	 */
	protected Map<String, VirtualComputerSystem> hyperVVmsByIdAndName = new HashMap<String, VirtualComputerSystem>();
	/**
	 * Keyed by (lower) host id, and file system id.
	 */
	protected Map<String, FileSystem> hyperVHostFileSystemsById = new HashMap<String, FileSystem>();
	/**
	 * Shared between VMs, so keyed by id
	 */
	protected Map<String, LogicalDisk> hyperVHostVirtualDisksById = new HashMap<String, LogicalDisk>();

	/**
	 * Map keyed by VM.Id and value is host.Id
	 */
	protected Map<String, String> hyperVVmHostMap = new HashMap<String, String>();

	/**
	 * Both maps are keyed by lower-cased guid.
	 */
	protected Map<String, ConcreteCollection> logicalAndVmNetworksById = new HashMap<String, ConcreteCollection>();
	protected Map<String, LANEndpoint> netWorkAdaptersById = new HashMap<String, LANEndpoint>();

	/**
	 * Keyed by host.id | checkpoint.id.
	 */
	protected Map<String, VirtualSystemSettingData> checkPointsById = new HashMap<String, VirtualSystemSettingData>();

	/**
	 * The de-duplicated list of all files on VMs.
	 */
	protected Map<String, LogicalFile> logicalFileMap = new HashMap<String, LogicalFile>();

	/**
	 * The found targets.
	 */
	protected SortedSet<String> foundTargets = new TreeSet<String>();

	/**
	 * The discovered enums
	 */
	protected Map<String, PowerShellEnum> enumMap = new HashMap<String, PowerShellEnum>();

	private CachingModelInstanceImpl mInst;

	private Target target;

	public TranslateContext(CachingModelInstanceImpl model, Target target) {
		this.mInst = model;
		this.target = target;
	}

	public void addCheckpoint(String hostId, String id, VirtualSystemSettingData checkpoint) {

		if (id == null || hostId == null || checkpoint == null) {
			return; // ignore
		}

		// Both parts are lower-cased, e.g. host "H1" and checkpoint "Cp" give "h1|cp", so equal
		// checkpoint ids on different hosts stay distinct.
		String key = hostId.toLowerCase() + "|" + id.toLowerCase();

		// A later checkpoint with the same key replaces the earlier one; the warning only records
		// that.
		VirtualSystemSettingData existing = checkPointsById.put(key, checkpoint);

		if (existing != null) {

			Logger.getLogger(getClass()).warn(
					"A checkpoint already existed with id '" + id + "': " + "(Existing: " + existing + ") (New: "
							+ checkpoint + ")");
		}

	}

	public void addLogicalFile(String id, LogicalFile file) {

		if (id != null && file != null) {

			// Ids are case-sensitive here, unlike most maps in this class. The last file for an id
			// wins, and repeats are expected, so they are logged at debug only.
			LogicalFile prev = logicalFileMap.put(id, file);

			if (prev != null) {
				Logger.getLogger(getClass()).debug(
						"Logical file (possibly shared between VMs) with id '" + id + "' was already mapped to logical file '" + prev + "'");
			}
		}
	}

	public void addEnum(String enumName, PowerShellEnum enumValue) {
		// A repeated name replaces the earlier enum.
		enumMap.put(enumName, enumValue);
	}

	/**
	 * Records the address only if it is a valid non-loopback IPv4 address.
	 */
	public void addFoundTarget(String ipAddressTarget) {
		if (IPAddressValidator.get().isValidNonLoopbackIPv4(ipAddressTarget)) {
			foundTargets.add(ipAddressTarget);
		}
	}

	/**
	 * Registers the host under both its id and its fqdn.
	 */
	public void addHost(String guidOrName, String fqdn, ComputerSystem cs) {

		// The two keys are registered independently, so a host given only an fqdn is still found
		// by getHost. A key already held by another host is overwritten.
		if (guidOrName != null && cs != null) {
			ComputerSystem existing = hyperVHostsByIdAndFqdn.put(guidOrName.toLowerCase(), cs);
			if (existing != null) {

				Logger.getLogger(getClass()).warn("A host already existed with id '" + guidOrName + "': "
						+ existing);
			}
		}
		if (fqdn != null && cs != null) {

			ComputerSystem existing = hyperVHostsByIdAndFqdn.put(fqdn.toLowerCase(), cs);
			if (existing != null) {

				Logger.getLogger(getClass()).warn("A host already existed with fqdn '" + fqdn + "': "
						+ existing);
			}
		}

	}

	public void addHostFileSystem(final String hostId, final String fsId, FileSystem fileSystem) {

		if (hostId != null && fsId != null && fileSystem != null) {

			// Same composite form as checkpoints, e.g. host "H1" and fs "C" give "h1|c".
			String key = hostId.toLowerCase() + "|" + fsId.toLowerCase();
			FileSystem existing = hyperVHostFileSystemsById.put(key, fileSystem);
			if (existing != null) {
				Logger.getLogger(getClass()).warn("A file system  already existed with id '" + key + "': " + existing);
			}

		}
	}

	public void addVirtualDisk(String id, LogicalDisk ld) {

		if (id != null && ld != null) {

			id = id.toLowerCase();

			LogicalDisk prev = hyperVHostVirtualDisksById.put(id, ld);
			// The same disk reported for several VMs is expected; only a different object under
			// the same id is logged.
			if (prev != null && prev != ld) {
				Logger.getLogger(getClass()).debug(
						"A virtual disk already existed (possibly shared between VMs) with id '" + id + "': " + prev);

			}
		}

	}

	public void addNetwork(String guid, ConcreteCollection cc) {

		if (guid != null && cc != null) {
			ConcreteCollection existing = logicalAndVmNetworksById.put(guid.toLowerCase(), cc);
			if (existing != null) {

				Logger.getLogger(getClass()).warn("A network already existed with id '" + guid + "': " + "(Name: "
						+ cc.getDescription() + ") (Existing: " + existing + ") (New: " + cc + ")");
			}
		}

	}

	public void addNetworkAdapter(String guid, LANEndpoint vna) {

		if (vna != null && guid != null) {
			LANEndpoint existing = netWorkAdaptersById.put(guid.toLowerCase(), vna);
			if (existing != null) {

				Logger.getLogger(getClass()).warn("A network adapter already existed with id '" + guid + "': "
						+ existing);
			}
		}

	}

	/**
	 * Registers the VM and, if given, the id of the host it runs on.
	 */
	public void addVM(String guidOrElementNameOrDisplayName, VirtualComputerSystem vcs, String hostID) {

		if (guidOrElementNameOrDisplayName != null && vcs != null) {

			ComputerSystem existing = hyperVVmsByIdAndName.put(guidOrElementNameOrDisplayName.toLowerCase(), vcs);
			if (existing != null) {

				Logger.getLogger(getClass()).warn("A vm already existed with id '" + guidOrElementNameOrDisplayName + "': "
						+ existing);
			}

		}
		if (hostID != null && guidOrElementNameOrDisplayName != null) {
			// Stored under the id exactly as given, not lower-cased, so getHostIdByVMId needs the
			// same casing. Recorded even when vcs is null.
			hyperVVmHostMap.put(guidOrElementNameOrDisplayName, hostID);
		}

	}

	/**
	 * Returns element(s) linked as associations (regardless of whether they're
	 * the source side or target side of the association) matching the criteria.
	 * 
	 * @param source
	 *            the element for which associations will be scanned
	 * @param clazz
	 *            the desired class of element to be returned
	 * @param attrName
	 *            the attribute "Name" of the desired element.
	 * @param attrVal
	 *            the attribute "Value"
	 * @return zero or more matching elements. <code>null</code> if
	 *         <code>attrName</code> is not an attribute of <code>clazz</code>
	 */
	public <T extends ManagedElement> Set<T> getAssociatedElementsByAttribute(ManagedElement source, Class<T> clazz,
			String attrName, String attrVal) {

		Set<T> result = new HashSet<T>();
		// A null source gives an empty set, but an unknown attrName gives null, so callers must
		// handle both.
		if (source == null) {
			return result;
		}

		String properAttrName = null;

		Collection<String> potentialPropertyNames = ModelUtil.getAllPropertyNames(clazz);
		for (String potentialName : potentialPropertyNames) {
			// The attribute name matches ignoring case, e.g. "name" finds "Name".
			if (potentialName.toLowerCase().equalsIgnoreCase(attrName)) {
				properAttrName = potentialName;
				break;
			}
		}
		if (properAttrName == null)
			return null;

		for (AssociationClass assn : (Set<AssociationClass>) (Set) source.getAssociations()) {

			ElementClass otherEnd = assn.getOtherEnd(source);

			// Only an exact runtime class match counts; subclasses of clazz are skipped. Values
			// are compared by toString, case-sensitively.
			if (otherEnd.getClass().equals(clazz)) {

				// A property that cannot be read counts as no match.
				try {
					Object propVal = otherEnd.getProperty(properAttrName);
					if (propVal != null && Objects.equals(propVal.toString(), attrVal)) {
						result.add((T) otherEnd);
					}
				} catch (Exception e) {
				}

			}
		}

		return result;
	}

	public VirtualSystemSettingData getCheckpoint(String hostId, String checkpointId) {

		if (hostId != null && checkpointId != null) {

			String key = hostId.toLowerCase() + "|" + checkpointId.toLowerCase();
			return checkPointsById.get(key);
		}
		return null;

	}

	/**
	 * Returns one element stored under the given context id, or
	 * <code>null</code> if there is none.
	 */
	public <T extends ManagedElement> T getElementByContext(Class<T> class1, String id) {

		Set<T> result = getElementsByContext(class1, id);

		if (result != null && !result.isEmpty()) {
			// When several elements are stored, which one is returned is unspecified, because the
			// result is a HashSet.
			return result.iterator().next();
		}

		return null;
	}

	public <T extends ManagedElement> T getElementByInstanceId(Class<T> clazz, String columnID_FQDN) {

		// With an id, only the model's direct lookup is used, and the class must match exactly.
		if (columnID_FQDN != null) {

			ManagedElement me = mInst.getElement(columnID_FQDN);
			if (me == null) {
				return null;
			}

			if (clazz != null && clazz != me.getClass()) {
				return null;
			}

			return (T) me;
		}

		// No instance ID given: return the first element of the requested type.

		for (ManagedElement me : (Set<ManagedElement>) (Set) mInst.getElements()) {

			if ((clazz == null || clazz == me.getClass()) && (columnID_FQDN == null || me.getInstanceID().equals(columnID_FQDN))) {
				return (T) me;
			}
		}
		return null;
	}

	public <T extends ManagedElement> Set<T> getElementsByContext(Class<T> clazz, String id) {

		Set<T> result = new HashSet<T>();

		if (id == null) {
			return result;
		}

		String key = clazz.getName() + "." + id;

		Set<? extends ManagedElement> set = resultElements.get(key);
		if (set == null) {
			return result;
		}

		for (ManagedElement me : set) {
			// Elements of other types stored under the key are dropped; subclasses of clazz are
			// kept here.
			if (clazz.isInstance(me)) {
				result.add((T) me);
			}
		}

		return result;
	}

	public <T extends ManagedElement> Collection<T> getElementsByType(Class<T> clazz) {

		Collection<T> result = new HashSet<T>();

		for (ManagedElement me : (Set<ManagedElement>) (Set) mInst.getElements()) {

			// A null clazz returns every element; otherwise only the exact class is returned.
			if (clazz != null && clazz != me.getClass()) {
				continue;
			}

			result.add((T) me);

		}
		return result;
	}

	public PowerShellEnum getEnum(String ename) {
		return enumMap.get(ename);
	}

	public Set<String> getFoundIPAddresses() {
		// Returns the live set, so changes made by the caller affect this context.
		return foundTargets;
	}

	public ComputerSystem getHost(String fqdn) {
		if (fqdn == null)
			return null;

		// Accepts either a host id or an fqdn, since addHost stores both in this map.
		return hyperVHostsByIdAndFqdn.get(fqdn.toLowerCase());
	}

	public FileSystem getHostFileSystem(final String hostId, final String fsId) {

		if (hostId != null && fsId != null) {

			String key = hostId.toLowerCase() + "|" + fsId.toLowerCase();
			return hyperVHostFileSystemsById.get(key);
		}
		return null;
	}

	public String getHostIdByVMId(String guidOrElementNameOrDisplayName) {
		if (guidOrElementNameOrDisplayName == null) {
			return null;
		}
		// Case-sensitive: it must match the casing passed to addVM.
		return hyperVVmHostMap.get(guidOrElementNameOrDisplayName);
	}

	public LogicalDisk getVirtualDisk(String id) {

		if (id == null) {
			return null;
		}
		id = id.toLowerCase();

		return hyperVHostVirtualDisksById.get(id);
	}

	public LogicalFile getLogicalFile(String id) {

		if (id == null) {
			return null;
		}

		// Case-sensitive, matching addLogicalFile.
		return logicalFileMap.get(id);

	}

	/**
	 * @return model in which all objects are instantiated
	 */
	public ModelInstance getModelInstance() {
		return mInst;
	}

	public ConcreteCollection getNetwork(String guid) {
		if (guid == null) {
			return null;
		}

		return logicalAndVmNetworksById.get(guid.toLowerCase());
	}

	public LANEndpoint getNetworkAdapter(String guid) {
		if (guid == null)
			return null;

		return netWorkAdaptersById.get(guid.toLowerCase());
	}

	/**
	 * Finds and returns an element of the specified type and instanceID,
	 * creating one if it doesn't already exist.
	 * 
	 * @throws RuntimeException
	 *             thrown if the instanceID already exists with a different
	 *             class type.
	 */
	public <T extends ManagedElement> T getOrCreateElement(Class<T> class1, String instanceID) {
		return getOrCreateElement(class1, instanceID, null);
	}

	/**
	 * Finds and returns an element of the specified type and instanceID,
	 * creating one if it doesn't already exist.
	 * 
	 * @param initer
	 *            code to be executed immediately after creation (not executed
	 *            if retrieved from cache). Use this to put all "needs to be
	 *            done only once" code in. Is ignored if element was not newly
	 *            created.
	 * @throws RuntimeException
	 *             thrown if the instanceID already exists with a different
	 *             class type.
	 */
	public <T extends ManagedElement> T getOrCreateElement(Class<T> class1, String instanceID, InitElement<T> initer) {

		if (class1 == null) {
			throw new RuntimeException("Must specify element type");
		}

		if (instanceID == null) {
			throw new RuntimeException("Must specify element instanceID");
		}

		// The lookup spans all types, so an id already used by another class is a conflict rather
		// than a reason to create a new element.
		ManagedElement ele = getElementByInstanceId(null, instanceID);
		if (ele != null && ele.getClass().equals(class1)) {
			return (T) ele;
		}

		if (ele != null) {
			throw new RuntimeException("Already exists element with instance ID '" + instanceID + "': " + ele);
		}

		try {
			// Element types need a public constructor taking a ModelInstance. Any failure,
			// including one thrown by initer, is rethrown wrapped.
			Constructor<T> con = class1.getConstructor(ModelInstance.class);
			T obj = con.newInstance(mInst);
			// The instance id is set before initer runs, so initer can rely on it.
			obj.setInstanceID(instanceID);

			if (initer != null) {
				initer.init(this, obj);
			}
			return obj;
		} catch (Exception e) {
			throw new RuntimeException("Failed to instantiate " + class1, e);
		}

	}

	/**
	 * @return the target being translated.
	 */
	public Target getTarget() {
		return target;
	}

	public VirtualComputerSystem getVM(String guid) {
		if (guid == null)
			return null;
		return hyperVVmsByIdAndName.get(guid.toLowerCase());
	}

	/**
	 * Stores the elements, grouped under keys made of each element's class name and the given id.
	 */
	public void setElementsByContext(Set<ManagedElement> set, String columnID_FQDN) {

		Map<String, Set<ManagedElement>> byKey = new HashMap<String, Set<ManagedElement>>();
		for (ManagedElement me : set) {
			String key = me.getClass().getName() + "." + columnID_FQDN;
			Set<ManagedElement> group = byKey.get(key);
			if (group == null) {
				group = new HashSet<ManagedElement>();
				byKey.put(key, group);
			}
			group.add(me);
		}
		resultElements.putAll(byKey);

	}
}
