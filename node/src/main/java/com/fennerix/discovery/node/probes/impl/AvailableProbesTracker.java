/*
 * Tracks OSGi bundles that provide a Probe and reports each change to an AvailableProbesListener.
 * The constructor first scans the bundles that are already ACTIVE, then registers itself as a
 * BundleListener, so later STARTED events add probes and STOPPED events remove them. A bundle
 * qualifies when its Probe-Class header names a class assignable to Probe and it also carries a
 * Probe-Platform header. Its descriptor is kept in a map keyed by bundle. stop() unregisters the
 * listener, and updateAll() asks the framework to update every tracked bundle.
 */
package com.fennerix.discovery.node.probes.impl;

import com.fennerix.discovery.Probe;
import com.fennerix.discovery.ProbeDescriptor;
import com.fennerix.discovery.ProbeManifest;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundleListener;

public class AvailableProbesTracker implements BundleListener {
	private Logger log = LoggerFactory.getLogger(getClass());
	
	private BundleContext context;
	private Map<Bundle, ProbeDescriptor> probes = new HashMap<Bundle, ProbeDescriptor>();
	private AvailableProbesListener listener;
	
	public AvailableProbesTracker(BundleContext context, AvailableProbesListener listener) {
		this.context = context;
		this.listener = listener;
		
		for (Bundle bundle : context.getBundles()) {
			if (bundle.getState() == Bundle.ACTIVE)
				checkNewBundle(bundle);
		}
		
		// Registration comes after the initial scan, so bundles that are already active are picked
		// up by the loop above rather than by events.
		context.addBundleListener(this);
	}
	
	public void stop() {
		context.removeBundleListener(this);
	}
	
	public Collection<ProbeDescriptor> getStartedProbes() {
		return probes.values();
	}

	public void updateAll() throws BundleException {
		// The keys are copied to an array first, so entries removed by STOPPED events do not
		// disturb the loop.
		for (Bundle bundle : probes.keySet().toArray(new Bundle[0])) {
			bundle.update();
		}
	}

	@Override
	public void bundleChanged(BundleEvent event) {
		// Event types are bit flags, so each type is tested with a mask.
		if ((event.getType() & BundleEvent.STARTED) != 0) {
			checkNewBundle(event.getBundle());
		}
		else if ((event.getType() & BundleEvent.STOPPED) != 0) {
			ProbeDescriptor desc = probes.get(event.getBundle());
			if (desc == null)
				return ;
			removedProbe(event.getBundle(), desc);
		}
	}
	
	@SuppressWarnings("unchecked")
	private Class<Probe> getProbeClass(Bundle bundle) {
		// A bundle without a Probe-Class header is not a probe and yields null.
		String probeClassName = bundle.getHeaders().get("Probe-Class");
		if (probeClassName == null)
			return null;
		
		try {
			// Any Throwable raised while loading, including linkage errors, is logged and treated
			// as no probe.
			Class<?> clazz = bundle.loadClass(probeClassName);
			if (!Probe.class.isAssignableFrom(clazz))
				return null;
			else
				return (Class<Probe>)clazz;
		}
		catch (Throwable e) {
			log.warn("Could not load probe class", e);
			return null;
		}
	}
	
	private void checkNewBundle(Bundle bundle) {
		Class<Probe> clazz = getProbeClass(bundle);
		if (clazz == null)
			return ;
		
		newProbe(bundle, clazz);
	}
	
	private void newProbe(Bundle bundle, Class<Probe> clazz) {
		Dictionary<?, ?> headers = bundle.getHeaders();
		String name = (String)headers.get("Bundle-Name");
		String version = bundle.getVersion().toString();
		String supportedPlatforms = (String)headers.get("Probe-Platform");
		// Without this header the bundle is never stored, so its later STOPPED event is ignored.
		if (supportedPlatforms == null) {
			log.warn("Skipped loading probe '"+name+"' with missing 'Probe-Platform' meta-data");
			return ;
		}
		
		ProbeDescriptor desc = new ProbeDescriptor(clazz, name, version, ProbeManifest.parsePlatformString(supportedPlatforms));
		String s = (String)headers.get("Probe-Priority");
		if (s != null) {
			// The returned descriptor is reassigned, so the stored one carries the priority; for
			// example, header "5" gives priority 5.
			desc = desc.setPriority(Integer.parseInt(s));
		}
		s = (String)headers.get("Probe-Timeout");
		if (s != null) {
			desc = desc.setTimeout(Integer.parseInt(s));
		}
		
		probes.put(bundle, desc);
		
		listener.newProbe(desc);
	}

	private void removedProbe(Bundle bundle, ProbeDescriptor desc) {
		probes.remove(bundle);
		
		listener.removedProbe(desc);
	}
}
