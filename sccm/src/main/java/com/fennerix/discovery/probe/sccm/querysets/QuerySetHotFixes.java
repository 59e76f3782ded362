/*
 * Turns the hotfix rows of one SCCM database into Product and InstalledProduct elements in the
 * model. Each row is matched to a ComputerSystem that the SccmProcessor already holds, keyed by
 * database name plus resource ID, and rows with no match are skipped. One Product per hotfix ID is
 * shared by all systems. One InstalledProduct per BIOS serial and hotfix links that Product to the
 * system, unless the cache says installed applications are ignored. getQueries declares the query
 * whose cached result process later reads.
 */
package com.fennerix.discovery.probe.sccm.querysets;

import com.fennerix.cim.application.installedproduct.InstalledProduct;
import com.fennerix.cim.core.productfru.Product;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.sccm.DateUtil;
import com.fennerix.discovery.probe.sccm.ResultTable;
import com.fennerix.discovery.probe.sccm.ResultTableRow;
import com.fennerix.discovery.probe.sccm.SccmCache;
import com.fennerix.discovery.probe.sccm.SccmProcessor;
import com.fennerix.discovery.probe.sccm.sqlresponse.SCCMSqlRowHotFix;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class QuerySetHotFixes extends QuerySet 
{
	private static volatile Logger log = LoggerFactory.getLogger(QuerySetHotFixes.class);	

	private final String databaseName;
	private final SccmProcessor sccmProcessor;
	
	private final String SCCMv_GS_QUICK_FIX_ENGINEERING;
	private final String tablev_GS_QUICK_FIX_ENGINEERING;
	private final String queryv_GS_QUICK_FIX_ENGINEERING;

	public QuerySetHotFixes(SccmProcessor aSccmProcessor, String aName) {
		
		databaseName = aName;
		sccmProcessor = aSccmProcessor;
		
		
		// Prefixing the database name keeps the cache key apart from the same view in other
		// databases.
		SCCMv_GS_QUICK_FIX_ENGINEERING = databaseName + ".SCCMv_GS_QUICK_FIX_ENGINEERING";
		tablev_GS_QUICK_FIX_ENGINEERING = "[" + databaseName + "][dbo].[v_GS_QUICK_FIX_ENGINEERING]";
		queryv_GS_QUICK_FIX_ENGINEERING = "SELECT * FROM [" + databaseName + "].[dbo].[v_GS_QUICK_FIX_ENGINEERING]";		
	}

	@Override
	public void process(CachingModelInstanceImpl aCimInstanceWrapper, SccmCache aCache, ProbeLogger aLogger) 
	{
		try{
			// The rows are taken under the same key and query that getQueries registers.
			ResultTable resultTable = aCache.getTableFromCacheAndDrop(SCCMv_GS_QUICK_FIX_ENGINEERING, queryv_GS_QUICK_FIX_ENGINEERING);
			if(resultTable!=null)
			{
				for(ResultTableRow tableRow:resultTable.getRows())
				{
					SCCMSqlRowHotFix sccmRow = new SCCMSqlRowHotFix(tableRow);
					
					String resourceID = sccmRow.getResourceID();
					if(resourceID==null) {
						// missing resourceID
						continue;
					}
					
					// For example, database "CM_X" and resource "1234" give the key "CM_X.1234".
					String uuid = databaseName + "." + resourceID;
					ComputerSystem cs = sccmProcessor.getComputerSystem(uuid);
					if(cs == null) {
						// couldn't find corresponding ComputerSystem element
						continue;
					}
					
					String serial = (String) cs.getCustomAttribute("biosSerialNumber");
					
					String hotFixID = sccmRow.getHotFixID();					
					if(hotFixID == null || hotFixID.equals("")) {
						// missing hotfix id
						continue;
					}					
					
					// Hotfix "KB100" gives the ID "HotFix.KB100", the same for every system, so
					// later rows find and reuse this Product.
					String productInstanceId = "HotFix." + hotFixID;
			
					Product product =  aCimInstanceWrapper.getElement(Product.class, productInstanceId);				
					// A Product is created even when installed applications are ignored, since
					// that setting is checked only further down.
					if(product == null)
					{
						product = new Product(aCimInstanceWrapper);
						product.setName(hotFixID);
						product.setElementName("HotFix");
						product.setCustomAttribute("updateType", "System");
						product.setIdentifyingNumber(hotFixID);
						product.setDescription(sccmRow.getDescription());
						product.setInstanceID(productInstanceId);
					}
					
					// don't process HotFixes if we are to not include InstalledApplications
					String cimInstanceId = serial + ".SCCMInstalledProduct." + productInstanceId;
					InstalledProduct installedProduct = aCimInstanceWrapper.getElement(InstalledProduct.class, cimInstanceId);
					// If the element already exists, it is neither changed nor linked again.
					if(installedProduct == null && !aCache.getIgnoreInstalledApplications()) {
						
						installedProduct = new InstalledProduct(aCimInstanceWrapper);
						installedProduct.setName(hotFixID);
						installedProduct.setElementName("HotFix");
						
						installedProduct.setCustomAttribute("updateType", "System");
						
						installedProduct.setSystemID(cs.getName());
						installedProduct.setProductIdentifyingNumber(hotFixID);
						installedProduct.setProductName(hotFixID);
						installedProduct.setInstanceID(cimInstanceId);

						product.assocAddInstalledProductImageCollection(installedProduct);

						// Add timestamp
						String installedOn = sccmRow.getInstalledOn();					
						// The formatter is picked from the shape of the string. A null result
						// means no known format, so no timestamp is set.
						DateUtil.DateFormatter installedOnFormatter = DateUtil.getDateDateFormatter(installedOn);
						if(installedOnFormatter != null) {
							try {
								Date installedOnDate = installedOnFormatter.parseString(installedOn);
								if(installedOnDate!=null){
									// The stamp is stored as milliseconds since the epoch.
									installedProduct.setCustomAttribute("installedOnTimeStamp", installedOnDate.getTime());
								}
							}
							catch (Exception e) {

							}
						}
						
						// The InstalledProduct is linked to the system only after the product link
						// and the timestamp are in place.
						cs.assocAddMemberOfCollectionCollection(installedProduct);
					}					
				}
			}
			
			// This message is also logged when the table was null and no rows were read.
			aLogger.info("Successfully parsed HotFixes");
		}
		catch (Exception e) 
		{
			// An exception from any row stops the loop, so only the elements built before it
			// remain.
			aLogger.info("Failed to parse HotFixes");		
			log.warn("Failed to parse HotFixes", e);
		}
 	}
		
	
	@Override
	public List<Query> getQueries()
	{
		List<Query> queries = new ArrayList<Query>();
		
		queries.add(new Query(SCCMv_GS_QUICK_FIX_ENGINEERING, tablev_GS_QUICK_FIX_ENGINEERING, queryv_GS_QUICK_FIX_ENGINEERING));

		return queries;
	}
}
