/*
 * Builds model elements from the cached Adobe data in four ordered steps: groups become Group
 * elements, product profiles become Role elements, admin groups are linked to the groups and
 * profiles they name, and users become Account elements linked to their groups and roles. The
 * name-keyed maps returned by the first two steps are what the later steps resolve names against,
 * so populate must run them in this order. Each step catches and logs its own exceptions, so a
 * failure stops only that step and the next one still runs. Progress is reported after each step.
 */
package com.fennerix.discovery.probe.adobe;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.user.account.Account;
import com.fennerix.cim.user.group.Group;
import com.fennerix.cim.user.role.Role;
import com.fennerix.discovery.listeners.ProbeListener;
import com.fennerix.discovery.probe.adobe.UserManagementAPI.DataTypes.GroupOrProductProfile;
import com.fennerix.discovery.probe.adobe.UserManagementAPI.DataTypes.User;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

//@formatter:off
/**
 * Parse the cache into the model  
 *
 */
//@formatter:on
public class AdobePopulator
{
    private final Logger log = LoggerFactory.getLogger( getClass() );
    private final AdobeCache cache;
    private final CachingModelInstanceImpl mInst;
    private final ProbeListener populatorProgress;
    private final String organizationalID;

    public AdobePopulator( final AdobeCache cache, final CachingModelInstanceImpl mInst, final ProbeListener populatorProgress )
    {
        this.mInst = mInst;
        this.cache = cache;
        this.populatorProgress = populatorProgress;
        // Read once here, so the organizational ID must already be set on the cache when the
        // populator is built; it goes into every instance ID.
        organizationalID = cache.getOrganizationalID();
    }

    public void populate()
    {

        // With four steps, percentDone reports 25, 50, 75 and 100.
        final int totalSteps = 4;
        int stepsCompleted = 0;

        Map< String, Group > managedElementNameToGroup = parseGroups();

        populatorProgress.probeProgress( AdobeUtil.percentDone( ++stepsCompleted, totalSteps ) );

        Map< String, Role > managedElementNameToRole = parseProductProfiles();

        populatorProgress.probeProgress( AdobeUtil.percentDone( ++stepsCompleted, totalSteps ) );

        linkAdminGroupsToGroupsAndProductProfiles( managedElementNameToGroup, managedElementNameToRole );

        populatorProgress.probeProgress( AdobeUtil.percentDone( ++stepsCompleted, totalSteps ) );

        parseUsers( managedElementNameToGroup, managedElementNameToRole );

        populatorProgress.probeProgress( AdobeUtil.percentDone( ++stepsCompleted, totalSteps ) );

    }

    /**
     * Each user becomes an Account with the instance ID "Adobe.<org>.<domain>.<username>", and
     * that account is attached to every group or product profile whose name is among the user's
     * groups.
     */
    public void parseUsers( final Map< String, Group > managedElementNameToGroup, final Map< String, Role > managedElementNameToRole )
    {
        log.debug( "Parsing Adobe Users" );
        try
        {
            Map< String, List< String > > usersInSysAdminGroups = cache.getUsersInSysAdminGroups();
            List< User > users = cache.getUsers();
            for ( User user : users )
            {
                //format our instance ID
                String instanceID = "Adobe." + organizationalID + "." + user.getDomain() + "." + user.getUsername();
                // When a second user has the same domain and username, it is skipped with a
                // warning and the first account is kept.
                Account existingAcc = mInst.getElement( Account.class, instanceID );
                if ( existingAcc != null )
                {
                    log.warn( "Two users with the same instanceID: " + instanceID );
                    continue;
                }

                Account acc = new Account( mInst );
                acc.setInstanceID( instanceID );
                acc.setElementName( "AdobeUser" );
                acc.setName( user.getUsername() );
                acc.setProperty( "elementLabel", "AdobeUser" );
                setCustom( acc, "domain", user.getDomain() );
                setCustom( acc, "adobeFullName", user.getFullName() );
                setCustom( acc, "adobeEmail", user.getEmail() );
                setCustom( acc, "adobeCountry", user.getCountry() );
                setCustom( acc, "adobeIDType", user.getType().toString() );
                setCustom( acc, "adobeStatus", user.getStatus().toString() );
                setCustom( acc, "adobeUsername", user.getUsername() );
                setCustom( acc, "adobeFirstName", user.getFirstname() );
                setCustom( acc, "adobeLastName", user.getLastname() );
                setCustom( acc, "adobeOrganizationalID", organizationalID );

                //combine the user's own groups with its system admin groups
                List< String > combinedGroups = new ArrayList<>();

                if ( usersInSysAdminGroups.containsKey( user.getUsername() ) )
                {
                    combinedGroups.addAll( usersInSysAdminGroups.get( user.getUsername() ) );
                }

                for ( String group : user.getGroups() )
                {
                    combinedGroups.add( group );
                }

                // Removes duplicate names so each association is requested once per account; the
                // order is lost, but each name is used only for lookups.
                Set< String > withoutDupes = new HashSet< String >( combinedGroups );
                combinedGroups.clear();
                combinedGroups.addAll( withoutDupes );

                // Each name is checked against both maps, so a name that is both a group and a
                // product profile links to both, and a name found in neither is ignored.
                for ( String group : combinedGroups )
                {
                    //try and find our group and role
                    Group groupToLink = managedElementNameToGroup.get( group );
                    if ( groupToLink != null )
                    {
                        groupToLink.assocAddMemberOfCollectionMember( acc );
                    }

                    Role barClass = managedElementNameToRole.get( group );
                    if ( barClass != null )
                    {
                        barClass.assocAddRoleLimitedToTargetTargetElement( acc );
                    }
                }
            }
        }
        catch ( Exception e )
        {
            log.warn( "Could not populate Users", e );
        }
    }

