/*
 * Holds two static tables keyed by migration level and platform name. The first holds option
 * migrations, which move an older option definition to a newer one and may invert its Boolean
 * value. The second holds option definitions that were added to a platform at a given level. Both
 * lookups return the entries whose level is above the caller's stored level and whose platform
 * name equals the platform entry's name, so a stored level of CURRENT_MIGRATION_LEVEL selects
 * none. migrate finds the first matching migration for an option by definition id and converts the
 * option's value through it, or returns null when none matches.
 */
package com.fennerix.discovery.scope;

import com.fennerix.discovery.Option;
import com.fennerix.discovery.OptionDef;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * The migration help class to make sure that option declarations can be migrated which add, remove or change option definitions.
 *
 */
public class OptionMigrations {

	/**
	 * Equals the highest level used in either table below; a level at or above it makes both
	 * filters select nothing, because they keep only entries with a strictly greater level.
	 */
	public final static long CURRENT_MIGRATION_LEVEL = 14;
	
	/**
	 * Compared with PlatformEntry.getName() by exact, case-sensitive String.equals, so these must
	 * match platform names verbatim.
	 */
	private static final String PLATFORM_AZURE_RM = "Azure RM";
	private static final String PLATFORM_G_SUITE = "G Suite";
	private static final String PLATFORM_MSSQL = "MS SQL";
	private static final String PLATFORM_SSH = "SSH";
	private static final String PLATFORM_SNMP = "SNMP";
	
	/**
	 * Filled once in the static block and only read afterwards; list order decides which migration
	 * wins when several on the same platform share an old definition id.
	 */
	private final static List<OptionMigration<?>> optionMigrations = new ArrayList<OptionMigration<?>>();
	
	static {
		// negateOld is true for the IGNORE_* to *_INVENTORY_* pairs, so an old ignore value of
		// true becomes an inventory value of false; the INVENTORY_* to *_INVENTORY_* pairs keep
		// the value as is.
		optionMigrations.add(new OptionMigration<>(1, PLATFORM_AZURE_RM,
				OptionDef.IGNORE_STORAGE_ACCOUNTS.newDefault(true),
				OptionDef.AZURE_INVENTORY_STORAGE_ACCOUNTS, true));
		
		optionMigrations.add(new OptionMigration<>(1, PLATFORM_AZURE_RM,
				OptionDef.IGNORE_COSMOS_DBS.newDefault(true),
				OptionDef.AZURE_INVENTORY_COSMOS_DBS, true));
		
		optionMigrations.add(new OptionMigration<>(1, PLATFORM_AZURE_RM,
				OptionDef.IGNORE_SQL_MANAGED_INSTANCES.newDefault(true),
				OptionDef.AZURE_INVENTORY_SQL_MANAGED_INSTANCES, true));
		
		optionMigrations.add(new OptionMigration<>(1, PLATFORM_AZURE_RM,
				OptionDef.IGNORE_APP_SERVICES.newDefault(true),
				OptionDef.AZURE_INVENTORY_APP_SERVICES, true));

		optionMigrations.add(new OptionMigration<>(1, PLATFORM_AZURE_RM, 
				OptionDef.INVENTORY_AZURE_AD.newDefault(true), 
				OptionDef.AZURE_INVENTORY_AZURE_AD, false));
		
		optionMigrations.add(new OptionMigration<>(1, PLATFORM_AZURE_RM,
				OptionDef.INVENTORY_INTUNE.newDefault(false),
				OptionDef.AZURE_INVENTORY_INTUNE, false));
		
		optionMigrations.add(new OptionMigration<>(1, PLATFORM_AZURE_RM,
				OptionDef.IGNORE_MOBILE_DEVICES.newDefault(true),
				OptionDef.AZURE_INVENTORY_INTUNE_MOBILE_DEVICES, true));
		
		optionMigrations.add(new OptionMigration<>(1, PLATFORM_AZURE_RM,
				OptionDef.INVENTORY_REPORTS.newDefault(false),
				OptionDef.AZURE_INVENTORY_AZURE_AD_REPORTS, false));
		
		optionMigrations.add(new OptionMigration<>(6, PLATFORM_G_SUITE,
				OptionDef.IGNORE_MOBILE_DEVICES.newDefault(true),
				OptionDef.GSUITE_INVENTORY_MOBILE_DEVICES, true));
		
		// PORT is migrated separately for MS SQL, SSH and SNMP; the platform name filter sends
		// each port value to the definition of its own platform.
		optionMigrations.add(new OptionMigration<>(8, PLATFORM_MSSQL,
				OptionDef.PORT.newDefault(1433),
				OptionDef.MSSQL_PORT, false));
		
		optionMigrations.add(new OptionMigration<>(8, PLATFORM_SSH,
				OptionDef.PORT.newDefault(22),
				OptionDef.SSH_PORT, false));
		
		// Unlike most entries, the old definition here is used without newDefault.
		optionMigrations.add(new OptionMigration<>(8, PLATFORM_SSH,
				OptionDef.IGNORE_USERS_LOCAL, 
				OptionDef.SSH_INVENTORY_LOCAL_USERS, true));
		
		optionMigrations.add(new OptionMigration<>(14, PLATFORM_SNMP,
				OptionDef.PORT.newDefault(161),
				OptionDef.SNMP_PORT, false));
		
	}
	
