/*
 * Turns cached DesktopCentral inventory into CIM model elements inside a shared caching model
 * instance. populate handles each customer in a fixed order. Desktop computers come first, then
 * remote offices built from custom attributes those computers carry, then optional mobile devices
 * with their groups and installed apps, then optional desktop software, and last an owning
 * Organization. Several builders first look an element up by a deterministic instance ID and
 * create it only when it is absent, so repeated entries reuse the same Product, OrgUnit or
 * InstalledProduct. Maps keyed by computer resource ID or mobile device ID carry results between
 * steps, and progress is reported after each step.
 */
package com.fennerix.discovery.probe.desktop.central;

import com.fennerix.cim.application.deploymentmodel.SoftwareFeature;
import com.fennerix.cim.application.installedproduct.InstalledProduct;
import com.fennerix.cim.core.collection.ConcreteCollection;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.core.productfru.Product;
import com.fennerix.cim.device.memory.Memory;
import com.fennerix.cim.device.processor.Processor;
import com.fennerix.cim.network.protocolendpoints.IPProtocolEndpoint;
import com.fennerix.cim.network.protocolendpoints.LANEndpoint;
import com.fennerix.cim.physical.package_.Chassis;
import com.fennerix.cim.system.operatingsystem.OperatingSystem;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.cim.user.group.Group;
import com.fennerix.cim.user.org.OrgUnit;
import com.fennerix.cim.user.org.Organization;
import com.fennerix.discovery.listeners.ProbeListener;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.MDM.MDMDevice;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.MDM.MDMDeviceDetails;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.MDM.MDMGroup;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.MDM.MDMGroupMembers;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.MDM.MDMInstalledApplication;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.MDM.MDMInstalledApplications;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.MDM.MDMSims;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.V2.ComputerDetailsSummaryV2;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.V2.ComputerV2;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.V2.DiskUsageSummaryV2;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.V2.GeneralSummaryV2;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.V2.HardwareSummaryV2;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.V2.OSSummaryV2;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.V2.SoftwareSummaryV2;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;
import com.fennerix.model.ModelUtil;
import com.fennerix.validation.ip.IPAddressValidator;
import com.fennerix.validation.mac.MACAddressValidator;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class builds CIM objects from a local cache of DesktopCentral objects
 * 
 */

public class DesktopCentralPopulator {
	private final Logger log = LoggerFactory.getLogger(getClass());
	/**
	 * Every created element is bound to this model instance, and getElement lookups search it, so
	 * elements made in one step or for one customer are found by later steps and later customers.
	 */
	private final CachingModelInstanceImpl mInst;
	/**
	 * Source of the customers and of the two switches that skip mobile devices and mobile
	 * applications.
	 */
	private final DesktopCentralCache cache;
	/**
	 * Consulted only to decide whether desktop installed software is inventoried.
	 */
	private final DesktopCentralFlags flags;
	/**
	 * Receives a progress value after each step of populate and a final one after the loop.
	 */
	private final ProbeListener populatorProgress;

