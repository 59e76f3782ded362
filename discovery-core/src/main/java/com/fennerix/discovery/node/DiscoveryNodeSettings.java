/*
 * Holds an optional set of probe attributes as node settings. The constructor copies the given
 * set, and null stays null to mean no attributes are configured. probeAttributes builds a new
 * instance instead of changing this one, and getProbeAttributes(ProbeDescriptor) filters the set
 * down to one platform.
 */
package com.fennerix.discovery.node;

import com.fennerix.discovery.ProbeDescriptor;
import com.fennerix.discovery.pat.ProbeAttribute;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class DiscoveryNodeSettings {

	private final Set<ProbeAttribute> probeAttributes;

	public DiscoveryNodeSettings( Set<ProbeAttribute> probeAttributes) {
		this.probeAttributes = probeAttributes!=null ? new HashSet<>(probeAttributes) : null;
	}

	/**
	 * nodeSettings must be non-null, since its getter is called directly.
	 */
	public DiscoveryNodeSettings( DiscoveryNodeSettings nodeSettings){
		this (nodeSettings.getProbeAttributes());
	}

	public Set<ProbeAttribute> getProbeAttributes(){
		return this.probeAttributes;
	}

	public DiscoveryNodeSettings probeAttributes(Set<ProbeAttribute> probeAttributes){
		return new DiscoveryNodeSettings(probeAttributes);
	}


   @Override
    public String toString() {
       String attributeString = null;
       if( probeAttributes != null){
          // Up to 8 attributes are printed in full; more are replaced by a count. For example, 12
          // attributes give "DiscoveryNodeSettings[Probe Attributes: 12]", and a null set gives
          // "[null]".
          if( probeAttributes.size() <= 8){
             attributeString = probeAttributes.toString();
          } else {
             attributeString = "Probe Attributes: " + probeAttributes.size();
          }
       }
        return getClass().getSimpleName() + "[" + attributeString + "]";
    }

    public List<ProbeAttribute> getProbeAttributes( ProbeDescriptor probeDescriptor ){
		List<ProbeAttribute> retProbeAttributes = new ArrayList<>();
		if( probeAttributes != null){
			for( ProbeAttribute probeAttribute : probeAttributes){
				// Platform names are compared with Objects.equals, so two null names match. The
				// list follows HashSet iteration order and is empty when nothing matches or no set
				// is held.
				if (Objects.equals(probeAttribute.getPlatformName().getPlatformName(), probeDescriptor.getPlatform().getPlatformName())) {
					retProbeAttributes.add( probeAttribute );
				}
			}
		}
		return retProbeAttributes;
	}

}
