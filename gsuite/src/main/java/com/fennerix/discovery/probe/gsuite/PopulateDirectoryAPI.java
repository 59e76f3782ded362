/*
 * Builds model elements in the caching model instance from Google directory data fetched through
 * RequestDirectoryAPI: user accounts, groups, Chrome OS devices, organizational units and mobile
 * devices, along with the associations between them. populate runs the steps in a fixed order.
 * Users and groups are parsed into maps keyed by ID, and group membership is then resolved against
 * those maps. Chrome devices link to users by email, org units are linked to their parents and to
 * users, and mobile devices come last. Most steps catch their own exceptions, log them and set the
 * shared isPartial flag, so later steps still run on whatever the earlier maps hold; when a
 * ProbeAttributeHandler is given, raw API fields are reported to it and the attributes it selects
 * are copied onto elements.
 */
package com.fennerix.discovery.probe.gsuite;

import com.google.api.client.util.ArrayMap;
import com.google.api.services.admin.directory.model.ChromeOsDevice;
import com.google.api.services.admin.directory.model.Member;
import com.google.api.services.admin.directory.model.MobileDevice;
import com.google.api.services.admin.directory.model.User;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.network.protocolendpoints.LANEndpoint;
import com.fennerix.cim.system.operatingsystem.OperatingSystem;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.cim.user.account.Account;
import com.fennerix.cim.user.group.Group;
import com.fennerix.cim.user.org.OrgUnit;
import com.fennerix.cim.user.role.Role;
import com.fennerix.discovery.OptionDef;
import com.fennerix.discovery.pat.AttributeType;
import com.fennerix.discovery.pat.ProbeAttribute;
import com.fennerix.discovery.pat.ProbeAttributeHandler;
import com.fennerix.discovery.pat.ProbeAttributeTarget;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.AssociationClass;
import com.fennerix.model.CachingModelInstanceImpl;
import com.fennerix.validation.mac.MACAddressValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/**
 * Holds the collaborators for one run; populate is the public method that does the work, and
 * isPartial reports the outcome of every step run on this instance.
 */
public class PopulateDirectoryAPI {
    private final Logger log = LoggerFactory.getLogger(getClass());

	private final RequestDirectoryAPI requestDirectoryAPI;

	private final GSuiteCache cache;

	/**
	 * Starts false and is set to true in the catch block of each parse and map step except the
	 * top-level org unit name lookup; it is never reset, so one failed step marks the whole run as
	 * partial.
	 */
	private final AtomicBoolean isPartial = new AtomicBoolean(false);

	/**
	 * Meant to be read after populate; a true value means some elements or associations may be
	 * missing because a step stopped early.
	 */
	public boolean isPartial() {
		return isPartial.get();
	}

    /**
     * Every new element is created in this model instance, and mapGroupMembers also looks up
     * previously known accounts in it by member ID.
     */
    private CachingModelInstanceImpl mInst;
    /**
     * May be null; each step that reads extra attributes checks it first and otherwise sets only
     * the fixed attributes.
     */
    private ProbeAttributeHandler paHandler;

    /**
     * Compared with the device status; matching Chrome and mobile devices are dropped unless the
     * corresponding deprovisioned-inventory option is enabled.
     */
    private static final String STATUS_DEPROVISIONED = "DEPROVISIONED";

    /**
     * Chrome device fields left out of attribute reporting entirely; they are skipped before the
     * recentUsers and lastKnownNetwork special cases are checked.
     */
    private static final ArrayList<String> SKIP_OBJECTS_ARRAYS = new ArrayList<String>() {{
        add("activeTimeRanges");
        add("cpuStatusReports");
        add("diskVolumeReports");
        add("systemRamFreeReports");
        add("tpmVersionInfo");
    }};

    /**
     * User fields that are neither reported to the attribute handler nor available for it to
     * select.
     */
    private static final ArrayList<String> SKIP_USER_ATTRIBUTES = new ArrayList<String>() {{
       add("customSchemas");
       add("thumbnailPhotoEtag");
       add("thumbnailPhotoURL");
    }};

    /**
     * Empty, so the contains check in parseGroups never filters out a group field.
     */
    private static final ArrayList<String> SKIP_GROUP_ATTRIBUTES = new ArrayList<String>() {{
        //No group attributes are skipped
    }};

    /**
     * Captures each run of two characters; DOTALL lets any character, line breaks included, count
     * toward a pair.
     */
    private static final Pattern MAC_PATTERN = Pattern.compile("(.{2})", Pattern.DOTALL);

    /**
     * Builds its own RequestDirectoryAPI over the given cache, so directory requests, option
     * checks and the domain value all come from the same cache.
     */
    public PopulateDirectoryAPI(GSuiteCache cache, CachingModelInstanceImpl mInst, ProbeAttributeHandler paHandler) {
        this.cache = cache;
        this.mInst = mInst;
        this.requestDirectoryAPI = new RequestDirectoryAPI(cache, null);
        this.paHandler = paHandler;
    }

