/*
 * Defines typed settings for discovery integrations, each keyed by a string id that alone decides
 * equality and hashing. A fixed set of shared constants is built when the class loads. Some point
 * at a parent option through an OptionDependency, and each is filed under an OptionDefCategory. A
 * static map, filled after the constants, records which ids count as deprecated for a given
 * platform name. Lookup by id first searches the options a matching PlatformDescriptor supplies,
 * then falls back to the constants, and throws when nothing matches. A definition can be copied
 * with a different default, or turned into an Option holding either its default or a value the
 * caller supplies.
 */
package com.fennerix.discovery;

import com.fennerix.discovery.cred.PlatformDescriptor;
import com.fennerix.discovery.node.manager.DiscoveryNodeManager;
import com.fennerix.discovery.pat.PlatformName;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * No method changes a field after construction; newDefault and newDefaultFromString return new
 * instances instead. T follows the type token, and every constant shown uses Boolean, Integer or
 * String.
 */
public class OptionDef<T> {

	/**
	 * Key for lookup, equality, hashing and the deprecation check. byId returns the first constant
	 * whose id matches, so ids must differ from one another.
	 */
	private final String id;
	/**
	 * Display label only. Several constants share one, such as "Custom Port" for PORT, SNMP_PORT
	 * and SSH_PORT, so it cannot replace the id.
	 */
	private final String name;
	/**
	 * newDefaultFromString branches on this token and converts only to Boolean, Integer or String.
	 */
	private final Class<T> type;
	/**
	 * May be null, as for PORT, SEARCH_BASE_DNS and ROLE; for those, option(T) refuses a null
	 * value.
	 */
	private final T defaultValue;
	/**
	 * Constants built through the four-argument constructor get an empty string here rather than
	 * null.
	 */
	private final String description;
	/**
	 * Null when the option has no parent. Otherwise it wraps the constant this one hangs under,
	 * for example AZURE_INVENTORY_INTUNE for the Intune children.
	 */
	private final OptionDependency optionDependency;
	/**
	 * The shorter constructors fill in INTEGRATION_SETTINGS; only the category-taking constructors
	 * set anything else.
	 */
	private final OptionDefCategory optionDefCategory;

	/**
	 * Has no default, so PORT.option(null) throws IllegalStateException and callers must supply a
	 * port.
	 */
	public final static OptionDef<Integer> PORT = new OptionDef<Integer>("port", "Custom Port", Integer.class, null);
	public final static OptionDef<Boolean> IGNORE_WIN_CLIENT = new OptionDef<Boolean>("ignoreWinClient", "Ignore Clients", Boolean.class, false);
	public final static OptionDef<Boolean> IGNORE_WIN_SERVER = new OptionDef<Boolean>("ignoreWinServer", "Ignore Servers", Boolean.class, false);
	public final static OptionDef<Boolean> IGNORE_USERS_LOCAL = new OptionDef<Boolean>("ignoreLocalUsers", "Ignore local users", Boolean.class, false);
	public final static OptionDef<Boolean> IGNORE_MOBILE_DEVICES = new OptionDef<Boolean>("ignoreMobileDevices", "Ignore Mobile Devices", Boolean.class, true);
	public final static OptionDef<Boolean> IGNORE_MOBILE_DEVICES_INSTALLED_APPLICATIONS = new OptionDef<Boolean>("ignoreMobileDevicesInstalledApplications", "Ignore Mobile Devices Installed Applications", Boolean.class, true);
	public final static OptionDef<Boolean> IGNORE_COMPUTERS_WITHOUT_OS = new OptionDef<Boolean>("ignoreComputersWithoutOS", "Ignore Computers without OS", Boolean.class, true);
	public final static OptionDef<Boolean> IGNORE_CLIENT_SMART_TARGETS = new OptionDef<Boolean>("ignoreClientSmartTargets", "Don’t Create Smart Targets for Clients", Boolean.class, false);
	public static final OptionDef<Boolean> IGNORE_SERVER_SMART_TARGETS = new OptionDef<Boolean>("ignoreServerSmartTargets", "Don’t Create Smart Targets for Servers", Boolean.class, false);

	// MS SQL Scan options
	public final static OptionDef<Integer> MSSQL_PORT = new OptionDef<Integer>("msSqlPort", "Port", Integer.class, 1433);
	public final static OptionDef<Boolean> MSSQL_CONTRIBUTE_OTHER_TARGETS = new OptionDef<Boolean>("msSqlContributeInstances", "Use SQL Server Browser To Find Other Instances", Boolean.class, true);
	/**
	 * The OptionDependency reads MSSQL_PORT, which is declared above. Static fields initialise in
	 * textual order, so naming a constant declared further down would capture null here.
	 */
	public final static OptionDef<Boolean> MSSQL_ENFORCE_PORT = new OptionDef<Boolean>("msSqlEnforcePort", "Only Scan Instances On This Port", Boolean.class, false, "If enabled, instances on other ports will not be scanned with these credentials", new OptionDependency(OptionDef.MSSQL_PORT), OptionDefCategory.INTEGRATION_SETTINGS);
	public final static OptionDef<Boolean> MSSQL_USE_ENCRYPTION = new OptionDef<Boolean>("msSqlUseEncryption", "Use Encryption", Boolean.class, true);
	public final static OptionDef<Boolean> MSSQL_SQL_SERVER_AUTH = new OptionDef<Boolean>("msSqlServerAuth", "Log In Using SQL Server Authentication", Boolean.class, true, "If enabled, vScope will attempt to log in using SQL Server Authentication");
	public final static OptionDef<Boolean> MSSQL_WINDOWS_AUTH = new OptionDef<Boolean>("msSqlWindowsAuth", "Log In Using Windows Authentication", Boolean.class, true, "If enabled, vScope will attempt to log in using Windows Authentication");

