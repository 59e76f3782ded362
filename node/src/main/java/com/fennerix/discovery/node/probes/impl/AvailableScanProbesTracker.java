/*
 * Tracks OSGi bundles whose Probe-Class header names a class assignable to ScanProbe. It keeps one
 * ScanProbeDescriptor per bundle and reports additions and removals to an
 * AvailableScanProbesListener. Bundles already ACTIVE at construction are added directly; after
 * that, the tracker is registered as a BundleListener and adds on STARTED events and removes on
 * STOPPED events. Unlike the probe tracker, it requires no platform header and reads no timeout.
 * stop() unregisters the tracker, and updateAll() updates each tracked bundle.
 */
package com.fennerix.discovery.node.probes.impl;

import com.fennerix.discovery.ScanProbe;
import com.fennerix.discovery.ScanProbeDescriptor;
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

public class AvailableScanProbesTracker implements BundleListener {
	private Logger log = LoggerFactory.getLogger(getClass());
	
	private BundleContext context;
	private Map<Bundle, ScanProbeDescriptor> probes = new HashMap<Bundle, ScanProbeDescriptor>();
	private AvailableScanProbesListener listener;
	
	public AvailableScanProbesTracker(BundleContext context, AvailableScanProbesListener listener) {
		this.context = context;
		this.listener = listener;
		
		for (Bundle bundle : context.getBundles()) {
			if (bundle.getState() == Bundle.ACTIVE) {
				Class<ScanProbe> clazz = getProbeClass(bundle);
				if (clazz != null)
					newProbe(bundle, clazz);
			}
		}
		
		// Registration follows the scan, so bundles already active come from the loop above rather
		// than from events.
		context.addBundleListener(this);
	}
	
	public void stop() {
		context.removeBundleListener(this);
	}
	
	public Collection<ScanProbeDescriptor> getStartedProbes() {
		return probes.values();
	}

	public void updateAll() throws BundleException {
		// The keys are copied first, so removals triggered by STOPPED events cannot disturb the
		// iteration.
		for (Bundle bundle : probes.keySet().toArray(new Bundle[0])) {
			bundle.update();
		}
	}

	@Override
	public void bundleChanged(BundleEvent event) {
		if ((event.getType() & BundleEvent.STARTED) != 0) {
			Class<ScanProbe> clazz = getProbeClass(event.getBundle());
			if (clazz == null)
				return ;
			
			newProbe(event.getBundle(), clazz);
		}
		else if ((event.getType() & BundleEvent.STOPPED) != 0) {
			ScanProbeDescriptor desc = probes.get(event.getBundle());
			// Bundles that were never tracked, such as ones whose class failed to load, have no
			// descriptor and are skipped.
			if (desc != null)
				removedProbe(event.getBundle(), desc);
		}
	}
	
	@SuppressWarnings("unchecked")
	private Class<ScanProbe> getProbeClass(Bundle bundle) {
		String probeClassName = bundle.getHeaders().get("Probe-Class");
		if (probeClassName == null)
			return null;
		
		try {
			Class<?> clazz = bundle.loadClass(probeClassName);
			if (!ScanProbe.class.isAssignableFrom(clazz))
				return null;
			else
				return (Class<ScanProbe>)clazz;
		}
		catch (Throwable e) {
			// A load failure of any kind is logged with the class name and treated as "not a scan
			// probe".
			log.warn("Could not load probe class: "+probeClassName, e);
			return null;
		}
	}
	
	private void newProbe(Bundle bundle, Class<ScanProbe> clazz) {
		Dictionary<?, ?> headers = bundle.getHeaders();
		String name = (String)headers.get("Bundle-Name");
		// The version is the bundle's version, as for probes ("0.0.0" if the header is absent).
		String version = bundle.getVersion().toString();
		
		ScanProbeDescriptor desc = new ScanProbeDescriptor(clazz, name, version);
		String s = (String)headers.get("Probe-Priority");
		if (s != null) {
			// Without a Probe-Priority header, the descriptor keeps whatever priority its
			// constructor set.
			desc = desc.setPriority(Integer.parseInt(s));
		}
		
		// A restarted bundle replaces its previous map entry.
		probes.put(bundle, desc);
		listener.newProbe(desc);
	}

	private void removedProbe(Bundle bundle, ScanProbeDescriptor desc) {
		probes.remove(bundle);
		listener.removedProbe(desc);
	}
}