	/**
	 * dateToMs tries these in order. The first handles month-name dates with a 12-hour clock and
	 * AM/PM marker, the second two-digit-year numeric dates with a 24-hour clock.
	 */
	private static final String[] DATE_FORMATS = new String[]{
		"MMM dd, yyyy hh:mm a",
		"yy-MM-dd HH:mm:ss"};

	
	/**
	 * Only stores its collaborators; no parsing happens until populate is called.
	 */
	public DesktopCentralPopulator(CachingModelInstanceImpl mInst, DesktopCentralCache cache, DesktopCentralFlags flags, ProbeListener populatorProgress) {
		this.mInst = mInst;
		this.cache = cache;
		this.flags = flags;
		this.populatorProgress = populatorProgress;
	}
	
	
	public void populate() {
		
		// A customer emits at most 15 progress ticks: four fixed ones, six for mobile devices, two
		// for mobile apps and three for desktop software. With two customers, total is 30, and
		// when every branch runs ndx reaches 15 after the first customer. Skipped branches leave
		// ndx short of total.
		final int total = 15 * cache.numberOfDesktopCentralCustomers();
		int ndx = 0;
		for (DesktopCentralCustomer customer : cache.getDesktopCentralCustomers() ) {
			// Prefix for remote office and collection instance IDs. A customer with ID 42 gives
			// Customer.42, and a customer without an ID keeps DesktopCentral.
			String customerID = "DesktopCentral.";
			if (customer.getCustomerID() != null) {
				customerID = new StringBuilder()
						.append("Customer.")
						.append(customer.getCustomerID())
						.toString().trim();
			}
			
			List<ComputerV2> computers = customer.getAllComputersV2();

			populatorProgress.probeProgress(DesktopCentralUtil.percentDone(++ndx, total));
			Map<String, ComputerDetailsSummaryV2> computerDetailsMap = customer.getComputerDetailsSummariesV2();
			populatorProgress.probeProgress(DesktopCentralUtil.percentDone(++ndx, total));

			// Computers must be parsed before remote offices, because parseAndLinkRemoteOffices
			// reads the remoteOfficeName and remoteOfficeID custom attributes that parseComputers
			// sets.
			Map<String, ComputerSystem> computersByID = parseComputers(customerID, computers, computerDetailsMap);
			populatorProgress.probeProgress(DesktopCentralUtil.percentDone(++ndx, total));

			List<OrgUnit> remoteOffices = parseAndLinkRemoteOffices(customerID, computersByID);
			populatorProgress.probeProgress(DesktopCentralUtil.percentDone(++ndx, total));

			
			// Starts empty so that, when mobile devices are ignored, the app-linking step and the
			// customer collection still get a map. linkMobileDevicesToInstalledApplications
			// returns at once on an empty map.
			Map<Long,ComputerSystem> mobileDevicesByID = new LinkedHashMap<Long,ComputerSystem>();
			if (! cache.getIgnoreMobileDevices()) {
				List<MDMDevice[]> mobileDeviceListArray = customer.getMobileDevices();
				populatorProgress.probeProgress(DesktopCentralUtil.percentDone(++ndx, total));

				List<MDMGroup[]> mobileDevicesGroups = customer.getMobiledevicesgroups();
				populatorProgress.probeProgress(DesktopCentralUtil.percentDone(++ndx, total));

				Map<Long,MDMGroupMembers> mdGroupMembers = customer.getMobiledevicegroupmembers();
				populatorProgress.probeProgress(DesktopCentralUtil.percentDone(++ndx, total));

				Map<Long,MDMDeviceDetails> mdDeviceDetails = customer.getMobiledevicedetails();
				populatorProgress.probeProgress(DesktopCentralUtil.percentDone(++ndx, total));

				// Details are passed in so phone number and Wi-Fi MAC are attached in the same
				// call that creates the devices.
				mobileDevicesByID = parseMobileDevices(mobileDeviceListArray, mdDeviceDetails);
				populatorProgress.probeProgress(DesktopCentralUtil.percentDone(++ndx, total));

				// Groups need the device map built just above to turn member IDs into
				// ComputerSystem elements.
				linkGroupWithGroupMembers(mobileDevicesGroups, mdGroupMembers, mobileDevicesByID);
				populatorProgress.probeProgress(DesktopCentralUtil.percentDone(++ndx, total));
			}
			
			// Checked independently of the mobile device switch, but with devices ignored the map
			// is empty and nothing gets linked.
			if (! cache.getIgnoreMobileDevicesInstalledApplications()) {
				Map<Long,MDMInstalledApplications> mobileDevicesMDAppsByMobileDeviceID = customer.getMobiledevicesinstalledapplications();		
				populatorProgress.probeProgress(DesktopCentralUtil.percentDone(++ndx, total));				
				linkMobileDevicesToInstalledApplications(mobileDevicesByID, mobileDevicesMDAppsByMobileDeviceID);
				populatorProgress.probeProgress(DesktopCentralUtil.percentDone(++ndx, total));
			}
				
			if (flags.inventoryInstalledApplications()) {
				Map<String, List<SoftwareSummaryV2>> softSummaryMap = customer.getSoftwareSummaryV2();
				populatorProgress.probeProgress(DesktopCentralUtil.percentDone(++ndx, total));
				// The software map's keys are the computer resource IDs also used by
				// computersByID, which lets the following link step pair lists with computers by
				// key.
				Map<String, List<InstalledProduct>> productsbyCustomer = parseInstalledSoftware(softSummaryMap);
				populatorProgress.probeProgress(DesktopCentralUtil.percentDone(++ndx, total));
				linkComputersToInstalledProducts(computersByID, productsbyCustomer);
				populatorProgress.probeProgress(DesktopCentralUtil.percentDone(++ndx, total));
			}
			
			//
			// If we have a customer, create a parent Organization to own the assets
			//
			if (customer.getCustomerID() != null) {
				Organization desktopCentralCustomer = new Organization(mInst);
				desktopCentralCustomer.setInstanceID(customerID);
				desktopCentralCustomer.setElementName("DesktopCentralCustomer");
				// Name and company are trimmed before storing; email goes through setCustom, which
				// stores nothing when it is absent or blank.
				if (customer.getCustomerName().isPresent()) {
					desktopCentralCustomer.setName(customer.getCustomerName().get().trim());
				}
				setCustom(desktopCentralCustomer, "email", customer.getCustomerEmail());
				if (customer.getCompanyName().isPresent()) {
					setCustom(desktopCentralCustomer, "companyName", customer.getCompanyName().get().trim());
				}
    			
				// link remote offices in
				for (OrgUnit remoteOffice : remoteOffices) {
					// Only remote offices newly created in this run's parseAndLinkRemoteOffices
					// call are attached.
					desktopCentralCustomer.assocAddOrgStructureChild(remoteOffice);
				}
				
				// One collection per customer holds both desktop computers and mobile devices; its
				// instance ID is the customer prefix plus .OwnedComputers.
				ConcreteCollection customerComputers = new ConcreteCollection(mInst);
				customerComputers.setInstanceID(customerID+".OwnedComputers");
				customerComputers.setElementName("DesktopCentralCustomerOwnedComputerCollection");
				for (ComputerSystem computer : computersByID.values()) {
					customerComputers.assocAddMemberOfCollectionMember(computer);
				}
				for (ComputerSystem mobileDevice : mobileDevicesByID.values()) {
					customerComputers.assocAddMemberOfCollectionMember(mobileDevice);
				}
				desktopCentralCustomer.assocAddOwningCollectionElementOwnedElement(customerComputers);


			}
		}
		// Forces the last report to the full total even when skipped branches left ndx below it.
		populatorProgress.probeProgress(DesktopCentralUtil.percentDone(total, total));
	}
	
	/**
	 * Creates one Group per MDM group and adds it as a hosted dependency of each member device
	 * found in the device map. Returns without creating anything when any of the three inputs is
	 * null or empty. A group with no membership entry is still created but linked to nothing.
	 * Member IDs arrive as strings and go through Long.parseLong, so a non-numeric ID throws
	 * NumberFormatException.
	 */
	private void linkGroupWithGroupMembers(List<MDMGroup[]> mobileDevicesGroups, Map<Long,MDMGroupMembers> mdGroupMembers, Map<Long,ComputerSystem> mobileDevices ) {
		if (mobileDevicesGroups == null || mobileDevicesGroups.isEmpty() || mdGroupMembers == null || mdGroupMembers.isEmpty() || mobileDevices == null || mobileDevices.isEmpty()) return;
		for (MDMGroup[] mdGroupArray : mobileDevicesGroups) {
			for (MDMGroup group : mdGroupArray) {
				long groupID = group.getGroupID();
				
				Group groupCollection = new Group(mInst);
				// The group ID alone forms the instance ID, so group 7 becomes
				// DesktopCentralMobileDeviceGroup.7.
				groupCollection.setInstanceID("DesktopCentralMobileDeviceGroup."+ groupID);
				groupCollection.setElementName("DesktopCentralGroup");
				if (group.getGroupName() != null) {
					groupCollection.setName(group.getGroupName().strip());
				}
			
				if (mdGroupMembers.containsKey(groupID)) {
					MDMGroupMembers members = mdGroupMembers.get(groupID);
					if (members.getMemberID() != null) {
						for (String computerSystemID : members.getMemberID()) {
							long mdID = Long.parseLong(computerSystemID);
							// IDs of devices not created during this run are not in the map and
							// are skipped.
							if (mobileDevices.containsKey(mdID)) {
								ComputerSystem mobileDevice = mobileDevices.get(mdID);
								if (mobileDevice != null) mobileDevice.assocAddHostedDependencyDependent(groupCollection);
							}
						}
					}
				}
			}
		}
	}