    /**
     * Order matters: group membership needs the user map, Chrome device roles need user emails,
     * and org unit mapping needs both the users and the parsed org units.
     */
    public void populate() {
        //First create all users objects, and create object for ProbeAttribute Handler
        final Map<String, Account> users = parseUsers(paHandler);
        //Create the groups
        final Map<String, Group> groups = parseGroups(paHandler);
        //Map users and groups together
        mapGroupMembers(groups, users);
        //Create Chrome devices and their operating systems
        if (cache.isOptionEnabled(OptionDef.GSUITE_INVENTORY_CHROMEBOOKS)) {
            // The returned device map is discarded; the user map is passed in so devices can be
            // tied to accounts by annotated user email.
            parseChromeDevices(users, paHandler);
        }
        //Finally map users with OrgUnits
        final Map<String, OrgUnit>  orgUnits = parseOrgUnits();
        // Must run after parseOrgUnits: parents already among the listed units are linked
        // directly, and only the missing ones are fetched and returned here.
        final Map<String, OrgUnit> orgUnitsParent = parseOrgUnitsParent(orgUnits);
        // Both maps are passed because a user can be matched either through a unit's own path or
        // through its parent's path.
        mapOrgUnitsUsers(users, orgUnits, orgUnitsParent);
        //Create mobile devices
        if (cache.isOptionEnabled(OptionDef.GSUITE_INVENTORY_MOBILE_DEVICES)) {
            // Mobile devices are not linked to users or org units in this flow.
            parseMobileDevices();
        }
    }

    /**
     * Returns accounts keyed by directory user ID, in API order. An exception anywhere ends the
     * loop, keeps the users added so far and marks the run as partial.
     */
    private Map<String, Account> parseUsers(final ProbeAttributeHandler paHandler) {

        log.debug("Parsing G Suite Users");

        final Map<String, Account> userMap = new LinkedHashMap<>();

        try {
            final List<User> userList = requestDirectoryAPI.getUsers();
            for (User user : userList) {
            	
                // Users without an ID are skipped with a warning, because the ID serves as both
                // the instance ID and the map key that group membership lookups rely on.
                if(user.getId() == null) {
                	log.warn("User without ID: " + user.getName().getFullName());
                	continue;
                }
                
                if(user.getId() != null) {
                    final Account us = new Account(mInst);
                    us.setInstanceID(user.getId());
                    us.setElementName("GSuiteUser");
                    us.setProperty("elementLabel", "GoogleWorkspaceUser");
                    // The domain comes from the cache, not from the user's email, so every account
                    // in the run gets the same value.
                    setCustom(us, "gsuiteDomain", cache.getDomain());
                    setCustom(us, "gsuiteName", user.getName().getFullName());
                    setCustom(us, "gsuiteEmail", user.getPrimaryEmail());
                    setCustom(us, "gsuiteIsAdmin", user.getIsAdmin());
                    setCustom(us, "gsuiteIsDelegatedAdmin", user.getIsDelegatedAdmin());
                    setCustom(us, "gsuiteSuspended", user.getSuspended());
                    setCustom(us, "gsuiteSuspensionReason", user.getSuspensionReason());
                    setCustom(us, "gsuiteChangePassword", user.getChangePasswordAtNextLogin());
                    setCustom(us, "gsuiteUserOrgUnitPath", user.getOrgUnitPath());
                    setCustom(us, "gsuiteCustomID", user.getCustomerId());
                    setCustom(us, "localAccount", false);
                    setCustom(us, "userType", "Member");
                    //Set user account last login 
                    setCustom(us, "gsuiteLastLogon", user.getLastLoginTime().getValue());
                    //Set User account creation time 
                    setCustom(us, "gsuiteCreationDate", user.getCreationTime().getValue());

                    //Add to map before using paHandler
                    userMap.put(user.getId(), us);

                    //Finally parse out any KeyValuePairs that are new additions that we do not have data mapping yet
                    if (paHandler != null) {

                        // Holds the raw user fields minus SKIP_USER_ATTRIBUTES, in API order; this
                        // one map is both what gets reported and what selected values are read
                        // from.
                        final Map<String, Object> userAttributes = new LinkedHashMap<>();

                        for (Map.Entry<String, Object> entry : user.entrySet()) {
                            if (!SKIP_USER_ATTRIBUTES.contains(entry.getKey())) {
                                userAttributes.put(entry.getKey(), entry.getValue());
                            }
                        }

                        for (Map.Entry<String, Object> entry : userAttributes.entrySet()) {
                            // Every remaining field is offered to the handler for each user, so
                            // the same field name is reported once per user.
                            paHandler.reportAvailableAttribute(ProbeAttributeTarget.USER_ACCOUNT, entry.getKey(), new GSuiteAttributeReader(entry.getValue()), "Standard Attributes");
                        }

                        // Requested after this user's fields are reported, and again for every
                        // user; only the attributes returned here are copied onto the account.
                        final List<ProbeAttribute> usrAttrList = paHandler.getProbeAttributesToRead(ProbeAttributeTarget.USER_ACCOUNT);

                        for (ProbeAttribute attr : usrAttrList) {
                            // Selected attributes that this user lacks or holds as null are
                            // skipped. Otherwise the reader converts the value to the selected
                            // type, and it is stored under the selected custom name.
                            Object attrValue = userAttributes.get(attr.getAttributeName());
                            if (attrValue == null) {
                                continue;
                            }
                            AttributeType attributeType = attr.getAttributeType();
                            GSuiteAttributeReader usAttrReader = new GSuiteAttributeReader(attrValue);
                            attrValue = usAttrReader.readAttribute(attributeType);
                            setCustom(us, attr.getCustomAttributeName(), attrValue);
                        }
                    }
                }
            }
        } catch (Exception e) {
            isPartial.set(true);
            log.warn("Could not populate users", e);
        }

        return userMap;
    }

