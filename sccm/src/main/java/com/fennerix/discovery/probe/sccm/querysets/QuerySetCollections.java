/*
 * Turns two cached SCCM result tables into model elements. Each row of the collections view
 * becomes a ConcreteCollection carrying its name, comment, counts and time-shifted change times,
 * and is registered with the SccmProcessor under "<database>.<id>". Each row of the membership
 * view then links a user account or computer system to a registered collection. The collection
 * pass has to run first, because the membership pass finds collections only through that registry.
 * getQueries supplies the cache keys, table names and SQL that process later reads back.
 */
package com.fennerix.discovery.probe.sccm.querysets;

import com.fennerix.cim.core.collection.ConcreteCollection;
import com.fennerix.cim.core.collection.MemberOfCollection;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.cim.user.account.Account;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.sccm.ResultTable;
import com.fennerix.discovery.probe.sccm.ResultTableRow;
import com.fennerix.discovery.probe.sccm.SccmCache;
import com.fennerix.discovery.probe.sccm.SccmProcessor;
import com.fennerix.discovery.probe.sccm.sqlresponse.SCCMSqlRowCollection;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.List;

public class QuerySetCollections extends QuerySet
{
	private static volatile Logger log = LoggerFactory.getLogger(QuerySetCollections.class);

	private final String databaseName;
	private final long sccmTimeOffset;
	private final SccmProcessor sccmProcessor;

	/**
	 * Each of the two views has three strings: a database-qualified cache key, a bracketed table
	 * name and a SELECT. All are built once from databaseName in the constructor and handed
	 * together to one Query.
	 */
	private final String SCCMv_Collections;
	private final String tablev_Collections;
	private final String queryv_Collections;

	private final String SCCMv_FullCollectionMembership_Valid;
	private final String tablev_FullCollectionMembership_Valid;
	private final String queryv_FullCollectionMembership_Valid;

	public QuerySetCollections(final SccmProcessor sccmProcessor, final String databaseName, final long sccmTimeOffset)
	{
		this.sccmProcessor = sccmProcessor;
		this.databaseName = databaseName;
		this.sccmTimeOffset = sccmTimeOffset;

		SCCMv_Collections = databaseName + ".SCCMv_Collections";
		tablev_Collections = "[" + databaseName + "][dbo].[v_Collections]";
		queryv_Collections = "SELECT * FROM [" + databaseName + "].[dbo].[v_Collections]";

		SCCMv_FullCollectionMembership_Valid = databaseName + ".SCCMv_FullCollectionMembership_Valid";
		tablev_FullCollectionMembership_Valid = "[" + databaseName + "][dbo].[v_FullCollectionMembership_Valid]";
		queryv_FullCollectionMembership_Valid = "SELECT CollectionID, ResourceID, ResourceType FROM [" + databaseName + "].[dbo].[v_FullCollectionMembership_Valid]";
	}