	/*** Given a set of mobile devices & installed apps for those devices, create entries in the system CMDB
	 * and then add those entries to the mobile device's InstalledProduct list
	 * 
	 * @param deviceID mobile devices by device ID
	 * @param mobileDeviceApplications installed applications by device ID
	 */
	private void linkMobileDevicesToInstalledApplications(Map<Long,ComputerSystem> deviceID, Map<Long,MDMInstalledApplications> mobileDeviceApplications) {
		// Either map being null or empty leaves nothing to pair, so the method returns before
		// creating any element.
		if (deviceID == null || deviceID.isEmpty()) return;
		if (mobileDeviceApplications == null || mobileDeviceApplications.isEmpty()) return;

		
	    for (Map.Entry<Long, ComputerSystem> mobileDeviceEntry: deviceID.entrySet()) {
	    	// Only devices that have an application entry are processed; both maps are keyed by
	    	// DesktopCentral device ID.
	    	if (mobileDeviceApplications.containsKey(mobileDeviceEntry.getKey())) {
	    		ComputerSystem mobileDevice = mobileDeviceEntry.getValue();
	    		if (mobileDevice == null) continue;

	    		// Applications are fetched with the desktopCentralDeviceID attribute that
	    		// parseMobileDevices stored, the same value it used as the device map key.
	    		Object mobileDeviceID = mobileDevice.getCustomAttribute("desktopCentralDeviceID");
				MDMInstalledApplications installedApps = mobileDeviceApplications.get(mobileDeviceID);

				MDMInstalledApplication[] apps = installedApps.getInstalledApps();

	    		for (MDMInstalledApplication installedApp : apps) {
					// Blank app names become null and are skipped; other names are trimmed, so '
					// Maps ' and 'Maps' reach the same product.
					String normalizedSoftwareName = installedApp.getAppName();
					if (normalizedSoftwareName != null) {
						if (normalizedSoftwareName.isBlank())
							normalizedSoftwareName = null;
						else 
							normalizedSoftwareName = normalizedSoftwareName.trim();
					}
					
					if (normalizedSoftwareName != null) {	
						List<String> appVersions = installedApp.getAppVersions();
						// An app with no versions is still recorded once under UnknownVersion, and
						// each listed version gets its own Product and InstalledProduct.
						if (appVersions.isEmpty()) {
							appVersions = Collections.singletonList("UnknownVersion");
						}
						
						for (String appVersion : appVersions) {
							String normalizedAppVersion = appVersion;
							if (normalizedAppVersion == null || normalizedAppVersion.isBlank()) {
								normalizedAppVersion = "UnknownVersion";
							}
							else {
								normalizedAppVersion = appVersion.trim();
							}
							
							// Product VendorID (unknownVendor) * SoftwareID (.) version
							String vendorName = "UnknownVendor";
							// Mobile apps carry no vendor, so the vendor part is always the hash
							// of UnknownVendor. The ID has the same vendorHash.nameHash.version
							// form that parseInstalledSoftware builds for desktop software.
							int vendorID = vendorName.hashCode();
		
							String productInstanceID =new StringBuilder()
									.append(vendorID).append(".")
									.append(normalizedSoftwareName.hashCode()).append(".")
									.append(normalizedAppVersion).toString();
		
							// we might have we might not have that product yet...
							Product product = mInst.getElement(Product.class, productInstanceID);
							// Products are shared across devices: the first device reporting a
							// name and version creates it, and later devices reuse it.
							if (product == null) {
								product = new Product(mInst);
								product.setInstanceID(productInstanceID);
								product.setName(normalizedSoftwareName);
								product.setVersion(normalizedAppVersion);
							}
							
		
		
							// check to see if that product is already installed
							String installedProductInstanceID = new StringBuilder()
									.append(mobileDevice.getInstanceID()).append(".")
									.append("DesktopCentralInstalledApplication").append(".")
									.append(product.getInstanceID()).toString();
		
		
							// The ID is the device instance ID, a fixed tag and the product ID. A
							// device reporting the same app version twice therefore gets one
							// InstalledProduct, and the associations are added only when it is
							// first created.
							InstalledProduct installedProduct = mInst.getElement(InstalledProduct.class, installedProductInstanceID);
							if (installedProduct == null) {
								installedProduct = new InstalledProduct(mInst);
								installedProduct.setInstanceID(installedProductInstanceID);
								installedProduct.setElementName("DesktopCentralInstalledApplication");
								installedProduct.setName(normalizedSoftwareName);
								installedProduct.setProductVersion(normalizedAppVersion);
								
								product.assocAddInstalledProductImageCollection(installedProduct);
								mobileDevice.assocAddMemberOfCollectionCollection(installedProduct);
	
							}
						}			
					}
				}
	    	}
	    }
	}

	
	/**
	 * Parse mobile devices from DesktopCentral
	 * 
	 * @param mobileDeviceListArray
	 * @param mobileDeviceDetails 
	 * @return mobile devices by device ID
	 */
	private Map<Long,ComputerSystem> parseMobileDevices(List<MDMDevice[]> mobileDeviceListArray, Map<Long,MDMDeviceDetails> mobileDeviceDetails) {
		// Insertion order is kept, so later steps and the owning collection see devices in the
		// order they are listed.
		Map<Long,ComputerSystem> mobileDevicesByID = new LinkedHashMap<Long,ComputerSystem>();
		if (mobileDeviceListArray != null && !mobileDeviceListArray.isEmpty()) {
	   		for (MDMDevice[] mobileDeviceArray : mobileDeviceListArray) {
	   			// Null arrays in the list are skipped.
	   			if (mobileDeviceArray == null) continue;
				for (MDMDevice mobileDevice : mobileDeviceArray) {
					
						if (mobileDevice.getProductName() != null) {
							// Devices whose product name contains Mac, matched case-sensitively,
							// are left out of the mobile device model.
							if (mobileDevice.getProductName().contains("Mac")) continue;
						}
						// The serial number is part of every instance ID built below, so devices
						// without one are dropped.
						if (mobileDevice.getSerialNumber() == null || mobileDevice.getSerialNumber().isEmpty()) continue;
						
						// check to see if exists
						String mobileDeviceInstanceID = new StringBuilder()
								.append("DesktopCentralMobileDevice.").append(mobileDevice.getSerialNumber()).append(".")
								.append(mobileDevice.getUdid()).toString();

						// A device already present in the model is neither rebuilt nor added to
						// the returned map, so only newly created devices get groups, apps and
						// details in this run.
						ComputerSystem mobileDeviceEntry = mInst.getElement(ComputerSystem.class, mobileDeviceInstanceID);
						if (mobileDeviceEntry == null) {
							mobileDeviceEntry = new ComputerSystem(mInst);
						
							mobileDeviceEntry.setInstanceID("DesktopCentralMobileDevice." + mobileDevice.getSerialNumber() + "." + mobileDevice.getUdid());
							mobileDeviceEntry.setName(mobileDevice.getDeviceName().trim());
							mobileDeviceEntry.setElementName("MobileDevice");
							setCustom(mobileDeviceEntry, "desktopCentralSerialNumber", mobileDevice.getSerialNumber());
							setCustom(mobileDeviceEntry, "desktopCentralAgentLastContactTime", mobileDevice.getLastContactTime());
							// This attribute is the key later used to find the device's
							// applications and, in the details pass, to look the device up again.
							setCustom(mobileDeviceEntry, "desktopCentralDeviceID", mobileDevice.getDeviceID());
							setCustom(mobileDeviceEntry, "systemmodel", mobileDevice.getModel());
							setCustom(mobileDeviceEntry, "destopCentralProductName", mobileDevice.getProductName());
							if (mobileDevice.getUser() != null ) {
								if (mobileDevice.getUser().getUsername() != null) setCustom(mobileDeviceEntry, "destopCentralUserName", mobileDevice.getUser().getUsername());
								if (mobileDevice.getUser().getUserEmail() != null) setCustom(mobileDeviceEntry, "destopCentralUserEmail", mobileDevice.getUser().getUserEmail());
							}
							if (mobileDevice.getImei() != null) {
								// Only the first IMEI is kept, the literal text null is ignored,
								// and spaces are removed, so '12 3456 7890' is stored as
								// '1234567890'.
								if (mobileDevice.getImei().length != 0) {
									String imei = mobileDevice.getImei()[0];
									if (! imei.equals("null")) {
										imei = imei.replaceAll(" ", "");
										setCustom(mobileDeviceEntry, "desktopCentralImei", imei);
									}
								}
							}
							// Zero is treated as no customer ID and not stored.
							if (mobileDevice.getCustomerID() != 0) setCustom(mobileDeviceEntry, "desktopCentralCustomerID", mobileDevice.getCustomerID());
							
							
							// Each new device gets its own OperatingSystem, keyed by the same
							// serial and UDID, linked as both its installed and its running OS.
							OperatingSystem mobileDeviceOSEntry = new OperatingSystem(mInst);
							String osID = new StringBuilder()
									.append("DesktopCentralMobileOS.").append(mobileDevice.getSerialNumber()).append(".")
									.append(mobileDevice.getUdid()).toString();
							mobileDeviceOSEntry.setInstanceID(osID);
							mobileDeviceOSEntry.setName(mobileDevice.getPlatformType());
							mobileDeviceOSEntry.setVersion(mobileDevice.getOsVersion());

							mobileDeviceOSEntry.assocSetInstalledOSGroupComponent(mobileDeviceEntry);
							mobileDeviceOSEntry.assocSetRunningOSDependent(mobileDeviceEntry);
							
							mobileDevicesByID.put(mobileDevice.getDeviceID(), mobileDeviceEntry);
						}
				}
	   		}
		}
		// Second pass: phone and Wi-Fi data go only to devices created above, and details whose
		// device ID is 0 are skipped.
		if (mobileDeviceDetails != null && !mobileDeviceDetails.isEmpty()) {
		    for (Map.Entry<Long,MDMDeviceDetails> MDMDeviceDetailsEntry: mobileDeviceDetails.entrySet()) {
		    	long deviceID = MDMDeviceDetailsEntry.getValue().getDeviceID();
		    	if (deviceID == 0) continue;
		    	if (mobileDevicesByID.containsKey(MDMDeviceDetailsEntry.getKey())) {
		    		// The device is fetched from the model by its stored desktopCentralDeviceID
		    		// attribute, not from the local map.
		    		ComputerSystem computer = mInst.getElementByCustomAttribute(ComputerSystem.class, "desktopCentralDeviceID", (Long) deviceID);
		    		if (computer != null) {
		    			
		    			MDMSims[] sims = MDMDeviceDetailsEntry.getValue().getSims();
		    			// Only the first SIM's phone number is recorded.
		    			if (sims.length != 0) {
		    				String phoneNumber = sims[0].getPhoneNumber();
		    				if (phoneNumber != null) {
		    					setCustom(computer, "desktopCentralphoneNumber", phoneNumber);
		    				}
		    			}
		    			
		    			String wifiMAC = MDMDeviceDetailsEntry.getValue().getNetwork().getWifiMAC();
		    			if (wifiMAC != null) {
		    				setCustom(computer, "desktopCentralWiFiMAC", wifiMAC);
		    			}
		    		}
		    	}
		    }
		}
		return mobileDevicesByID;
	}
	
