/*
 * Holds one database instance record that ties a DatabaseSystem, a DatabaseService and the host
 * ComputerSystem together under one instance ID, filled piece by piece through its setters. Three
 * compare methods let a lookup match the record by number, name or ID, and each treats null
 * differently: number matching counts two nulls as equal, name matching fails if either side is
 * null, and ID matching fails on a null argument.
 */
package com.fennerix.discovery.probe.oracle.modelfactory;

import com.fennerix.cim.database.system.DatabaseService;
import com.fennerix.cim.database.system.DatabaseSystem;
import com.fennerix.cim.system.systemelements.ComputerSystem;

import java.util.Objects;

public class Instance
{
    //A single Instance
    //Each Instance has a Database Service and a Database System

    private String instanceId;
    private String instanceNumber;
    private String instanceName;
    /**
     * Host name as a plain string, kept apart from instanceHost, which holds the host's
     * ComputerSystem object.
     */
    private String instanceHostName;
    private DatabaseService dbService;
    private DatabaseSystem dbSystem;
    private ComputerSystem instanceHost;


    public Instance()
    {

    }


    /**
     * Uses Objects.equals, so a null argument matches a record whose number is also null;
     * compareNumber(null) on a record with no number returns true.
     */
    public boolean compareNumber(String number)
    {
        if (Objects.equals(number,instanceNumber))
        {
            return true;
        }else
        {
            return false;
        }
    }

    public boolean compareName(String name)
    {
        //Instances added only through their Database System have no name yet
        if(name == null || instanceName == null)
        {
            return false;
        }
        // compareToIgnoreCase returns 0 for equal text regardless of case, so "ORCL" matches
        // "orcl".
        if(name.compareToIgnoreCase(instanceName) == 0)
        {
            return true;
        }else
        {
            return false;
        }
    }

    public boolean compareId(String id)
    {
        // A null ID is rejected up front, so a record never matches on ID when the caller passes
        // null, even if its own ID is null too.
        if(id == null)
        {
            return false;
        }
        return Objects.equals(id,this.instanceId);
    }


    public DatabaseService getDbService() {
        return dbService;
    }

    public ComputerSystem getInstanceHostSystem() {
        return instanceHost;
    }

    public DatabaseSystem getDbSystem() {
        return dbSystem;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public String getInstanceNumber() {
        return instanceNumber;
    }

    public void setDbService(DatabaseService dbService) {
        this.dbService = dbService;
    }

    public void setDbSystem(DatabaseSystem dbSystem) {
        this.dbSystem = dbSystem;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public void setInstanceNumber(String instanceNumber) {
        this.instanceNumber = instanceNumber;
    }

    public void setInstanceHostName(String instanceHostName) {
        this.instanceHostName = instanceHostName;
    }

    public String getInstanceHostName() {
        return instanceHostName;
    }

    public void setInstanceHostSystem(ComputerSystem instanceHost) {
        this.instanceHost = instanceHost;
    }
}
