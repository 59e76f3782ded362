/*
 * Reads the cached add/remove programs table for one database and turns each row into a Product
 * and an InstalledProduct linked to the computer system registered under
 * "databaseName.ResourceID". Names containing a KB number become hotfix products keyed
 * "HotFix.KBnnn", and all other names are keyed by publisher, name and version. getQueries
 * supplies the one query whose identifier and SQL process then uses to fetch the table from the
 * cache. Computer systems must already be registered in the SccmProcessor, because rows without a
 * matching system are skipped.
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
import com.fennerix.discovery.probe.sccm.sqlresponse.SCCMSqlRowApplication;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuerySetApplications extends QuerySet {
    
    private static volatile Logger log = LoggerFactory.getLogger(QuerySetApplications.class);
    
    private final String databaseName;
    private final SccmProcessor sccmProcessor;
    
    private final String SCCMv_Add_Remove_Programs;
    private final String tablev_Add_Remove_Programs;
    private final String queryv_Add_Remove_Programs;
    
    public QuerySetApplications(SccmProcessor sccmProcessor, String databaseName) {
        this.databaseName = databaseName;
        this.sccmProcessor = sccmProcessor;
        
        // Used by process as the cache key for this table, together with the SQL below.
        this.SCCMv_Add_Remove_Programs = databaseName + ".SCCMv_Add_Remove_Programs";
        this.tablev_Add_Remove_Programs = "[" + databaseName + "][dbo].[v_Add_Remove_Programs]";
        this.queryv_Add_Remove_Programs = "SELECT ResourceID, ProdID0, DisplayName0, Publisher0, Version0, InstallDate0 FROM [" + databaseName + "].[dbo].[v_Add_Remove_Programs]";
    }

    
    @Override
    public void process(CachingModelInstanceImpl model, SccmCache cache, ProbeLogger m) {

        try {
            // A null table means no rows are processed, but success is still reported below.
            ResultTable table = cache.getTableFromCacheAndDrop(SCCMv_Add_Remove_Programs, queryv_Add_Remove_Programs);
            if (table != null) {
                for (ResultTableRow row : table.getRows()) {
                    SCCMSqlRowApplication appRow = new SCCMSqlRowApplication(row);
                    if (appRow.getResourceID() == null) continue;

                    // The key must match the one used when the computer system was added, for
                    // example "CM_ABC.16777220" for database CM_ABC and resource 16777220.
                    ComputerSystem cs = sccmProcessor.getComputerSystem(databaseName + "." + appRow.getResourceID());
                    if (cs == null) continue;

                    String ApplicationPublisher = appRow.getPublisher();
                    String ApplicationName = appRow.getName();
                    String ApplicationVersion = appRow.getVersion();

                    if (ApplicationVersion != null) {
                        ApplicationVersion = ApplicationVersion.trim();
                    }

                    // Rows with a blank name are skipped. The version was trimmed above, so an
                    // all-space version becomes "UnknownVersion", while the publisher is trimmed
                    // only for this test and is stored untrimmed.
                    if (ApplicationName == null || ApplicationName.trim().equals("")) {
                        continue;
                    }

                    if (ApplicationPublisher == null || ApplicationPublisher.trim().equals("")) ApplicationPublisher = "UnknownVendor";
                    if (ApplicationVersion == null || ApplicationVersion.equals("")) ApplicationVersion = "UnknownVersion";

                    // A null serial becomes the text "null" in the install keys built below.
                    String serialNumber = (String) cs.getCustomAttribute("biosSerialNumber");

                    // names containing a KB number are treated as hotfixes
                    Pattern p = Pattern.compile(".*(KB[0-9]+).*");

                    Matcher m2 = null;
                    if (ApplicationName != null) {
                        m2 = p.matcher(ApplicationName);
                    }

                    String kbNumber = null;
                    if (m2 != null && m2.matches()) {
                        kbNumber = m2.group(1);
                    }

                    if (kbNumber == null) {
                        // Products with the same publisher, name and version share this key, so
                        // one Product is reused across all machines.
                        String productUUID = ApplicationPublisher.hashCode() + "." + ApplicationName.hashCode() + "." + ApplicationVersion;

                        Product product = model.getElement(Product.class, productUUID);
                        if (product == null) {
                            product = new Product(model);
                            product.setName(ApplicationName);
                            product.setVersion(ApplicationVersion);
                            product.setVendor(ApplicationPublisher);
                            product.setInstanceID(productUUID);

                            String ProductID = appRow.getProductID();
                            // The product ID is recorded only when the product is first created,
                            // and a later product with the same ID replaces it in the
                            // SccmProcessor map.
                            if (ProductID != null && !ProductID.trim().equals("")) {
                                product.setCustomAttribute("productID", appRow.getProductID());
                                sccmProcessor.addApplication(ProductID, product);
                            }

                        }

                        // Keyed per serial and product, so repeated rows for the same product on
                        // one machine produce a single InstalledProduct.
                        String installUUID = serialNumber + ".SCCMInstalledProduct." + productUUID;

                        InstalledProduct ip = model.getElement(InstalledProduct.class, installUUID);
                        // When installed applications are ignored, the Product is still created
                        // but no InstalledProduct is made or linked.
                        if (ip == null && !cache.getIgnoreInstalledApplications()) {
                            ip = new InstalledProduct(model);
                            ip.setName(ApplicationName);
                            ip.setProductName(ApplicationName);
                            ip.setProductVersion(ApplicationVersion);
                            ip.setProductVendor(ApplicationPublisher);
                            ip.setInstanceID(installUUID);
                            ip.setProductIdentifyingNumber(appRow.getProductID());

                            String theDate = appRow.getInstallDate();
                            // Install dates that cannot be parsed leave the timestamp unset;
                            // parsed dates are stored as epoch milliseconds.
                            DateUtil.DateFormatter df = DateUtil.getDateDateFormatter(theDate);
                            if (df != null) {
                                try {
                                    Date convertedDate = df.parseString(theDate);
                                    if (convertedDate != null) {
                                        ip.setCustomAttribute("installedOnTimeStamp", convertedDate.getTime());
                                    }
                                } catch (Exception ignored) {}
                            }

                            // Links the installation to both its product and its computer system.
                            product.assocAddInstalledProductImageCollection(ip);
                            cs.assocAddMemberOfCollectionCollection(ip);
                        }

                    } else {
                        // The key depends only on the KB number, so every row naming the same KB
                        // shares one hotfix Product whatever its publisher or version.
                        String kbUUID = "HotFix." + kbNumber;
                        Product product = model.getElement(Product.class, kbUUID);
                        if (product == null) {
                            product = new Product(model);
                            product.setName(kbNumber);
                            product.setElementName("HotFix");
                            product.setIdentifyingNumber(kbNumber);
                            product.setInstanceID(kbUUID);
                        }

                        String installUUID = serialNumber + ".SCCMInstalledProduct." + kbUUID;

                        InstalledProduct ip = null;
                        ip = model.getElement(InstalledProduct.class, installUUID);
                        if (ip == null && !cache.getIgnoreInstalledApplications()) {
                            ip = new InstalledProduct(model);

                            ip.setName(kbNumber);
                            ip.setElementName("HotFix");
                            ip.setProductName(kbNumber);

                            ip.setInstanceID(installUUID);
                            // Only hotfix installations record the system name.
                            ip.setSystemID(cs.getName());

                            ip.setProductIdentifyingNumber(kbNumber);

                            String theDate = appRow.getInstallDate();
                            DateUtil.DateFormatter df = DateUtil.getDateDateFormatter(theDate);
                            if (df != null) {
                                try {
                                    Date convertedDate = df.parseString(theDate);
                                    if (convertedDate != null) {
                                        ip.setCustomAttribute("installedOnTimeStamp", convertedDate.getTime());
                                    }
                                } catch (Exception ignored) {}
                            }

                            product.assocAddInstalledProductImageCollection(ip);
                            cs.assocAddMemberOfCollectionCollection(ip);

                        }
                    }
                }
            }
            m.info("Successfully parsed Applications");
        } catch (Exception e) {
            // Any exception, including one from a single row, ends processing of all remaining
            // rows.
            m.info("Could not parse Applications");
            log.warn("Could not parse Applications", e);
        }
    }


    /**
     * Builds a new list holding one query on each call.
     */
    @Override
    public List<Query> getQueries() {
        List<Query> queries = new ArrayList<Query>();

        queries.add(new Query(SCCMv_Add_Remove_Programs, tablev_Add_Remove_Programs, queryv_Add_Remove_Programs));

        return queries;
    }
}