    /**
     * Follows the same shape as parseUsers: groups are keyed by directory group ID, fixed
     * attributes are set first, then handler-selected ones. On failure, the groups added so far
     * are kept and the run is marked partial.
     */
    private Map<String, Group> parseGroups(final ProbeAttributeHandler paHandler) {

        log.debug("Parsing G Suite Groups");

        final Map<String, Group> groupMap = new LinkedHashMap<>();

        try {
            final List<com.google.api.services.admin.directory.model.Group> grpList = requestDirectoryAPI.getGroups();
            for (com.google.api.services.admin.directory.model.Group grp : grpList) {
                if(grp.getId() == null) {
                	log.warn("Group without ID: " + grp.getName());
                	continue;
                }
                
                if(grp.getId() != null) {
                    final Group grupo = new Group(mInst);
                    grupo.setInstanceID(grp.getId());
                    grupo.setElementName("GSuiteGroups");
                    grupo.setName(grp.getName());
                    grupo.setProperty("elementLabel", "GoogleWorkspaceGroup");
                    setCustom(grupo, "gsuiteGroupDescription", grp.getDescription());
                    setCustom(grupo, "gsuiteDomain", cache.getDomain());
                    setCustom(grupo, "gsuiteEmail", grp.getEmail());
                    // mapGroupMembers reads this count back to decide whether to request the
                    // member list at all.
                    setCustom(grupo, "gsuiteMembersCount", grp.getDirectMembersCount());

                    // Added before the handler pass, so a failure while reading extra attributes
                    // still leaves this group in the returned map.
                    groupMap.put(grp.getId(), grupo);

                    if (paHandler != null) {

                        final Map<String, Object> groupAttributes = new LinkedHashMap<>();

                        for (Map.Entry<String, Object> entry : grp.entrySet()) {
                            if (!SKIP_GROUP_ATTRIBUTES.contains(entry.getKey())) {
                                groupAttributes.put(entry.getKey(), entry.getValue());
                            }
                        }

                        for (Map.Entry<String, Object> entry : groupAttributes.entrySet()) {
                            paHandler.reportAvailableAttribute(ProbeAttributeTarget.USER_GROUP, entry.getKey(), new GSuiteAttributeReader(entry.getValue()), "Standard Attributes");
                        }

                        final List<ProbeAttribute> groupAttrList = paHandler.getProbeAttributesToRead(ProbeAttributeTarget.USER_GROUP);

                        for (ProbeAttribute attr : groupAttrList) {
                            Object attrValue = groupAttributes.get(attr.getAttributeName());
                            if (attrValue == null) {
                                continue;
                            }
                            AttributeType attributeType = attr.getAttributeType();
                            GSuiteAttributeReader usAttrReader = new GSuiteAttributeReader(attrValue);
                            attrValue = usAttrReader.readAttribute(attributeType);
                            setCustom(grupo, attr.getCustomAttributeName(), attrValue);
                        }
                    }
                }
            }

        } catch (Exception e) {
            isPartial.set(true);
            log.warn("Could not populate groups", e);
        }

        return groupMap;
    }

