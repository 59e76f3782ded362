/*
 * Builds network endpoints for computer systems from three SCCM SQL views: per-system IP
 * addresses, per-system MAC addresses and network adapter configuration rows. process reads each
 * view from the cache. processIP, processMAC and processNetworkAdapter file each valid row under
 * its resource ID in instance maps and add that ID to a shared set. bindNetworkAdapters then walks
 * the set and creates LANEndpoint and IPProtocolEndpoint elements linked to the matching
 * ComputerSystem. Binding compares across all three maps, so all three tables must be indexed
 * before it runs.
 */
package com.fennerix.discovery.probe.sccm.querysets;

import com.fennerix.cim.network.protocolendpoints.IPProtocolEndpoint;
import com.fennerix.cim.network.protocolendpoints.LANEndpoint;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.sccm.ResultTable;
import com.fennerix.discovery.probe.sccm.ResultTableRow;
import com.fennerix.discovery.probe.sccm.SccmCache;
import com.fennerix.discovery.probe.sccm.SccmProcessor;
import com.fennerix.discovery.probe.sccm.sqlresponse.SCCMSqlRowNetworkAdapterConfiguration;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;
import com.fennerix.validation.ip.IPAddressValidator;
import com.fennerix.validation.mac.MACAddressValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class QuerySetNetworkAdapters extends QuerySet {

	private static volatile Logger log = LoggerFactory.getLogger(QuerySetNetworkAdapters.class);

	private final String databaseName;
	private final SccmProcessor sccmProcessor;
	/**
	 * Both validators are fetched once here, though some checks further down call the static get()
	 * again.
	 */
	MACAddressValidator macValidator;
	IPAddressValidator ipValidator;

	// Contains RA_System IP Addresses
	private HashMap<String, ArrayList<String>> systemIPAddresses;
	/**
	 * Keyed by resource ID string; each list keeps MACs in row order and keeps duplicates.
	 */
	private HashMap<String, ArrayList<String>> systemMACAddresses;

	// Contains GS_Network_adapter_configuration information
	private HashMap<String, ArrayList<SCCMSqlRowNetworkAdapterConfiguration>> networkAdapters;
	/**
	 * Every resource ID that had at least one accepted row in any of the three views;
	 * bindNetworkAdapters visits exactly these IDs.
	 */
	private HashSet<String> allResourceIds;

	/**
	 * Each view gets three strings: the cache key, the table label and the SELECT text; process
	 * looks tables up by key and query, and getQueries hands out all three.
	 */
	private final String SCCMv_GS_NETWORK_ADAPTER_CONFIGURATION;
	private final String tablev_GS_NETWORK_ADAPTER_CONFIGURATION;
	private final String queryv_GS_NETWORK_ADAPTER_CONFIGURATION;
	private final String SCCMv_RA_System_IPAddresses;
	private final String tablev_RA_System_IPAddresses;
	private final String queryv_RA_System_IPAddresses;
	private final String SCCMv_RA_System_MACAddresses;
	private final String tablev_RA_System_MACAddresses;
	private final String queryv_RA_System_MACAddresses;

	/**
	 * With databaseName "CM", the IP view's key becomes "CM.SCCMv_RA_System_IPAddresses" and its
	 * query "SELECT * FROM [CM].[dbo].[v_RA_System_IPAddresses]".
	 */
	public QuerySetNetworkAdapters(SccmProcessor sccmProcessor, String databaseName) {
		this.databaseName = databaseName;
		this.sccmProcessor = sccmProcessor;

		this.macValidator = MACAddressValidator.get();
		this.ipValidator = IPAddressValidator.get();

		this.systemIPAddresses = new HashMap<>();
		this.systemMACAddresses = new HashMap<>();
		this.networkAdapters = new HashMap<>();
		this.allResourceIds = new HashSet<>();

		SCCMv_GS_NETWORK_ADAPTER_CONFIGURATION = databaseName + ".SCCMv_GS_NETWORK_ADAPTER_CONFIGURATION";
		tablev_GS_NETWORK_ADAPTER_CONFIGURATION = "[" + databaseName + "][dbo].[v_GS_NETWORK_ADAPTER_CONFIGURATION]";
		queryv_GS_NETWORK_ADAPTER_CONFIGURATION = "SELECT * FROM [" + databaseName
				+ "].[dbo].[v_GS_NETWORK_ADAPTER_CONFIGURATION]";
		SCCMv_RA_System_IPAddresses = databaseName + ".SCCMv_RA_System_IPAddresses";
		tablev_RA_System_IPAddresses = "[" + databaseName + "][dbo].[v_RA_System_IPAddresses]";
		queryv_RA_System_IPAddresses = "SELECT * FROM [" + databaseName + "].[dbo].[v_RA_System_IPAddresses]";
		SCCMv_RA_System_MACAddresses = databaseName + ".SCCMv_RA_System_MACAddresses";
		tablev_RA_System_MACAddresses = "[" + databaseName + "][dbo].[v_RA_System_MACAddresses]";
		queryv_RA_System_MACAddresses = "SELECT * FROM [" + databaseName + "].[dbo].[v_RA_System_MACAddresses]";
	}

	/**
	 * Appends each valid address to its system's list; a null table is treated as empty.
	 */
	private void processIP(ResultTable resultTableSystemIP) {
		if (resultTableSystemIP != null) {
			for (ResultTableRow row : resultTableSystemIP.getRows()) {
				// ResourceID arrives as an Integer and becomes its decimal string, so it matches
				// adapter resource IDs and the computer-system lookup key.
				String resourceId = ((Integer) row.getObject("ResourceID")).toString();
				String ipAddress = (String) row.getObject("IP_Addresses0");

				if (resourceId != null && !resourceId.equals("") && ipAddress != null && !ipAddress.trim().equals("")
						&& this.ipValidator.isValidAddressIP(ipAddress)) {
					if (this.systemIPAddresses.containsKey(resourceId)) {
						this.systemIPAddresses.get(resourceId).add(ipAddress);
					} else {
						this.systemIPAddresses.put(resourceId, new ArrayList<>(Arrays.asList(ipAddress)));
					}
					this.allResourceIds.add(resourceId);
				}
			}
		}
	}

	/**
	 * Same indexing as processIP, but for MACs; blank checks here do not trim first.
	 */
	private void processMAC(ResultTable resultTableSystemMAC) {
		if (resultTableSystemMAC != null) {
			for (ResultTableRow row : resultTableSystemMAC.getRows()) {
				String resourceId = ((Integer) row.getObject("ResourceID")).toString();
				String macAddress = (String) row.getObject("MAC_Addresses0");

				if (resourceId != null && !resourceId.equals("") && macAddress != null && !macAddress.equals("")
						&& MACAddressValidator.get().isValidMAC(macAddress)) {
					if (this.systemMACAddresses.containsKey(resourceId)) {
						this.systemMACAddresses.get(resourceId).add(macAddress);
					} else {
						this.systemMACAddresses.put(resourceId, new ArrayList<>(Arrays.asList(macAddress)));
					}
					this.allResourceIds.add(resourceId);
				}
			}
		}
	}

	/**
	 * Adapter rows without a valid, non-empty MAC are dropped, so any IPs they carry can only
	 * reappear through the system IP view.
	 */
	private void processNetworkAdapter(ResultTable resultTableNetworkAdapter) {
		if (resultTableNetworkAdapter != null) {
			for (ResultTableRow row : resultTableNetworkAdapter.getRows()) {
				SCCMSqlRowNetworkAdapterConfiguration adapter = new SCCMSqlRowNetworkAdapterConfiguration(row);
				String resourceID = adapter.getResourceID();

				if (resourceID != null && !resourceID.equals("") && adapter.getMACAddress() != null
						&& !adapter.getMACAddress().equals("") && macValidator.isValidMAC(adapter.getMACAddress())) {
					if (this.networkAdapters.get(resourceID) != null) {
						this.networkAdapters.get(resourceID).add(adapter);
					} else {
						this.networkAdapters.put(resourceID,
								new ArrayList<>(Arrays.asList(adapter)));
					}

					this.allResourceIds.add(resourceID);
				}
			}
		}
	}

	/**
	 * For each resource ID, builds one LANEndpoint per distinct MAC, then placeholder endpoints
	 * for system IPs that no adapter row carried; resource IDs with no known ComputerSystem are
	 * skipped.
	 */
	private void bindNetworkAdapters(CachingModelInstanceImpl impl) {
		for (String resourceId : this.allResourceIds) {
			// Lookup key is database plus resource ID, e.g. "CM.16777220".
			ComputerSystem computerSystem = this.sccmProcessor
					.getComputerSystem(this.databaseName + "." + resourceId);
			if (computerSystem != null) {
				// Instance IDs are prefixed with the BIOS serial when present; otherwise with
				// distinguished name plus SID, each "" when missing.
				String serialNumber = (String) computerSystem.getCustomAttribute("biosSerialNumber");
				String dn = (computerSystem.getCustomAttribute("sccmdistinguishedname") == null ? "" : (String) computerSystem.getCustomAttribute("sccmdistinguishedname"));
				String sid =  (computerSystem.getCustomAttribute("sccmsid") == null ? "" : (String) computerSystem.getCustomAttribute("sccmsid"));
				// Keyed by trimmed MAC; when two adapters share a MAC, the later row replaces the
				// earlier one.
				Map<String, SCCMSqlRowNetworkAdapterConfiguration> resourceMACs = new HashMap<>();
				List<String> extraIPs = new ArrayList<>();
				List<String> extraMACs = new ArrayList<>();
				List<String> unmatchedIPs = new ArrayList<>();

				if (this.networkAdapters.get(resourceId) != null) {
					for (SCCMSqlRowNetworkAdapterConfiguration adapter : this.networkAdapters.get(resourceId)) {
						if (adapter.getMACAddress() != null && !adapter.getMACAddress().isEmpty()) {
							resourceMACs.put(adapter.getMACAddress().trim(), adapter);
						}
					}
				}

				// MACs the system view reports but no adapter row covers; these get endpoints
				// without adapter details.
				if (this.systemMACAddresses.get(resourceId) != null) {
					extraMACs = new ArrayList<>();
					for (String mac : this.systemMACAddresses.get(resourceId)) {
						mac = mac.trim();
						if (!resourceMACs.containsKey(mac)) {
							extraMACs.add(mac);
						}
					}
				}

				Iterator<String> resourceMacIterator = resourceMACs.keySet().iterator();
				Iterator<String> extraMacIterator = extraMACs.iterator();

				// Each pass takes one adapter MAC until those run out, then one extra MAC.
				while (resourceMacIterator.hasNext() || extraMacIterator.hasNext()) {
					String instanceId = null, mac = null;
					SCCMSqlRowNetworkAdapterConfiguration adapter = null;

					if (resourceMacIterator.hasNext()) {
						mac = resourceMacIterator.next();
						adapter = resourceMACs.get(mac);

						if (serialNumber != null) {
							// Serial "ABC", resource "42", index 3 and MAC "00:11:22:33:44:55"
							// give "ABC.SCCMNetworkAdapter42.NetworkIndex300:11:22:33:44:55".
							instanceId = serialNumber + ".SCCMNetworkAdapter" + resourceId + "." + "NetworkIndex"
									+ adapter.getIndex() + mac;
						} else {
							instanceId = dn + sid + ".SCCMNetworkAdapter" + resourceId + "." + "NetworkIndex"
									+ adapter.getIndex() + mac;
						}
					} else if (extraMacIterator.hasNext()) {
						mac = extraMacIterator.next();

						if (serialNumber != null) {
							instanceId = serialNumber + ".SCCMNetworkAdapter" + resourceId + mac;
						} else {
							instanceId = dn + sid + ".SCCMNetworkAdapter" + resourceId + mac;
						}
					}

					// When an endpoint with this ID already exists, the whole step, including its
					// IPs, is skipped, so repeated IDs do not create duplicates.
					LANEndpoint od = impl.getElement(LANEndpoint.class, instanceId);
					if (od == null) {
						if (adapter != null) {
							od = this.createLANEndpoint(instanceId, mac, impl, computerSystem, adapter);
						} else if (this.systemMACAddresses.get(resourceId) != null) {
							od = this.createLANEndpoint(instanceId, mac, impl, computerSystem);
						}

						List<String> ipAddresses = new ArrayList<>();
						if (adapter != null && adapter.getIPAddresses() != null && !adapter.getIPAddresses().isEmpty()) {
							// The adapter's IPAddresses column is comma separated; entries are
							// trimmed and only valid addresses kept. Despite its name, extraIPs
							// collects every IP already placed on an adapter.
							ipAddresses = Arrays.asList(adapter.getIPAddresses().split(",")).stream()
								.map(item -> item.trim()).filter(item -> this.ipValidator.isValidAddressIP(item))
								.collect(Collectors.toList());
							extraIPs.addAll(ipAddresses);
						}

						// For extra MACs the list stays empty, so no IP endpoints are created.
						this.createIPProtocolEndpoints(instanceId, ipAddresses, impl, od);
					}
				}

				// System-view IPs are matched by exact string against the adapter IPs; the rest
				// count as unmatched.
				if (this.systemIPAddresses.get(resourceId) != null) {
					for (String ip : this.systemIPAddresses.get(resourceId)) {
						if (!extraIPs.contains(ip)) {
							unmatchedIPs.add(ip);
						}
					}
				}

				if (!unmatchedIPs.isEmpty()) {
					for (String ip : unmatchedIPs) {
						String instanceId = null;
						String placeholderId = null;

						if (serialNumber != null) {
							instanceId = "PlaceHolderElement" + serialNumber + ".SCCMNetworkAdapter." + resourceId + "."
									+ ip;
							placeholderId = "ConnectedWithPlaceholder" + serialNumber + ".SCCMIPProtocol." + resourceId;
						} else {
							instanceId = "PlaceHolderElement" + dn + sid + ".SCCMNetworkAdapter." + resourceId + "."
									+ ip;
							placeholderId = "ConnectedWithPlaceholder" + dn + sid + ".SCCMIPProtocol." + resourceId;
						}

						LANEndpoint od = impl.getElement(LANEndpoint.class, instanceId);
						if (od == null) {
							od = this.createLANEndpoint(instanceId, null, impl, computerSystem);
						}

						this.createIPProtocolEndpoints(placeholderId, Arrays.asList(ip), impl, od);
					}
				}
			}
		}
	}

	/**
	 * Order matters: the three tables are indexed first, because binding reads all three maps. Any
	 * exception stops the remaining steps and is logged, not rethrown, leaving whatever elements
	 * were already created.
	 */
	@Override
	public void process(CachingModelInstanceImpl impl, SccmCache cache, ProbeLogger logger) {
		try {
			ResultTable resultTableSystemIP = cache.getTableFromCacheAndDrop(SCCMv_RA_System_IPAddresses,
					queryv_RA_System_IPAddresses);
			this.processIP(resultTableSystemIP);

			ResultTable resultTableSystemMAC = cache.getTableFromCacheAndDrop(SCCMv_RA_System_MACAddresses,
					queryv_RA_System_MACAddresses);
			this.processMAC(resultTableSystemMAC);

			ResultTable resultTableNetworkAdapter = cache.getTableFromCacheAndDrop(SCCMv_GS_NETWORK_ADAPTER_CONFIGURATION,
					queryv_GS_NETWORK_ADAPTER_CONFIGURATION);
			this.processNetworkAdapter(resultTableNetworkAdapter);

			this.bindNetworkAdapters(impl);

			logger.info("Successfully parsed Network Adapters");
		} catch (Exception warn) {
			logger.info("Failed to parse Network Adapters");
			log.warn("Failed to parse Network Adapters", warn);
		}
	}

	/**
	 * The first argument of each Query equals the cache key that process later reads.
	 */
	@Override
	public List<Query> getQueries() {
		List<Query> queryList = new ArrayList<>();
		queryList.add(new Query(SCCMv_GS_NETWORK_ADAPTER_CONFIGURATION, tablev_GS_NETWORK_ADAPTER_CONFIGURATION,
				queryv_GS_NETWORK_ADAPTER_CONFIGURATION));
		queryList.add(new Query(SCCMv_RA_System_IPAddresses, tablev_RA_System_IPAddresses,
				queryv_RA_System_IPAddresses));
		queryList.add(new Query(SCCMv_RA_System_MACAddresses, tablev_RA_System_MACAddresses,
				queryv_RA_System_MACAddresses));
		return queryList;
	}

	/**
	 * Returns null when instanceId is null; mac is null for placeholder endpoints. The endpoint is
	 * linked to the system as a hosted access point.
	 */
	private LANEndpoint createLANEndpoint(String instanceId, String mac, CachingModelInstanceImpl impl,
			ComputerSystem computerSystem) {
		
		if (instanceId != null) {
			LANEndpoint lanendpoint = new LANEndpoint(impl);
			lanendpoint.setElementName("Win32_NetworkAdapter");
			lanendpoint.setInstanceID(instanceId);

			if (mac != null) {
				lanendpoint.setMACAddress(mac);
			}

			if (computerSystem != null) {
				computerSystem.assocAddHostedAccessPointDependent(lanendpoint);
			}
			
			return lanendpoint;
		} else {
			return null;
		}
	}

	/**
	 * Adds DHCP details, subnets and gateways from the adapter row to the base endpoint.
	 */
	private LANEndpoint createLANEndpoint(String instanceId, String mac, CachingModelInstanceImpl impl,
			ComputerSystem computerSystem, SCCMSqlRowNetworkAdapterConfiguration adapter) {
		LANEndpoint lanendpoint = createLANEndpoint(instanceId, mac, impl, computerSystem);

		if (lanendpoint != null && adapter != null) {
			lanendpoint.setCustomAttribute("dhcpServer", adapter.getDhcpServer());
			lanendpoint.setCustomAttribute("dhcpEnabled", adapter.getDHPCEnabled());
			
			if (adapter.getIPSubnets() != null) {
				List<String> ipSubnets = new ArrayList<>();
				
				for (String subnet : adapter.getIPSubnets().split(",")) {
					if (IPAddressValidator.get().isValidAddressIP(subnet.trim())) {
						ipSubnets.add(subnet.trim());
					} else if (isNumeric(subnet)) {
						ipSubnets.add('/' + subnet.trim());
					}
				}
				
				lanendpoint.setCustomAttribute("ipSubNets", ipSubnets);
			}
			
			if (adapter.getDefaultIPGateway() != null) {
				List<String> defaultIPGateway = new ArrayList<>();
				// Gateway entries are trimmed but not validated.
				for (String gateway : adapter.getDefaultIPGateway().split(",")) {
					defaultIPGateway.add(gateway.trim());
				}
				lanendpoint.setCustomAttribute("defaultIPGateway", defaultIPGateway);
			}
		}

		return lanendpoint;
	}

	/**
	 * Creates or reuses one IP endpoint per IPv4 or IPv6 string with ID instanceId plus "." plus
	 * the IP; other strings are skipped. Returns an empty list when lanendpoint is null. Reused
	 * endpoints are not bound again.
	 */
	private List<IPProtocolEndpoint> createIPProtocolEndpoints(String instanceId, final List<String> ips,
			CachingModelInstanceImpl impl, LANEndpoint lanendpoint) {
		List<IPProtocolEndpoint> ipprotocolendpointList = new ArrayList<>();
		List<String> subnets = new ArrayList<>();
		
		if (lanendpoint != null) {
			if (lanendpoint.getCustomAttribute("ipSubNets") != null && lanendpoint.getCustomAttribute("ipSubNets") instanceof Iterable<?>) {
				for (Object o : (Iterable<?>) lanendpoint.getCustomAttribute("ipSubNets")) {
					if (o instanceof String) {
						subnets.add((String) o);
					}
				}
			}
			
			for (int i = 0; i < ips.size(); i++) {
				String ip = ips.get(i);
				if (IPAddressValidator.get().isValidAddressIPv4(ip)) {
					IPProtocolEndpoint ipprotocolendpoint = impl.getElement(IPProtocolEndpoint.class, instanceId + "." + ip);
					if (ipprotocolendpoint == null) {
						ipprotocolendpoint = new IPProtocolEndpoint(impl);
						ipprotocolendpoint.setInstanceID(instanceId + "." + ip);
						ipprotocolendpoint.setIPv4Address(ip);
						ipprotocolendpoint.setProperty("elementLabel", "IPv4");
						// Masks are set only when the two list counts are equal, since a count
						// mismatch makes the positional pairing unreliable.
						if (ips.size() == subnets.size() && IPAddressValidator.get().isValidAddressIPv4(subnets.get(i).trim())) {
							ipprotocolendpoint.setSubnetMask(subnets.get(i).trim());
						}
						ipprotocolendpoint.assocAddBindsToLANEndpointAntecedent(lanendpoint);
					}
					
					ipprotocolendpointList.add(ipprotocolendpoint);
				} else if (IPAddressValidator.get().isValidAddressIPv6(ip)) {
					IPProtocolEndpoint ipprotocolendpoint = impl.getElement(IPProtocolEndpoint.class, instanceId + "." + ip);
					if (ipprotocolendpoint == null) {
						ipprotocolendpoint = new IPProtocolEndpoint(impl);
						ipprotocolendpoint.setInstanceID(instanceId + "." + ip);
						ipprotocolendpoint.setIPv6Address(ip);
						ipprotocolendpoint.setProperty("elementLabel", "IPv6");
						ipprotocolendpoint.assocAddBindsToLANEndpointAntecedent(lanendpoint);
					}
					
					ipprotocolendpointList.add(ipprotocolendpoint);
				}
			}
			
			// Reports only a count mismatch with some subnets present; having no subnets at all is
			// silent.
			if (ips.size() != subnets.size() && !subnets.isEmpty()) {
				log.debug("Skipped populating subnet masks");
			}
		}
		
		return ipprotocolendpointList;
	}
}