	// Nutanix specific options
	public final static OptionDef<Boolean> NUTANIX_CREATE_CLIENT_SMART_TARGETS = new OptionDef<Boolean>("nutanixCreateClientSmartTargets", "Create Smart Targets for Clients", Boolean.class, false);
	/**
	 * Same shape as the client variant above: Boolean, false by default, no description,
	 * INTEGRATION_SETTINGS.
	 */
	public final static OptionDef<Boolean> NUTANIX_CREATE_SERVER_SMART_TARGETS = new OptionDef<Boolean>("nutanixCreateServerSmartTargets", "Create Smart Targets for Servers", Boolean.class, false);
	public final static OptionDef<Integer> NUTANIX_PORT = new OptionDef<Integer>("nutanixPort", "Custom Port", Integer.class, 9440);

	public final static OptionDef<Boolean> WINRM_ENABLED = new OptionDef<Boolean>("winRmEnabled", "Use WinRM", Boolean.class, true);
	public final static OptionDef<Boolean> WINRM_HTTPS = new OptionDef<Boolean>("winRmHTTPS", "WinRM Use HTTPS", Boolean.class, false);
	public final static OptionDef<Boolean> WINRM_IGNORE_IIS = new OptionDef<Boolean>("winRmIgnoreIIS", "Ignore IIS sites and connected certificates", Boolean.class, false);
	/**
	 * The default of 5985 is fixed here and does not change with WINRM_HTTPS; nothing in this
	 * class links the two.
	 */
	public final static OptionDef<Integer> WINRM_PORT = new OptionDef<Integer>("winRmPort", "WinRM Port", Integer.class, 5985);
	public final static OptionDef<Boolean> WINRM_IGNORE_CERTIFICATES_PERSONAL_STORE = new OptionDef<Boolean>("winRMIgnoreCertificatesPersonalStore", "Ignore certificates in personal store", Boolean.class, true);

	/**
	 * String option with a null default, so option(null) throws for it just as for PORT and ROLE.
	 */
	public final static OptionDef<String> SEARCH_BASE_DNS = new OptionDef<String>("searchBaseDns", "Search Base Dn (Limit to subtree)", String.class, null);
	public final static OptionDef<Boolean> IGNORE_DISABLED_USERS = new OptionDef<Boolean>("ignoreDisabledUsers", "Ignore Disabled Users", Boolean.class, false);
	public final static OptionDef<Boolean> IGNORE_DISABLED_COMPUTERS = new OptionDef<Boolean>("ignoreDisabledComputers", "Ignore Disabled Computers", Boolean.class, true);

	/**
	 * Null default; a role must be passed to option(T).
	 */
	public final static OptionDef<String> ROLE = new OptionDef<String>("role", "Connect as role", String.class, null);
	public final static OptionDef<Boolean> IGNORE_EMPTY_SCHEMAS = new OptionDef<Boolean>("ignoreEmptySchemas", "Ignore empty schemas", Boolean.class, false);

	// SNMP
	public final static OptionDef<Boolean> SNMP_USE_WALK = new OptionDef<Boolean>("walk", "Use SNMP Walk", Boolean.class, false);
	/**
	 * The default is non-null, so option(null) passes the null test for this option.
	 */
	public final static OptionDef<String> SNMP_EXTRA_OIDS = new OptionDef<String>("snmpExtraOids", "Extra OIDs", String.class, "", "Enter extra comma separated OIDs that will be read. The OID and all child OIDs will be read and available for 'tags from discovery'. Syntax is either full OID (1.3.6.1.4.1.24681) or an IANA enterprise number (24681, 253, 11) which will be translated into a full OID under 1.3.6.1.4.1");
	public final static OptionDef<Integer> SNMP_PORT = new OptionDef<Integer>("snmpPort", "Custom Port", Integer.class, 161);


	// SSH
	public final static OptionDef<Boolean> TRY_WITHOUT_SUDO = new OptionDef<Boolean>("tryWithoutSudo", "Always try without sudo first", Boolean.class, false, "Try to run command without sudo first. If that fails, attempt sudo", OptionDefCategory.INTEGRATION_SETTINGS);
	/**
	 * Passes an explicit empty description only to reach the constructor that takes a category.
	 * The category it names is the same one the shorter constructors pick.
	 */
	public final static OptionDef<Integer> SSH_PORT = new OptionDef<Integer>("sshPort", "Custom Port", Integer.class, 22, "", OptionDefCategory.INTEGRATION_SETTINGS);
	/**
	 * One of the SSH options filed under INVENTORY_SETTINGS instead of the default category.
	 */
	public final static OptionDef<Boolean> SSH_INVENTORY_LOCAL_USERS = new OptionDef<Boolean>("sshInventoryLocalUsers", "Local Users", Boolean.class, true, "Inventory local users", OptionDefCategory.INVENTORY_SETTINGS);
	public final static OptionDef<Boolean> SSH_INVENTORY_PROCESSES = new OptionDef<Boolean>("sshInventoryProcesses", "Processes", Boolean.class, false, "Inventory running processes", OptionDefCategory.INVENTORY_SETTINGS);

	// SMI-S specific options
	public final static OptionDef<Integer> SMIS_HTTP_PORT = new OptionDef<Integer>("smisHttpPort", "SMI-S HTTP port (0 to disable)", Integer.class, 5988);
	public final static OptionDef<Integer> SMIS_HTTPS_PORT = new OptionDef<Integer>("smisHttpsPort", "SMI-S HTTPS port (0 to disable)", Integer.class, 5989);