	/**
	 * Option definitions tied to the level at which they appeared for a platform; entries need not
	 * be in level order, since lookup filters the whole list rather than scanning it in order.
	 */
	private final static List<ExistingCredentialOptionDef> existingCredentialOptions = new ArrayList<>();
	
	static {
		existingCredentialOptions.add(new ExistingCredentialOptionDef(2, PLATFORM_AZURE_RM,
				OptionDef.AZURE_INVENTORY_MICROSOFT_DEFENDER.newDefault(false)));
		
		existingCredentialOptions.add(new ExistingCredentialOptionDef(2, PLATFORM_AZURE_RM,
				OptionDef.AZURE_INVENTORY_MICROSOFT_DEFENDER_ENDPOINT.newDefault(true)));
		
		existingCredentialOptions.add(new ExistingCredentialOptionDef(2, PLATFORM_AZURE_RM,
				OptionDef.AZURE_INVENTORY_MICROSOFT_DEFENDER_ENDPOINT_SOFTWARES.newDefault(true)));
		
		existingCredentialOptions.add(new ExistingCredentialOptionDef(3, PLATFORM_AZURE_RM,
				OptionDef.AZURE_INVENTORY_AZURE_RESOURCES.newDefault(true)));
		
		existingCredentialOptions.add(new ExistingCredentialOptionDef(3, PLATFORM_AZURE_RM,
				OptionDef.AZURE_INVENTORY_VIRTUAL_MACHINES.newDefault(true)));
		
		existingCredentialOptions.add(new ExistingCredentialOptionDef(4, PLATFORM_AZURE_RM,
				OptionDef.AZURE_INVENTORY_MICROSOFT_DEFENDER_ENDPOINT_MOBILE_DEVICES.newDefault(true)));
		
		existingCredentialOptions.add(new ExistingCredentialOptionDef(5, PLATFORM_AZURE_RM,
				OptionDef.AZURE_INVENTORY_INTUNE_DISCOVERED_APPS.newDefault(true)));
		
		existingCredentialOptions.add(new ExistingCredentialOptionDef(7, PLATFORM_AZURE_RM,
				OptionDef.AZURE_INVENTORY_AZURE_APP_REGISTRATIONS.newDefault(false)));
		
		existingCredentialOptions.add(new ExistingCredentialOptionDef(14, PLATFORM_AZURE_RM,
				OptionDef.AZURE_INVENTORY_AZURE_AD_MOBILE_DEVICES.newDefault(false)));
		
		existingCredentialOptions.add(new ExistingCredentialOptionDef(14, PLATFORM_AZURE_RM,
				OptionDef.AZURE_INVENTORY_AZURE_AD_CLIENTS.newDefault(false)));
		
		existingCredentialOptions.add(new ExistingCredentialOptionDef(14, PLATFORM_AZURE_RM,
				OptionDef.AZURE_INVENTORY_AZURE_AD_SERVERS.newDefault(false)));
		
		existingCredentialOptions.add(new ExistingCredentialOptionDef(6, PLATFORM_G_SUITE,
				OptionDef.GSUITE_INVENTORY_CHROMEBOOKS.newDefault(true)));
		
		existingCredentialOptions.add(new ExistingCredentialOptionDef(6, PLATFORM_G_SUITE,
				OptionDef.GSUITE_INVENTORY_DEPROVISIONED_CHROMEBOOKS.newDefault(true)));
		
		existingCredentialOptions.add(new ExistingCredentialOptionDef(6, PLATFORM_G_SUITE,
				OptionDef.GSUITE_INVENTORY_DEPROVISIONED_MOBILE_DEVICES.newDefault(true)));
		
		existingCredentialOptions.add(new ExistingCredentialOptionDef(8, PLATFORM_MSSQL,
				OptionDef.MSSQL_ENFORCE_PORT.newDefault(false)));
		
		existingCredentialOptions.add(new ExistingCredentialOptionDef(10, PLATFORM_MSSQL,
				OptionDef.MSSQL_CONTRIBUTE_OTHER_TARGETS.newDefault(true)));
		
		existingCredentialOptions.add(new ExistingCredentialOptionDef(9, PLATFORM_MSSQL,
				OptionDef.MSSQL_USE_ENCRYPTION.newDefault(false)));
		
		existingCredentialOptions.add(new ExistingCredentialOptionDef(11, PLATFORM_MSSQL,
				OptionDef.MSSQL_SQL_SERVER_AUTH.newDefault(true)));
		
		existingCredentialOptions.add(new ExistingCredentialOptionDef(11, PLATFORM_MSSQL,
				OptionDef.MSSQL_WINDOWS_AUTH.newDefault(true)));
		
		existingCredentialOptions.add(new ExistingCredentialOptionDef(8, PLATFORM_SSH,
				OptionDef.SSH_INVENTORY_PROCESSES));
		
		existingCredentialOptions.add(new ExistingCredentialOptionDef(14, PLATFORM_SNMP,
				OptionDef.SNMP_EXTRA_OIDS.newDefault("")));
		
	}
	
