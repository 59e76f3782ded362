/*
 * Builds model elements in mInst from Classic API inventory: computer systems with their chassis,
 * applications, local accounts, disks, operating system and network endpoints, then user accounts,
 * then mobile devices. populate sets the order: a summary list gives the ids, each id's detail
 * record is fetched through the shared request object, and the computer systems are keyed by their
 * record's general id so the user pass can link accounts to them. Each parse method catches and
 * logs its exceptions instead of throwing, so a failed request or malformed record leaves a partly
 * filled model rather than ending discovery. setCustom filters every custom value written here.
 */
package com.fennerix.discovery.probe.jamf;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.fennerix.cim.application.installedproduct.InstalledProduct;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.core.productfru.Product;
import com.fennerix.cim.device.storagedevices.DiskDrive;
import com.fennerix.cim.network.protocolendpoints.IPProtocolEndpoint;
import com.fennerix.cim.network.protocolendpoints.LANEndpoint;
import com.fennerix.cim.physical.package_.Chassis;
import com.fennerix.cim.system.operatingsystem.OperatingSystem;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.cim.user.account.Account;
import com.fennerix.discovery.pat.AttributeType;
import com.fennerix.discovery.pat.ProbeAttribute;
import com.fennerix.discovery.pat.ProbeAttributeHandler;
import com.fennerix.discovery.pat.ProbeAttributeTarget;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;
import com.fennerix.validation.ip.IPAddressValidator;
import com.fennerix.validation.mac.MACAddressValidator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Turns Jamf Classic API computer, user and mobile device records into model elements in mInst.
 * Detail records are fetched through a RequestClassicAPI built from the shared cache.
 */
public class PopulateClassicAPI {

	private final Logger log = LoggerFactory.getLogger(getClass());
	/**
	 * Built once in the constructor and used for every id list and detail lookup this instance
	 * makes.
	 */
	private final RequestClassicAPI request;
	private final JamfCache cache;
	private final CachingModelInstanceImpl mInst;
	/**
	 * May be null; parseDevice then skips the whole probe-attribute step for every device.
	 */
	private ProbeAttributeHandler paHandler;
	/**
	 * Reparses nested sections and extension attributes into plain maps so their entries can be
	 * flattened into probe attributes.
	 */
	private Gson gson = new Gson();

	public PopulateClassicAPI(JamfCache cache, CachingModelInstanceImpl mInst, ProbeAttributeHandler paHandler) {
		this.cache = cache;
		this.mInst = mInst;
		request = new RequestClassicAPI(cache, null, null, null);
		this.paHandler = paHandler;
	}

	/**
	 * Looks the endpoint up by instance id in mInst first, so two calls with the same id return
	 * one shared endpoint and its associations add up. Only a new endpoint gets its id set here;
	 * callers set the MAC or bind IP endpoints afterwards. Callers pass the field mInst.
	 */
	private LANEndpoint getOrCreateLANEndpoint(CachingModelInstanceImpl mInst, String id) {
		LANEndpoint lanEndpoint = mInst.getElement(LANEndpoint.class, id);
		if (lanEndpoint == null) {
			lanEndpoint = new LANEndpoint(mInst);
			lanEndpoint.setInstanceID(id);
		}
		return lanEndpoint;
	}

	/**
	 * Computers are processed first, then users (linked to the computer systems), then mobile
	 * devices unless the cache says to ignore them.
	 */
	public void populate() {
		// Devices
		Map<Long, JSONObject> computerIds = parseDeviceIDs();
		// Keyed by each detail record's general id, not by the summary id; parseUser matches
		// links.computers ids against these keys.
		Map<Long, ComputerSystem> systems = parseDevice(computerIds, paHandler);

		// Users
		parseUser(parseUserIDs(), systems);

		// Mobile Devices
		if (!cache.getIgnoreMobileDevices()) {
			// Mobile records never join the systems map, so users are not linked to mobile
			// devices.
			Map<Long, JSONObject> mobileIds = parseMobileIDs();
			parseMobile(mobileIds);
		}
	}