	// SCCM specific
	public final static OptionDef<Boolean> IGNORE_WIN_CLIENT_SCCM = new OptionDef<Boolean>("ignoreWinClientSCCM", "Ignore Clients", Boolean.class, false);
	public final static OptionDef<Boolean> IGNORE_WIN_SERVER_SCCM = new OptionDef<Boolean>("ignoreWinServerSCCM", "Ignore Servers", Boolean.class, false);
	public final static OptionDef<Boolean> IGNORE_INSTALLED_APPLICATION = new OptionDef<Boolean>("ignoreInstalledApplication", "Ignore Installed Applications", Boolean.class, false);
	public final static OptionDef<Boolean> IGNORE_USERS = new OptionDef<Boolean>("ignoreUsers", "Ignore Users", Boolean.class, false);
	public final static OptionDef<Boolean> IGNORE_DISKS = new OptionDef<Boolean>("ignoreDisks", "Ignore Disks", Boolean.class, true);
	public final static OptionDef<Boolean> IGNORE_LOCAL_USER_ACCOUNTS = new OptionDef<Boolean>("ignoreLocalUserAccounts", "Ignore Local User Accounts", Boolean.class, false);
	public final static OptionDef<Boolean> IGNORE_COMPUTERS_WITHOUT_CLIENT = new OptionDef<Boolean>("ignoreComputersWithoutClient", "Ignore Computers without Installed SCCM Client ", Boolean.class, true);
	public final static OptionDef<Boolean> IGNORE_DECOMMISSIONED_COMPUTERS = new OptionDef<Boolean>("ignoreDecommissionedComputers", "Ignore Decommissioned Computers ", Boolean.class, true);

	// MS Azure and Intune specific inventory options
	@Deprecated
	public final static OptionDef<Boolean> INVENTORY_AZURE_AD = new OptionDef<Boolean>("inventoryAzureAD", "Azure AD", Boolean.class, true);
	@Deprecated
	public final static OptionDef<Boolean> INVENTORY_INTUNE = new OptionDef<Boolean>("inventoryIntune", "Inventory Intune", Boolean.class, false);
	@Deprecated
	public final static OptionDef<Boolean> IGNORE_STORAGE_ACCOUNTS = new OptionDef<Boolean>("ignoreStorageAccounts", "Ignore Storage Accounts", Boolean.class, true);
	@Deprecated
	public final static OptionDef<Boolean> IGNORE_COSMOS_DBS = new OptionDef<Boolean>("ignoreCosmosDBs", "Ignore Cosmos DBs", Boolean.class, true);
	@Deprecated
	public final static OptionDef<Boolean> IGNORE_SQL_MANAGED_INSTANCES = new OptionDef<Boolean>("ignoreSQLManagedInstances", "Ignore SQL Managed Instances", Boolean.class, true);
	@Deprecated
	public final static OptionDef<Boolean> IGNORE_APP_SERVICES = new OptionDef<Boolean>("ignoreAppServices", "Ignore App Services", Boolean.class, true);
	@Deprecated
	public final static OptionDef<Boolean> INVENTORY_REPORTS = new OptionDef<Boolean>("inventoryReports", "Inventory Reports", Boolean.class, false);