	/**
	 * Creates one OrgUnit per distinct remote office and adds each computer to it as a part. A
	 * computer needs both remoteOfficeName and remoteOfficeID, which parseComputers sets together.
	 * The key combines the customer prefix, the office ID and a SHA-256 hex digest of the name, so
	 * the same ID with a different name yields a separate OrgUnit. Only units created during this
	 * call are returned. A unit already in the model is linked but not returned, so populate
	 * attaches only new ones to the Organization.
	 */
	private List<OrgUnit> parseAndLinkRemoteOffices(String customerID, Map<String,ComputerSystem> computersByID) {
		List<OrgUnit> remoteOfficeOrgUnits = new ArrayList<>();
	
        for (Map.Entry<String,ComputerSystem> entry : computersByID.entrySet()) {
        	ComputerSystem computerSystem = entry.getValue();
        	if (computerSystem == null) continue;
        	
        	String remoteOfficeName = (String) computerSystem.getCustomAttribute("remoteOfficeName");
        	String remoteOfficeID = (String) computerSystem.getCustomAttribute("remoteOfficeID");
        	
        	if (remoteOfficeName == null || remoteOfficeID == null) continue;
        	
        	try {
				// getBytes uses the platform default charset, so the digest of names with
				// non-ASCII characters depends on it.
				String sha256RemoteOfficeName = sha256(remoteOfficeName.getBytes());
				OrgUnit remoteOffice = (OrgUnit) mInst.getElement(customerID + ".RemoteOffice." + remoteOfficeID + "."+ sha256RemoteOfficeName);
				if (remoteOffice == null) {
					remoteOffice = new OrgUnit(mInst);
					remoteOffice.setInstanceID(customerID + ".RemoteOffice." + remoteOfficeID + "."+ sha256RemoteOfficeName);
					remoteOffice.setName(remoteOfficeName);
					remoteOffice.setElementName("DesktopCentralRemoteOffice");
					remoteOffice.assocAddConcreteComponentPartComponent(computerSystem);
					remoteOfficeOrgUnits.add(remoteOffice);
				}else {
					remoteOffice.assocAddConcreteComponentPartComponent(computerSystem);
				}
			} catch (NoSuchAlgorithmException e) {
				log.error("Failed to create remote office: " + e.getMessage(), e);
			}	
        	
		}
        
        return remoteOfficeOrgUnits;
	}

	
	/**
	 * Parse the computer systems from the computer list and details list
	 * 
	 * Desktop-Central divides responsibilities slightly here.
	 * 
	 * @param customerID
	 * @param computers
	 * @param computerDetails
	 * 
	 * @return computer systems by computer ID
	 */
	private Map<String,ComputerSystem> parseComputers(String customerID, List<ComputerV2> computers, Map<String,ComputerDetailsSummaryV2> computerDetails) {
		// Builds one ComputerSystem per named computer, keyed by resource ID. When a details
		// summary exists for that ID, hardware, general, OS and disk data come from it; otherwise
		// OS name, version and domain come from the list entry. A null input list yields an empty
		// map.
		Map<String,ComputerSystem> computersByID = new HashMap<String,ComputerSystem>();
		if (computers == null) {
			return computersByID;
		}
		
		for (ComputerV2 computer : computers) {

			if ((computer == null) || (computers.isEmpty()) ) {
				continue;
			}

			String resID = computer.getComputerID();
			ComputerDetailsSummaryV2 detail = null;
			// A null resource ID leaves detail null, so the fallback branch builds the OS from the
			// list entry.
			if (resID != null) {
				detail = computerDetails.get(resID);
			}
			
			String computerName = computer.getComputerFullName();
			// Unnamed computers are skipped entirely and never enter the returned map.
			if (computerName == null) {
				log.warn("Found a computer without a name!");
				continue;
			}
			
			ComputerSystem computerSystem = new ComputerSystem(mInst);
			computerSystem.setInstanceID("DesktopCentral.resourceID." + resID);
			computerSystem.setElementName("GenericSystem");
			computerSystem.setName(computerName);
			setCustom(computerSystem, "servicePack", computer.getServicePack());

			// Dates are stored as epoch milliseconds; a date that no format parses is left out
			// rather than stored as text.
			if (computer.getLastContactTime() != null) {
			    Long millis = dateToMs(computer.getLastContactTime());
			    if (millis != null) setCustom(computerSystem, "desktopCentralAgentLastContactTime", millis);
			}

			if (computer.getAgentInstalledOn() != null) {
				Long millis = dateToMs(computer.getAgentInstalledOn());
			    if (millis != null) setCustom(computerSystem, "desktopCentralAgentInstallationDate", millis);
			}

			// Both attributes are set together or not at all; parseAndLinkRemoteOffices relies on
			// this pair.
			if (computer.getRemoteOfficeName() != null && computer.getRemoteOfficeID() != null) {
				computerSystem.setCustomAttribute("remoteOfficeName", computer.getRemoteOfficeName());
				computerSystem.setCustomAttribute("remoteOfficeID", computer.getRemoteOfficeID());
			}
			
			//
			// LAN Endpoint
			//
			String macAddress = computer.getMACAddress();
			// The MAC must pass the validator before a LAN endpoint keyed by resource ID and MAC
			// is created.
			if ( (macAddress != null) && ( ! macAddress.isEmpty()) && (MACAddressValidator.get().isValidMAC(macAddress)) ) {
				LANEndpoint lan = new LANEndpoint(mInst);
				lan.setInstanceID("Endpoint."+ resID + "." + macAddress);
				lan.setMACAddress(macAddress);
				computerSystem.assocAddHostedAccessPointDependent(lan);
			}

			//
			// IPv4 Endpoint
			//
			String ipAddress = computer.getIPAddress();
			// The IP endpoint is not attached to the computer directly. It binds to its own new
			// LANEndpoint, which the computer hosts. The MAC is part of the ID even when absent,
			// in which case string concatenation inserts null.
			if ( (ipAddress != null) && ( ! ipAddress.isEmpty()) && (IPAddressValidator.get().isValidAddressIPv4(ipAddress)) ) {
				IPProtocolEndpoint ipEndpoint = (IPProtocolEndpoint) mInst.getElement("IPv4Endpoint."+ macAddress +"."+ ipAddress + "." + resID);
				if (ipEndpoint == null) {
					ipEndpoint = new IPProtocolEndpoint(mInst);
					LANEndpoint lanEndpoint = new LANEndpoint(mInst);
					ipEndpoint.setInstanceID("IPv4Endpoint."+ macAddress +"."+ ipAddress + "." + resID);
					lanEndpoint.setInstanceID("LANEndpoint."+ macAddress +"."+ ipAddress + "." + resID);
					ipEndpoint.setIPv4Address(ipAddress);
					ipEndpoint.setProperty("elementLabel", "IPv4");
					//IPv4 to LAN layering/abstraction
					ipEndpoint.assocAddBindsToLANEndpointAntecedent(lanEndpoint);
					//host the LAN endpoint on the computer
					computerSystem.assocAddHostedAccessPointDependent(lanEndpoint);
				}
			}

			//
			// IPv6 Endpoint
			//
			if ( (ipAddress != null) && ( ! ipAddress.isEmpty()) && (IPAddressValidator.get().isValidAddressIPv6(ipAddress)) ) {
				// Mirrors the IPv4 branch, with IPv6 prefixes in the IDs and the address set as
				// IPv6.
				IPProtocolEndpoint ipEndpoint = (IPProtocolEndpoint) mInst.getElement("IPv6Endpoint."+ macAddress +"."+ ipAddress + "." + resID);
				if (ipEndpoint == null) {
					ipEndpoint = new IPProtocolEndpoint(mInst);
					LANEndpoint lanEndpoint = new LANEndpoint(mInst);
					ipEndpoint.setInstanceID("IPv6Endpoint."+ macAddress +"."+ ipAddress + "." + resID);
					lanEndpoint.setInstanceID("LANEndpoint."+ macAddress +"."+ ipAddress + "." + resID);
					ipEndpoint.setIPv6Address(ipAddress);
					ipEndpoint.setProperty("elementLabel", "IPv6");
					//IPv6 to LAN layering/abstraction
					ipEndpoint.assocAddBindsToLANEndpointAntecedent(lanEndpoint);
					//host the LAN endpoint on the computer
					computerSystem.assocAddHostedAccessPointDependent(lanEndpoint);
				}
			}
			
			
			if (detail != null) {
				HardwareSummaryV2 hardwareSummary = detail.getHardwareSummaryV2();
				GeneralSummaryV2 generalSummary = detail.getGeneralSummaryV2();
				OSSummaryV2 osSummary = detail.getOSSummaryV2();
				DiskUsageSummaryV2 diskSummary = detail.getDiskUsageSummaryV2();
				detail.getAssetSummaryV2();
					
				
				// A Chassis is created whenever a hardware summary exists, even when type and
				// manufacturer are missing.
				if (hardwareSummary != null) {
					if (hardwareSummary.getServiceTag() != null) setCustom(computerSystem, "desktopCentralSerialNumber",hardwareSummary.getServiceTag());
					if (hardwareSummary.getComputerModel() != null) setCustom(computerSystem, "systemmodel", hardwareSummary.getComputerModel());
					
					// create a chassis as part of this computer
					Chassis chassis = new Chassis(mInst);
					chassis.setInstanceID("DesktopCentral.Chassis." + resID);
					chassis.setElementName("SystemEnclosure");
					
					String chassisModel = null;
					if (hardwareSummary.getComputerType() != null) {
						chassisModel = hardwareSummary.getComputerType();
					}
      
					// If we have a model and a null manufacturer, create a "No Manufacturer"
					// In some casees we don't get a Model or Enclosure Type to let us know
					// if we have an enclosure at all.   Thus we implicitly test the enclosure
					// type field.
					String manufacturer = "No Enclosure";
					// The manufacturer is used only when a computer type is also present;
					// otherwise the chassis keeps No Enclosure.
					if ((chassisModel != null) && (hardwareSummary.getComputerManufacturer() != null) ) {
						String serialNumber = hardwareSummary.getComputerManufacturer();
						if (serialNumber != null) {
							manufacturer = serialNumber;
						} else {
							manufacturer = "No Manufacturer";
						}
					}
					chassis.setManufacturer(manufacturer);

									
					chassis.assocAddComputerSystemPackageDependent(computerSystem);
					// RAM is stored as blocks of 1024*1024 bytes, so a value of 8192 describes 8
					// GiB. Zero creates no Memory element.
					if (hardwareSummary.getRamMemory() != 0) {
						Memory memory = new Memory(mInst);
						
						memory.setInstanceID(resID +".mem." + hardwareSummary.getRamMemory());
						memory.setElementName("RAM");
						memory.setBlockSize(1024L*1024);
						memory.setNumberOfBlocks(hardwareSummary.getRamMemory());
						
						computerSystem.assocAddSystemDevicePartComponent(memory);
					}
					if (hardwareSummary.getProcessorNames() != null) {
						Processor proc = new Processor(mInst);
						// The full processor name string is part of the ID, so a different name
						// yields a different Processor element.
						proc.setInstanceID(resID + ".proc."+ hardwareSummary.getProcessorNames());
						proc.setName(hardwareSummary.getProcessorNames());
						proc.setDescription(hardwareSummary.getProcessorNames());
				  		computerSystem.assocAddSystemDevicePartComponent(proc);
					}
					
					
				}
				if (generalSummary != null) {
					if (generalSummary.getDomainName() != null) setCustom(computerSystem, "domain",generalSummary.getDomainName());
					if (generalSummary.getPrimaryOwnerName() != null) setCustom(computerSystem, "desktopCentralPrimaryUser",generalSummary.getPrimaryOwnerName());
				    if (generalSummary.getLastSuccessfulScanTime() != null) {
				    	Long millis = dateToMs(generalSummary.getLastSuccessfulScanTime());
				    	if (millis != null) setCustom(computerSystem, "desktopCentralLastSuccessfulScan", millis);
				    }
					if (generalSummary.getCurrentLoggedUser() != null) setCustom(computerSystem, "desktopCentralAgentLoggedOnUsers", generalSummary.getCurrentLoggedUser());
					if (generalSummary.getLastLoggedUser() != null) setCustom(computerSystem, "desktopCentralAgentLastLoggedUser", generalSummary.getLastLoggedUser());
				}
				
				if (osSummary != null) {
					String osName = osSummary.getOperatingSystem();
					if (osName == null) {
						log.warn("Found a operating system without a name!");
					} else {

						OperatingSystem operatingSystem = new OperatingSystem(mInst);
						// The OS product ID, when present, is appended: resource 101 with product
						// ID X gives DesktopCentral.resourceID.101.os.X.
						String operatingSystemID = new StringBuilder().append("DesktopCentral.resourceID.").append(resID).append(".os").toString();
						String productID = osSummary.getProductID();
						if (productID != null) {
							operatingSystemID = new StringBuilder().append(operatingSystemID).append(".").append(productID).toString();
						}
								
						operatingSystem.setInstanceID(operatingSystemID);
						operatingSystem.setName(osName);
						operatingSystem.setCustomAttribute("desktopCentralOSName", osName);
						if (osSummary.getOSVersion() != null) operatingSystem.setVersion(osSummary.getOSVersion());
						
						if (osSummary.getProductID() != null) setCustom(operatingSystem, "productId", osSummary.getProductID());
						if (osSummary.getRegisteredTO() != null) setCustom(operatingSystem, "registeredUser", osSummary.getRegisteredTO());
						// The OS key is stored both as a custom attribute and as a ProductKey
						// SoftwareFeature that is part of the OS.
						if (osSummary.getOSCDKey() != null) {
							setCustom(operatingSystem, "productKey", osSummary.getOSCDKey());
							SoftwareFeature productKey = new SoftwareFeature(mInst);
							productKey.setInstanceID(operatingSystemID + ".productkey");
							productKey.setElementName("ProductKey");
							productKey.setIdentifyingNumber(osSummary.getOSCDKey());
							operatingSystem.assocAddOperatingSystemSoftwareFeaturePartComponent(productKey);
						}
						operatingSystem.assocSetInstalledOSGroupComponent(computerSystem);
						operatingSystem.assocSetRunningOSDependent(computerSystem);
						
					}
				}
				
				if (diskSummary != null) {
					// disk size is reported in GiB, store the total storage in bytes
					long SIZE_OF_GiB = 1024*1024*1024;
					if (diskSummary.getDiskSize() != 0) setCustom(computerSystem, "desktopCentralTotalStorage",SIZE_OF_GiB * diskSummary.getDiskSize());
				}

			}
			else { 
				// Without details, the OS ID has no product suffix, and only name, version and
				// domain come from the list entry.
				String osName = computer.getOSName();
				if (osName == null) {
					log.warn("Found a operating system without a name!");
				} else {

					OperatingSystem operatingSystem = new OperatingSystem(mInst);
					operatingSystem.setInstanceID("DesktopCentral.resourceID." + resID + ".os");
					operatingSystem.setName(osName);
					operatingSystem.setCustomAttribute("desktopCentralOSName", osName);
					if (computer.getOSVersion() != null) operatingSystem.setVersion(computer.getOSVersion());
					
					operatingSystem.assocSetInstalledOSGroupComponent(computerSystem);
					operatingSystem.assocSetRunningOSDependent(computerSystem);
					
				}
				if (computer.getDomainName() != null) setCustom(computerSystem, "domain",computer.getDomainName());
			}
			
			// Keyed by resource ID so installed products and remote offices can be matched to the
			// computer later.
			computersByID.put(resID, computerSystem);
		}
		return computersByID;
	}
	/**
	 * Matches any name containing KB followed by digits. The greedy leading .* makes group 1 the
	 * last such token, and the match is case-sensitive.
	 */
	private static final Pattern kbPattern = Pattern.compile(".*(KB[0-9]+).*");