	private Map<Long, JSONObject> parseDeviceIDs() {
		log.debug("Parsing Jamf Device IDs");
		// Whatever was added before an exception stays in the returned map. If an id appears
		// twice, the later summary replaces the earlier one.
		Map<Long, JSONObject> computerIds = new HashMap<Long, JSONObject>();
		try {
			// get computer section data
			List<JSONObject> computers = request.getComputerID();
			for (Object e : computers) {
				JSONObject computer = (JSONObject) e;
				// A null entry in the summary list is skipped rather than cast and read.
				if (computer == null)
					continue;
				String name = (String) computer.get("name"); 
				Long id = (Long) computer.get("id"); 
				if (id == null) {
					log.warn("Device without ID: " + name);
				}
				computerIds.put(id, computer);
			}
		} catch (Exception e) {
			log.warn("Could not find any device ids", e);
		}
		return computerIds;
	}

	/**
	 * A failure anywhere in a record skips that device only, and the pass goes on. A missing section,
	 * a null epoch or count being unboxed, or a wrong cast all do this. The systems already built
	 * stay in mInst and in the returned map.
	 */
	private Map<Long, ComputerSystem> parseDevice(Map<Long, JSONObject> computerIds, ProbeAttributeHandler paHandler) {
		log.debug("Parsing Jamf Devices");
		Map<Long, ComputerSystem> systems = new HashMap<Long, ComputerSystem>();
		// HashMap key order, so devices are processed in no fixed order.
		for (Long id : computerIds.keySet()) {
			try {
				// Each id can return several records, and each one is built independently.
				List<JSONObject> computers = request.getComputers(id);
				for (Object e : computers) {
					JSONObject computer = (JSONObject) e;

					// general section data
					JSONObject general = (JSONObject) computer.get("general"); 
					Long gid = (Long) general.get("id"); 
					String macAddress = (String) general.get("mac_address"); 
					String altMacAddress = (String) general.get("alt_mac_address"); 
					String serialNumber = (String) general.get("serial_number"); 
					String udid = (String) general.get("udid"); 
					// Example: serial "C02X", MAC "AA:BB", udid "U1" give "C02X.AA:BB.U1". A null
					// udid appears as the text "null", since Java concatenation renders null that
					// way. This id is the root of most element ids below.
					String deviceId = serialNumber + "." + macAddress + "." + udid; 
					String deviceName = (String) general.get("name"); 
					String ipAddress = (String) general.get("ip_address"); 
					String lastReportedIp = (String) general.get("last_reported_ip"); 
					long lastEnrollment = (Long) general.get("last_enrolled_date_epoch"); 
					long lastContact = (Long) general.get("last_contact_time_epoch"); 
					long reportDate = (Long) general.get("report_date_epoch"); 

					// hardware section data
					JSONObject hardware = (JSONObject) computer.get("hardware"); 
					String osName = (String) hardware.get("os_name"); 
					String osVersion = (String) hardware.get("os_version"); 
					String osBuild = (String) hardware.get("os_build"); 
					String make = (String) hardware.get("make"); 
					String model = (String) hardware.get("model"); 
					String processorType = (String) hardware.get("processor_type"); 
					long nbrCPU = (Long) hardware.get("number_processors"); 
					long nbrCores = (Long) hardware.get("number_cores"); 
					long ram = (Long) hardware.get("total_ram"); 
					JSONArray storages = (JSONArray) hardware.get("storage"); 

					// software section data
					JSONObject software = (JSONObject) computer.get("software"); 
					JSONArray applications = (JSONArray) software.get("applications"); 

					// groups_accounts section data
					JSONObject groups_accounts = (JSONObject) computer.get("groups_accounts"); 
					JSONArray localAccounts = (JSONArray) groups_accounts.get("local_accounts"); 

					// location section data
					JSONObject location = (JSONObject) computer.get("location"); 
					String username = (String) location.get("username"); 
					String realName = (String) location.get("realname"); 
					String emailAddress = (String) location.get("email_address"); 

					// creates computer system
					if (macAddress == null || macAddress.isEmpty() || serialNumber == null || serialNumber.isEmpty()) {
						continue;
					}
					// Always a new element with no lookup, unlike products, installed products,
					// accounts and LAN endpoints.
					ComputerSystem system = new ComputerSystem(mInst);
					system.setInstanceID("JamfID." + deviceId);
					system.setName(deviceName);
					system.setElementName("JamfDevice");
					setCustom(system, "jamfManufacturer", make);
					setCustom(system, "jamfDevicePrimaryMacAddress", macAddress);
					setCustom(system, "jamfDeviceAltMacAddress", altMacAddress);
					setCustom(system, "jamfUsername", username);
					setCustom(system, "jamfRealname", realName);
					setCustom(system, "jamfEmailAddress", emailAddress);
					setCustom(system, "systemmodel", model);
					setCustom(system, "jamfNbrOfCPUCores", nbrCores);
					setCustom(system, "jamfCPUDescription", processorType);
					setCustom(system, "jamfNumOfProcessor", nbrCPU);
					// A zero epoch is treated as absent and no attribute is written; the same rule
					// applies to the next two timestamps.
					if (lastEnrollment != 0) {
						setCustom(system, "jamfDeviceLastEnrollmentTime", lastEnrollment);
					}
					if (lastContact != 0) {
						setCustom(system, "jamfDeviceLastCheckIn", lastContact);				
					}
					if (reportDate != 0) {
						setCustom(system, "jamfDeviceLastInventoryUpdate", reportDate);
					}

					// creates system enclosure (chassis)
					Chassis chassis = new Chassis(mInst);
					// Example: "C02X.AA:BB.U1.Apple". A null make gives a ".null" suffix, and
					// setManufacturer gets null.
					chassis.setInstanceID(deviceId + "." + make);
					chassis.setElementName("SystemEnclosure");
					chassis.setSerialNumber(serialNumber);
					chassis.setManufacturer(make);
					chassis.assocAddComputerSystemPackageDependent(system);

					// creates installed products (software)
					if (!cache.getIgnoreApplications()) {
						// This list is read only when applications are not ignored, so the flag
						// also decides whether a missing applications array can fail the device.
						for (int i = 0; i < applications.size(); i++) {
							JSONObject application = (JSONObject) applications.get(i);
							String softwareName = (String) application.get("name"); 
							softwareName = softwareName != null ? softwareName.trim() : null;
							String softwareVersion = (String) application.get("version");
							// A missing version becomes "UnknownVersion", but a missing or blank
							// name skips the entry.
							softwareVersion = softwareVersion != null ? softwareVersion.trim() : "UnknownVersion";
							if (softwareName == null || softwareName.isEmpty()) {
								continue;
							}
							String vendor = "UnknownVendor";
							// The vendor is always the constant, so its hash is the same for every
							// product. For "Safari" 17.0 the id is hash("UnknownVendor") + "." +
							// hash("Safari") + ".17.0", where each hash is String.hashCode.
							String productId = Integer.toString(vendor.hashCode()) + "." + Integer.toString(softwareName.hashCode()) + "." + softwareVersion;
							// One Product is shared by every system reporting the same name and
							// version; its fields are set only when it is first created.
							Product innerProduct = mInst.getElement(Product.class, productId);
							if (innerProduct == null) {
								innerProduct = new Product(mInst);
								innerProduct.setInstanceID(productId);
								innerProduct.setName(softwareName);
								innerProduct.setVersion(softwareVersion);
							}
							// Scoped by the system's instance id. A repeat of the same application
							// within one record finds the existing element and is not associated
							// again.
							String installedProductId = system.getInstanceID() + ".JamfInstalledApplicationID." + productId;
							InstalledProduct installedProduct = mInst.getElement(InstalledProduct.class,
									installedProductId);
							if (installedProduct == null) {
								installedProduct = new InstalledProduct(mInst);
								installedProduct.setInstanceID(installedProductId);
								installedProduct.setElementName("JamfInstalledApplication");
								installedProduct.setName(softwareName);
								installedProduct.setProductVersion(softwareVersion);
								innerProduct.assocAddInstalledProductImageCollection(installedProduct);
								system.assocAddMemberOfCollectionCollection(installedProduct);
							}
						}
					}

					// creates local account (account)
					if (!cache.getIgnoreLocalUserAccounts()) {
						for (int i = 0; i < localAccounts.size(); i++) {
							JSONObject localAccount = (JSONObject) localAccounts.get(i);
							String accountUserName = (String) localAccount.get("name"); 
							String accountRealName = (String) localAccount.get("realname"); 
							String localID = (String) localAccount.get("uid"); 
							Boolean admin = (Boolean) localAccount.get("administrator"); 
							// Example: "JamfLocalAccountID.C02X.AA:BB.U1.501". A null uid gives a
							// ".null" suffix.
							String accountId = "JamfLocalAccountID." + deviceId + "." + localID;
							// The blank-name check runs only when creating. An account already in
							// mInst is left as is, neither updated nor linked to this system
							// again.
							Account a = mInst.getElement(Account.class, accountId);
							if (a == null) {
								if (accountUserName == null || accountUserName.isEmpty()) {
									continue;
								}
								a = new Account(mInst);
								a.setInstanceID(accountId);
								a.setElementName("JamfLocalAccount");
								setCustom(a, "jamfLocalAccountName", accountUserName);
								setCustom(a, "jamfLocalAccountFullName", accountRealName);
								setCustom(a, "jamfDomain", deviceName);
								// Marks device-local accounts; Accounts from parseUser never get
								// this attribute.
								setCustom(a, "localAccount", true);
								setCustom(a, "jamfLocalAccountAdministrator", admin);
								system.assocAddHostedDependencyDependent(a);
							}
						}
					}

					// creates disk drive (storage)
					for (int i = 0; i < storages.size(); i++) {
						JSONObject storage = (JSONObject) storages.get(i);
						String diskName = (String) storage.get("disk"); 
						String diskModel = (String) storage.get("model"); 
						String diskSerialNumber = (String) storage.get("serial_number"); 
						// Unboxed before the serial check, so a null capacity fails the device
						// even for disks that would be skipped.
						long driveCapacity = (Long) storage.get("drive_capacity_mb"); 
						if (diskSerialNumber == null || diskSerialNumber.isEmpty()) {
							continue;
						}
						// Disks without a serial are skipped. Each kept disk is always a new
						// element.
						DiskDrive diskDrive = new DiskDrive(mInst);
						diskDrive.setInstanceID("JamfDiskDriveID." + deviceId + "." + diskSerialNumber);
						diskDrive.setElementName("JamfDiskDrive");
						diskDrive.setName(diskName);
						setCustom(diskDrive, "model", diskModel);
						// Megabytes to bytes in long arithmetic: 500 becomes 500 * 1024 * 1024 =
						// 524288000.
						setCustom(diskDrive, "jamfDiskCapacity", driveCapacity * 1024 * 1024);
						system.assocAddSystemDevicePartComponent(diskDrive);
					}

					// creates operating system (os)
					if (osName != null && !osName.isEmpty() && osVersion != null && !osVersion.isEmpty()) {
						OperatingSystem operatingSystem = new OperatingSystem(mInst);
						operatingSystem.setInstanceID(deviceId + "." + osName + "." + osVersion + "." + udid);
						operatingSystem.setName(osName);
						operatingSystem.setVersion(osVersion);
						// total_ram is multiplied by 1024, so 8192 is stored as 8388608.
						operatingSystem.setTotalVisibleMemorySize(ram * 1024);
						setCustom(operatingSystem, "build", osBuild);
						operatingSystem.assocSetInstalledOSGroupComponent(system);
						operatingSystem.assocSetRunningOSDependent(system);
					}

					// creates a lan endpoint (macAddress)
					if (macAddress != null && !macAddress.isEmpty() && MACAddressValidator.get().isValidMAC(macAddress)) {
						// deviceId already holds the MAC, so the id repeats it:
						// "Endpoint.C02X.AA:BB.U1.AA:BB".
						String lanEndpointId = "Endpoint." + deviceId + "." + macAddress;
						LANEndpoint lanEndpoint = getOrCreateLANEndpoint(mInst, lanEndpointId);
						lanEndpoint.setMACAddress(macAddress);
						system.assocAddHostedAccessPointDependent(lanEndpoint);
					}

					// creates a lan endpoint (AltMacAddress)
					if (altMacAddress != null && !altMacAddress.isEmpty()
							&& MACAddressValidator.get().isValidMAC(altMacAddress)) {
						// If the alternate MAC equals the primary one, this id matches the one
						// above and the same endpoint is returned.
						String lanEndpointId = "Endpoint." + deviceId + "." + altMacAddress;
						LANEndpoint lanEndpoint = getOrCreateLANEndpoint(mInst, lanEndpointId);
						lanEndpoint.setMACAddress(altMacAddress);
						system.assocAddHostedAccessPointDependent(lanEndpoint);
					}

					// creates a lan endpoint (ipAddress)
					if (ipAddress != null && !ipAddress.isEmpty()
							&& IPAddressValidator.get().isValidAddressIPv4(ipAddress)) {
						IPProtocolEndpoint ipProtocolEndpoint = new IPProtocolEndpoint(mInst);
						// Keyed by MAC and IP, not deviceId, so records sharing both share this
						// LAN endpoint. The IP endpoint is always new.
						String lanEndpointId = "LANEndpoint." + macAddress + "." + ipAddress;
						LANEndpoint lanEndpoint = getOrCreateLANEndpoint(mInst, lanEndpointId);
						ipProtocolEndpoint.setInstanceID("IPv4Endpoint." + macAddress + "." + ipAddress);
						ipProtocolEndpoint.setIPv4Address(ipAddress);
						ipProtocolEndpoint.setProperty("elementLabel", "IPv4");
						ipProtocolEndpoint.assocAddBindsToLANEndpointAntecedent(lanEndpoint);
						system.assocAddHostedAccessPointDependent(lanEndpoint);
					}

					// creates a lan endpoint (lastReportedIp)
					if (lastReportedIp != null && !lastReportedIp.isEmpty()
							&& IPAddressValidator.get().isValidAddressIPv4(lastReportedIp)) {
						IPProtocolEndpoint ipProtocolEndpoint = new IPProtocolEndpoint(mInst);
						String lanEndpointId = "LANEndpoint." + (altMacAddress == null || altMacAddress.isEmpty() ? macAddress : altMacAddress) + "." + lastReportedIp;
						LANEndpoint lanEndpoint = getOrCreateLANEndpoint(mInst, lanEndpointId);
						ipProtocolEndpoint.setInstanceID("IPv4ReportedEndpoint." + macAddress + "." + lastReportedIp);
						ipProtocolEndpoint.setIPv4Address(lastReportedIp);
						ipProtocolEndpoint.setProperty("elementLabel", "IPv4");
						ipProtocolEndpoint.assocAddBindsToLANEndpointAntecedent(lanEndpoint);
						system.assocAddHostedAccessPointDependent(lanEndpoint);
					}

					// Probe Attributes
					Map<String, Object> attributesFromDevice = new HashMap<>();
					Map<String, Object> attributesFromDeviceExtended = new HashMap<>();
					if (paHandler != null) {
						// attributesFromDevice
						for (Map.Entry<String, Object> entry : (Set<Map.Entry<String, Object>>) computer.entrySet()) {
							if (!(entry.getValue() instanceof Map)) {
								if (entry.getValue() instanceof JSONArray && entry.getKey().equals("extension_attributes")) {
									for (Object obj : (JSONArray) entry.getValue()) {
										// Each extension attribute is reparsed from its JSON text.
										// Its value is cast to String before trim, so a missing or
										// non-string value throws and ends that device.
										HashMap<?, ?> extensionAttribute = gson.fromJson(obj.toString(), HashMap.class);
										// Two extension attributes with the same name keep only
										// the later value.
										attributesFromDeviceExtended.put((String) extensionAttribute.get("name"),
												((String) extensionAttribute.get("value")).trim());
									}
								} 
								continue;
							}
							// Empty or null sections add nothing.
							if (entry.getValue() != null && !((Map<?, ?>) entry.getValue()).isEmpty()) {
								// The JSON text of the section is parsed by Gson, which turns
								// numbers into Double (8 becomes 8.0) and nested objects into
								// LinkedTreeMap; the cast below relies on the latter.
								HashMap<?, ?> deviceData = gson.fromJson(((Map<?, ?>) entry.getValue()).toString(),HashMap.class);
								for (Map.Entry<?, ?> attribute : deviceData.entrySet()) {
									Object key = attribute.getKey();
									Object obj = attribute.getValue();

									// Flattens a single level: inner keys are stored without their
									// parent key, and deeper maps are kept as values.
									if (obj instanceof Map) {
										for (Map.Entry<?, ?> subAttribute : ((LinkedTreeMap<?, ?>) obj).entrySet()) {
											Object newObj = subAttribute.getValue();
											if (newObj instanceof String) {
												newObj = ((String) newObj).trim();
											}
											attributesFromDevice.put((String) subAttribute.getKey(), newObj);
										}
									} else {
										if (obj instanceof String) {
											obj = ((String) obj).trim();
										}
										// Keys from all sections share one map, so a key such as
										// "name" found in several places keeps whichever is
										// written last, in HashMap order.
										attributesFromDevice.put((String) key, obj);
									}
								}
							}
						}

						// Every collected attribute is reported as available with no category; the
						// handler then says which ones to read.
						for (Map.Entry<String, Object> probeAttr : attributesFromDevice.entrySet()) {
							paHandler.reportAvailableAttribute(ProbeAttributeTarget.COMPUTER_SYSTEM, probeAttr.getKey(),
									new JamfAttributeReader(probeAttr.getValue()), null);
						}
						List<ProbeAttribute> probeAttributes = paHandler
								.getProbeAttributesToRead(ProbeAttributeTarget.COMPUTER_SYSTEM);
						// Names are matched exactly. Each match writes the reader's typed value
						// under the probe attribute's custom name.
						for (ProbeAttribute probeAttribute : probeAttributes) {
							for (String probeAttrName : attributesFromDevice.keySet()) {
								if (probeAttribute.getAttributeName().equals(probeAttrName)) {
									AttributeType attributeType = probeAttribute.getAttributeType();
									final Object attrValue = new JamfAttributeReader(attributesFromDevice.get(probeAttrName))
											.readAttribute(attributeType);
									system.setCustomAttribute(probeAttribute.getCustomAttributeName(), attrValue);
								}
							}
						}

						// attributesFromDeviceExtended
						for (Map.Entry<String, Object> probeAttr : attributesFromDeviceExtended.entrySet()) {
							paHandler.reportAvailableAttribute(ProbeAttributeTarget.COMPUTER_SYSTEM, probeAttr.getKey(),
									new JamfAttributeReader(probeAttr.getValue()), "Extension Attributes");
						}
						// The list fetched above is reused. A name present in both maps is written
						// twice, and this second write wins.
						for (ProbeAttribute probeAttribute : probeAttributes) {
							for (String probeAttrName : attributesFromDeviceExtended.keySet()) {
								if (probeAttribute.getAttributeName().equals(probeAttrName)) {
									AttributeType attributeType = probeAttribute.getAttributeType();
									final Object attrValue = new JamfAttributeReader(
											attributesFromDeviceExtended.get(probeAttrName)).readAttribute(attributeType);
									system.setCustomAttribute(probeAttribute.getCustomAttributeName(), attrValue);
								}
							}
						}
					}
					// Reached only for records that passed the skip check and finished without an
					// exception.
					systems.put(gid, system);
				}
			} catch (Exception e) {
				log.warn("Could not populate device", e);
			}
		}
		return systems;
	}