	/**
	 * Parent of the four AZURE_INVENTORY_AZURE_AD_* options that follow; it has no dependency of
	 * its own.
	 */
	public final static OptionDef<Boolean> AZURE_INVENTORY_AZURE_AD = new OptionDef<Boolean>("azureInventoryAzureAD", "Azure AD", Boolean.class, true, "Inventory assets from Azure AD", OptionDefCategory.INVENTORY_SETTINGS);
	public final static OptionDef<Boolean> AZURE_INVENTORY_AZURE_AD_REPORTS = new OptionDef<Boolean>("azureInventoryAzureAdReports", "Reports", Boolean.class, true, "Reports from Azure AD", new OptionDependency(OptionDef.AZURE_INVENTORY_AZURE_AD), OptionDefCategory.INVENTORY_SETTINGS);
	public final static OptionDef<Boolean> AZURE_INVENTORY_AZURE_AD_MOBILE_DEVICES = new OptionDef<Boolean>("azureInventoryAzureAdMobileDevices", "Mobile Devices", Boolean.class, true, "Mobile devices from Azure AD", new OptionDependency(OptionDef.AZURE_INVENTORY_AZURE_AD), OptionDefCategory.INVENTORY_SETTINGS);
	public final static OptionDef<Boolean> AZURE_INVENTORY_AZURE_AD_CLIENTS = new OptionDef<Boolean>("azureInventoryAzureAdClients", "Clients", Boolean.class, true, "Clients from Azure AD", new OptionDependency(OptionDef.AZURE_INVENTORY_AZURE_AD), OptionDefCategory.INVENTORY_SETTINGS);
	public final static OptionDef<Boolean> AZURE_INVENTORY_AZURE_AD_SERVERS = new OptionDef<Boolean>("azureInventoryAzureAdServers", "Servers", Boolean.class, true, "Servers from Azure AD", new OptionDependency(OptionDef.AZURE_INVENTORY_AZURE_AD), OptionDefCategory.INVENTORY_SETTINGS);
	/**
	 * Parent of the two Intune options below, which reference it through OptionDependency.
	 */
	public final static OptionDef<Boolean> AZURE_INVENTORY_INTUNE = new OptionDef<Boolean>("azureInventoryIntune", "Intune", Boolean.class, true, "Inventory assets from Intune", OptionDefCategory.INVENTORY_SETTINGS);
	public final static OptionDef<Boolean> AZURE_INVENTORY_INTUNE_MOBILE_DEVICES = new OptionDef<Boolean>("azureInventoryIntuneMobileDevices", "Mobile Devices", Boolean.class, true, "Mobile devices from Microsoft Intune", new OptionDependency(OptionDef.AZURE_INVENTORY_INTUNE), OptionDefCategory.INVENTORY_SETTINGS);
	public final static OptionDef<Boolean> AZURE_INVENTORY_INTUNE_DISCOVERED_APPS = new OptionDef<Boolean>("azureInventoryIntuneDiscoveredApps", "Discovered Apps", Boolean.class, true, "Discovered Applications from Microsoft Intune", new OptionDependency(OptionDef.AZURE_INVENTORY_INTUNE), OptionDefCategory.INVENTORY_SETTINGS);
	public final static OptionDef<Boolean> AZURE_INVENTORY_MICROSOFT_DEFENDER = new OptionDef<Boolean>("azureInventoryMicrosoftDefender", "Microsoft 365 Defender", Boolean.class, true, "Inventory assets from Microsoft 365 Defender", OptionDefCategory.INVENTORY_SETTINGS);
	public final static OptionDef<Boolean> AZURE_INVENTORY_MICROSOFT_DEFENDER_ENDPOINT = new OptionDef<Boolean>("azureInventoryMicrosoftDefenderEndpoint", "Endpoint", Boolean.class, true, "Inventory assets from Microsoft 365 Defender Endpoint", new OptionDependency(OptionDef.AZURE_INVENTORY_MICROSOFT_DEFENDER), OptionDefCategory.INVENTORY_SETTINGS);
	/**
	 * Two-level chain: this depends on the Endpoint option, which depends on
	 * AZURE_INVENTORY_MICROSOFT_DEFENDER. Both must already be initialised above, or the
	 * dependency holds null.
	 */
	public final static OptionDef<Boolean> AZURE_INVENTORY_MICROSOFT_DEFENDER_ENDPOINT_SOFTWARES = new OptionDef<Boolean>("azureInventoryMicrosoftDefenderEndpointSoftwares", "Software", Boolean.class, true, "Inventory software from Microsoft 365 Defender Endpoint", new OptionDependency(OptionDef.AZURE_INVENTORY_MICROSOFT_DEFENDER_ENDPOINT), OptionDefCategory.INVENTORY_SETTINGS);
	public final static OptionDef<Boolean> AZURE_INVENTORY_MICROSOFT_DEFENDER_ENDPOINT_MOBILE_DEVICES = new OptionDef<Boolean>("azureInventoryMicrosoftDefenderEndpointMobileDevices", "Mobile Devices", Boolean.class, true, "Inventory mobile devices from Microsoft 365 Defender Endpoint", new OptionDependency(OptionDef.AZURE_INVENTORY_MICROSOFT_DEFENDER_ENDPOINT), OptionDefCategory.INVENTORY_SETTINGS);
	/**
	 * Parent of the seven resource options below, from storage accounts through app registrations.
	 */
	public final static OptionDef<Boolean> AZURE_INVENTORY_AZURE_RESOURCES = new OptionDef<Boolean>("azureInventoryAzureResources", "Azure Resources", Boolean.class, true, "Inventory assets from Azure Resources", OptionDefCategory.INVENTORY_SETTINGS);
	public final static OptionDef<Boolean> AZURE_INVENTORY_STORAGE_ACCOUNTS = new OptionDef<Boolean>("azureInventoryStorageAccounts", "Storage Accounts", Boolean.class, true, "Inventory Storage Accounts", new OptionDependency(OptionDef.AZURE_INVENTORY_AZURE_RESOURCES), OptionDefCategory.INVENTORY_SETTINGS);
	public final static OptionDef<Boolean> AZURE_INVENTORY_COSMOS_DBS = new OptionDef<Boolean>("azureInventoryCosmosDBs", "Cosmos DBs", Boolean.class, true, "Inventory Cosmos DBs", new OptionDependency(OptionDef.AZURE_INVENTORY_AZURE_RESOURCES), OptionDefCategory.INVENTORY_SETTINGS);
	public final static OptionDef<Boolean> AZURE_INVENTORY_SQL_MANAGED_INSTANCES = new OptionDef<Boolean>("azureInventorySQLManagedInstances", "SQL Managed Instances", Boolean.class, true, "Inventory SQL Managed Instances", new OptionDependency(OptionDef.AZURE_INVENTORY_AZURE_RESOURCES), OptionDefCategory.INVENTORY_SETTINGS);
	public final static OptionDef<Boolean> AZURE_INVENTORY_APP_SERVICES = new OptionDef<Boolean>("azureInventoryAppServices", "App Services", Boolean.class, true, "Inventory App Services", new OptionDependency(OptionDef.AZURE_INVENTORY_AZURE_RESOURCES), OptionDefCategory.INVENTORY_SETTINGS);
	public final static OptionDef<Boolean> AZURE_INVENTORY_VIRTUAL_MACHINES = new OptionDef<Boolean>("azureInventoryVirtualMachines", "Virtual Machines", Boolean.class, true, "Inventory Virtual Machines", new OptionDependency(OptionDef.AZURE_INVENTORY_AZURE_RESOURCES), OptionDefCategory.INVENTORY_SETTINGS);
	public final static OptionDef<Boolean> AZURE_INVENTORY_AZURE_APP_REGISTRATIONS = new OptionDef<Boolean>("azureInventoryAzureAppRegistrations", "App Registrations", Boolean.class, true, "Inventory App Registrations", new OptionDependency(OptionDef.AZURE_INVENTORY_AZURE_RESOURCES), OptionDefCategory.INVENTORY_SETTINGS);

	public final static OptionDef<Boolean> USE_HTTPS = new OptionDef<Boolean>("useHTTPS", "Use HTTPS", Boolean.class, true);
	public final static OptionDef<Boolean> SOFT_REMOVE_IT_SERVICES = new OptionDef<Boolean>("softRemoveITServices", "Soft Removal of IT Services No Longer Inventoried", Boolean.class, false);