	/**
	 * Parse the software summary hash map, creating installed product entries on the cache.
	 * 
	 * @param softwareSummaryByCustomerID  - map: computer ID, list of software
	 */
	public Map<String,List<InstalledProduct>> parseInstalledSoftware(Map<String,List<SoftwareSummaryV2>> softwareSummaryByCustomerID) {
		// Keys are used as computer resource IDs: each becomes part of the installed-product ID
		// via createComputerSystemID. The returned map reuses the same keys so
		// linkComputersToInstalledProducts can pair lists with computers.
		Map<String,List<InstalledProduct>> productsbyCustomer = new HashMap<String,List<InstalledProduct>>();
		for (String customerID : softwareSummaryByCustomerID.keySet()) {
			List<SoftwareSummaryV2> softwareSummary = softwareSummaryByCustomerID.get(customerID);
			for (SoftwareSummaryV2 softwareInstallation : softwareSummary) {
				if (softwareInstallation.getSoftwareName().isPresent()) {
					String softwareName0 = softwareInstallation.getSoftwareName().get();
					// Names go through ModelUtil.sanitizeValue, and a null or blank result skips
					// the entry.
					String softwareName = (String) ModelUtil.sanitizeValue(softwareName0);
					
					if ( (softwareName == null) || (softwareName.isBlank()) ) continue;
					
					// if we can find a KB number of a software installation then add it as a hotfix
					String kbSoftwareName = null;
					if (softwareName != null) {
						Matcher kbMatcher = kbPattern.matcher(softwareName);
						if (kbMatcher != null && kbMatcher.matches()) {
							kbSoftwareName = kbMatcher.group(1);
						}
					}
			
					// A name containing a KB number becomes a HotFix whose Product is keyed only
					// by the KB token, so 'Update (KB5001234)' gives HotFix.KB5001234. Every
					// computer reporting it shares that Product, and vendor and version are
					// ignored.
					if (kbSoftwareName != null) {
						Product product;

						String kbProductInstanceID =new StringBuilder()
								.append("HotFix").append(".").append(kbSoftwareName).toString();
						product = mInst.getElement(Product.class, kbProductInstanceID);

						if (product == null) {
							product = new Product(mInst);
							product.setName(kbSoftwareName);
							product.setElementName("HotFix");
							product.setIdentifyingNumber(kbSoftwareName);
							product.setInstanceID(kbProductInstanceID);
						} 
						
						String installedProductInstanceID = new StringBuilder()
								.append(createComputerSystemID(customerID))
								.append(".").append("DesktopCentralInstalledProduct").append(".")
								.append(kbProductInstanceID).toString();

						InstalledProduct installedProduct = mInst.getElement(InstalledProduct.class, installedProductInstanceID);
						// Only newly created installed products are added to the returned lists,
						// so a duplicate entry for the same computer contributes once.
						if (installedProduct == null) {
							    installedProduct = new InstalledProduct(mInst);

							    installedProduct.setName(kbSoftwareName);
							    installedProduct.setElementName("HotFix");
							    installedProduct.setProductName(kbSoftwareName);
							    installedProduct.setInstanceID(installedProductInstanceID);
								installedProduct.setProductIdentifyingNumber(kbSoftwareName);
								if (softwareInstallation.getInstalledDate().isPresent())
									setCustom(installedProduct, "installedOnTimeStamp", softwareInstallation.getInstalledDate().get());
							
								product.assocAddInstalledProductImageCollection(installedProduct);

								List<InstalledProduct> customerInstalledProducts = productsbyCustomer.get(customerID);
								if (customerInstalledProducts == null) {
									ArrayList<InstalledProduct> newInstalledProducts = new ArrayList<>();
									newInstalledProducts.add(installedProduct);
									productsbyCustomer.put(customerID, newInstalledProducts);
								} else {
									customerInstalledProducts.add(installedProduct);
								}
							}
							// HotFix entries skip the regular vendor and version path below.
							continue;
					}

					// Vendors are sanitized like names; an absent or blank vendor falls back to
					// UnknownVendor.
					String softwareVendor = "UnknownVendor";
					if (softwareInstallation.getManufacturerName().isPresent()) {
							softwareVendor = (String) ModelUtil.sanitizeValue(softwareInstallation.getManufacturerName().get());
							if ( (softwareVendor == null) || (softwareVendor.isBlank()) ) {
								softwareVendor = "UnknownVendor";
							}
					}

			
					// insert product and/or product versions for this customer
					Product product;
					String softwareVersion = "UnknownVersion";
					if (softwareInstallation.getSoftwareVersion().isPresent()) {
						softwareVersion = softwareInstallation.getSoftwareVersion().get();
						if (softwareVersion == null || softwareVersion.isBlank())
							softwareVersion = "UnknownVersion";
						else 
							softwareVersion = softwareVersion.trim();
					}
					
					// vendor hash, name hash and version
					String vendorProductVersionInstanceID =new StringBuilder()
							.append(softwareVendor.hashCode())
							.append(".")
							.append(softwareName.hashCode())
							.append(".")
							.append(softwareVersion).toString();

					// The ID built above is vendor hash, name hash and trimmed version. Name N
					// from vendor V at version 2.1 gives V.hashCode(), N.hashCode() and 2.1 joined
					// by dots, so every computer with that triple shares one Product.
					product = mInst.getElement(Product.class, vendorProductVersionInstanceID);

					if (product == null) {
						product = new Product(mInst);
						product.setInstanceID(vendorProductVersionInstanceID);
						product.setName(softwareName);
						product.setVendor(softwareVendor);
						product.setVersion(softwareVersion);
					}
		
					String installedProductInstanceID = new StringBuilder()
							.append(createComputerSystemID(customerID))
							.append(".").append("DesktopCentralInstalledProduct").append(".")
							.append(vendorProductVersionInstanceID).toString();

					// One per computer, e.g.
					// DesktopCentral.resourceID.101.DesktopCentralInstalledProduct followed by the
					// product ID. An existing one is left untouched and not returned again.
					InstalledProduct installedProduct = mInst.getElement(InstalledProduct.class, installedProductInstanceID);
					if (installedProduct == null) {
							installedProduct = new InstalledProduct(mInst);

						    installedProduct.setName(softwareName);
						    installedProduct.setProductName(softwareName);
						    installedProduct.setProductVendor(softwareVendor);
						    installedProduct.setProductVersion(softwareVersion);
							installedProduct.setInstanceID(installedProductInstanceID);
							if (softwareInstallation.getInstalledDate().isPresent()) 
								setCustom(installedProduct, "installedOnTimeStamp", softwareInstallation.getInstalledDate().get());
						
							product.assocAddInstalledProductImageCollection(installedProduct);
							
							List<InstalledProduct> customerInstalledProducts = productsbyCustomer.get(customerID);
							if (customerInstalledProducts == null) {
								ArrayList<InstalledProduct> newInstalledProducts = new ArrayList<>();
								newInstalledProducts.add(installedProduct);
								productsbyCustomer.put(customerID, newInstalledProducts);
							} else {
								customerInstalledProducts.add(installedProduct);
							}
						}
					}
				}
		}
		return productsbyCustomer;
	}
	
		
	/**
	 * Hosts each listed LANEndpoint on the computer with the same integer ID. Iteration runs over
	 * the computer map's keys, so endpoint lists whose ID has no computer are ignored.
	 */
	private void linkComputerToLanEnpoints(Map<Integer,ComputerSystem> computersByCompID, Map<Integer,List<LANEndpoint>> lanEndpointByCompID) {
		for (Integer compID : computersByCompID.keySet()) {
			ComputerSystem computerSystem = computersByCompID.get(compID);
			List<LANEndpoint> lanEndpoints = lanEndpointByCompID.get(compID);
			if (lanEndpoints != null) {
				for (LANEndpoint lanEndpoint : lanEndpoints) {
					computerSystem.assocAddHostedAccessPointDependent(lanEndpoint);
				}
			}
		}
	}

