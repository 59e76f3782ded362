/*
 * Base class for query sets: a subclass lists the SQL it needs through getQueries and turns the
 * cached results into model elements in process. The static helpers check whether two elements are
 * already associated and fetch the probe attributes configured for a target.
 * reportAvailableProbeAttributes tells the handler about every column a row offers, naming each
 * one in the same "table:column" form that SccmProcessor.applyProbeAttributes parses.
 */
package com.fennerix.discovery.probe.sccm.querysets;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.pat.ProbeAttribute;
import com.fennerix.discovery.pat.ProbeAttributeHandler;
import com.fennerix.discovery.pat.ProbeAttributeTarget;
import com.fennerix.discovery.probe.sccm.ResultTable;
import com.fennerix.discovery.probe.sccm.ResultTableRow;
import com.fennerix.discovery.probe.sccm.SccmAttributeReader;
import com.fennerix.discovery.probe.sccm.SccmCache;
import com.fennerix.discovery.probe.sccm.SccmProcessor;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.AssociationClass;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.List;
import java.util.Objects;

public abstract class QuerySet {

    private static final transient Logger log = LoggerFactory.getLogger(QuerySet.class);

    public abstract void process(CachingModelInstanceImpl model, SccmCache cache, ProbeLogger m);
    public abstract List<Query> getQueries();

    /**
     * Trims and parses with Double.parseDouble, so " 3.5 " and "NaN" count as numeric while "abc"
     * or a null string, whose trim throws, give false.
     */
    public boolean isNumeric(String str) {

        try {
            double d = Double.parseDouble(str.trim());
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static boolean doesAssocExist(ManagedElement c1, ManagedElement c2, Class<? extends AssociationClass> assocType) {
        ManagedElement first;
        ManagedElement second;

        // iterate over the element with fewer associations
        if (c1.getAssociations().size() < c2.getAssociations().size()) {
            first = c1;
            second = c2;
        } else {
            first = c2;
            second = c1;
        }

        for (AssociationClass as : first.getAssociations()) {
            if (assocType != null && !assocType.equals(as.getClass())) {
                continue;
            }
            ManagedElement other = as.getOtherEnd(first);
            if (Objects.equals(other, second)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when there is no handler, which applyProbeAttributes treats as no attributes.
     */
    public static List<ProbeAttribute> getProbeAttributes(ProbeAttributeTarget target, SccmProcessor sccmProcessor) {
        ProbeAttributeHandler handler = sccmProcessor.getProbeAttributesHandler();
        if (handler != null) {
            return handler.getProbeAttributesToRead(target);
        }
        return null;
    }


    /**
     * Offers every column as "tableFQN:column" with a reader bound to this row. An exception stops
     * reporting of the remaining columns and is only logged.
     */
    protected void reportAvailableProbeAttributes(ResultTable table, ResultTableRow row, ProbeAttributeTarget target, SccmProcessor sccmProcessor, String tableFQN) {
        ProbeAttributeHandler handler = sccmProcessor.getProbeAttributesHandler();

        if (handler == null) {
            return;
        }

        try {
            for (String columnName : table.getColumnNames()) {
                String attributeName = tableFQN + ":" + columnName;
                SccmAttributeReader accessor = new SccmAttributeReader(row, columnName);
                handler.reportAvailableAttribute(target, attributeName, accessor, tableFQN);
            }
        } catch (Exception e) {
            log.error("Failed to report available attributes", e);
        }

    }
}