	/**
	 * Parent of the option on the next line, so it must stay declared before it.
	 */
	public final static OptionDef<Boolean> GSUITE_INVENTORY_MOBILE_DEVICES = new OptionDef<Boolean>("gsuiteInventoryMobileDevices", "Mobile Devices", Boolean.class, true, "Inventory mobile devices", OptionDefCategory.INVENTORY_SETTINGS);
	public final static OptionDef<Boolean> GSUITE_INVENTORY_DEPROVISIONED_MOBILE_DEVICES = new OptionDef<Boolean>("gsuiteInventoryDeprovisonedMobileDevices", "Deprovisoned Mobile Devices", Boolean.class, true, "Inventory deprovisoned mobile devices", new OptionDependency(OptionDef.GSUITE_INVENTORY_MOBILE_DEVICES), OptionDefCategory.INVENTORY_SETTINGS);
	/**
	 * Parent of GSUITE_INVENTORY_DEPROVISIONED_CHROMEBOOKS, declared just below for the same
	 * ordering reason.
	 */
	public final static OptionDef<Boolean> GSUITE_INVENTORY_CHROMEBOOKS = new OptionDef<Boolean>("gsuiteInventoryChromebooks", "Chromebooks", Boolean.class, true, "Inventory chromebooks", OptionDefCategory.INVENTORY_SETTINGS);
	public final static OptionDef<Boolean> GSUITE_INVENTORY_DEPROVISIONED_CHROMEBOOKS = new OptionDef<Boolean>("gsuiteInventoryDeprovisonedChromebooks", "Deprovisoned Chromebooks", Boolean.class, true, "Inventory deprovisoned chromebooks", new OptionDependency(OptionDef.GSUITE_INVENTORY_CHROMEBOOKS), OptionDefCategory.INVENTORY_SETTINGS);

	/**
	 * Maps a platform name to the option ids that platform treats as deprecated. It is wrapped
	 * unmodifiable once filled, so nothing can change it afterwards.
	 */
	private static final Map<String, List<String>> deprecatedOptions;

	static {
		// Filled in a static block because it reads ids of the constants above. Being placed after
		// them in the text means they are already initialised when it runs.
		Map<String, List<String>> modifiableMap = new HashMap<>();
		// The only entry: for SCCM the general IGNORE_WIN_CLIENT and IGNORE_WIN_SERVER ids are
		// listed, while the _SCCM variants are not.
		modifiableMap.put(PlatformName.SCCM.getPlatformName(), Arrays.asList(IGNORE_WIN_CLIENT.getId(), IGNORE_WIN_SERVER.getId()));

		deprecatedOptions = Collections.unmodifiableMap(modifiableMap);
	}