	/**
	 * Adds each computer's installed products to it as MemberOfCollection associations, pairing by
	 * the shared resource-ID key. Product lists with no matching computer are ignored.
	 */
	private void linkComputersToInstalledProducts(Map<String,ComputerSystem> computersByCompID, Map<String,List<InstalledProduct>> installedProductByCompID) {
		for (String  id : computersByCompID.keySet()) {
			ComputerSystem computerSystem = computersByCompID.get(id);
			List<InstalledProduct> installedProducts = installedProductByCompID.get(id);
			if (installedProducts != null) {
				for (InstalledProduct product : installedProducts) {
					computerSystem.assocAddMemberOfCollectionCollection(product);
				}
			}
		}
	}

	
	/**
	 * Rebuilds the instance ID prefix used for ComputerSystem in parseComputers, so
	 * installed-product IDs start with their computer's ID; 101 gives
	 * DesktopCentral.resourceID.101.
	 */
	private static String createComputerSystemID(String computerID) {
		return new StringBuilder()
				.append("DesktopCentral.resourceID.")
				.append(computerID)
				.toString();
	}
	
	
	/**
	 * 
	 * @param fqdn  fully-qualified domain name
	 * 
	 * @return domain
	 */
	private static Optional<String> findDomainFromfqdn(String fqdn) {
		// Drops the first label and rejoins the rest with dots, so pc1.corp.local gives
		// corp.local. A name with no dot yields an empty Optional, and a trailing dot adds nothing
		// because split discards trailing empty strings.
		String[] parts = fqdn.split("\\.");   
		String domain = null;
		if (parts.length > 1) {
			domain = parts[1];
			for (int ndx=2; ndx < parts.length; ndx++) {
				domain += ".";
				domain += parts[ndx];
			}
		}
		return Optional.ofNullable(domain);
	}
	
	
	/**
	 * Convenience method to set a custom attribute, skipping null and blank
	 * values
	 * 
	 * @param mElement managed element
	 * @param key name
	 * @param value possible value
	 */
	private <T extends ManagedElement> T setCustom(T mElement, String key, Object value) {
		// Null values or keys are ignored and strings are trimmed, so a blank string stores
		// nothing and ' x ' stores 'x'. Non-string values are stored as given.
		if (value == null || key == null) return mElement;
		
		if (value instanceof String) {
			String v = ((String)value).trim();
			
			if (v.isEmpty()) return mElement;
			
			value = v;
		}
		
		mElement.setCustomAttribute(key, value);
		return mElement;
	}