    /**
     * Creates one Group per cached entry that is not a product profile, with the instance ID
     * "Adobe.<org>.Group.<name>". The returned LinkedHashMap keeps the cache order, and a repeated
     * name replaces the earlier map entry.
     */
    public Map< String, Group > parseGroups()
    {
        log.debug( "Parsing Adobe Groups" );
        Map< String, Group > managedElementNameToGroup = new LinkedHashMap<>();
        try
        {
            List< GroupOrProductProfile > groups = cache.getGroups();

            for ( GroupOrProductProfile groupOrPP : groups )
            {
                if ( groupOrPP.isProductProfile() )
                {
                    log.warn( "A Product Profile is not a Group" );
                    continue;
                }
                Group grp = new Group( mInst );
                grp.setInstanceID( "Adobe." + organizationalID + ".Group." + groupOrPP.getGroupName() );
                grp.setElementName( "AdobeGroup" );
                grp.setName( groupOrPP.getGroupName() );
                grp.setProperty( "elementLabel", "AdobeGroup" );

                setCustom( grp, "type", "Domain" );
                setCustom( grp, "adobeGroupType", groupOrPP.getType().toString() );
                setCustom( grp, "adobeOrganizationalID", organizationalID );
                managedElementNameToGroup.put( groupOrPP.getGroupName(), grp );
            }
        }
        catch ( Exception e )
        {
            log.warn( "Could not populate Groups", e );
        }

        return managedElementNameToGroup;
    }

    /**
     * Creates one Role per cached entry that is not a group, with the instance ID
     * "Adobe.<org>.ProductProfile.<name>", keyed by name for the later steps.
     */
    public Map< String, Role > parseProductProfiles()
    {
        log.debug( "Parsing Adobe Groups" );
        Map< String, Role > managedElementNameToRole = new LinkedHashMap<>();
        try
        {

            List< GroupOrProductProfile > groups = cache.getProductProfiles();

            for ( GroupOrProductProfile groupOrPP : groups )
            {
                if ( groupOrPP.isGroup() )
                {
                    log.warn( "A Product Profile is not a Group" );
                    continue;
                }
                Role prodProf = new Role( mInst );
                prodProf.setInstanceID( "Adobe." + organizationalID + ".ProductProfile." + groupOrPP.getGroupName() );
                prodProf.setElementName( "AdobeProductProfile" );
                prodProf.setName( groupOrPP.getGroupName() );
                setCustom( prodProf, "adobeProductName", groupOrPP.getProductName() );
                setCustom( prodProf, "adobeLicenseQuota", groupOrPP.getLicenseQuota() );
                setCustom( prodProf, "adobeOrganizationalID", organizationalID );

                managedElementNameToRole.put( groupOrPP.getGroupName(), prodProf );
            }
        }
        catch ( Exception e )
        {
            log.warn( "Could not populate Product Profiles", e );
        }

        return managedElementNameToRole;
    }

    /**
     * Walks the cached groups again and looks up each one's own Group by name. If the entry names
     * a user group or a product profile, it adds an associated-privilege link to that target,
     * which is found in the maps built by the two earlier steps.
     */
    public void linkAdminGroupsToGroupsAndProductProfiles( final Map< String, Group > managedElementNameToGroup, final Map< String, Role > managedElementNameToRole )
    {
        log.debug( "Link Adobe Admin Groups to Groups and Product Profiles" );
        try
        {
            List< GroupOrProductProfile > groups = cache.getGroups();
            for ( GroupOrProductProfile groupOrPP : groups )
            {
                Group currentGroup = managedElementNameToGroup.get( groupOrPP.getGroupName() );

                Optional< String > userGroupName = groupOrPP.getUserGroupName();

                if ( userGroupName.isPresent() )
                {
                    Group target = managedElementNameToGroup.get( userGroupName.get() );
                    currentGroup.assocAddAssociatedPrivilegeTarget( target );
                }

                Optional< String > productProfileName = groupOrPP.getProductProfileName();
                if ( productProfileName.isPresent() )
                {
                    Role target = managedElementNameToRole.get( productProfileName.get() );
                    currentGroup.assocAddAssociatedPrivilegeTarget( target );
                }
            }
        }
        catch ( Exception e )
        {
            log.warn( "Could not link Admin Groups to Groups and Product Profiles", e );
        }
    }

    /**
     * Skips the attribute when the name or value is null. String values are trimmed and blank ones
     * are dropped, so "  UK " is stored as "UK" and "   " is not set. Returns the element.
     */
    private < T extends ManagedElement > T setCustom( T element, final String name, Object value )
    {
        if ( value == null || name == null )
        {
            return element;
        }
        if ( value instanceof String )
        {
            value = ((String)value).trim();
            if( ((String)value).isEmpty() )
            {
                return element;
            }
        }
        

        element.setCustomAttribute( name, value );

        return element;
    }

    /**
     * Overload chosen at compile time for Optional arguments; an empty Optional is skipped, and
     * the wrapped value is then handled like the plain overload.
     */
    private < T extends ManagedElement > T setCustom( T element, final String name, Optional< ? extends Object > value )
    {
        if ( !value.isPresent() || name == null )
        {
            return element;
        }

        Object o = value.get();

        if ( o instanceof String )
        {
            o = ((String)o).trim();
            if( ((String)o).isEmpty() )
            {
                return element;
            }
        }
        

        element.setCustomAttribute( name, o );

        return element;
    }

}