	private Map<Long, JSONObject> parseUserIDs() {
		log.debug("Parsing Jamf User IDs");
		// Unlike the device and mobile id lists, a summary without an id is left out here.
		Map<Long, JSONObject> userIds = new HashMap<Long, JSONObject>();
		try {
			List<JSONObject> users = request.getUserID();
			for (Object e : users) {
				JSONObject user = (JSONObject) e;
				String name = (String) user.get("name"); 
				Long id = (Long) user.get("id"); 
				if (id == null) {
					log.warn("User without ID: " + name);
					continue;
				}
				userIds.put(id, user);
			}
		} catch (Exception e) {
			log.warn("Could not populate users", e);
		}
		return userIds;
	}

	/**
	 * A user is linked to the systems its record lists under links.computers. Example id:
	 * "JamfUserID.42.jdoe". Emptiness is checked on the untrimmed name, so a whitespace-only name
	 * gives "JamfUserID.42.".
	 */
	private Map<Long, Account> parseUser(Map<Long, JSONObject> userIds, Map<Long, ComputerSystem> systems) {
		log.debug("Parsing Jamf Users");
		Map<Long, Account> accounts = new HashMap<Long, Account>();
		// One try wraps every user, so an exception ends the remaining users too; accounts already
		// created stay in mInst.
		try {
			for (Long id : userIds.keySet()) {
				List<JSONObject> users = request.getUsers(id);
				for (Object e : users) {
					JSONObject user = (JSONObject) e;

					String name = (String) user.get("name"); 
					String trimmedName = name != null ? name.trim() : null;
					String realName = (String) user.get("full_name"); 
					// Unboxed, so a record without an id throws and ends the user pass.
					long uid = (Long) user.get("id"); 
					if (name == null || name.isEmpty()) {
						continue;
					}
					// Always a new element; the same user fetched again yields a second Account
					// with the same id.
					Account account = new Account(mInst);
					account.setInstanceID("JamfUserID." + uid + "." + trimmedName);
					account.setElementName("JamfUser");
					JSONObject links = (JSONObject) user.get("links");
					// An absent links object or computers list gives an empty loop, so the account
					// is created but not linked.
					for (Object c : links != null && links.get("computers") != null ? (List<?>) links.get("computers") : List.of()) {
						// The JSON id is a Long, which matches the general-id keys from
						// parseDevice; ids of skipped or failed devices find nothing.
						ComputerSystem system = systems.get(((JSONObject) c).get("id"));
						if (system != null) {
							system.assocAddHostedDependencyDependent(account);
						}
					}
					accounts.put(uid, account);
				}
			}
		} catch (Exception e) {
			log.warn("Could not populate user", e);
		}
		return accounts;
	}

