/*
 * Builds deployment elements from three cached SCCM views in a fixed order. processDeployments
 * groups deployment-summary rows by CI_ID and records their parent IDs in parentIdToCIID.
 * processDeploymentPerClients keeps only per-client rows whose parent ID was recorded, reduced to
 * the latest start time per row key. processConfigurationItems splits configuration items between
 * those keyed by a deployment CI_ID and those keyed by a recorded parent ID, the latter stored in
 * itemsByCI. bindDeployments then creates one SoftwareIdentity per deployment and one
 * ConcreteCollection per client result, linking them to collections, products and computer systems
 * found through the SccmProcessor.
 */
package com.fennerix.discovery.probe.sccm.querysets;

import com.fennerix.cim.core.collection.ConcreteCollection;
import com.fennerix.cim.core.collection.MemberOfCollection;
import com.fennerix.cim.core.productfru.Product;
import com.fennerix.cim.core.software.SoftwareIdentity;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.sccm.ResultTable;
import com.fennerix.discovery.probe.sccm.ResultTableRow;
import com.fennerix.discovery.probe.sccm.SccmCache;
import com.fennerix.discovery.probe.sccm.SccmProcessor;
import com.fennerix.discovery.probe.sccm.sqlresponse.SCCMSqlRowConfigurationItem;
import com.fennerix.discovery.probe.sccm.sqlresponse.SCCMSqlRowDeploymentResultPerClient;
import com.fennerix.discovery.probe.sccm.sqlresponse.SCCMSqlRowDeploymentSummary;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class QuerySetDeployments extends QuerySet
{
	private static volatile Logger log = LoggerFactory.getLogger(QuerySetApplications.class);

	private final String databaseName;
	private final int sccmVersion;
	private final long sccmTimeOffset;
	private final SccmProcessor sccmProcessor;

	/**
	 * Holds configuration items whose CI_ID matches a recorded parent ID rather than a deployment
	 * CI_ID. processConfigurationItems fills it and bindDeployments reads product titles from it.
	 * Neither this map nor parentIdToCIID is ever reset, so entries persist across process calls
	 * on the same object.
	 */
	private HashMap<String, List<SCCMSqlRowConfigurationItem>> itemsByCI;
	/**
	 * Holds the parent IDs seen in deployment-summary rows that have a non-blank CI_ID. It filters
	 * both the per-client rows and the configuration items, so processDeployments has to run
	 * before either.
	 */
	private HashSet<String> parentIdToCIID;

	private final String SCCMv_AppDTDeploymentSummary;
	private final String tablev_AppDTDeploymentSummary;
	private final String queryv_AppDTDeploymentSummary;

	private final String SCCMvAppDeploymentResultsPerClient;
	private final String tablevAppDeploymentResultsPerClient;
	private final String queryvAppDeploymentResultsPerClient;

	private final String SCCMv_ConfigurationItems;
	private final String tablev_ConfigurationItems;
	private final String queryv_ConfigurationItems;

	public QuerySetDeployments(final SccmProcessor sccmProcessor, final String databaseName, final int sccmVersion, final long sccmTimeOffset)
	{
		this.databaseName = databaseName;
		this.sccmVersion = sccmVersion;
		this.sccmTimeOffset = sccmTimeOffset;
		this.sccmProcessor = sccmProcessor;
		itemsByCI = new HashMap<>();
		parentIdToCIID = new HashSet<>();

		SCCMv_AppDTDeploymentSummary = databaseName + ".SCCMv_AppDTDeploymentSummary";
		tablev_AppDTDeploymentSummary = "[" + databaseName + "][dbo].[v_AppDTDeploymentSummary]";
		queryv_AppDTDeploymentSummary = "SELECT * FROM [" + databaseName + "].[dbo].[v_AppDTDeploymentSummary]";

		SCCMvAppDeploymentResultsPerClient = databaseName + ".SCCMvAppDeploymentResultsPerClient";
		tablevAppDeploymentResultsPerClient = "[" + databaseName + "][dbo].[vAppDeploymentResultsPerClient]";
		// Grouping by every selected column except StartTime keeps only the latest StartTime for
		// each combination of resource, parent, CI, target collection and enforcement state.
		queryvAppDeploymentResultsPerClient = "SELECT ResourceID, ParentID, CI_ID, TargetCollectionID, max(StartTime) as StartTime, EnforcementState FROM [" + databaseName + "].[dbo].[vAppDeploymentResultsPerClient] GROUP BY ResourceID, ParentID, CI_ID, TargetCollectionID, EnforcementState";

		SCCMv_ConfigurationItems = databaseName + ".SCCMv_ConfigurationItems";
		tablev_ConfigurationItems = "[" + databaseName + "][dbo].[v_ConfigurationItems]";
		queryv_ConfigurationItems = "SELECT CI_ID, IsExpired, SDMPackageDigest FROM [" + databaseName + "].[dbo].[v_ConfigurationItems]";
	}

	/**
	 * Returns summary rows keyed by CI_ID, with several rows per key when the view repeats a CI.
	 * Rows with a null or blank CI_ID are dropped and contribute no parent ID. A null table yields
	 * an empty map and adds nothing to parentIdToCIID.
	 */
	private Map<String, List<SCCMSqlRowDeploymentSummary>> processDeployments(final ResultTable resultSet_Deployments, final CachingModelInstanceImpl modelInstance)
	{
		final Map<String, List<SCCMSqlRowDeploymentSummary>> resultMap = new HashMap<>();

		if (null != resultSet_Deployments)
		{
			for (final ResultTableRow resultRow : resultSet_Deployments.getRows())
			{
				final SCCMSqlRowDeploymentSummary sccmRow = new SCCMSqlRowDeploymentSummary(resultRow);

				final String ciId = sccmRow.getCI_ID();
				final String parentId = sccmRow.getParentID();

				if (ciId != null && !ciId.isBlank())
				{
					if (resultMap.containsKey(ciId))
					{
						resultMap.get(ciId).add(sccmRow);
					}
					else
					{
						resultMap.put(ciId, new ArrayList<>(Arrays.asList(sccmRow)));
					}

					if (parentId != null && !parentId.isBlank())
					{
						parentIdToCIID.add(parentId);
					}
				}
			}
			return resultMap;
		}
		else
		{
			return resultMap;
		}
	}

	/**
	 * Builds the nesting parent ID, then row key, then start time, then rows, and flattens it to
	 * parent ID to rows, keeping only the rows with the greatest start time for each row key.
	 * Which rows share a key depends on how SCCMSqlRowDeploymentResultPerClient defines equality.
	 * For example, two equal-keyed rows at 10:00 and 11:00 under parent P leave only the 11:00 row
	 * in P's list.
	 */
	private Map<String, List<SCCMSqlRowDeploymentResultPerClient>> processDeploymentPerClients(final ResultTable resultSet_DeploymentsPerClient, final CachingModelInstanceImpl modelInstance)
	{
		final Map<String, Map<SCCMSqlRowDeploymentResultPerClient, SortedMap<Timestamp, List<SCCMSqlRowDeploymentResultPerClient>>>> tempMap = new HashMap<>();

		if (null != resultSet_DeploymentsPerClient)
		{
			log.debug("Number of deployments per client: " + resultSet_DeploymentsPerClient.getRowCount());

			for (final ResultTableRow resultRow : resultSet_DeploymentsPerClient.getRows())
			{
				final SCCMSqlRowDeploymentResultPerClient sccmRow = new SCCMSqlRowDeploymentResultPerClient(resultRow);

				final String parentId = sccmRow.getParentID();
				final String resourceId = sccmRow.getResourceID();

				// Rows whose parent ID processDeployments did not record are discarded, which is
				// why that method must have run first.
				if (parentId != null && resourceId != null && !parentId.isBlank() && !resourceId.isBlank() && parentIdToCIID.contains(parentId))
				{
					Map<SCCMSqlRowDeploymentResultPerClient, SortedMap<Timestamp, List<SCCMSqlRowDeploymentResultPerClient>>> moreTempMap = tempMap.get(parentId);

					if (moreTempMap == null)
					{
						moreTempMap = new LinkedHashMap<>();
						tempMap.put(parentId, moreTempMap);
					}

					SortedMap<Timestamp, List<SCCMSqlRowDeploymentResultPerClient>> finalTempMap = moreTempMap.get(sccmRow);

					if (finalTempMap == null)
					{
						// nullsFirst lets a null start time be a TreeMap key; natural ordering
						// alone would throw on a null key.
						finalTempMap = new TreeMap<>(Comparator.nullsFirst(Comparator.naturalOrder()));
						moreTempMap.put(sccmRow, finalTempMap);
					}

					// A row with no start time sorts before every start time, so it is kept only
					// when no row of the group has one.
					Timestamp sccmStartTime = sccmRow.getStartTime();

					List<SCCMSqlRowDeploymentResultPerClient> list = finalTempMap.get(sccmStartTime);

					if (list == null)
					{
						list = new ArrayList<>();
						finalTempMap.put(sccmStartTime, list);
					}

					list.add(sccmRow);
				}
			}
		}

		// The LinkedHashMap keeps parent IDs in the order the loop below visits them, and that
		// order comes from the HashMap, not from the row order.
		final Map<String, List<SCCMSqlRowDeploymentResultPerClient>> resultMap = new LinkedHashMap<>();

		Iterator<Entry<String, Map<SCCMSqlRowDeploymentResultPerClient, SortedMap<Timestamp, List<SCCMSqlRowDeploymentResultPerClient>>>>> iter = tempMap.entrySet().iterator();

		while (iter.hasNext())
		{
			Entry<String, Map<SCCMSqlRowDeploymentResultPerClient, SortedMap<Timestamp, List<SCCMSqlRowDeploymentResultPerClient>>>> entry = iter.next();

			String parentId = entry.getKey();

			List<SCCMSqlRowDeploymentResultPerClient> resultList = new ArrayList<>();

			Iterator<SortedMap<Timestamp, List<SCCMSqlRowDeploymentResultPerClient>>> iter2 = entry.getValue().values().iterator();

			while (iter2.hasNext())
			{
				SortedMap<Timestamp, List<SCCMSqlRowDeploymentResultPerClient>> nextMap1 = iter2.next();

				// lastKey is the latest start time, or null when no row in the group has one. The
				// map is never empty here, because each one is created together with its first
				// entry.
				resultList.addAll(nextMap1.get(nextMap1.lastKey()));
			}

			resultMap.put(parentId, resultList);

			// Removing each consumed entry lets the intermediate maps be released while the result
			// is being built.
			iter.remove();
		}

		return resultMap;
	}

	/**
	 * An item whose CI_ID is a key of the deployments map goes into the returned map. Otherwise,
	 * if its CI_ID equals a recorded parent ID, it is added to itemsByCI instead. Any other item
	 * is dropped.
	 */
	private Map<String, List<SCCMSqlRowConfigurationItem>> processConfigurationItems(final ResultTable resultSet_ConfigurationItems, final Map<String, List<SCCMSqlRowDeploymentSummary>> resultMap_Deployments, final CachingModelInstanceImpl modelInstance)
	{
		final Map<String, List<SCCMSqlRowConfigurationItem>> resultMap = new HashMap<>();

		if (null != resultSet_ConfigurationItems)
		{
			for (final ResultTableRow resultRow : resultSet_ConfigurationItems.getRows())
			{
				final SCCMSqlRowConfigurationItem sccmRow = new SCCMSqlRowConfigurationItem(resultRow);

				final String ciId = sccmRow.getCI_ID();

				if (ciId != null && !ciId.isBlank())
				{
					if (resultMap_Deployments.containsKey(ciId))
					{
						if (resultMap.containsKey(ciId))
						{
							resultMap.get(ciId).add(sccmRow);
						}
						else
						{
							resultMap.put(ciId, new ArrayList<>(Arrays.asList(sccmRow)));
						}
					}
					else
					{
						if (parentIdToCIID.contains(ciId))
						{
							if (this.itemsByCI.containsKey(ciId))
							{
								this.itemsByCI.get(ciId).add(sccmRow);
							}
							else
							{
								this.itemsByCI.put(ciId, new ArrayList<>(Arrays.asList(sccmRow)));
							}
						}
					}
				}
			}
			return resultMap;
		}
		else
		{
			return resultMap;
		}
	}

	/**
	 * Each summary row with a non-blank description and per-client results under its parent ID
	 * yields one SoftwareIdentity. Each of those results whose resource resolves to a computer
	 * system then yields one ConcreteCollection.
	 */
	private void bindDeployments(final Map<String, List<SCCMSqlRowDeploymentSummary>> deployments, final Map<String, List<SCCMSqlRowDeploymentResultPerClient>> deploymentsPerClient, final Map<String, List<SCCMSqlRowConfigurationItem>> configurationItems, final CachingModelInstanceImpl modelInstance, final ProbeLogger probeLogger)
	{
		for (final String ciId : deployments.keySet())
		{
			for (final SCCMSqlRowDeploymentSummary deployment : deployments.get(ciId))
			{
				final String applicationName = deployment.getDescription();

				if (applicationName != null && !applicationName.isBlank())
				{
					final List<SCCMSqlRowDeploymentResultPerClient> resultsPerClient = deploymentsPerClient.get(deployment.getParentID());

					// Without per-client results the deployment produces no SoftwareIdentity at
					// all.
					if (resultsPerClient == null)
					{
						continue;
					}

					for (final SCCMSqlRowDeploymentResultPerClient result : resultsPerClient)
					{
						final String resourceId = result.getResourceID();

						final ComputerSystem computerSystem = sccmProcessor.getComputerSystem(databaseName + "." + resourceId);

						// A null deployment time is concatenated as the text null, e.g.
						// SCCMDeployment.16777220.16777221.SMS00001.null.
						final String softwareIdentityInstanceId = "SCCMDeployment." + ciId + "." + deployment.getParentID() + "." + deployment.getTargetCollectionID() + "." + (deployment.getDeploymentTime() != null ? deployment.getDeploymentTime().getTime() : null);

						SoftwareIdentity softwareIdentity = modelInstance.getElement(SoftwareIdentity.class, softwareIdentityInstanceId);

						// The identity is shared by every client result of this deployment, and
						// its attributes and links are set only on the first one. A later summary
						// row that produces the same ID reuses it unchanged.
						if (softwareIdentity == null)
						{
							softwareIdentity = new SoftwareIdentity(modelInstance);

							softwareIdentity.setInstanceID(softwareIdentityInstanceId);

							softwareIdentity.setElementName("SccmDeployment");

							softwareIdentity.setName(applicationName);

							Long deploymentTimeLong = null;

							if (deployment.getDeploymentTime() != null)
							{
								// The offset is applied as minutes, as in the collections set.
								// Unlike the collection times there, deploymenttime is stored even
								// when it is null.
								deploymentTimeLong = deployment.getDeploymentTime().getTime() - (sccmTimeOffset * 60000);
							}

							softwareIdentity.setCustomAttribute("deploymenttime", deploymentTimeLong);

							softwareIdentity.setCustomAttribute("deploymenttype", "Application");

							String targetCollectionID = deployment.getTargetCollectionID();

							softwareIdentity.setCustomAttribute("targetcollectionID", targetCollectionID);

							softwareIdentity.setCustomAttribute("alreadypresent", deployment.getAlreadyPresent());
							softwareIdentity.setCustomAttribute("success", deployment.getSuccess());
							softwareIdentity.setCustomAttribute("inprogress", deployment.getInProgress());
							softwareIdentity.setCustomAttribute("unknown", deployment.getUnknown());
							softwareIdentity.setCustomAttribute("error", deployment.getError());
							softwareIdentity.setCustomAttribute("requirementsnotmet", deployment.getRequirementsNotMet());

							// associations to targetted collections

							final ConcreteCollection collection = sccmProcessor.getCollection(databaseName + "." + targetCollectionID);

							if (collection != null)
							{
								if (!doesAssocExist(softwareIdentity, collection, MemberOfCollection.class))
								{
									collection.assocAddMemberOfCollectionMember(softwareIdentity);
								}
							}

							// Items keyed by this deployment's CI_ID supply distinct technology
							// names. Each product found by an item's product code is linked as an
							// antecedent of the identity.
							final List<SCCMSqlRowConfigurationItem> resultsCI = configurationItems.get(ciId);

							if (resultsCI != null)
							{
								Set<String> techs = new HashSet<>();

								for (final SCCMSqlRowConfigurationItem resultCI : resultsCI)
								{
									if (resultCI != null)
									{
										// The return value is ignored; the call is made before
										// getTechnology and getProductCode read the item.
										resultCI.getDeploymentTypeMetaData();
										String technology = resultCI.getTechnology();

										if (technology != null && !technology.isBlank())
										{
											techs.add(technology);
										}

										final String productCode = resultCI.getProductCode();

										if (productCode != null && !productCode.isBlank())
										{
											final Product product = sccmProcessor.getApplication(productCode);

											if (product != null)
											{
												product.assocAddElementSoftwareIdentityAntecedent(softwareIdentity);
											}
										}
									}
								}

								if (!techs.isEmpty())
								{
									softwareIdentity.setCustomAttribute("technology", techs);
								}
							}

							// itemsByCI is keyed by parent ID, so this picks the items whose CI_ID
							// equals the deployment's parent ID. Their distinct non-blank titles
							// become manualproductname.
							final List<SCCMSqlRowConfigurationItem> resultsCI2 = itemsByCI.get(deployment.getParentID());

							if (resultsCI2 != null)
							{
								Set<String> productNames = new HashSet<>();

								for (final SCCMSqlRowConfigurationItem resultCI : resultsCI2)
								{
									if (resultCI != null)
									{
										resultCI.getApplicationMetaData();
										String title = resultCI.getTitle();

										if (title != null && !title.isBlank())
										{
											productNames.add(title);
										}
									}
								}

								if (!productNames.isEmpty())
								{
									softwareIdentity.setCustomAttribute("manualproductname", productNames);
								}
							}
						}

						// A result whose resource has no registered computer system adds nothing
						// beyond the shared identity.
						if (computerSystem != null)
						{
							// The ID is built from the result's own CI, target collection,
							// resource and start time. A client result met again under another
							// summary row with the same parent ID therefore reuses the existing
							// collection.
							final String instanceID = "SCCMDeploymentPerClient." + result.getCI_ID() + "." + result.getTargetCollectionID() + "." + resourceId + "." + (result.getStartTime() != null ? result.getStartTime().getTime() : null);

							ConcreteCollection collection = modelInstance.getElement(ConcreteCollection.class, instanceID);

							if (collection == null)
							{
								collection = new ConcreteCollection(modelInstance);

								collection.setInstanceID(instanceID);

								collection.setElementName("SccmDeploymentPerClient");

								collection.setCustomAttribute("devicename", computerSystem.getName());

								collection.setCustomAttribute("name", applicationName);

								Long deploymentTimeLong = null;

								if (result.getStartTime() != null)
								{
									deploymentTimeLong = result.getStartTime().getTime() - (sccmTimeOffset * 60000);
								}

								collection.setCustomAttribute("deploymenttime", deploymentTimeLong);

								collection.setCustomAttribute("enforcementstatecode", result.getEnforcementState());
								collection.setCustomAttribute("deploymentresult", result.getEnforcementStateAsString());
								collection.setCustomAttribute("deploymenttype", "Application");

								// The collection is owned by the computer system and has the
								// deployment identity as its antecedent, which ties the device to
								// the deployment.
								collection.assocSetOwningCollectionElementOwningElement(computerSystem);

								collection.assocAddElementSoftwareIdentityAntecedent(softwareIdentity);
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void process(final CachingModelInstanceImpl modelInstance, final SccmCache cache, final ProbeLogger probeLogger)
	{
		try
		{
			// The tables are processed in this order because the per-client and configuration-item
			// steps filter on parent IDs recorded by processDeployments, and
			// processConfigurationItems also needs its returned map.
			final Map<String, List<SCCMSqlRowDeploymentSummary>> resultMap_Deployments = processDeployments(cache.getTableFromCacheAndDrop(SCCMv_AppDTDeploymentSummary, queryv_AppDTDeploymentSummary), modelInstance);
			final Map<String, List<SCCMSqlRowDeploymentResultPerClient>> resultMap_DeploymentsPerClient = processDeploymentPerClients(cache.getTableFromCacheAndDrop(SCCMvAppDeploymentResultsPerClient, queryvAppDeploymentResultsPerClient), modelInstance);
			final Map<String, List<SCCMSqlRowConfigurationItem>> resultMap_ConfigurationItems = processConfigurationItems(cache.getTableFromCacheAndDrop(SCCMv_ConfigurationItems, queryv_ConfigurationItems), resultMap_Deployments, modelInstance);

			bindDeployments(resultMap_Deployments, resultMap_DeploymentsPerClient, resultMap_ConfigurationItems, modelInstance, probeLogger);
		}
		catch (final Exception e)
		{
			// Any failure skips the remaining steps, including binding. Elements already created
			// stay in the model, and nothing is reported to probeLogger.
			log.warn("Could not parse Deployments", e);
		}
	}

	@Override
	public List<Query> getQueries()
	{
		final List<Query> queries = new ArrayList<>();

		// Below version 12 the list is empty and no queries are offered.
		if (sccmVersion >= 12)
		{
			queries.add(new Query(SCCMv_AppDTDeploymentSummary, tablev_AppDTDeploymentSummary, queryv_AppDTDeploymentSummary));
			queries.add(new Query(SCCMvAppDeploymentResultsPerClient, tablevAppDeploymentResultsPerClient, queryvAppDeploymentResultsPerClient));
			queries.add(new Query(SCCMv_ConfigurationItems, tablev_ConfigurationItems, queryv_ConfigurationItems));
		}

		return queries;
	}
}
