package com.fennerix.discovery.integration.datasource.inventory;

import com.fennerix.discovery.DiscoverySessionInfo;
import com.fennerix.discovery.integration.datasource.StatusLevel;
import com.fennerix.discovery.node.NodeJob;
import com.fennerix.discovery.node.NodeJobResult;

import java.util.List;

/**
 * Read view of one inventory run of a data source. The per-status job counts are indexed by
 * StatusLevel ordinal, and getJobsFinished(level) reads that slot. Start and end times are
 * nullable Long timestamps.
 */
public interface DataSourceInventory {

    /**
     * @return the id of the {@link com.fennerix.discovery.integration.datasource.DataSource} for this inventory
     */
    Long getDataSourceId();

    /**
     * @return a list of the {@link NodeJob nodejobs} that were dispatched as part of this inventory
     */
    List<NodeJob> getDoneJobs();

    /**
     * @return the overall elapsed time of this inventory
     */
    Long getElapsedTime();

    /**
     * @return the end timestamp of this inventory
     */
    Long getEndTime();

    /**
     * @param pattern the name of the collection pattern
     * @return the {@link NodeJobResult} of a given pattern as part of the data flow of this inventory
     */
    NodeJobResult getJobResult(String pattern);

    /**
     * @param statusLevel the {@link StatusLevel} to check
     * @return the number of {@link NodeJob nodejobs} that have a status of statusLevel
     */
    Integer getJobsFinished(StatusLevel statusLevel);

    /**
     * @return an array {@link StatusLevel#values} containing the number of {@link NodeJob} per {@link StatusLevel}
     */
    Integer[] getJobsFinishedByStatus();

    /**
     * @return the {@link DiscoverySessionInfo} of this inventory
     */
    DiscoverySessionInfo getSessionInfo();

    /**
     * @return the start time of this inventory (as a {@link Long} timestamp)
     */
    Long getStartTime();

    /**
     * @return the {@link StatusLevel} of this inventory
     */
    StatusLevel getStatusLevel();

    /**
     * @return the status message of this inventory
     */
    String getStatusMessage();

    /**
     * @return the total progress % of this inventory
     */
    Integer getTotalProgress();

}
