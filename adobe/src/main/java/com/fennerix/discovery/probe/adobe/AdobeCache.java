/*
 * Holds the data fetched from the Adobe user management API so one probe run can fill it and a
 * later run can reload it, and AdobePopulator turns it into model elements. Every accessor
 * synchronizes on the instance, so a reference set on one thread is seen by later readers on
 * another. The setters store the given lists and map as they are, without copying them.
 */
package com.fennerix.discovery.probe.adobe;

import com.fennerix.discovery.probe.adobe.UserManagementAPI.DataTypes.GroupOrProductProfile;
import com.fennerix.discovery.probe.adobe.UserManagementAPI.DataTypes.User;

import java.util.List;
import java.util.Map;

public class AdobeCache
{

    List< GroupOrProductProfile > productProfiles;
    List< GroupOrProductProfile > groups;
    List< User > users;
    /**
     * Maps a username to group names. AdobePopulator adds these names to that user's own groups,
     * matching by username alone and not by domain.
     */
    Map< String, List< String > > usersInSysAdminGroups;
    String organizationalID;
    List< GroupOrProductProfile > debugGroupAndProductProfiles;
    /**
     * Is set when the live fetch fails, and is saved with the cache in that case.
     */
    Exception exception;

    public AdobeCache()
    {
    }

    public synchronized List< GroupOrProductProfile > getGroups()
    {
        return groups;
    }

    public synchronized List< GroupOrProductProfile > getProductProfiles()
    {
        return productProfiles;
    }

    public synchronized List< User > getUsers()
    {
        return users;
    }

    public synchronized String getOrganizationalID()
    {
        return organizationalID;
    }

    public synchronized void setException( final Exception exception )
    {
        this.exception = exception;
    }

    public synchronized void setGroups( final List< GroupOrProductProfile > groups )
    {
        this.groups = groups;
    }

    public synchronized void setProductProfiles( final List< GroupOrProductProfile > productProfiles )
    {
        this.productProfiles = productProfiles;
    }

    public synchronized void setUsers( final List< User > users )
    {
        this.users = users;
    }

    public synchronized void setOrganizationalID( final String organizationalID )
    {
        this.organizationalID = organizationalID;
    }

    public synchronized void setDebugGroupAndProductProfiles( final List< GroupOrProductProfile > debugGroupAndProductProfiles )
    {
        this.debugGroupAndProductProfiles = debugGroupAndProductProfiles;
    }

    public synchronized Map< String, List< String > > getUsersInSysAdminGroups()
    {
        return usersInSysAdminGroups;
    }

    public synchronized void setUsersInSysAdminGroups( final Map< String, List< String > > usersInSysAdminGroups )
    {
        this.usersInSysAdminGroups = usersInSysAdminGroups;
    }


}
