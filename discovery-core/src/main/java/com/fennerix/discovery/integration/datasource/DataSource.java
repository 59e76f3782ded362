/*
 * Immutable data source record holding an inline credential, an optional platform, an inventory
 * schedule and an optional id of a separately stored data source credential. Each setter-style
 * method returns a new copy with one value changed, and equality rests on the numeric id alone.
 * applyDataSourceCredentials resolves that id against a supplied map and merges the data source
 * credential into the inline credential, dropping the reference when it is missing or unsuitable.
 */
package com.fennerix.discovery.integration.datasource;

import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.EncryptedCredentialV2;
import com.fennerix.discovery.cred.datasource.DataSourceCredential;
import com.fennerix.discovery.cred.datasource.DataSourceException;
import com.fennerix.discovery.cred.datasource.EncryptedDataSourceCredential;
import com.fennerix.discovery.integration.datasource.inventory.InventorySchedule;
import com.fennerix.discovery.scope.GenericCredentialEntry;
import com.fennerix.discovery.scope.PlatformEntry;
import com.fennerix.logging.LoggerFactory;

import java.util.Map;
import java.util.Objects;

public class DataSource implements GenericCredentialEntry  {
	
	private final long id;
	private final String identifier;
	private final String description;
	private final long created;
	private final Credential credential;
	private final boolean enabled;
	private final PlatformEntry platform;
	/**
	 * Id looked up in the map given to applyDataSourceCredentials; null means no credential is
	 * referenced.
	 */
	private final Long dataSourceCredential;
	private final boolean usePlatformTargets;
	/**
	 * May be null; getSchedule substitutes daily.
	 */
	private final InventorySchedule schedule;
	
	
	/**
	 * Creation time is set to now; the data source is not enabled and has no identifier, platform,
	 * data source credential or schedule.
	 */
	public DataSource(long id, Credential credential ) {
		this(id, System.currentTimeMillis(), credential, null, null, false, null, null, false, null);
	}
	
