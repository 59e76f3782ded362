/*
 * Merges database instance data that arrives from two sources into one list of Instance records
 * keyed by instance ID. The first addInstance overload attaches a DatabaseSystem and the second
 * attaches the service, name, number and host. Each first searches for a record with the same ID,
 * so either call order ends in one shared record. Lookups scan the list in insertion order and
 * return the first match or null, by exact ID or by case-insensitive name. A "current" instance
 * name and number are stored separately, and only the name is used to resolve the current record.
 */
package com.fennerix.discovery.probe.oracle.modelfactory;

import com.fennerix.cim.database.system.DatabaseService;
import com.fennerix.cim.database.system.DatabaseSystem;
import com.fennerix.cim.system.systemelements.ComputerSystem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InstanceLookup
{
    //Keep class for getting Database instances
    private String currentInstanceNumber;
    private String currentInstanceName;

    /**
     * Records stay in insertion order, which decides which record wins when several match a name.
     */
    private List<Instance> instances;

    public InstanceLookup()
    {
        instances = new ArrayList<>();
    }

    public void addInstance(DatabaseSystem dbSystem,
                            String instanceId)
    {
        Instance instance = null;

        //Check if it was already added
        for(Instance i : instances)
        {
            if(i.compareId(instanceId))
            {
                instance = i;
                break;
            }
        }

        // With no ID match a new record is appended; because compareId rejects null, every call
        // with a null instanceId adds another record.
        if(instance == null)
        {
            instance = new Instance();
            instances.add(instance);
        }

        // Overwrites any DatabaseSystem set by an earlier call for the same ID, while the fields
        // set by the other overload stay as they were.
        instance.setInstanceId(instanceId);
        instance.setDbSystem(dbSystem);
    }


    public void addInstance(DatabaseService dbService,
                            String instanceId,
                            String instanceName,
                            String instanceNumber,
                            String instanceHostName,
                            ComputerSystem instanceHost)
    {


        Instance instance = null;

        //If the Database system was added at first, it should have the same ID
        //Check first if it is already created (by Database Systems)
        for(Instance i : instances)
        {
            if(i.compareId(instanceId))
            {
                instance = i;
                break;
            }
        }

        if(instance == null)
        {
            instance = new Instance();
            instances.add(instance);
        }


        // Overwrites all six fields, with null too if passed, but keeps a DatabaseSystem already
        // attached by the other overload.
        instance.setInstanceId(instanceId);
        instance.setInstanceName(instanceName);
        instance.setInstanceNumber(instanceNumber);
        instance.setInstanceHostName(instanceHostName);
        instance.setInstanceHostSystem(instanceHost);
        instance.setDbService(dbService);
    }


    public String getCurrentInstanceName() {
        return currentInstanceName;
    }

    public String getCurrentInstanceNumber() {
        return currentInstanceNumber;
    }

    /**
     * Returns the first record whose ID equals the argument, or null when none does or the
     * argument is null.
     */
    public Instance getInstanceById(String instanceId)
    {
        for(Instance i : instances)
        {
            if(i.compareId(instanceId))
            {
                return i;
            }
        }

        return  null;
    }

    /**
     * Only currentInstanceName is consulted; currentInstanceNumber plays no part here. Returns
     * null when the name is unset or matches only records that have no name yet.
     */
    public Instance getCurrentInstance()
    {
        //Find current Instance
        if(currentInstanceName != null)
        {
            for(Instance i : instances)
            {
                if(i.compareName(currentInstanceName))
                {
                    return i;
                }
            }
        }

        return null;
    }

    public void setCurrentInstanceName(String currentInstanceName) {
        this.currentInstanceName = currentInstanceName;
    }

    public void setCurrentInstanceNumber(String currentInstanceNumber) {
        this.currentInstanceNumber = currentInstanceNumber;
    }


    /**
     * Returns null both when no record has the ID and when the matching record has no name yet.
     */
    public String getInstanceNameById(String instanceId)
    {
        for(Instance i : instances)
        {
            if(i.compareId(instanceId))
            {
                return i.getInstanceName();
            }
        }

        return null;
    }

    public DatabaseSystem getDbInstanceById(String instanceId)
    {
        for(Instance i : instances)
        {
            if(i.compareId(instanceId))
            {
                return i.getDbSystem();
            }
        }

        return null;
    }

    /**
     * Records created only through the DatabaseSystem overload have a null name, so this finds
     * them only after the other overload has named them.
     */
    public DatabaseSystem getDbInstanceByName(String instanceName)
    {
        for(Instance i : instances)
        {
            if(i.compareName(instanceName))
            {
                return i.getDbSystem();
            }
        }

        return null;
    }

    public DatabaseService getInstanceServiceById(String instanceId)
    {
        for(Instance i : instances)
        {
            if(i.compareId(instanceId))
            {
                return i.getDbService();
            }
        }

        return null;
    }


    /**
     * The first record whose name matches, ignoring case, supplies the service; it may be null if
     * that record was only given a DatabaseSystem.
     */
    public DatabaseService getInstanceServiceByName(String instanceName)
    {
        for(Instance i : instances)
        {
            if(i.compareName(instanceName))
            {
                return i.getDbService();
            }
        }

        return null;
    }


    /**
     * Builds a new list on each call and skips records without a DatabaseSystem; three records,
     * one of them added only through the service overload, give a list of two.
     */
    public List<DatabaseSystem> getDbInstances()
    {
        List<DatabaseSystem> listDb = new ArrayList<>();

        for(Instance i : instances)
        {
            if(i.getDbSystem() != null)
            {
                listDb.add(i.getDbSystem());
            }
        }

        return listDb;
    }



    /**
     * Counts records of any kind, so this can be false while getDbInstances returns an empty list.
     */
    public boolean isEmpty()
    {
        return instances.isEmpty();
    }

}
