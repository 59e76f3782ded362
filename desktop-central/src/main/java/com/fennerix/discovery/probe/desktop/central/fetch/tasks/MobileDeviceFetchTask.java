/*
 * Collects a customer's mobile device management data through the client and stores each piece on
 * the shared customer object. call() fetches the paged device list and the paged group list first.
 * It then fetches members for each group, details for each device and, unless the cache turns it
 * off, installed applications for each device. Device and group pages are kept as a list of
 * arrays, one array per page, and every later step walks that list. A failed list or group-member
 * request is logged and marks the result partial. An IOException from any step ends the whole task
 * as an exception result.
 */
package com.fennerix.discovery.probe.desktop.central.fetch.tasks;

import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.DesktopCentralClient;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.MDM.MDMDevice;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.MDM.MDMDeviceDetails;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.MDM.MDMDevices;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.MDM.MDMGroup;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.MDM.MDMGroupMembers;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.MDM.MDMGroups;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.MDM.MDMInstalledApplications;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralCache;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralCustomer;
import com.fennerix.discovery.probe.desktop.central.fetch.FetchTaskCustomer;
import com.fennerix.discovery.probe.desktop.central.fetch.FetchTaskResult;
import com.fennerix.discovery.probe.desktop.central.fetch.LiveFetcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MobileDeviceFetchTask extends FetchTaskCustomer {

  /**
   * Read only for its two ignore flags, which decide whether any mobile data is fetched at all and
   * whether installed applications are fetched.
   */
  DesktopCentralCache cache;

  public MobileDeviceFetchTask(DesktopCentralClient client, LiveFetcher parentFetcher, DesktopCentralCustomer dcCustomer, DesktopCentralCache cache){
  	super(client, parentFetcher, dcCustomer);
    this.cache = cache;
  }

  @Override
  public FetchTaskResult call() throws Exception {

    try {

      //////////////////
      // MDM Devices
      //////////////////

      if (!cache.getIgnoreMobileDevices()) {
        // Devices come first because both the details step and the installed-applications step
        // iterate over this list; each setter runs before its abort check, so whatever was fetched
        // is stored even when the task then stops.
        List<MDMDevice[]> mdmDevices = fetchMobileDevices();
        this.dcCustomer.setMobileDevices(mdmDevices);
        if (isAborted())
          return abortResult();

        List<MDMGroup[]> mdmGroups = fetchMobileDevicesGroups();
        this.dcCustomer.setMobiledevicesgroups(mdmGroups);
        if (isAborted())
          return abortResult();

        // Members are fetched only when at least one page of groups came back; a failed first
        // group request leaves the list empty, so no member requests are made.
        if (mdmGroups != null && !mdmGroups.isEmpty()) {
          Map<Long, MDMGroupMembers> mdmGroupMembers = fetchMobileDevicesGroupMembers(mdmGroups);
          this.dcCustomer.setMobiledevicegroupmembers(mdmGroupMembers);
          if (isAborted())
            return abortResult();
        }

        // Empty only when the first device request failed, in which case no per-device requests
        // are made at all.
        if (!mdmDevices.isEmpty()) {
          Map<Long, MDMDeviceDetails> mdmDeviceDetails = fetchMobileDeviceDetails(mdmDevices);
          dcCustomer.setMobileDeviceDetails(mdmDeviceDetails);

          // Installed applications are the only part that can be skipped separately, and only once
          // device details have been requested.
          if (!cache.getIgnoreMobileDevicesInstalledApplications()) {
            Map<Long, MDMInstalledApplications> mdmInstalledApps = fetchInstalledApplications(mdmDevices);
            dcCustomer.setMobiledevicesinstalledapplications(mdmInstalledApps);
          }
        }
      }
    } catch (IOException e) {
      // Values set on the customer before the exception stay; anything not yet stored is dropped.
      return super.ioExceptionToExceptionResult(e);
    }

    // Needed because the details and applications loops return early on abort without signalling
    // it, so their partial maps would otherwise be reported as a normal result.
    if (isAborted())
      return abortResult();

    return new FetchTaskResult(this);
  }


  //////////////////
  // MDM Group Members
  //////////////////

  private Map<Long, MDMGroupMembers> fetchMobileDevicesGroupMembers(List<MDMGroup[]> mdmGroups) throws IOException {
    // Keyed by group ID with one request per group, so a group ID seen on two pages is requested
    // twice and the later response overwrites the earlier one.
    Map<Long, MDMGroupMembers> mdmGroupMembers = new HashMap<>();
    for (MDMGroup[] goups : mdmGroups) {

      if (goups == null)
        continue;

      for (MDMGroup group : goups) {
        long gID = group.getGroupID();

        // A group ID of 0 gets no request and no entry.
        if (gID != 0) {
          MDMGroupMembers members  = client.getMDMGroupMembers(gID, dcCustomer.getCustomerID());
          // A failed group is logged and marks the result partial, and the loop carries on with
          // the remaining groups.
          if (members == null || !members.wasSuccessful()){
            log.error("Could not fetch mobile device group members for the customer with the id: " + dcCustomer.getCustomerID());
            setPartialResult(true);
          } else {
            mdmGroupMembers.put(gID,members);
          }
        }
      }
    }
    return mdmGroupMembers;
  }


  //////////////////
  // MDM Groups
  //////////////////

  private List<MDMGroup[]> fetchMobileDevicesGroups() throws IOException {
    // Reads the first page with getMDMGroups, then follows each page's "next" value through
    // getMDMGroupsPage until a page has none.
    List<MDMGroup[]> mdmGroups = new ArrayList<>();
    MDMGroups groupResponse = client.getMDMGroups(dcCustomer.getCustomerID());
    if(groupResponse == null || !groupResponse.wasSuccessful()){
      log.error("Could not fetch moble device groups for the customer with the id: " + dcCustomer.getCustomerID());
      setPartialResult(true);
    } else {
      mdmGroups.add(groupResponse.getGroups());

      if(groupResponse.getPaging()!=null && groupResponse.getPaging().get("next") != null){
        // The page token is the text between the first and second '=' of the next value, with
        // quotes removed; for example, a value ending in page="3" gives 3.
        String next_page = String.valueOf(groupResponse.getPaging().get("next")).split("=")[1].replace("\"", "");
        do {
          groupResponse = client.getMDMGroupsPage(dcCustomer.getCustomerID(), next_page);
          if(groupResponse == null || !groupResponse.wasSuccessful()){
            log.error("Could not fetch moble device groups page for the customer with the id: " + dcCustomer.getCustomerID());
            setPartialResult(true);
            // A failed later page stops paging but keeps the pages already added, so the list
            // holds only the leading pages.
            break;
          }
          mdmGroups.add(groupResponse.getGroups());
          if(groupResponse.getPaging().get("next") != null) {
            next_page = String.valueOf(groupResponse.getPaging().get("next")).split("=")[1].replace("\"", "");
          } else
            next_page = null;
        } while (next_page != null);
      }
    }
    return mdmGroups;
  }

  //////////////////
  // Installed Applications
  //////////////////

  private Map<Long, MDMInstalledApplications> fetchInstalledApplications(List<MDMDevice[]> mdmDevices) throws IOException {
    // A null or unsuccessful response is skipped without logging and without marking the result
    // partial, so that device simply has no entry.
    Map<Long, MDMInstalledApplications> mdmInstalledApplications = new HashMap<>();
    for (MDMDevice[] devices : mdmDevices) {

      if(devices == null)
        continue;
      // Abort is checked once per page, not per device, so the requests for the rest of the
      // current page still run after an abort.
      if(isAborted()) {
        //No need for an abort message as the calling object should already have it. We just want to break out of our loop.
        return mdmInstalledApplications;
      }

      for(MDMDevice device : devices){
        long mdmDeviceID = device.getDeviceID();
        if (mdmDeviceID != 0) {
          MDMInstalledApplications installedApps = client.getMDMInstalledApplications(mdmDeviceID, dcCustomer.getCustomerID());
          if(installedApps != null && installedApps.wasSuccessful()){
            mdmInstalledApplications.put(mdmDeviceID, installedApps);
          }
        }
      }
    }
    return mdmInstalledApplications;

  }

  //////////////////
  // MDM Device Details
  //////////////////

  private Map<Long, MDMDeviceDetails> fetchMobileDeviceDetails(List<MDMDevice[]> mdmDevices) throws IOException {
    // Follows the same pattern as the installed-applications loop. A device whose request fails is
    // silently left out of the map, and abort is only checked between pages.
    Map<Long, MDMDeviceDetails> mdmDeviceDetails = new HashMap<>();
    for (MDMDevice[] devices : mdmDevices) {

      if(devices == null)
        continue;
      if(isAborted()) {
        //No need for an abort message as the calling object should already have it. We just want to break out of our loop.
        return mdmDeviceDetails;
      }

      for(MDMDevice device : devices){
        long mdmDeviceID = device.getDeviceID();
        if(mdmDeviceID != 0){
          MDMDeviceDetails deviceDetails = client.getMDMDeviceDetails(mdmDeviceID, dcCustomer.getCustomerID());
          if(deviceDetails != null && deviceDetails.wasSuccessful()){
            mdmDeviceDetails.put(mdmDeviceID, deviceDetails);
          }
        }
      }
    }
    return mdmDeviceDetails;
  }


  //////////////////
  // MDM Devices
  //////////////////

  private List<MDMDevice[]> fetchMobileDevices() throws IOException {
    // Mirrors the group paging: the first page comes from getMDMDevices, then the token taken from
    // each "next" value is passed to getMDMDevicesPage until no "next" remains.
    List<MDMDevice[]> mdmDevices = new ArrayList<>();
    MDMDevices deviceResponse = client.getMDMDevices(dcCustomer.getCustomerID());
    if(deviceResponse == null || !deviceResponse.wasSuccessful()){
      log.error("Could not fetch mobile devices for the customer with the id: " + dcCustomer.getCustomerID());
      setPartialResult(true);
    }

    else {
      // A page's device array is added as returned, so the list can hold null entries; that is why
      // both per-device loops skip null arrays.
      mdmDevices.add(deviceResponse.getDevices());

      if (deviceResponse.getPaging() != null && deviceResponse.getPaging().get("next") != null) {
        String next_page = String.valueOf(deviceResponse.getPaging().get("next")).split("=")[1].replace("\"", "");
        do {
          deviceResponse = client.getMDMDevicesPage(dcCustomer.getCustomerID(), next_page);
          if (deviceResponse == null || !deviceResponse.wasSuccessful()) {
            log.error("Could not fetch mobile devices page for the customer with the id: " + dcCustomer.getCustomerID());
            setPartialResult(true);
            break;
          }
          mdmDevices.add(deviceResponse.getDevices());
          if (deviceResponse.getPaging().get("next") != null) {
            next_page = String.valueOf(deviceResponse.getPaging().get("next")).split("=")[1].replace("\"", "");
          } else
            next_page = null;
        } while (next_page != null);
      }
    }
    return mdmDevices;
  }


}