	/**
	 * Convenience method to turn a possibe populated optional into a custom
	 * attribute
	 * 
	 * @param mElement managed element
	 * @param key name
	 * @param optionalValue possible value
	 */
	private <T extends ManagedElement> T setCustom(T mElement, String key, Optional<? extends Object> optionalValue) {
		// An empty Optional or a null key does nothing; a present string gets the same trimming
		// and blank check as the other overload. Java picks this overload whenever the argument's
		// static type is Optional.
		if (optionalValue.isPresent() && key != null) {
			Object value = optionalValue.get();
			
			if (value instanceof String) {
				String v = ((String)value).trim();
				
				if (v.isEmpty()) return mElement;
				
				value = v;
			}
			
			mElement.setCustomAttribute(key, value);
		}
		return mElement;
	}
	
	private String sha256(final byte[] bytes) throws NoSuchAlgorithmException {
		 // Returns the digest as lowercase hex, two characters per byte. MessageDigest.getInstance
		 // throws NoSuchAlgorithmException when no provider offers the requested algorithm name.
		 final MessageDigest digest = MessageDigest.getInstance("SHA256");
		 final byte[] encoded = digest.digest(bytes);
		 final StringBuffer hexString = new StringBuffer();
		 for (int i = 0; i < encoded.length; i++) {
		  // Masking with 0xff maps negative bytes to 0 through 255, so -1 becomes ff rather than
		  // ffffffff.
		  final String hex = Integer.toHexString(0xff & encoded[i]);
		  // toHexString drops leading zeros, so byte 0x0A comes out as a and is padded to 0a.
		  if (hex.length() == 1) hexString.append('0');
		  hexString.append(hex);
		 }
		 return hexString.toString();
		
	}
	
	/**
	 * Returns epoch milliseconds from the first format that parses, or null for null, blank or
	 * unparsable input. Each attempt uses a new English-locale SimpleDateFormat in the JVM default
	 * time zone. parse accepts a matching prefix and is lenient by default, so text after a match
	 * is ignored.
	 */
	private Long dateToMs(String date) {
		if (date == null || date.isBlank()) return null;
		java.util.Date dt;
		
	    for (String format : DATE_FORMATS) {
	        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
	        try {
	            dt = sdf.parse(date);
	            return dt.getTime();
	        } catch (ParseException e) {
	            // try the next format
	        }
	    }
	    // The warning is logged only after every format has failed.
	    log.warn("Could not parse date: " + date + " with any of the specified formats");
	    return null;
	}

}