	@Override
	public void process(final CachingModelInstanceImpl modelInstance, final SccmCache cache, final ProbeLogger probeLogger)
	{
		try
		{
			// A null table skips only the collection pass; the membership pass below still runs.
			final ResultTable resultSet = cache.getTableFromCacheAndDrop(SCCMv_Collections, queryv_Collections);

			if (resultSet != null)
			{
				for (final ResultTableRow resultRow : resultSet.getRows())
				{
					final SCCMSqlRowCollection sccmRow = new SCCMSqlRowCollection(resultRow);

					final String id = sccmRow.getSiteID();

					// Rows without an ID are skipped entirely, so they are neither modelled nor
					// registered for the membership lookup.
					if (id != null)
					{
						// The instance ID joins the primary site code, the ID and the name. For
						// example, site code ABC, ID ABC00012 and name All Systems give
						// root\sms\site_ABC.sms_collection.ABC00012.All Systems.
						final String instanceID = "root\\sms\\site_" + sccmProcessor.getPrimarySiteCode() + ".sms_collection." + id + "." + sccmRow.getName();

						ConcreteCollection collection = modelInstance.getElement(ConcreteCollection.class, instanceID);

						// When an element with this ID already exists in the model, it is left
						// unchanged and is not registered with the processor again.
						if (collection == null)
						{
							collection = new ConcreteCollection(modelInstance);

							collection.setInstanceID(instanceID);

							collection.setElementName("SMS_Collection");

							collection.setCustomAttribute("name", sccmRow.getName());
							collection.setCustomAttribute("comment", sccmRow.getComment());
							collection.setCustomAttribute("collectionID", sccmRow.getSiteID());
							collection.setCustomAttribute("memberCount", sccmRow.getMemberCount());
							collection.setCustomAttribute("limitToCollectionID", sccmRow.getLimitToCollectionID());

							Long lastChangeTime = null;

							if (sccmRow.getLastChangeTime() != null)
							{
								// sccmTimeOffset is multiplied by 60000, i.e. treated as minutes
								// and turned into milliseconds, so an offset of 60 subtracts
								// 3,600,000 ms from the raw timestamp. A null source time leaves
								// the attribute unset, and the two times below follow the same
								// rule.
								lastChangeTime = sccmRow.getLastChangeTime().getTime() - (sccmTimeOffset * 60000);
							}

							if (lastChangeTime != null)
							{
								collection.setCustomAttribute("lastChangeTime", lastChangeTime);
							}

							Long lastMemberChangeTime = null;

							if (sccmRow.getLastMemberChangeTime() != null)
							{
								lastMemberChangeTime = sccmRow.getLastMemberChangeTime().getTime() - (sccmTimeOffset * 60000);
							}

							if (lastMemberChangeTime != null)
							{
								collection.setCustomAttribute("lastMemberChangeTime", lastMemberChangeTime);
							}

							Long lastRefreshTime = null;

							if (sccmRow.getLastRefreshTime() != null)
							{
								lastRefreshTime = sccmRow.getLastRefreshTime().getTime() - (sccmTimeOffset * 60000);
							}

							if (lastRefreshTime != null)
							{
								collection.setCustomAttribute("lastRefreshTime", lastRefreshTime);
							}

							// Registers the collection under databaseName.id, the key form that
							// the membership loop below and QuerySetDeployments use to find it by
							// CollectionID or TargetCollectionID.
							sccmProcessor.addCollection(databaseName + "." + String.valueOf(id), collection);
						}
					}
				}
			}

			// This table is read after the collection pass because getCollection only returns
			// collections registered above.
			final ResultTable innerResultSet = cache.getTableFromCacheAndDrop(SCCMv_FullCollectionMembership_Valid, queryv_FullCollectionMembership_Valid);

			if (innerResultSet != null)
			{
				for (final ResultTableRow resultRow : innerResultSet.getRows())
				{
					// The casts throw ClassCastException if the columns come back as other types.
					// The outer catch then logs the failure, and no later membership rows are
					// processed.
					final String collectionId = (String) resultRow.getObject("CollectionID");
					final Integer resourceId = (Integer) resultRow.getObject("ResourceID");
					final Integer type = (Integer) resultRow.getObject("ResourceType");

					// Rows with any null key column are ignored, and resource types other than 4
					// and 5 fall through the default branch.
					if (collectionId != null && resourceId != null && type != null)
					{
						switch (type.intValue())
						{
							case 4://User
							{
								final ConcreteCollection collection = sccmProcessor.getCollection(databaseName + "." + collectionId);
								// Members are looked up under databaseName.resourceId. A missing
								// user or collection drops the row without logging.
								final Account user = sccmProcessor.getUser(databaseName + "." + resourceId.toString());

								if (collection != null && user != null)
								{
									// Prevents a duplicate membership link when the same
									// collection and member pair appears in several rows or is
									// already in the model.
									if (!doesAssocExist(user, collection, MemberOfCollection.class))
									{
										collection.assocAddMemberOfCollectionMember(user);
									}
								}
								break;
							}
							case 5://Computer
							{
								final ConcreteCollection collection = sccmProcessor.getCollection(databaseName + "." + collectionId);
								final ComputerSystem computerSystem = sccmProcessor.getComputerSystem(databaseName + "." + resourceId.toString());

								if (collection != null && computerSystem != null)
								{
									if (!doesAssocExist(computerSystem, collection, MemberOfCollection.class))
									{
										collection.assocAddMemberOfCollectionMember(computerSystem);
									}
								}
								break;
							}
							default:
							{
								break;
							}
						}
					}
				}
			}

			probeLogger.info("Successfully parsed Collections");
		}
		catch (final Exception e)
		{
			// Any exception ends processing at that point, and elements created before it stay in
			// the model.
			probeLogger.info("Failed to parse Collections");
			log.warn("Failed to parse Collections", e);
		}
	}

	@Override
	public List<Query> getQueries()
	{
		final List<Query> queries = new ArrayList<>();

		queries.add(new Query(SCCMv_Collections, tablev_Collections, queryv_Collections));
		queries.add(new Query(SCCMv_FullCollectionMembership_Valid, tablev_FullCollectionMembership_Valid, queryv_FullCollectionMembership_Valid));

		return queries;
	}
}