	/**
	 * Narrows the level- and platform-filtered migrations to those whose oldDef id equals the
	 * option's definition id, and returns the first in list order or null if none; the cast is
	 * unchecked because the list holds wildcard types.
	 */
	@SuppressWarnings("unchecked")
	private static <T> OptionMigration<T> getOptionMigration(long currentMigrationLevel,
			PlatformEntry platform,
			Option<T> option) {
		List<OptionMigration<?>> migrations = getOptionMigrations(currentMigrationLevel, platform).stream()
				.filter(m -> Objects.equals(option.getDefinition().getId(), m.oldDef.getId()))
				.collect(Collectors.toList());
		return !migrations.isEmpty() ? (OptionMigration<T>) migrations.get(0) : null;
	}

	/**
	 * Keeps migrations with a level strictly above currentVersion on the named platform; for SSH
	 * at level 7 this yields both level 8 SSH entries, while at level 8 it yields none.
	 */
	@SuppressWarnings("unchecked")
	public static List<OptionMigration<?>> getOptionMigrations(long currentVersion, PlatformEntry platform){
		return optionMigrations.stream()
				.filter(m -> {
					if(m.migrationLevel > currentVersion && m.platformName.equals(platform.getName())) {
						return true;
					}
					else {
						return false;
					}
				})
				.collect(Collectors.toList());
	}

	/**
	 * Same filter as getOptionMigrations over the definition table; for MS SQL at level 9 it
	 * returns the level 10 entry and both level 11 entries but not the level 9 one.
	 */
	public static List<ExistingCredentialOptionDef>  getExistingCredentialOptionDefs(long currentVersion, PlatformEntry platform){
		return existingCredentialOptions.stream()
				.filter(m -> {
					if(m.migrationLevel > currentVersion && m.platformName.equals(platform.getName())) {
						return true;
					}
					else {
						return false;
					}
				})
				.collect(Collectors.toList());
	}

	/**
	 * Returns null, not the given option, when no migration matches, so callers have to check the
	 * result for null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Option<T> migrate(long currentMigrationLevel, PlatformEntry platform, Option<T> option) {
		OptionMigration<T> migration = getOptionMigration(currentMigrationLevel, platform, option);
		if(migration != null) {
			return migration.<T>migrate(option);
		}
		else {
			return null;
		}
	}
	
	/**
	 * One migration rule: an option of oldDef on a platform stored below migrationLevel is rebuilt
	 * as an option of newDef.
	 */
	public static class OptionMigration<T> {
		public final long migrationLevel;
		public final String platformName;
		public final OptionDef<T> oldDef;
		public final OptionDef<T> newDef;
		public final boolean negateOld;
		
		
		public OptionMigration(long migrationLevel, String platformName, OptionDef<T> oldDef, OptionDef<T> newDef,
				boolean negateOld) {
			super();
			this.migrationLevel = migrationLevel;
			this.platformName = platformName;
			this.oldDef = oldDef;
			this.newDef = newDef;
			this.negateOld = negateOld;
		}
		
		/**
		 * Negation only touches Boolean values; with negateOld set, any other value, including
		 * null, passes through unchanged, and the result is built by newDef.option with an
		 * unchecked cast to T.
		 */
		public Option<T> migrate(Option<T> option){
			Object oldValue = option.getValue();
			if(negateOld) {
				if(oldValue instanceof Boolean) {
					oldValue = new Boolean(!((Boolean)oldValue).booleanValue());
				}
			}
			return newDef.option((T)oldValue);
		}
		
	}

	/**
	 * Pairs an option definition with the level and platform name that
	 * getExistingCredentialOptionDefs uses to select it.
	 */
	public static class ExistingCredentialOptionDef {
		public final long migrationLevel;
		public final String platformName;
		public final OptionDef<?> def;

		public ExistingCredentialOptionDef(long migrationLevel,
				String platformName, OptionDef<?> def) {
			super();
			this.migrationLevel = migrationLevel;
			this.platformName = platformName;
			this.def = def;
		}

	}
	
}