	private Map<Long, JSONObject> parseMobileIDs() {
		log.debug("Parsing Jamf Mobile Device IDs");
		// A null id is logged and still put, like the computer id list.
		Map<Long, JSONObject> mobileIds = new HashMap<Long, JSONObject>();
		try {
			List<JSONObject> mobiles = request.getMobileID();
			for (Object e : mobiles) {
				JSONObject mobile = (JSONObject) e;
				String deviceName = (String) mobile.get("device_name");
				Long id = (Long) mobile.get("id"); 
				if (id == null) {
					log.warn("Mobile device without ID: " + deviceName);
				}
				mobileIds.put(id, mobile);
			}
		} catch (Exception e) {
			log.warn("Could not find any mobile device ids", e);
		}
		return mobileIds;
	}

	private Map<Long, ComputerSystem> parseMobile(Map<Long, JSONObject> mobileIds) {
		log.debug("Parsing Jamf Mobile Devices");
		Map<Long, ComputerSystem> systems = new HashMap<Long, ComputerSystem>();
		// As in parseUser, one try wraps the loop, so the first failing mobile record ends the
		// rest.
		try {
			for (Long id : mobileIds.keySet()) {
				List<JSONObject> mobiles = request.getMobiles(id);
				for (Object e : mobiles) {
					JSONObject mobile = (JSONObject) e;

					// general section data
					JSONObject general = (JSONObject) mobile.get("general"); 
					String deviceName = (String) general.get("name"); 
					String serialNumber = (String) general.get("serial_number"); 
					String macAddress = (String) general.get("wifi_mac_address"); 
					String altMacAddress = (String) general.get("bluetooth_mac_address"); 
					String udid = (String) general.get("udid"); 
					String model = (String) general.get("model"); 
					// os_type is used as the OS name, and an empty os_type means no OS element is
					// created.
					String osName = (String) general.get("os_type");
					String osVersion = (String) general.get("os_version"); 
					String osBuild = (String) general.get("os_build"); 
					String ipAddress = (String) general.get("ip_address"); 
					String deviceId = serialNumber + "." + macAddress + "." + udid; 
					// Both epochs are unboxed, so a missing value throws and the pass stops.
					long lastEnrollment = (Long) general.get("last_enrollment_epoch"); 
					long lastUpdate = (Long) general.get("last_inventory_update_epoch"); 

					// location section data
					JSONObject location = (JSONObject) mobile.get("location"); 
					String username = (String) location.get("username"); 
					String realname = (String) location.get("realname"); 
					String emailAddress = (String) location.get("email_address"); 

					// network section data
					JSONObject network = (JSONObject) mobile.get("network"); 
					String phoneNumber = (String) network.get("phone_number"); 
					String carrier = (String) network.get("home_carrier_network"); 
					String imei = (String) network.get("imei"); 

					// creates mobile (computerSystem)
					if (serialNumber == null || serialNumber.isEmpty() || macAddress == null || macAddress.isEmpty()) {
						continue;
					}
					ComputerSystem system = new ComputerSystem(mInst);
					system.setInstanceID("JamfMobileID." + deviceId);
					// The name is trimmed directly, so it must be present; a null throws here.
					system.setName(deviceName.trim());
					system.setElementName("MobileDevice");
					setCustom(system, "systemmodel", model);
					setCustom(system, "jamfUsername", username);
					setCustom(system, "jamfRealname", realname);
					setCustom(system, "jamfEmailAddress", emailAddress);
					setCustom(system, "jamfMobilePhoneNumber", phoneNumber);
					setCustom(system, "jamfDeviceCarrier", carrier);
					setCustom(system, "jamfSerialNumber", serialNumber);
					if (imei != null && !imei.isEmpty()) {
						// Spaces are removed: "35 123456 789012 3" becomes "351234567890123".
						setCustom(system, "jamfIMEI", imei.replaceAll(" ", ""));
					}
					if (lastEnrollment != 0) {			
						setCustom(system, "jamfDeviceLastEnrollmentTime", lastEnrollment);
					}
					if (lastUpdate != 0) {
						setCustom(system, "jamfDeviceLastInventoryUpdate", lastUpdate);
					}

					// creates operating system (os)
					if (osName != null && !osName.isEmpty() && osVersion != null && !osVersion.isEmpty()) {
						// Unlike computers, no memory size is set on the mobile OS.
						OperatingSystem operatingSystem = new OperatingSystem(mInst);
						operatingSystem.setInstanceID(deviceId + "." + osName + "." + osVersion + "." + udid);
						operatingSystem.setName(osName);
						operatingSystem.setVersion(osVersion);
						setCustom(operatingSystem, "build", osBuild);
						operatingSystem.assocSetInstalledOSGroupComponent(system);
						operatingSystem.assocSetRunningOSDependent(system);
					}

					// creates a lan endpoint (ipAddress)
					if (ipAddress != null && !ipAddress.isEmpty()
							&& IPAddressValidator.get().isValidAddressIPv4(ipAddress)) {
						IPProtocolEndpoint ipProtocolEndpoint = new IPProtocolEndpoint(mInst);
						// Keyed by the Wi-Fi MAC and IP, with the same form as the computer
						// ip_address endpoint.
						String lanEndpointId = "LANEndpoint." + macAddress + "." + ipAddress;
						LANEndpoint lanEndpoint = getOrCreateLANEndpoint(mInst, lanEndpointId);
						ipProtocolEndpoint.setInstanceID("IPv4Endpoint." + macAddress + "." + ipAddress);
						ipProtocolEndpoint.setIPv4Address(ipAddress);
						ipProtocolEndpoint.setProperty("elementLabel", "IPv4");
						ipProtocolEndpoint.assocAddBindsToLANEndpointAntecedent(lanEndpoint);
						system.assocAddHostedAccessPointDependent(lanEndpoint);
					}

					// creates a lan endpoint (macAddress)
					if (macAddress != null && !macAddress.isEmpty() && MACAddressValidator.get().isValidMAC(macAddress)) {
						// The skip check already guarantees a non-empty Wi-Fi MAC, so only the
						// validator decides.
						String lanEndpointId = "Endpoint." + deviceId + "." + macAddress;
						LANEndpoint lanEndpoint = getOrCreateLANEndpoint(mInst, lanEndpointId);
						lanEndpoint.setMACAddress(macAddress);
						system.assocAddHostedAccessPointDependent(lanEndpoint);
					}

					// creates a lan endpoint (altMacAddress)
					if (altMacAddress != null && !altMacAddress.isEmpty()
							&& MACAddressValidator.get().isValidMAC(altMacAddress)) {
						String lanEndpointId = "Endpoint." + deviceId + "." + altMacAddress;
						LANEndpoint lanEndpoint = getOrCreateLANEndpoint(mInst, lanEndpointId);
						lanEndpoint.setMACAddress(altMacAddress);
						system.assocAddHostedAccessPointDependent(lanEndpoint);
					}

					// Keyed by the summary id, unlike computer systems, which use the general id.
					systems.put(id, system);
				}
			}
		} catch (Exception e) {
			log.warn("Could not populate mobile devices", e);
		}
		return systems;
	}

	/**
	 * Returns the resource it was given, whether or not anything is written. Null keys or values
	 * are ignored, and strings are trimmed and dropped if empty: " Apple " is stored as "Apple", "
	 * " is not stored. Other values pass unchanged, so a zero count or false flag is still
	 * written.
	 */
	private <T extends ManagedElement> T setCustom(T resource, String key, Object value) {
		if (value == null || key == null) {
			return resource;
		}
		if (value instanceof String) {
			value = ((String) value).trim();
			if (((String) value).isEmpty()) {
				return resource;
			}
		}
		resource.setCustomAttribute(key, value);
		return resource;
	}
}