	protected DataSource(long id, 
			long created, 
			Credential credential, 
			String identifier, 
			String description,
			boolean enabled,
			PlatformEntry platform,
			Long dataSourceCredential,
			boolean usePlatformTargets,
			InventorySchedule schedule) {
		this.id=id;
		this.identifier=identifier;
		this.created=created;
		this.credential=credential;
		this.description=description;
		this.enabled=enabled;
		this.platform=platform;
		this.dataSourceCredential=dataSourceCredential;
		this.usePlatformTargets=usePlatformTargets;
		this.schedule=schedule;
		
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public Credential getCredential() {
		return credential;
	}
	
	public String getDescription() {
		return description;
	}
	public long getCreated() {
		return created;
	}
	
	
	public String getIdentifier() {
		return identifier;
	}
	
	
	public Long getDataSourceCredential() {
		return dataSourceCredential;
	}
	
	public boolean enabled() {
		return enabled;
	}
	
	
	public PlatformEntry getPlatform() {
		return platform;
	}

	public boolean usePlatformTargets() {
		return usePlatformTargets;
	}


	public InventorySchedule getSchedule() {
		return schedule != null ? schedule : InventorySchedule.daily;
	}

	/**
	 * Matches only this data source's own platform, by exact, case-sensitive name; a null argument
	 * or no platform gives null.
	 */
	@Override
	public PlatformEntry getPlatform(String platform) {
		//Platform does not perform recursive search
		if(this.platform != null && this.platform.getName().equals(platform)) return this.platform;
		else return null;
	}
	
	
	
	/**
	 * Package-private, so only code in this package can make a copy with a different id.
	 */
	DataSource id(long id) {
		return new DataSource(id, this.created, this.credential, this.identifier, this.description, this.enabled, 
				this.platform, this.dataSourceCredential, this.usePlatformTargets, this.schedule);
	}
	
	/**
	 * Like each copy method here, this leaves the receiver unchanged, so callers must keep the
	 * returned value.
	 */
	public DataSource credential(Credential credential) {
		return new DataSource(this.id, this.created, credential, this.identifier, this.description, this.enabled, 
				this.platform, this.dataSourceCredential, this.usePlatformTargets, this.schedule);
	}
	
	public DataSource description(String description) {
		return new DataSource(this.id, this.created, this.credential, this.identifier, description, this.enabled, 
				this.platform, this.dataSourceCredential, this.usePlatformTargets, this.schedule);
	}
	
	public DataSource identifier( String identifier ) {
		return new DataSource(this.id, this.created, this.credential, identifier, this.description, this.enabled, 
				this.platform, this.dataSourceCredential, this.usePlatformTargets, this.schedule);
	}
	
	public DataSource enabled( boolean enabled ) {
		return new DataSource(this.id, this.created, this.credential, this.identifier, this.description, enabled, 
				this.platform, this.dataSourceCredential, this.usePlatformTargets, this.schedule);
	}
	
	
	
	public DataSource platform( PlatformEntry platform ) {
		return new DataSource(this.id, this.created, this.credential, this.identifier, this.description, this.enabled, 
				platform, this.dataSourceCredential, this.usePlatformTargets, this.schedule);
	}
	
	public DataSource dataSourceCredential( Long dataSourceCredential ) {
		return new DataSource(this.id, this.created, this.credential, this.identifier, this.description, this.enabled, 
				this.platform, dataSourceCredential, this.usePlatformTargets, this.schedule);
	}
	
	public DataSource usePlatformTargets( boolean usePlatformTargets ) {
		return new DataSource(this.id, this.created, this.credential, this.identifier, this.description, this.enabled, 
				this.platform, this.dataSourceCredential, usePlatformTargets, this.schedule);
	}
	
	
	
	public DataSource schedule( InventorySchedule schedule ) {
		return new DataSource(this.id, this.created, this.credential, this.identifier, this.description, this.enabled, 
				this.platform, this.dataSourceCredential, this.usePlatformTargets, schedule);
	}
	


	@Override
	public int hashCode() {
		// Hash and equality use only the id, so two copies that differ in credential or
		// description are equal as map keys or set members.
		return Objects.hash(this.id);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison means a subclass instance never equals a plain DataSource with
		// the same id.
		if (getClass() != obj.getClass())
			return false;
		DataSource other = (DataSource) obj;
		if(this.id == other.id) return true;
		else return false;
	}




	/**
	 * Applies the data source credentials to the underlying credential.
	 * @param dscs the available data source credentials by id
	 * @return this data source, or a copy with the applied credential or without an unusable reference
	 */

	public DataSource applyDataSourceCredentials(Map<Long, DataSourceCredential> dscs) {
		//Check we're valid
		if(dataSourceCredential == null) return this;
		
		
		// Starts as the inline credential and is replaced by the result of applying dsc, if that
		// succeeds.
		Credential c = this.credential;
		
		DataSourceCredential dsc = dscs.get(this.dataSourceCredential);
		
		//No need to apply any data source credentials if it is encrypted
		if(c instanceof EncryptedCredentialV2 || dsc instanceof EncryptedDataSourceCredential) {
			// Encrypted data cannot be merged, so the reference is kept, unlike in the invalid and
			// missing cases below.
			return this;
		} 
		
		if(dsc != null) {
			//Check for validity
			if(!dsc.isValidFor(this.credential)) {
				// An incompatible credential clears the reference in the returned copy and leaves
				// the inline credential as it is.
				LoggerFactory.getLogger(this.getClass()).warn("Data Source Credential " + this.dataSourceCredential + " (" + dsc + ") not valid for the credential " + this.credential + " (" + this.credential.getClass() + ")");
				//remove the reference (for now)
				return dataSourceCredential(null);
			}
			
			try {
				// A failure is only logged; c keeps the inline credential, so the check below
				// returns this with the reference intact.
				c = dsc.apply(c);

			} catch (DataSourceException e) {
				LoggerFactory.getLogger(this.getClass()).warn("Data Source Credential " + this.dataSourceCredential + " could not be applied", e);
			}

			// A copy is made only when the credential's equals reports a change. If apply modified
			// the same object and returned it, this is returned and already holds the change. The
			// reference is kept either way.
			if(!Objects.equals(c, this.credential)) return credential(c);
			else return this;

		} else {
			//Reference is not found. 
			LoggerFactory.getLogger(this.getClass()).warn("Data Source Credential " + this.dataSourceCredential + " referenced but not available");
			// A dangling id is cleared in the returned copy; for example, id 7 absent from dscs
			// gives a copy whose getDataSourceCredential is null.
			return dataSourceCredential(null);
		}
	}
	
}
