/*
 * Describes a custom SQL discovery source. On top of the username and password held by
 * UserCredential, it stores the database type and name, one optional query text per asset kind,
 * and a link instruction whose three parts appear as separate annotated fields. The FieldInfo
 * indexes 2 to 17 on the getters set the order that Credential.toFields sorts by. The link
 * instruction is created lazily by any of its part setters. copy builds a fresh instruction, while
 * overlaySettingsFrom shares the other credential's instance.
 */
package com.fennerix.discovery.cred;

import com.fennerix.discovery.cred.annotations.CredentialInfo;
import com.fennerix.discovery.cred.annotations.FieldInfo;
import com.fennerix.discovery.cred.annotations.FieldType;
import com.fennerix.discovery.link.CustomServiceLinkInstruction;
import com.fennerix.sql.SQLConnectionDefault;

import java.util.Objects;

/**
 * The credential that specifies a custom SQL database and queries that should be executed
 * on that database.
 */
@CredentialInfo(friendlyName = "Custom SQL Credential")
public class CustomSQLCredential extends UserCredential {
	/**
	 * The type of SQL database we are discovering
	 */
	protected SQLConnectionDefault sqlType;

	/**
	 * The SQL database name to query against.
	 */
	protected String sqlDatabase;

	/**
	 * Each query is optional text kept as given. Null means that asset kind has no query, and
	 * overlaySettingsFrom treats null as empty.
	 */
	protected String computerQuery;
	protected String mobileDeviceQuery;
	protected String physicalSwitchQuery;
	protected String accessPointQuery;
	protected String firewallsQuery;
	protected String displayDeviceQuery;
	protected String routerQuery;
	protected String dockingStationQuery;
	protected String itServiceQuery;
	protected String loadBalancersQuery;
	protected String userAccountQuery;
	
	
	/**
	 * Holds the target service spec id, target tag name and source column name behind the three
	 * link getters and setters below. It stays null until one of those setters or
	 * setLinkInstruction assigns it.
	 */
	protected CustomServiceLinkInstruction linkInstruction;

	/**
	 * Leaves every setting and the link instruction null.
	 */
	public CustomSQLCredential() {
	}