    /**
     * Links members to their groups with member-of associations, making one member request per
     * group that reports members. USER, GROUP and CUSTOMER member types are handled; others are
     * ignored, and each association is only added when doesAssocExist finds none.
     */
    private void mapGroupMembers(final Map<String, Group> groupMap, final Map<String, Account> userMap) {

        log.debug("Mapping G Suite Group Members");

        try {

            for (String groupId : groupMap.keySet()) {
                //First look at member count. If 0 skip
                final Group group = groupMap.get(groupId);
                // Reads the count stored by parseGroups; a group reporting zero direct members is
                // logged and its member request is skipped.
                final Long membersCount = (Long)group.getCustomAttribute("gsuiteMembersCount");
                if (membersCount == 0L) {
                	log.warn("Group without members: " + group.getName());
                    continue;
                }

                final List<Member> members = requestDirectoryAPI.getGroupMembers(groupId);

                for (Member member : members) {
                    if (member.getType().equals("USER")) {
                        final Account userAccount = userMap.get(member.getId());
                        // The else branch runs both when the member is not among the parsed users
                        // and when a parsed user is already associated with this group.
                        if (userAccount != null && !doesAssocExist(userAccount, group, null)) {
                            userAccount.assocAddMemberOfCollectionCollection(group);
                        } else {
                            //check model cache
                            final Account acc = mInst.getElement(Account.class, member.getId());
                            if (acc == null) {
                                // A member unknown to the model becomes a new account with
                                // userType Guest, named by its email; the domain is the text
                                // between the first @ and any second one.
                                final String email = member.getEmail();
                                final String domain = email.split("@")[1];

                                final Account usr = new Account(mInst);
                                usr.setInstanceID(member.getId());
                                usr.setElementName("GSuiteUser");
                                setCustom(usr, "gsuiteName", member.getEmail());
                                setCustom(usr, "localAccount", false);
                                setCustom(usr, "gsuiteEmail", member.getEmail());
                                setCustom(usr, "gsuiteDomain", domain);
                                setCustom(usr, "userType", "Guest");
                                if (!doesAssocExist(usr, group, null)) {
                                    usr.assocAddMemberOfCollectionCollection(group);
                                }
                            } else {
                                if (!doesAssocExist(acc, group, null)) {
                                    acc.assocAddMemberOfCollectionCollection(group);
                                }
                            }
                        }
                    } else if (member.getType().equals("GROUP")) {
                        // Nested groups are linked only when the member group was itself parsed;
                        // member group IDs missing from the map are ignored.
                        final Group group1 = groupMap.get(member.getId());
                        if (group1 != null && !doesAssocExist(group1, group, null)) {
                            group1.assocAddMemberOfCollectionCollection(group);
                        }
                    } else if (member.getType().equals("CUSTOMER")) {
                        // A CUSTOMER member stands for the whole organization, so the group is
                        // marked accordingly and every parsed user is joined to it.
                        setCustom(group, "gsuiteMemberType", member.getType() + " - All users in the organization");
                        for (String userId : userMap.keySet()) {
                            final Account userAccount = userMap.get(userId);
                            if (userAccount != null && !doesAssocExist(userAccount, group, null)) {
                                userAccount.assocAddMemberOfCollectionCollection(group);
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            isPartial.set(true);
            log.warn("Could not assoc users and groups", e);
        }

    }

    /**
     * Creates one ComputerSystem and one OperatingSystem per Chrome OS device and returns the
     * systems keyed by device ID. Devices are skipped if they have no ID, have no serial number,
     * or are deprovisioned while that option is off.
     */
    private Map<String, ComputerSystem> parseChromeDevices(final Map<String, Account> userMap, final ProbeAttributeHandler paHandler) {

        log.debug("Parsing G Suite Chrome Devices");

        final Map<String, ComputerSystem> chromeDevicesMap = new LinkedHashMap<>();

        // Read once before the loop and applied to every device.
        final boolean includeDeprovisioned = cache.isOptionEnabled(OptionDef.GSUITE_INVENTORY_DEPROVISIONED_CHROMEBOOKS);

        try {
            final List<ChromeOsDevice> chromeDeviceList = requestDirectoryAPI.getChromeDevices();
            for (ChromeOsDevice osDevice : chromeDeviceList) {
                if (osDevice.getDeviceId() == null) {
                	log.warn("Chrome device without ID: " + osDevice.getModel());
                	continue;
                }
                if (!includeDeprovisioned && STATUS_DEPROVISIONED.equals(osDevice.getStatus())) {
                    continue;
                }
                if (osDevice.getSerialNumber() == null || osDevice.getSerialNumber().isEmpty()) {
                    continue;
                }

                final ComputerSystem device = new ComputerSystem(mInst);
                final OperatingSystem deviceOS = new OperatingSystem(mInst);

                device.setInstanceID("GSuiteChromeDeviceID." + osDevice.getDeviceId());
                device.setElementName("GSuiteChromeDevice");
                device.setName(osDevice.getModel());

                deviceOS.setName("Chrome OS");
                // The OS instance ID also carries the OS version, so a device that reports a new
                // version gets a differently identified OS element.
                deviceOS.setInstanceID("GSuiteChromeDeviceOSID." + osDevice.getDeviceId() + "." + osDevice.getOsVersion());
                deviceOS.setVersion(osDevice.getOsVersion());

                setCustom(device, "gsuiteChromeDeviceOSType", "Client");
                setCustom(device, "gsuiteChromeDeviceID", osDevice.getDeviceId());
                setCustom(device, "gsuiteChromeDeviceStatus", osDevice.getStatus());
                setCustom(device, "gsuiteChromeDeviceUser", osDevice.getAnnotatedUser());
                setCustom(device, "gsuiteChromeDeviceDomain", cache.getDomain());
                setCustom(device, "gsuiteChromeDeviceSerialNumber", osDevice.getSerialNumber());
                setCustom(device, "systemmodel", osDevice.getModel());
                setCustom(device, "gsuiteChromeDeviceFirmwareVersion", osDevice.getFirmwareVersion());
                setCustom(device, "gsuiteChromeDeviceOSVersion", osDevice.getOsVersion());
                setCustom(device, "gsuiteChromeDeviceOrgUnitPath", osDevice.getOrgUnitPath());
                // Only email addresses are kept, and entries without one are dropped; the list is
                // stored even if it ends up empty, because setCustom only filters null values and
                // blank strings.
                if (osDevice.getRecentUsers() != null && !osDevice.getRecentUsers().isEmpty()) {
                    final List<String> recentUsers = new ArrayList<>();
                    final List<ChromeOsDevice.RecentUsers> recentUsersList = osDevice.getRecentUsers();
                    for (ChromeOsDevice.RecentUsers ru : recentUsersList) {
                        final String email = ru.getEmail();
                        if (email != null) {
                            recentUsers.add(email);
                        }
                    }
                    setCustom(device, "gsuiteChromeDeviceRecentUsers", recentUsers);
                }

                if (osDevice.getMacAddress() != null) {
                    // The raw MAC text is reformatted into colon-separated pairs by
                    // parseMacAddress.
                    setCustom(device, "gsuiteChromeDeviceMAC", parseMacAddress(osDevice.getMacAddress()));

                }
                // A zero timestamp is treated as unset and not stored; the same rule applies to
                // last sync below.
                if (osDevice.getLastEnrollmentTime() != null && osDevice.getLastEnrollmentTime().getValue() != 0L) {
                    setCustom(device, "gsuiteChromeDeviceLastEnrollmentTime", osDevice.getLastEnrollmentTime().getValue());
                }
                if (osDevice.getLastSync() != null && osDevice.getLastSync().getValue() != 0L) {
                    setCustom(device, "gsuiteChromeDeviceLastSync", osDevice.getLastSync().getValue());
                }


                //Map device and deviceOS
                deviceOS.assocSetInstalledOSGroupComponent(device);
                // The OS is tied to the device twice, once as installed and once as running.
                deviceOS.assocSetRunningOSDependent(device);

                // Only devices that passed every skip check above reach the returned map.
                chromeDevicesMap.put(osDevice.getDeviceId(), device);

                //check for associations

                final Map<String, Role> roleMap = new HashMap<>();
                
                //if anotated user is inside current account List
                for (String userId : userMap.keySet()) {
                    // Scans every parsed user for one whose stored email equals the device's
                    // annotated user; users whose email was never stored cannot match.
                    final Account userAccount = userMap.get(userId);
                    final String useremail = (String)userAccount.getCustomAttribute("gsuiteEmail");
                    if (osDevice.getAnnotatedUser() != null && useremail != null &&
                            useremail.equals(osDevice.getAnnotatedUser())) {

                        // The role map is created anew for each device, so all matching users
                        // share one role whose instance ID is the device instance ID plus
                        // .GSuiteAssociatedUser.
                        final String roleId = device.getInstanceID() + ".GSuiteAssociatedUser";
                        Role role = roleMap.get(roleId);
                        if (role == null) {
                            role = new Role(mInst);
                            role.setInstanceID(roleId);
                            role.setElementName("GSuiteAssociatedUser");
                            // The role is created on the first match only and limited to this
                            // device; each matching account is then added as a member.
                            role.assocAddRoleLimitedToTargetTargetElement(device);
                            roleMap.put(roleId, role);
                        }

                        if (!doesAssocExist(role, userAccount, null)) {
                            role.assocAddMemberOfCollectionMember(userAccount);
                        }
                    }
                }

                if (paHandler != null) {

                    // Device fields are split three ways: plain fields, fields merged from every
                    // recentUsers entry, and fields merged from every lastKnownNetwork entry. The
                    // two merged maps are keyed by field name only, so when several entries share
                    // a field, the last one iterated wins.
                    final Map<String, Object> standardAttributes = new HashMap<>();
                    final Map<String, Object> recentUsersAttributes = new HashMap<>();
                    final Map<String, Object> latsKnownNetworkAttributes = new HashMap<>();

                    //First find the intersect DTO
                    for (Map.Entry<String, Object> entry : osDevice.entrySet()) {
                        String entryKey = entry.getKey();
                        if (SKIP_OBJECTS_ARRAYS.contains(entryKey)) {
                            continue;
                        }
                        // If recentUsers or lastKnownNetwork is not an ArrayList, it falls through
                        // to the plain-field branch and is reported as is.
                        if (entryKey.equals("recentUsers") && entry.getValue() instanceof ArrayList) {
                            //This is an array list
                            final ArrayList<ChromeOsDevice.RecentUsers> recentUsers = (ArrayList<ChromeOsDevice.RecentUsers>) entry.getValue();
                            for (ChromeOsDevice.RecentUsers recentUser : recentUsers) {
                                final Map<String, Object> recentUser2 = recentUser;
                                for (Map.Entry<String, Object> entry2 : recentUser2.entrySet()) {
                                    recentUsersAttributes.put(entry2.getKey(), entry2.getValue());
                                }
                            }
                        } else if (entry.getKey().equals("lastKnownNetwork") && entry.getValue() instanceof ArrayList) {
                            //Another array list
                            final ArrayList<Object> latsKnownNetworkAttrs = (ArrayList<Object>) entry.getValue();
                            for (int i = 0; i < latsKnownNetworkAttrs.size(); i++) {
                                // Each network entry is read as an ArrayMap of field name to
                                // value, and all of its pairs are merged.
                                final ArrayMap arrMap = (ArrayMap) latsKnownNetworkAttrs.get(i);
                                for (Object o : arrMap.entrySet()) {
                                    Map.Entry pair = (Map.Entry) o;
                                    latsKnownNetworkAttributes.put((String) pair.getKey(), pair.getValue());
                                }
                            }
                        } else {
                            standardAttributes.put(entry.getKey(), entry.getValue());
                        }
                    }

                    // Unlike the user and group paths, this is requested before this device's
                    // fields are reported, and the one list is reused for all three field groups.
                    final List<ProbeAttribute> devAttrList = paHandler.getProbeAttributesToRead(ProbeAttributeTarget.COMPUTER_SYSTEM);

                    for (Map.Entry<String, Object> entry : standardAttributes.entrySet()) {
                        paHandler.reportAvailableAttribute(ProbeAttributeTarget.COMPUTER_SYSTEM, entry.getKey(), new GSuiteAttributeReader(entry.getValue()), "Standard Attributes");
                    }

                    // Each selected attribute is compared with every field name. On a match, the
                    // value is converted to the selected type and stored under the selected custom
                    // name.
                    for (ProbeAttribute attr : devAttrList) {
                        for (String atributeName : standardAttributes.keySet()) {
                            if (attr.getAttributeName().equals(atributeName)) {
                                AttributeType attributeType = attr.getAttributeType();
                                GSuiteAttributeReader usAttrReader = new GSuiteAttributeReader(standardAttributes.get(atributeName));
                                Object attrValue = usAttrReader.readAttribute(attributeType);
                                setCustom(device, attr.getCustomAttributeName(), attrValue);
                            }
                        }
                    }

                    for (Map.Entry<String, Object> entry : recentUsersAttributes.entrySet()) {
                        paHandler.reportAvailableAttribute(ProbeAttributeTarget.COMPUTER_SYSTEM, entry.getKey(), new GSuiteAttributeReader(entry.getValue()), "Recent User Attributes");
                    }

                    for (ProbeAttribute attr : devAttrList) {
                        for (String atributeName : recentUsersAttributes.keySet()) {
                            if (attr.getAttributeName().equals(atributeName)) {
                                AttributeType attributeType = attr.getAttributeType();
                                GSuiteAttributeReader usAttrReader = new GSuiteAttributeReader(recentUsersAttributes.get(atributeName));
                                Object attrValue = usAttrReader.readAttribute(attributeType);
                                // This writes through setCustomAttribute directly, bypassing
                                // setCustom, so null and blank values are neither filtered nor
                                // trimmed here.
                                device.setCustomAttribute(attr.getCustomAttributeName(), attrValue);
                            }
                        }
                    }

                    for (Map.Entry<String, Object> entry : latsKnownNetworkAttributes.entrySet()) {
                        paHandler.reportAvailableAttribute(ProbeAttributeTarget.COMPUTER_SYSTEM, entry.getKey(), new GSuiteAttributeReader(entry.getValue()), "Last Known Network Attributes");
                    }

                    for (ProbeAttribute attr : devAttrList) {
                        for (String atributeName : latsKnownNetworkAttributes.keySet()) {
                            if (attr.getAttributeName().equals(atributeName)) {
                                AttributeType attributeType = attr.getAttributeType();
                                GSuiteAttributeReader usAttrReader = new GSuiteAttributeReader(latsKnownNetworkAttributes.get(atributeName));
                                Object attrValue = usAttrReader.readAttribute(attributeType);
                                // The same direct write as for recent-user fields, with no null or
                                // blank filtering.
                                device.setCustomAttribute(attr.getCustomAttributeName(), attrValue);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            isPartial.set(true);
            log.warn("Could not populate chrome devices", e);
        }

        return chromeDevicesMap;
    }

    /**
     * Returns the listed org units keyed by org unit ID, with each distinguished name built by
     * prefixing the top-level unit's name to the unit's path.
     */
    private Map<String, OrgUnit> parseOrgUnits() {

        log.debug("Parsing G Suite Organizational Units");

        final Map<String, OrgUnit> orgUnitsMap = new LinkedHashMap<>();
        String toplevelOrgName = null;

        try {
            final List<com.google.api.services.admin.directory.model.OrgUnit> orgUnitsList = requestDirectoryAPI.getOrgUnits();
            for (com.google.api.services.admin.directory.model.OrgUnit orgUnit : orgUnitsList) {
                if (orgUnit.getOrgUnitId() == null) {
                	log.warn("Organizational Unit without ID: "+orgUnit.getName());
                	continue;
                }
                // The top-level name is looked up from the first unit that has an ID and then
                // reused; while it is still null, the lookup is repeated for each following unit.
                if(toplevelOrgName == null){
                    toplevelOrgName = getTopLevelOrgUnitName(orgUnit);
                }
                if (orgUnit.getOrgUnitId() != null) {

                    final OrgUnit ou = new OrgUnit(mInst);
                    ou.setInstanceID("GSuiteOrgUnitID." + orgUnit.getOrgUnitId());
                    ou.setElementName("OrganizationalUnit");
                    ou.setName(orgUnit.getName());
                    ou.setProperty("elementLabel", "GoogleWorkspaceOrganizationalUnit");

                    if(toplevelOrgName != null){
                        // For example, a top-level name Root with path /Sales gives Root/Sales,
                        // and a parent path of / gives Root/.
                        setCustom(ou, "gsuiteOrgUnitDistinguishedName", toplevelOrgName + orgUnit.getOrgUnitPath());
                        setCustom(ou, "gsuiteOrgUnitParentDistinguishedName", toplevelOrgName + orgUnit.getParentOrgUnitPath());
                    }else{
                        // Without a top-level name, the raw paths are stored unchanged.
                        setCustom(ou, "gsuiteOrgUnitDistinguishedName", orgUnit.getOrgUnitPath());
                        setCustom(ou, "gsuiteOrgUnitParentDistinguishedName", orgUnit.getParentOrgUnitPath());
                    }

                    // The parent ID and both paths are stored so that parseOrgUnitsParent and
                    // mapOrgUnitsUsers can read them back as custom attributes; a null parent ID
                    // is simply not stored.
                    setCustom(ou, "gsuiteParentOrgUnitID", orgUnit.getParentOrgUnitId());
                    setCustom(ou, "gsuiteOrgUnitPath", orgUnit.getOrgUnitPath());
                    setCustom(ou, "gsuiteParentOrgUnitPath", orgUnit.getParentOrgUnitPath());
                    setCustom(ou, "gsuiteDescription", orgUnit.getDescription());

                    orgUnitsMap.put(orgUnit.getOrgUnitId(), ou);
                }
            }
        } catch (Exception e) {
            isPartial.set(true);
            log.warn("Could not populate organizational units", e);
        }

        return orgUnitsMap;

    }

    /**
     * Follows parent IDs through getParentOrgUnit until it reaches a unit with no parent, and
     * returns that unit's name; a unit that has no parent returns its own name.
     */
    private String getTopLevelOrgUnitName(com.google.api.services.admin.directory.model.OrgUnit orgUnit){
        // Walk up the parent chain to the top level org unit.
        String toplevelOrgName = null;
        try {
            // Visited ids, used to detect loops in the org structure
            List<String> strList = new ArrayList<>();
            // Holds the IDs already visited, starting with the unit itself.
            strList.add(orgUnit.getOrgUnitId());

            com.google.api.services.admin.directory.model.OrgUnit tlOrgUnit = orgUnit;
            while(tlOrgUnit != null && tlOrgUnit.getParentOrgUnitId() != null){
                // Meeting a parent ID a second time means the chain loops; the walk then returns
                // null instead of a name.
                if(strList.contains(tlOrgUnit.getParentOrgUnitId())){
                    //Stop the loop when the org structure loops
                    tlOrgUnit = null;
                    break;
                }
                // Makes one directory request per level of the hierarchy.
                tlOrgUnit = requestDirectoryAPI.getParentOrgUnit(tlOrgUnit.getParentOrgUnitId());

                strList.add(tlOrgUnit.getOrgUnitId());
            }
            // Still non-null only when the walk ended at a unit without a parent.
            if(tlOrgUnit != null){
                toplevelOrgName = tlOrgUnit.getName();
            }
        } catch (Exception e) {
            // Errors here only log and return null; unlike the other steps they leave isPartial
            // unchanged, and parseOrgUnits falls back to the raw paths.
            log.warn("Failed to get name of toplevel OrgUnit", e);
        }
        return toplevelOrgName;
    }

    /**
     * Links each unit to its parent with an org-structure child association. Only the parents that
     * had to be fetched because they were not among the listed units are returned, keyed by parent
     * ID.
     */
    private Map<String, OrgUnit> parseOrgUnitsParent(final Map<String, OrgUnit> orgUnitsMap) {

        log.debug("Parsing G Suite Organizational Units Parent");

        final Map<String, OrgUnit> orgUnitsParentMap = new LinkedHashMap<>();

        try {

            for (String orgid : orgUnitsMap.keySet()) {
                final OrgUnit ou = orgUnitsMap.get(orgid);
                final String parentID = (String) ou.getCustomAttribute("gsuiteParentOrgUnitID");
                // Units without a stored parent ID, such as one whose API parent ID was null, are
                // left unlinked.
                if (parentID != null) {
                    // Parents fetched earlier in this loop are reused, so each missing parent is
                    // requested only once.
                    if (orgUnitsParentMap.containsKey(parentID)) {
                        orgUnitsParentMap.get(parentID).assocAddOrgStructureChild(ou);
                    } else if (orgUnitsMap.containsKey(parentID)) {
                        orgUnitsMap.get(parentID).assocAddOrgStructureChild(ou);
                    } else {

                        final com.google.api.services.admin.directory.model.OrgUnit orgUnitParent = requestDirectoryAPI.getParentOrgUnit(parentID);

                        if (orgUnitParent != null) {

                            final OrgUnit orgP = new OrgUnit(mInst);
                            orgP.setName(orgUnitParent.getName());
                            // A fetched parent gets the gsuiteParentOrgUnitID. prefix rather than
                            // the GSuiteOrgUnitID. prefix used for listed units, and its
                            // distinguished name is just its name.
                            orgP.setInstanceID("gsuiteParentOrgUnitID." + orgUnitParent.getOrgUnitId());
                            orgP.setElementName("OrganizationalUnit");
                            orgP.setProperty("elementLabel", "GoogleWorkspaceOrganizationalUnit");
                            setCustom(orgP, "gsuiteOrgUnitPath", orgUnitParent.getOrgUnitPath());
                            setCustom(orgP, "gsuiteOrgUnitDistinguishedName", orgUnitParent.getName());

                            //Add association
                            orgP.assocAddOrgStructureChild(ou);
                            //Save object to map
                            orgUnitsParentMap.put(parentID, orgP);
                        } else {
                            // When no parent comes back, the child stays unlinked and only an
                            // error is logged.
                            log.error("Failed to parse parent organizational unit id: " + parentID + " with organizational unit id: " + orgid);
                        }
                    }
                }
            }
        } catch (Exception e) {
            isPartial.set(true);
            log.warn("Could not populate organizational units parent", e);
        }

        return orgUnitsParentMap;
    }

    /**
     * For each user with a stored org unit path, attaches the user to the first listed unit whose
     * path equals that path, or to the parent of the first listed unit whose parent path equals
     * it. Whichever match comes first in map order wins, and the search for that user then stops.
     */
    private void mapOrgUnitsUsers(final Map<String, Account> userMap, final Map<String, OrgUnit> orgUnitsMap, final Map<String, OrgUnit> orgUnitsParentMap) {

        log.debug("Mapping G Suite Orginzational Units Users");

        try {

            for (String userID : userMap.keySet()) {
                final Account user = userMap.get(userID);
                final String orgUnitPath = (String) user.getCustomAttribute("gsuiteUserOrgUnitPath");
                if (orgUnitPath != null) {
                    for (String orgUnitID : orgUnitsMap.keySet()) {
                        final OrgUnit ou = orgUnitsMap.get(orgUnitID);
                        final String ouPath = (String) ou.getCustomAttribute("gsuiteOrgUnitPath");
                        final String ouParentPath = (String) ou.getCustomAttribute("gsuiteParentOrgUnitPath");
                        final String ouParentID = (String) ou.getCustomAttribute("gsuiteParentOrgUnitID");
                        // For example, with a user path /Sales, a unit /Sales/East listed before
                        // /Sales matches through its parent path, and the user is linked to that
                        // unit's parent.
                        if (orgUnitPath.equals(ouPath) &&
                                ouPath != null && !ouPath.isEmpty()) {
                            if (!doesAssocExist(user, ou, null)) {
                                user.assocAddConcreteComponentGroupComponent(ou);
                            }
                            // The break keeps each user attached to at most one org unit from this
                            // pass.
                            break;
                        } else if (orgUnitPath.equals(ouParentPath) && ouPath != null &&
                                !ouPath.isEmpty() && ouParentID != null) {
                            // The parent is taken from the fetched-parents map, or else from the
                            // listed org units.
                            final OrgUnit orgP = orgUnitsParentMap.containsKey(ouParentID) ? orgUnitsParentMap.get(ouParentID) : orgUnitsMap.get(ouParentID);
                            if (!doesAssocExist(user, orgP, null)) {
                                user.assocAddConcreteComponentGroupComponent(orgP);
                            }
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            isPartial.set(true);
            log.warn("Could not assoc organizational units with users");
        }

    }

    /**
     * Creates a ComputerSystem, an OperatingSystem and, when the Wi-Fi MAC is valid, a LANEndpoint
     * for each mobile device, using the same skip rules as the Chrome path. This path does not use
     * the attribute handler.
     */
    private Map<String, ComputerSystem> parseMobileDevices() {

        log.debug("Parsing G Suite Mobile Devices");

        final Map<String, ComputerSystem> mobileDevicesMap = new LinkedHashMap<>();

        final boolean includeDeprovisioned = cache.isOptionEnabled(OptionDef.GSUITE_INVENTORY_DEPROVISIONED_MOBILE_DEVICES);

        try {
            final List<MobileDevice> listMobileDevices = requestDirectoryAPI.getMobileDevices();
            for (MobileDevice md : listMobileDevices) {
                if (md.getDeviceId() == null) {
                	log.warn("Mobile Device without device id: " + md.getModel() + " Owner: " + md.getName());
                    continue;
                }
                if (!includeDeprovisioned && STATUS_DEPROVISIONED.equals(md.getStatus())) {
                    continue;
                }
                if (md.getSerialNumber() == null || md.getSerialNumber().isEmpty()) {
                    continue;
                }
                final ComputerSystem cs = new ComputerSystem(mInst);
                final OperatingSystem os = new OperatingSystem(mInst);

                // The version keeps only digits and dots, while the name removes them: an OS
                // string of Android 13.0 gives version 13.0 and name Android with its trailing
                // space kept, since setName receives it untrimmed.
                final String version = md.getOs().replaceAll("[^\\d.]", "");
                final String name = md.getOs().replaceAll("([0-9.])", "");
                final String macAddress = md.getWifiMacAddress();


                cs.setInstanceID("GSuiteMobileDevice." + md.getDeviceId());
                cs.setElementName("MobileDevice");
                cs.setName(md.getModel());

                os.setName(name);
                // Unlike the Chrome path, the OS instance ID carries the serial number rather than
                // the OS version.
                os.setInstanceID("GSuiteMobileDeviceOS." + md.getDeviceId() + "." + md.getSerialNumber());
                os.setVersion(version);
                setCustom(os, "build", md.getBuildNumber());


                setCustom(cs, "systemmodel", md.getModel());
                // Mobile devices reuse several gsuiteChromeDevice attribute names for user,
                // domain, status, ID and last sync.
                setCustom(cs, "gsuiteChromeDeviceUser", md.getName());
                setCustom(cs, "gsuiteChromeDeviceDomain", cache.getDomain());
                setCustom(cs, "gsuiteChromeDeviceStatus", md.getStatus());
                setCustom(cs, "gsuiteHardwareID", md.getHardwareId());
                setCustom(cs, "gsuiteMobileDeviceEmail", md.getEmail());
                setCustom(cs, "gsuiteChromeDeviceID", md.getDeviceId());
                setCustom(cs, "gsuiteIMEI", md.getImei());
                setCustom(cs, "gsuiteMobileDeviceSerialNumber", md.getSerialNumber());
                setCustom(cs, "gsuiteMobileDeviceCarrier", md.getNetworkOperator());
                setCustom(cs, "gsuiteMobileDeviceManufacturer", md.getManufacturer());
                // A zero sync timestamp is treated as unset and not stored.
                if (md.getLastSync().getValue() != 0L) {
                    setCustom(cs, "gsuiteChromeDeviceLastSync", md.getLastSync().getValue());
                }
                if (md.getFirstSync().getValue() != 0L) {
                    setCustom(cs, "gsuiteFirstSync", md.getFirstSync().getValue());
                }

                //Associate Wifi endpoint to the mobile device
                if (MACAddressValidator.get().isValidMAC(macAddress)) {
                    final LANEndpoint endpoint = new LANEndpoint(mInst);
                    endpoint.setInstanceID("Endpoint." + md.getDeviceId());
                    endpoint.setMACAddress(macAddress);
                    cs.assocAddHostedAccessPointDependent(endpoint);
                }


                //Map device and deviceOS
                os.assocSetInstalledOSGroupComponent(cs);
                os.assocSetRunningOSDependent(cs);


                mobileDevicesMap.put(md.getDeviceId(), cs);
            }
        } catch (Exception e) {
            isPartial.set(true);
            log.warn("Could not populate mobile devices", e);
        }

        return mobileDevicesMap;
    }

    //Inserts a colon after every two characters and cuts the result to MAC address length
    private String parseMacAddress(String macAddress) {
        // For example, a1b2c3d4e5f6 becomes a1:b2:c3:d4:e5:f6: (18 characters) and is cut to 17,
        // dropping the trailing colon; an odd last character stays unpaired, so abc gives ab:c.
        String r = MAC_PATTERN.matcher(macAddress).replaceAll("$1:");
        if (r.length() > 17) {
            r = r.substring(0, 17);
        }
        return r;
    }

    /**
     * Check if an object we are trying to add have any existing references, with
     * particular optimization to check for the minimum number of references
     */
    public static boolean doesAssocExist(ManagedElement elem1, ManagedElement elem2, Class<? extends AssociationClass> classSchema) {
        //iterate the side with fewer associations
        ManagedElement from, to;
        // Scanning the element with fewer associations keeps the loop short; when the counts tie,
        // elem2 is the one scanned.
        if (elem1.getAssociations().size() < elem2.getAssociations().size()) {
            from = elem1;
            to = elem2;
        } else {
            from = elem2;
            to = elem1;
        }
        Set<AssociationClass> assocs = from.getAssociations();

        for (AssociationClass assoc : assocs) {
            // A null classSchema accepts every association class, and every call in this file
            // passes null.
            if (classSchema != null) {
                //check class
                if (!(classSchema.equals(assoc.getClass()))) continue;
            }
            // The far end of each association on the scanned side is compared with the other
            // element using equals.
            if (Objects.equals(assoc.getOtherEnd(from), to)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores a custom attribute unless the key or value is null or the value is a string that is
     * blank after trimming. Strings are stored trimmed and other values as given; the target is
     * returned in every case.
     */
    private <T extends ManagedElement> T setCustom(final T target, final String key, final Object value) {
        if (value == null || key == null) {
            return target;
        }
        final boolean isString = value instanceof String;
        final Object targetValue = isString ? ((String) value).trim() : value;

        if (isString && ((String) targetValue).isEmpty()) {
            return target;
        }
        target.setCustomAttribute(key, targetValue);

        return target;
    }
}