	/**
	 * Compares id with each constant's id in turn and returns the first match. The cast is
	 * unchecked, so the caller's T is taken as given: requesting OptionDef<Integer> for "walk"
	 * compiles and only fails with ClassCastException once a value is read as Integer. A new
	 * constant needs a matching branch here, or lookups by its id throw.
	 */
	@SuppressWarnings("unchecked")
	public static <T> OptionDef<T> byId(String id)
	{
		// equals is called on the constant's id rather than on the argument. A null id therefore
		// fails every test instead of throwing NullPointerException, and ends at the final throw.
		if (PORT.getId().equals(id))
			return (OptionDef<T>)PORT;
		if (IGNORE_WIN_CLIENT.getId().equals(id))
			return (OptionDef<T>)IGNORE_WIN_CLIENT;
		if (IGNORE_WIN_SERVER.getId().equals(id))
			return (OptionDef<T>)IGNORE_WIN_SERVER;
		if (IGNORE_USERS_LOCAL.getId().equals(id))
			return (OptionDef<T>)IGNORE_USERS_LOCAL;
		if (WINRM_IGNORE_CERTIFICATES_PERSONAL_STORE.getId().equals(id))
			return (OptionDef<T>)WINRM_IGNORE_CERTIFICATES_PERSONAL_STORE;
		if (WINRM_ENABLED.getId().equals(id))
			return (OptionDef<T>)WINRM_ENABLED;
		if (WINRM_HTTPS.getId().equals(id))
			return (OptionDef<T>)WINRM_HTTPS;
		if (WINRM_IGNORE_IIS.getId().equals(id))
			return (OptionDef<T>)WINRM_IGNORE_IIS;
		if (WINRM_PORT.getId().equals(id))
			return (OptionDef<T>)WINRM_PORT;
		if (SEARCH_BASE_DNS.getId().equals(id))
			return (OptionDef<T>)SEARCH_BASE_DNS;
		if (IGNORE_DISABLED_USERS.getId().equals(id))
			return (OptionDef<T>)IGNORE_DISABLED_USERS;
		if (IGNORE_DISABLED_COMPUTERS.getId().equals(id))
			return (OptionDef<T>)IGNORE_DISABLED_COMPUTERS;
		if (ROLE.getId().equals(id))
			return (OptionDef<T>)ROLE;
		if (IGNORE_EMPTY_SCHEMAS.getId().equals(id))
			return (OptionDef<T>)IGNORE_EMPTY_SCHEMAS;
		if (TRY_WITHOUT_SUDO.getId().equals(id))
			return (OptionDef<T>)TRY_WITHOUT_SUDO;
		if (SMIS_HTTP_PORT.getId().equals(id))
			return (OptionDef<T>)SMIS_HTTP_PORT;
		if (SMIS_HTTPS_PORT.getId().equals(id))
			return (OptionDef<T>)SMIS_HTTPS_PORT;
		if (IGNORE_INSTALLED_APPLICATION.getId().equals(id))
			return (OptionDef<T>)IGNORE_INSTALLED_APPLICATION;
		if (IGNORE_USERS.getId().equals(id))
			return (OptionDef<T>)IGNORE_USERS;
		if (IGNORE_DISKS.getId().equals(id))
			return (OptionDef<T>)IGNORE_DISKS;
		if (IGNORE_MOBILE_DEVICES.getId().equals(id))
			return (OptionDef<T>)IGNORE_MOBILE_DEVICES;
		if (IGNORE_MOBILE_DEVICES_INSTALLED_APPLICATIONS.getId().equals(id))
			return (OptionDef<T>)IGNORE_MOBILE_DEVICES_INSTALLED_APPLICATIONS;
		if (USE_HTTPS.getId().equals(id))
			return (OptionDef<T>)USE_HTTPS;
		if (IGNORE_LOCAL_USER_ACCOUNTS.getId().equals(id))
			return (OptionDef<T>)IGNORE_LOCAL_USER_ACCOUNTS;
		if (IGNORE_CLIENT_SMART_TARGETS.getId().equals(id))
			return (OptionDef<T>)IGNORE_CLIENT_SMART_TARGETS;
		if (IGNORE_SERVER_SMART_TARGETS.getId().equals(id))
			return (OptionDef<T>)IGNORE_SERVER_SMART_TARGETS;
		if (IGNORE_COMPUTERS_WITHOUT_OS.getId().equals(id))
			return (OptionDef<T>)IGNORE_COMPUTERS_WITHOUT_OS;
		if (IGNORE_COMPUTERS_WITHOUT_CLIENT.getId().equals(id))
			return (OptionDef<T>)IGNORE_COMPUTERS_WITHOUT_CLIENT;
		if (IGNORE_DECOMMISSIONED_COMPUTERS.getId().equals(id))
			return (OptionDef<T>)IGNORE_DECOMMISSIONED_COMPUTERS;
		if (IGNORE_WIN_CLIENT_SCCM.getId().equals(id))
			return (OptionDef<T>)IGNORE_WIN_CLIENT_SCCM;
		if (IGNORE_WIN_SERVER_SCCM.getId().equals(id))
			return (OptionDef<T>)IGNORE_WIN_SERVER_SCCM;
		if (SOFT_REMOVE_IT_SERVICES.getId().equals(id))
			return (OptionDef<T>)SOFT_REMOVE_IT_SERVICES;

		if (NUTANIX_CREATE_CLIENT_SMART_TARGETS.getId().equals(id))
			return (OptionDef<T>)NUTANIX_CREATE_CLIENT_SMART_TARGETS;
		if (NUTANIX_CREATE_SERVER_SMART_TARGETS.getId().equals(id))
			return (OptionDef<T>)NUTANIX_CREATE_SERVER_SMART_TARGETS;
		if (NUTANIX_PORT.getId().equals(id))
			return (OptionDef<T>)NUTANIX_PORT;

		if (AZURE_INVENTORY_AZURE_AD.getId().equals(id))
			return (OptionDef<T>)AZURE_INVENTORY_AZURE_AD;
		if (AZURE_INVENTORY_AZURE_AD_REPORTS.getId().equals(id))
			return (OptionDef<T>)AZURE_INVENTORY_AZURE_AD_REPORTS;
		if (AZURE_INVENTORY_AZURE_AD_MOBILE_DEVICES.getId().equals(id))
			return (OptionDef<T>)AZURE_INVENTORY_AZURE_AD_MOBILE_DEVICES;
		if (AZURE_INVENTORY_AZURE_AD_CLIENTS.getId().equals(id))
			return (OptionDef<T>)AZURE_INVENTORY_AZURE_AD_CLIENTS;
		if (AZURE_INVENTORY_AZURE_AD_SERVERS.getId().equals(id))
			return (OptionDef<T>)AZURE_INVENTORY_AZURE_AD_SERVERS;
		if (AZURE_INVENTORY_INTUNE.getId().equals(id))
			return (OptionDef<T>)AZURE_INVENTORY_INTUNE;
		if (AZURE_INVENTORY_INTUNE_MOBILE_DEVICES.getId().equals(id))
			return (OptionDef<T>)AZURE_INVENTORY_INTUNE_MOBILE_DEVICES;
		if (AZURE_INVENTORY_INTUNE_DISCOVERED_APPS.getId().equals(id))
			return (OptionDef<T>)AZURE_INVENTORY_INTUNE_DISCOVERED_APPS;
		if (AZURE_INVENTORY_AZURE_RESOURCES.getId().equals(id))
			return (OptionDef<T>)AZURE_INVENTORY_AZURE_RESOURCES;
		if (AZURE_INVENTORY_STORAGE_ACCOUNTS.getId().equals(id))
			return (OptionDef<T>)AZURE_INVENTORY_STORAGE_ACCOUNTS;
		if (AZURE_INVENTORY_COSMOS_DBS.getId().equals(id))
			return (OptionDef<T>)AZURE_INVENTORY_COSMOS_DBS;
		if (AZURE_INVENTORY_SQL_MANAGED_INSTANCES.getId().equals(id))
			return (OptionDef<T>)AZURE_INVENTORY_SQL_MANAGED_INSTANCES;
		if (AZURE_INVENTORY_APP_SERVICES.getId().equals(id))
			return (OptionDef<T>)AZURE_INVENTORY_APP_SERVICES;
		if (AZURE_INVENTORY_VIRTUAL_MACHINES.getId().equals(id))
			return (OptionDef<T>)AZURE_INVENTORY_VIRTUAL_MACHINES;
		if (AZURE_INVENTORY_MICROSOFT_DEFENDER.getId().equals(id))
			return (OptionDef<T>)AZURE_INVENTORY_MICROSOFT_DEFENDER;
		if (AZURE_INVENTORY_MICROSOFT_DEFENDER_ENDPOINT.getId().equals(id))
			return (OptionDef<T>)AZURE_INVENTORY_MICROSOFT_DEFENDER_ENDPOINT;
		if (AZURE_INVENTORY_MICROSOFT_DEFENDER_ENDPOINT_SOFTWARES.getId().equals(id))
			return (OptionDef<T>)AZURE_INVENTORY_MICROSOFT_DEFENDER_ENDPOINT_SOFTWARES;
		if (AZURE_INVENTORY_MICROSOFT_DEFENDER_ENDPOINT_MOBILE_DEVICES.getId().equals(id))
			return (OptionDef<T>)AZURE_INVENTORY_MICROSOFT_DEFENDER_ENDPOINT_MOBILE_DEVICES;
		if (AZURE_INVENTORY_AZURE_APP_REGISTRATIONS.getId().equals(id))
			return (OptionDef<T>)AZURE_INVENTORY_AZURE_APP_REGISTRATIONS;

		if (GSUITE_INVENTORY_MOBILE_DEVICES.getId().equals(id))
			return (OptionDef<T>)GSUITE_INVENTORY_MOBILE_DEVICES;
		if (GSUITE_INVENTORY_DEPROVISIONED_MOBILE_DEVICES.getId().equals(id))
			return (OptionDef<T>)GSUITE_INVENTORY_DEPROVISIONED_MOBILE_DEVICES;
		if (GSUITE_INVENTORY_CHROMEBOOKS.getId().equals(id))
			return (OptionDef<T>)GSUITE_INVENTORY_CHROMEBOOKS;
		if (GSUITE_INVENTORY_DEPROVISIONED_CHROMEBOOKS.getId().equals(id))
			return (OptionDef<T>)GSUITE_INVENTORY_DEPROVISIONED_CHROMEBOOKS;

		// MS-SQL
		if (MSSQL_CONTRIBUTE_OTHER_TARGETS.getId().equals(id))
			return (OptionDef<T>)MSSQL_CONTRIBUTE_OTHER_TARGETS;
		if (MSSQL_ENFORCE_PORT.getId().equals(id))
			return (OptionDef<T>)MSSQL_ENFORCE_PORT;
		if (MSSQL_PORT.getId().equals(id))
			return (OptionDef<T>)MSSQL_PORT;
		if (MSSQL_USE_ENCRYPTION.getId().equals(id))
			return (OptionDef<T>)MSSQL_USE_ENCRYPTION;
		if (MSSQL_SQL_SERVER_AUTH.getId().equals(id))
			return (OptionDef<T>)MSSQL_SQL_SERVER_AUTH;
		if (MSSQL_WINDOWS_AUTH.getId().equals(id))
			return (OptionDef<T>)MSSQL_WINDOWS_AUTH;

		if (SSH_PORT.getId().equals(id))
			return (OptionDef<T>)SSH_PORT;
		if (SSH_INVENTORY_LOCAL_USERS.getId().equals(id))
			return (OptionDef<T>)SSH_INVENTORY_LOCAL_USERS;
		if (SSH_INVENTORY_PROCESSES.getId().equals(id))
			return (OptionDef<T>)SSH_INVENTORY_PROCESSES;

		if (SNMP_USE_WALK.getId().equals(id))
			return (OptionDef<T>)SNMP_USE_WALK;
		if (SNMP_EXTRA_OIDS.getId().equals(id))
			return (OptionDef<T>)SNMP_EXTRA_OIDS;
		if (SNMP_PORT.getId().equals(id))
			return (OptionDef<T>)SNMP_PORT;

		// deprecated options

		if (IGNORE_STORAGE_ACCOUNTS.getId().equals(id))
			return (OptionDef<T>)IGNORE_STORAGE_ACCOUNTS;
		if (IGNORE_APP_SERVICES.getId().equals(id))
			return (OptionDef<T>)IGNORE_APP_SERVICES;
		if (IGNORE_SQL_MANAGED_INSTANCES.getId().equals(id))
			return (OptionDef<T>)IGNORE_SQL_MANAGED_INSTANCES;
		if (IGNORE_COSMOS_DBS.getId().equals(id))
			return (OptionDef<T>)IGNORE_COSMOS_DBS;

		// Deprecated constants still resolve by id; without these branches, byId would throw
		// IllegalArgumentException for their ids.
		if (INVENTORY_INTUNE.getId().equals(id))
			return (OptionDef<T>)INVENTORY_INTUNE;
		if (INVENTORY_REPORTS.getId().equals(id))
			return (OptionDef<T>)INVENTORY_REPORTS;
		if (INVENTORY_AZURE_AD.getId().equals(id))
			return (OptionDef<T>)INVENTORY_AZURE_AD;

		// Reached for any id not matched above, including null; with a null id the message reads
		// "No option definition with id: null".
		throw new IllegalArgumentException("No option definition with id: " + id);
	}