	public CustomSQLCredential(String username, String password, SQLConnectionDefault sqlType, String sqlDatabase,
			String computerQuery, String mobileDeviceQuery, String physicalSwitchQuery, String accessPointQuery,
			String firewallsQuery, String displayDeviceQuery, String routerQuery, String dockingStationQuery,
			String itServiceQuery, String loadBalancersQuery, String userAccountQuery) {
		// Delegates to the full constructor with a null link instruction, so the three link
		// getters return null until a link part is set.
		this(username, password, sqlType, sqlDatabase, computerQuery, mobileDeviceQuery, physicalSwitchQuery,
				accessPointQuery, firewallsQuery, displayDeviceQuery, routerQuery, dockingStationQuery, itServiceQuery,
				loadBalancersQuery, userAccountQuery, null);
	}

	
	public CustomSQLCredential(String username, String password, SQLConnectionDefault sqlType, String sqlDatabase,
			String computerQuery, String mobileDeviceQuery, String physicalSwitchQuery, String accessPointQuery,
			String firewallsQuery, String displayDeviceQuery, String routerQuery, String dockingStationQuery,
			String itServiceQuery, String loadBalancersQuery, String userAccountQuery,
			CustomServiceLinkInstruction linkInstruction) {
		// UserCredential stores the username and password; everything below is assigned by
		// reference as given, with no validation.
		super(username, password);

		this.sqlType = sqlType;
		this.sqlDatabase = sqlDatabase;

		this.computerQuery = computerQuery;
		this.mobileDeviceQuery = mobileDeviceQuery;
		this.physicalSwitchQuery = physicalSwitchQuery;
		this.accessPointQuery = accessPointQuery;
		this.firewallsQuery = firewallsQuery;
		this.displayDeviceQuery = displayDeviceQuery;
		this.routerQuery = routerQuery;
		this.dockingStationQuery = dockingStationQuery;
		this.itServiceQuery = itServiceQuery;
		this.linkInstruction = linkInstruction;
		this.loadBalancersQuery = loadBalancersQuery;
		this.userAccountQuery = userAccountQuery;
	}


	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}

		// Requires the exact same runtime class, so a subclass instance never equals a plain
		// CustomSQLCredential, even with identical settings.
		if ((o == null) || (getClass() != o.getClass())) {
			return false;
		}

		CustomSQLCredential other = (CustomSQLCredential)o;
		// Compares the username, the password and every setting through getters with
		// Objects.equals, so two nulls match; the link instruction is compared as a whole object
		// through its own equals.
		return (Objects.equals(getUsername(), other.getUsername()) && Objects.equals(getPassword(), other.getPassword())
				&& Objects.equals(getSqlType(), other.getSqlType())
				&& Objects.equals(getSqlDatabase(), other.getSqlDatabase())
				&& Objects.equals(getComputerQuery(), other.getComputerQuery())
				&& Objects.equals(getMobileDeviceQuery(), other.getMobileDeviceQuery())
				&& Objects.equals(getPhysicalSwitchQuery(), other.getPhysicalSwitchQuery())
				&& Objects.equals(getAccessPointQuery(), other.getAccessPointQuery())
				&& Objects.equals(getFirewallsQuery(), other.getFirewallsQuery())
				&& Objects.equals(getDisplayDeviceQuery(), other.getDisplayDeviceQuery())
				&& Objects.equals(getRouterQuery(), other.getRouterQuery())
				&& Objects.equals(getDockingStationQuery(), other.getDockingStationQuery())
				&& Objects.equals(getITServiceQuery(), other.getITServiceQuery())
				&& Objects.equals(getLinkInstruction(), other.getLinkInstruction())
				&& Objects.equals(getLoadBalancersQuery(), other.getLoadBalancersQuery())
				&& Objects.equals(getUserAccountQuery(), other.getUserAccountQuery()));
	}

	@Override
	public int hashCode() {
		// Starts from the superclass hash and folds in each setting with the usual 31 multiplier,
		// with null counting as 0.
		int result = super.hashCode();
		result = 31 * result + (getUsername() == null ? 0 : getUsername().hashCode());
		result = 31 * result + (getPassword() == null ? 0 : getPassword().hashCode());
		// sqlType is hashed through its toString text rather than through its own hashCode.
		result = 31 * result + (sqlType == null ? 0 : sqlType.toString().hashCode());
		result = 31 * result + (sqlDatabase == null ? 0 : sqlDatabase.hashCode());

		result = 31 * result + (computerQuery == null ? 0 : computerQuery.hashCode());
		result = 31 * result + (mobileDeviceQuery == null ? 0 : mobileDeviceQuery.hashCode());
		result = 31 * result + (physicalSwitchQuery == null ? 0 : physicalSwitchQuery.hashCode());
		result = 31 * result + (accessPointQuery == null ? 0 : accessPointQuery.hashCode());
		result = 31 * result + (firewallsQuery == null ? 0 : firewallsQuery.hashCode());
		result = 31 * result + (displayDeviceQuery == null ? 0 : displayDeviceQuery.hashCode());
		result = 31 * result + (routerQuery == null ? 0 : routerQuery.hashCode());
		result = 31 * result + (dockingStationQuery == null ? 0 : dockingStationQuery.hashCode());
		result = 31 * result + (itServiceQuery == null ? 0 : itServiceQuery.hashCode());
		// The link instruction adds its own hashCode, and the three link setters change that same
		// object in place.
		result = 31 * result + (linkInstruction == null ? 0 : linkInstruction.hashCode());
		result = 31 * result + (loadBalancersQuery == null ? 0 : loadBalancersQuery.hashCode());
		result = 31 * result + (userAccountQuery == null ? 0 : userAccountQuery.hashCode());

		return result;
	}

	@Override
	public CustomSQLCredential copy() {
		// When a link instruction exists, the copy gets its own instruction holding the same three
		// parts, so setting targetTagName or another link part on one does not show in the other.
		// The copy has no connect info link.
		CustomSQLCredential copy = new CustomSQLCredential(getUsername(), getPassword(), getSqlType(), getSqlDatabase(), getComputerQuery(),
				getMobileDeviceQuery(), getPhysicalSwitchQuery(), getAccessPointQuery(), getFirewallsQuery(),
				getDisplayDeviceQuery(), getRouterQuery(), getDockingStationQuery(), getITServiceQuery(),
				getLoadBalancersQuery(), getUserAccountQuery(), null);
		// Guarded so that a credential without an instruction yields a copy whose instruction
		// stays null, since any of the three setters would otherwise create one holding nulls.
		if (this.linkInstruction != null) {
			copy.setTargetServiceSpecId(getTargetServiceSpecId());
			copy.setTargetTagName(getTargetTagName());
			copy.setSourceColumnName(getSourceColumnName());
		}
		return copy;
	}

	@Override
	public CustomSQLCredential overlaySettingsFrom(Credential credential, boolean onlyIfEmpty) {
		// The superclass overlay runs first for its own settings, and it runs even when the
		// argument is not a CustomSQLCredential.
		super.overlaySettingsFrom(credential, onlyIfEmpty);

		if (credential instanceof CustomSQLCredential) {
			CustomSQLCredential other = (CustomSQLCredential)credential;
			// Every setting follows the same rule. A null in the other credential never
			// overwrites; with onlyIfEmpty false any non-null value replaces ours, and with it
			// true only our nulls are filled. For example, if ours is MYSQL and theirs is another
			// type, true keeps MYSQL and false takes theirs.
			if ((other.sqlType != null) && (!onlyIfEmpty || this.sqlType == null)) {
				this.sqlType = other.sqlType;
			}

			if ((other.sqlDatabase != null) && (!onlyIfEmpty || this.sqlDatabase == null)) {
				this.sqlDatabase = other.sqlDatabase;
			}

			if ((other.computerQuery != null) && (!onlyIfEmpty || this.computerQuery == null)) {
				this.computerQuery = other.computerQuery;
			}
			if ((other.mobileDeviceQuery != null) && (!onlyIfEmpty || this.mobileDeviceQuery == null)) {
				this.mobileDeviceQuery = other.mobileDeviceQuery;
			}
			if ((other.physicalSwitchQuery != null) && (!onlyIfEmpty || this.physicalSwitchQuery == null)) {
				this.physicalSwitchQuery = other.physicalSwitchQuery;
			}
			if ((other.accessPointQuery != null) && (!onlyIfEmpty || this.accessPointQuery == null)) {
				this.accessPointQuery = other.accessPointQuery;
			}
			if ((other.firewallsQuery != null) && (!onlyIfEmpty || this.firewallsQuery == null)) {
				this.firewallsQuery = other.firewallsQuery;
			}
			if ((other.displayDeviceQuery != null) && (!onlyIfEmpty || this.displayDeviceQuery == null)) {
				this.displayDeviceQuery = other.displayDeviceQuery;
			}
			if ((other.routerQuery != null) && (!onlyIfEmpty || this.routerQuery == null)) {
				this.routerQuery = other.routerQuery;
			}
			if ((other.dockingStationQuery != null) && (!onlyIfEmpty || this.dockingStationQuery == null)) {
				this.dockingStationQuery = other.dockingStationQuery;
			}
			if ((other.itServiceQuery != null) && (!onlyIfEmpty || this.itServiceQuery == null)) {
				this.itServiceQuery = other.itServiceQuery;
			}
			if ((other.loadBalancersQuery != null) && (!onlyIfEmpty || this.loadBalancersQuery == null)) {
				this.loadBalancersQuery = other.loadBalancersQuery;
			}
			if ((other.userAccountQuery != null) && (!onlyIfEmpty || this.userAccountQuery == null)) {
				this.userAccountQuery = other.userAccountQuery;
			}

			// The instruction is taken by reference, not rebuilt as in copy, so afterwards both
			// credentials share it and a link setter called on either changes both.
			if ((other.linkInstruction != null) && (!onlyIfEmpty || this.linkInstruction == null)) {
				this.linkInstruction = other.linkInstruction;
			}
		}

		// Returns this; a credential of another type leaves these settings untouched.
		return this;
	}


	/**
	 * The index sets this field's position when toFields sorts by index. defaultValue and the
	 * other attributes are read from the annotation by the field handling, not used by this class.
	 */
	@FieldInfo(index = 2, id = "sqlType", label = "SQL type", type = FieldType.ENUM, defaultValue = "MYSQL")
	public SQLConnectionDefault getSqlType() {
		return sqlType;
	}

	/**
	 * Credential.setFields assigns the sqlType field directly by reflection, so it does not go
	 * through this private setter; the same holds for the other private setters below.
	 */
	@SuppressWarnings("unused")
	private void setSqlType(SQLConnectionDefault sqlType) {
		this.sqlType = sqlType;
	}

	@FieldInfo(index = 3, id = "sqlDatabase", label = "Database name", type = FieldType.STRING, optional = true)
	public String getSqlDatabase() {
		return sqlDatabase;
	}

	@SuppressWarnings("unused")
	private void setSqlDatabase(String sqlDatabase) {
		this.sqlDatabase = sqlDatabase;
	}

    /**
     * Query getters return the stored text unchanged; optional = true marks each as not required
     * in the field metadata.
     */
    @FieldInfo(index = 4, id = "computerQuery", label = "Computer query", type = FieldType.TEXTAREA, optional = true)
	public String getComputerQuery() {
		return computerQuery;
	}

	@SuppressWarnings("unused")
	private void setComputerQuery(String computerQuery) {
		this.computerQuery = computerQuery;
	}

	@FieldInfo(index = 5, id = "mobileDeviceQuery", label = "Mobile device query", type = FieldType.TEXTAREA, optional = true)
	public String getMobileDeviceQuery() {
		return mobileDeviceQuery;
	}

	@SuppressWarnings("unused")
	private void setMobileDeviceQuery(String mobileDeviceQuery) {
		this.mobileDeviceQuery = mobileDeviceQuery;
	}

	@FieldInfo(index = 6, id = "physicalSwitchQuery", label = "Physical switch query", type = FieldType.TEXTAREA, optional = true)
	public String getPhysicalSwitchQuery() {
		return physicalSwitchQuery;
	}

	@SuppressWarnings("unused")
	private void setPhysicalSwitchQuery(String physicalSwitchQuery) {
		this.physicalSwitchQuery = physicalSwitchQuery;
	}

	@FieldInfo(index = 7, id = "accessPointQuery", label = "Access point query", type = FieldType.TEXTAREA, optional = true)
	public String getAccessPointQuery() {
		return accessPointQuery;
	}

	@SuppressWarnings("unused")
	private void setAccessPointQuery(String accessPointQuery) {
		this.accessPointQuery = accessPointQuery;
	}
	
	@FieldInfo(index = 8, id = "firewallsQuery", label = "Firewalls query", type = FieldType.TEXTAREA, optional = true)
	public String getFirewallsQuery() {
		return firewallsQuery;
	}

	@SuppressWarnings("unused")
	private void setFirewallsQuery(String firewallsQuery) {
		this.firewallsQuery = firewallsQuery;
	}

	@FieldInfo(index = 9, id = "displayDeviceQuery", label = "Display device query", type = FieldType.TEXTAREA, optional = true)
	public String getDisplayDeviceQuery() {
		return displayDeviceQuery;
	}

	@SuppressWarnings("unused")
	private void setDisplayDeviceQuery(String displayDeviceQuery) {
		this.displayDeviceQuery = displayDeviceQuery;
	}

	@FieldInfo(index = 10, id = "routerQuery", label = "Router query", placeholder = "Enter Router query (Added as Physical Switch)", type = FieldType.TEXTAREA, optional = true)
	public String getRouterQuery() {
		return routerQuery;
	}

	@SuppressWarnings("unused")
	private void setRouterQuery(String routerQuery) {
		this.routerQuery = routerQuery;
	}

	@FieldInfo(index = 11, id = "dockingStationQuery", label = "Docking station query", type = FieldType.TEXTAREA, optional = true)
	public String getDockingStationQuery() {
		return dockingStationQuery;
	}

	@SuppressWarnings("unused")
	private void setDockingStationQuery(String dockingStationQuery) {
		this.dockingStationQuery = dockingStationQuery;
	}

	@FieldInfo(index = 12, id = "loadBalancersQuery", label = "Load balancers query", type = FieldType.TEXTAREA, optional = true)
	public String getLoadBalancersQuery() {
		return loadBalancersQuery;
	}

	@SuppressWarnings("unused")
	private void setLoadBalancersQuery(String loadBalancersQuery) {
		this.loadBalancersQuery = loadBalancersQuery;
	}

	@FieldInfo(index = 13, id = "userAccountQuery", label = "User Account query", type = FieldType.TEXTAREA, optional = true)
	public String getUserAccountQuery() {
		return userAccountQuery;
	}

	@SuppressWarnings("unused")
	private void setUserAccountQuery(String userAccountQuery) {
		this.userAccountQuery = userAccountQuery;
	}
	
	/**
	 * itServiceQuery is declared before loadBalancersQuery and userAccountQuery but takes index
	 * 14, so toFields lists it after them: the order comes from index, not from declaration order.
	 */
	@FieldInfo(index = 14, id = "itServiceQuery", label = "IT Service query", type = FieldType.TEXTAREA, optional = true)
	public String getITServiceQuery() {
		return itServiceQuery;
	}

	@SuppressWarnings("unused")
	private void setITServiceQuery(String itServiceQuery) {
		this.itServiceQuery = itServiceQuery;
	}
	
	
	
	@FieldInfo(index=15, id = "targetServiceSpecId", label = "Select service section", type = FieldType.SERVICESPEC,
			optional = true)
	public String getTargetServiceSpecId() {
		// Returns null when no instruction exists instead of creating one, so reading a link part
		// never changes equals or hashCode; the other two link getters work the same way.
		if(this.linkInstruction == null){
			return null;
		}
		return this.linkInstruction.getTargetServiceSpecId();
	}

	/**
	 * Creates an instruction with all three parts null on first use, so setting only the spec id
	 * leaves the tag and column null. Even a null argument creates the instruction, after which
	 * getLinkInstruction is no longer null and equals against a credential without one fails.
	 */
	public void setTargetServiceSpecId(String targetServiceSpecId) {
		if(this.linkInstruction == null){
			this.linkInstruction = new CustomServiceLinkInstruction(null, null, null);
		}
		this.linkInstruction.setTargetServiceSpecId(targetServiceSpecId);
	}

	/**
	 * Names targetServiceSpecId as its referenced field id, so the metadata for the tag field
	 * points at the spec id field.
	 */
	@FieldInfo(index=16, id = "targetTagName", label = "Select tag from the asset type", type = FieldType.TAG,
			optional = true, referencedFieldInfoId = "targetServiceSpecId")
	public String getTargetTagName() {
		if(this.linkInstruction == null){
			return null;
		}
		return this.linkInstruction.getTargetTagName();
	}

	/**
	 * Same lazy creation as setTargetServiceSpecId. It changes the instruction in place, which
	 * also reaches any credential that received it through overlaySettingsFrom or
	 * setLinkInstruction.
	 */
	public void setTargetTagName(String targetTagName) {
		if(this.linkInstruction == null){
			this.linkInstruction = new CustomServiceLinkInstruction(null, null, null);
		}
		this.linkInstruction.setTargetTagName(targetTagName);
	}

	@FieldInfo(index=17, id = "sourceColumnName", label = "Select SQL column name", type = FieldType.STRING,
			optional = true)
	public String getSourceColumnName() {
		if(this.linkInstruction == null){
			return null;
		}
		return this.linkInstruction.getSourceColumnName();
	}

	/**
	 * Last of the three lazy setters. copy calls all three in the order spec id, tag, column, and
	 * the first call creates the copy's instruction.
	 */
	public void setSourceColumnName(String sourceColumnName) {
		if(this.linkInstruction == null){
			this.linkInstruction = new CustomServiceLinkInstruction(null, null, null);
		}
		this.linkInstruction.setSourceColumnName(sourceColumnName);
	}
	
	

	/**
	 * Returns the live instruction, not a copy, so changes made through it show in this
	 * credential's link getters, equals and hashCode.
	 */
	public CustomServiceLinkInstruction getLinkInstruction() {
		return linkInstruction;
	}

	/**
	 * Stores the given instance by reference; passing null clears all three link parts at once, so
	 * their getters return null.
	 */
	public void setLinkInstruction(CustomServiceLinkInstruction linkInstruction) {
		this.linkInstruction = linkInstruction;
	}
}
