/*
 * Models one target host reached over SMB on TCP port 445. It builds a computer system, LAN, IP
 * and TCP endpoints and a protocol service, all linked by associations in one ModelInstanceImpl.
 * Operating system details come from a saved ScanCache when one exists. Otherwise SmbOsDetect
 * queries the address live and its result is cached. generateModelObjects reads the target and
 * mInst fields, so call must set both before invoking it.
 */
package com.fennerix.discovery.probe.smb;

import com.fennerix.cim.core.service.ProtocolService;
import com.fennerix.cim.network.protocolendpoints.IPProtocolEndpoint;
import com.fennerix.cim.network.protocolendpoints.LANEndpoint;
import com.fennerix.cim.network.protocolendpoints.TCPProtocolEndpoint;
import com.fennerix.cim.system.operatingsystem.OperatingSystem;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.AbstractProbe;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.Target;
import com.fennerix.model.ModelInstanceImpl;

import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

public class ProbeSMB extends AbstractProbe
{
    private Logger log = Logger.getLogger(this.getClass());
    /**
     * Per-call state shared between call and generateModelObjects; each call replaces it.
     */
    private ModelInstanceImpl mInst;
    private IPProtocolEndpoint ipEp;
    private ComputerSystem cs;
    private LANEndpoint lan;
    private Target target;

    @Override
    public ProbeResult call() throws Exception
    {
        progress(0);

        target = this.getTarget();

        // Every element created below registers with this instance, which becomes the probe's
        // result.
        mInst  = new ModelInstanceImpl();
        ipEp   = new IPProtocolEndpoint(mInst);
        cs     = new ComputerSystem(mInst);
        lan    = new LANEndpoint(mInst);


        /*
         * We can build instanceIDs on the spot here. Since we're just setting the references
         * to each object, we can just build the key on the respective object.
         * 
         * Instance the objects.
         */
        cs.setInstanceID(cs.getClass().getSimpleName() + "." + target.getAddress());
        lan.setInstanceID(cs.getInstanceID() + "." + lan.getClass().getSimpleName() + "." + target.getAddress());
        ipEp.setInstanceID(cs.getInstanceID() + "." + ipEp.getClass().getSimpleName() + "." + target.getAddress());

        /*
         * Set the associations
         */
        lan.assocAddEndpointIdentitySameElement(ipEp);
        cs.assocAddHostedAccessPointDependent(lan);

        // The composite ID set above is replaced here by the bare address, which is the ID the IP
        // endpoint keeps.
        ipEp.setInstanceID(target.getAddress());
        ipEp.setIPv4Address(target.getAddress());
        ipEp.setProtocolIFType(IPProtocolEndpoint.ProtocolIFType_Enum.IPV4.getValue());
        ipEp.setProperty("elementLabel", "IPv4");

        /* TCP port is defined by standard at 445 */
        TCPProtocolEndpoint tcpEp = new TCPProtocolEndpoint(mInst);
        tcpEp.setInstanceID(target.getAddress() + "." + tcpEp.getClass().getSimpleName() + ".445");
        tcpEp.setProtocolIFType(TCPProtocolEndpoint.ProtocolIFType_Enum.TCP.getValue());

        tcpEp.setPortNumber(445L);
        /* add to service object */
        ProtocolService svcSmb = new ProtocolService(mInst);
        // The name must be set before the instance ID, because the ID is built from getName.
        svcSmb.setName("microsoft-ds");
        // This name isnt /necessarily/ the service name. It's the name in the services database.
        // However, we don't have to define the service, just make some assumptions.
        svcSmb.setInstanceID(target.getAddress() + "." + tcpEp.getClass().getSimpleName() + ".445." + svcSmb.getClass().getSimpleName() + "." + svcSmb.getName());
        svcSmb.setStarted(true);
        
        // Health state is set to 5 (OK)
        svcSmb.setHealthState(5);
        // Makes the service depend on the TCP endpoint, which in turn binds to the IP endpoint,
        // chaining service to port to address.
        svcSmb.assocAddServiceSAPDependencyAntecedent(tcpEp);
        
        /* Bind the TCP endpoint to the IP endpoint */
        tcpEp.assocAddBindsToAntecedent(ipEp);
        
        // A non-null cache means an earlier run succeeded, so no network probe is made.
        ScanCache cache = loadCache(ScanCache.class, null);

        if (cache == null)
        {
            cache = new ScanCache();
            try {
                // Probe here to get info
                SmbOsDetect smbProbeObj = new SmbOsDetect(target.getAddress());

                // An empty OS string means no session setup reply was parsed, so the probe fails
                // and nothing is cached; the next run probes again.
                if (smbProbeObj.getNativeOs().isEmpty()) {
                    return new ProbeResult(ProbeResult.Status.FAILED);
                }
                
                // Map native OS info to cache
                cache.setRunningOS(smbProbeObj.getNativeOs());
                cache.setLanMan(smbProbeObj.getNativeLanMan());
                
                // Generate instance objects
                generateModelObjects(cache);
                
                // Cache the discovered info
                saveCache(cache, null);
                
                progress(100);
                
                return new ProbeResult(mInst);
                
            } catch (UnknownHostException e) {
                // Host lookup and I/O errors, including a socket read timeout, count as no
                // response rather than failure.
                return new ProbeResult(ProbeResult.Status.NO_RESPONSE);
            } catch (IOException e) {
                return new ProbeResult(ProbeResult.Status.NO_RESPONSE);
            } catch (InterruptedException e) {
                return new ProbeResult(ProbeResult.Status.NO_RESPONSE);
            } catch (Exception e) {
                // Any other error is logged with its stack trace and reported as a failure.
                log.error("SmbOSDetector failed on target " + target.getAddress(), e);
                return new ProbeResult(ProbeResult.Status.FAILED);
            }
        }
        
        // Cached path: the same OS elements are rebuilt from the saved strings without contacting
        // the host.
        generateModelObjects(cache);
        
        progress(100);

        return new ProbeResult(mInst);
    }
    