	/**
	 * Looks first among the options of the PlatformDescriptor whose name equals platformName. A
	 * platform option sharing an id with a constant therefore wins over the constant. When nothing
	 * matches there, it falls back to byId(id), which throws for unknown ids. The cast here is
	 * unchecked, as in byId(id). A null platformName matches no descriptor and goes straight to
	 * the constants.
	 */
	@SuppressWarnings("unchecked")
	public static <T> OptionDef<T> byId(DiscoveryNodeManager dnm, String platformName, String id)
	{
		// check for platform option defs
		for (PlatformDescriptor pd : dnm.getSupportedPlatforms())
			if (pd.getPlatformName().equals(platformName)) {
				// A descriptor may return null options. That case is skipped and the search moves
				// on to the constants.
				if (pd.getOptions() != null)
					for (OptionDef<?> od : pd.getOptions())
						if (od.getId().equals(id))
							return (OptionDef<T>)od;
				// Stops after the first descriptor with a matching name, even if it held no such
				// option, so a later descriptor with the same name is never searched.
				break;
			}

		// otherwise check standard option defs
		return byId(id);
	}

	/**
	 * Package-private, like the other constructors, so only code in this package creates
	 * definitions. Delegates with an empty description, which in turn leads to no dependency and
	 * the INTEGRATION_SETTINGS category.
	 */
	OptionDef(String id, String name, Class<T> type, T defaultValue)
	{
		this(id, name, type, defaultValue, "");
	}