    private void generateModelObjects(ScanCache cache) {
    	// With no OS string, only the network and service elements are returned.
    	if (cache.getRunningOS().isEmpty()) {
            return;
        }
        
        OperatingSystem os = new OperatingSystem(mInst);
        os.setInstanceID("smb.os." + target.getAddress());
        
        // Branch order matters because the checks are substring tests; the first match wins.
        if (cache.getRunningOS().contains("Windows")) {
            // Map the native OS string to an OS type
            if (cache.getRunningOS().contains("Server 2003")) {
                os.setOSType(OperatingSystem.OSType_Enum.MICROSOFT_WINDOWS_SERVER_2003.getValue());
            } else if (cache.getRunningOS().contains("Server 2008 R2")) {
                // Tested ahead of plain Server 2008, since a Server 2008 R2 string also contains
                // Server 2008.
                os.setOSType(OperatingSystem.OSType_Enum.MICROSOFT_WINDOWS_SERVER_2008_R2.getValue());
            } else if (cache.getRunningOS().contains("Server 2008")) {
                os.setOSType(OperatingSystem.OSType_Enum.MICROSOFT_WINDOWS_SERVER_2008.getValue());
            } else if (cache.getRunningOS().contains("5.1") || cache.getRunningOS().contains("5.2") || cache.getRunningOS().contains("XP")) {
                // Strings containing 5.1 or 5.2 are both mapped to XP here.
                os.setOSType(OperatingSystem.OSType_Enum.WINDOWS_XP.getValue());
            } else if (cache.getRunningOS().contains("6.0") || cache.getRunningOS().contains("Vista")) {
                os.setOSType(OperatingSystem.OSType_Enum.WINDOWS_VISTA.getValue());
            } else if (cache.getRunningOS().contains("6.1") || cache.getRunningOS().contains("7")) {
                os.setOSType(OperatingSystem.OSType_Enum.MICROSOFT_WINDOWS_7.getValue());
            } else {
                os.setOSType(OperatingSystem.OSType_Enum.OTHER.getValue());
                // Unmatched strings keep the raw text, e.g. LAN manager LM and OS FooOS give LM on
                // FooOS.
                os.setOtherTypeDescription(cache.getLanMan() + " on " + cache.getRunningOS());
            }
        }
        else {
            os.setOSType(OperatingSystem.OSType_Enum.OTHER.getValue());
            os.setOtherTypeDescription(cache.getLanMan() + " on " + cache.getRunningOS());
        }
        
        os.setEnabledState(2);
        // The same OS element is linked to the computer system both as installed and as running.
        os.assocSetInstalledOSGroupComponent(cs);
        os.assocSetRunningOSDependent(cs);
    }
}