	/**
	 * Adds a description but still sets no dependency and uses INTEGRATION_SETTINGS;
	 * MSSQL_SQL_SERVER_AUTH is built this way.
	 */
	OptionDef(String id, String name, Class<T> type, T defaultValue, String description)
	{
		this(id, name, type, defaultValue, description, null, OptionDefCategory.INTEGRATION_SETTINGS);
	}

	/**
	 * For options that need a category but no parent, such as SSH_INVENTORY_PROCESSES or
	 * AZURE_INVENTORY_INTUNE.
	 */
	OptionDef(String id, String name, Class<T> type, T defaultValue, String description, OptionDefCategory optionDefCategory)
	{
		this(id, name, type, defaultValue, description, null, optionDefCategory);
	}

	/**
	 * Every other constructor ends here. Arguments are stored as given with no null checks, so a
	 * null id would fail only later, in hashCode or equals.
	 */
	OptionDef(String id, String name, Class<T> type, T defaultValue, String description, OptionDependency optionDependency, OptionDefCategory optionDefCategory)
	{
		this.id = id;
		this.name = name;
		this.type = type;
		this.defaultValue = defaultValue;
		this.description = description;
		this.optionDependency = optionDependency;
		this.optionDefCategory = optionDefCategory;
	}

	/**
	 * This is the value byId, equals, hashCode and isDeprecated compare against.
	 */
	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public Class<T> getType()
	{
		return type;
	}

	/**
	 * Returns null for PORT, SEARCH_BASE_DNS and ROLE.
	 */
	public T getDefaultValue()
	{
		return defaultValue;
	}

	/**
	 * Create a new OptionDef instance with same id, name and type, but new default value
	 */
	public OptionDef<T> newDefault(T defaultValue)
	{
		// Copies every other field, dependency and category included. Because equality uses only
		// the id, the copy equals the original and replaces it as a key in a set or map. For
		// example, MSSQL_PORT.newDefault(1434) prints as OptionDef[msSqlPort=1434] and still
		// equals MSSQL_PORT.
		return new OptionDef<T>(id, name, type, defaultValue, description, optionDependency, optionDefCategory);
	}

	/**
	 * Create new OptionDef where the default is taken from passed string instead of the default one
	 */
	public OptionDef<T> newDefaultFromString(String defaultValue)
	{
		// Boolean.valueOf gives true only for "true" in any letter case; "yes", "1" or null all
		// give false.
		if (type == Boolean.class)
			return new OptionDef<T>(id, name, type, (T)Boolean.valueOf(defaultValue), description, optionDependency, optionDefCategory);
		// Integer.valueOf turns "5986" into 5986. It throws NumberFormatException for text with
		// spaces, an empty string or null, so no copy is made.
		if (type == Integer.class)
			return new OptionDef<T>(id, name, type, (T)Integer.valueOf(defaultValue), description, optionDependency, optionDefCategory);
		// Strings are kept exactly as passed, null included.
		if (type == String.class)
			return new OptionDef<T>(id, name, type, (T)defaultValue, description, optionDependency, optionDefCategory);
		// Reached only for a type token other than the three handled above; every constant in this
		// class uses one of those three.
		throw new RuntimeException("No support for converting string to " + type.getName());
	}

	/**
	 * Get an option object with this definition and using the default value
	 */
	public Option<T> option() throws IllegalStateException
	{
		// Hands over this definition's default unchanged and does no null test of its own. For
		// PORT, SEARCH_BASE_DNS or ROLE, the Option is therefore built with null.
		return new Option<T>(this, defaultValue);
	}

	/**
	 * Get an option object with this definition and set value
	 *
	 * @param value Either a new value or null to use the default value
	 *
	 * @throws IllegalStateException If both passed value and the default value is null
	 */
	public Option<T> option(T value)
	{
		// Throws only when neither argument nor default can supply a value.
		// MSSQL_PORT.option(null) goes through because its default 1433 exists, while
		// PORT.option(null) throws.
		if (value == null && defaultValue == null)
			throw new IllegalStateException("Can not instantiate option with no default value");
		// The value is passed on as given; a null here reaches the Option even when a default
		// exists.
		return new Option<T>(this, value);
	}

	@Override
	public int hashCode()
	{
		// Hash from the id alone, matching equals, so definitions that differ only in default
		// share a hash.
		return id.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		// Any OptionDef with the same id is equal, whatever its type, name, default or category. A
		// null argument fails instanceof and gives false.
		if (obj instanceof OptionDef<?>)
			return id.equals(((OptionDef<?>)obj).id);
		return false;
	}

	@Override
	public String toString()
	{
		// For example, WINRM_PORT prints as OptionDef[winRmPort=5985] and PORT as
		// OptionDef[port=null].
		return getClass().getSimpleName() + "[" + id + "=" + defaultValue + "]";
	}

	/**
	 * Fetches the platform's list and checks it for the option's id. A platform with no entry, or
	 * a null platform name, gives false because HashMap.get returns null. For example, the SCCM
	 * name with IGNORE_WIN_CLIENT gives true, with IGNORE_WIN_CLIENT_SCCM false, and any other
	 * platform with IGNORE_WIN_CLIENT false.
	 */
	public static boolean isDeprecated(String platformName, OptionDef<?> option) {
		List<String> options = deprecatedOptions.get(platformName);
		// option.getId() runs only when the platform has a list, so a null option throws
		// NullPointerException only in that case.
		if (options != null && options.contains(option.getId())) {
			return true;
		}
		return false;
	}

	/**
	 * Null for options without a parent; callers need to check before following it.
	 */
	public OptionDependency getOptionDependency() {
		return optionDependency;
	}

	/**
	 * An empty string, not null, for constants built without a description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Non-null for every constant shown, since the shorter constructors supply
	 * INTEGRATION_SETTINGS.
	 */
	public OptionDefCategory getOptionDefCategory() {
		return optionDefCategory;
	}
}
