/*
 * Holds the shared state that translators read and fill while probing a target: the model
 * instance, target, name resolver, logger, detected system flavour and found Docker daemon
 * versions. Elements can be fetched in two ways. One is by class and a local id from a private
 * registry that can create them on demand; the other is by class and instance id from the model
 * instance itself. The two lookups do not consult each other.
 */
package com.fennerix.discovery.probe.shell;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.discovery.AddressResolver;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.probe.shell.trans.Flavour;
import com.fennerix.discovery.probe.shell.trans.UnameUtil;
import com.fennerix.model.CachingModelInstanceImpl;
import com.fennerix.model.ModelInstance;

import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TranslateContext {
    public static final String ID_MAIN = "main";

    /**
     * The registry key is the class name, a dot and the id: class a.b.Disk with id main gives
     * a.b.Disk.main.
     */
    private Map<String, ManagedElement> map = new HashMap<>();
    private ModelInstance mInst;
    private Target target;
    private AddressResolver resolver;
    /**
     * Stays UNKNOWN until parseSystemFlavour is called.
     */
    private Flavour flavour = Flavour.UNKNOWN;
    private ProbeLogger probeLogger;
    private Set<String> dockerDaemons = new HashSet<>();
    
    public TranslateContext(ProbeLogger probeLogger, ModelInstance mInst, Target target, AddressResolver resolver) {
        this.probeLogger = probeLogger;
        this.mInst = mInst;
        this.target = target;
        this.resolver = resolver;
    }

    public ProbeLogger log() {
        return probeLogger;
    }

    public void addDockerDaemon(String daemonVersion) {
        this.dockerDaemons.add(daemonVersion);
    }

    public Set<String> getDockerDaemons() {
        return dockerDaemons;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <T extends ManagedElement> Collection<T> getElements(Class<T> clazz) {
        // Matches the exact runtime class, so subclasses are excluded; a null clazz returns every
        // element, in a new set.
        Collection<T> set = new HashSet<>();
        
        for (ManagedElement me : (Collection<ManagedElement>) (Collection) mInst.getElements()) {
            if (clazz == null || clazz == me.getClass()) {
                set.add((T)me);
            }
        }
        
        return set;
    }
    
    
    /**
     * Will create the requested element am put it into the request context
     * if it does not already exist. Extreamly helpfull for related classes
     * 
     * @param clazz
     * @param id
     * @param instantiateIfmissing if this is false, only the stored element is looked up
     */
    @SuppressWarnings("unchecked")
	public <T extends ManagedElement> T getElement(Class<T> clazz, String id, boolean instantiateIfmissing) {
    	// The key uses clazz, while setElement keys by the element's runtime class, so the two
    	// agree for elements created here.
    	T mE = (T) map.get(clazz.getName() + "." + id);
    	
    	if (instantiateIfmissing && mE == null) {
    		try {
        		// Needs a public constructor taking a ModelInstance; any reflection failure
        		// becomes a RuntimeException naming the class. The new element is registered, so
        		// later calls return the same instance.
        		mE = clazz.getConstructor(ModelInstance.class).newInstance(mInst);
        		setElement(mE, id);
    		} catch (Exception e) {
				throw new RuntimeException("Failed to instantiate " + clazz);
			}	
    	}
    	
    	return mE;
    }

    /**
     * With a caching model, lookup is by instance id alone and the class is checked afterwards.
     * Otherwise the scan returns the first element of that exact class, and a null instanceId
     * matches any id.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <T extends ManagedElement> T getElement(Class<T> clazz, String instanceId) {
        // Caching model instance supports fast lookup
        if (instanceId != null && mInst instanceof CachingModelInstanceImpl) {
            ManagedElement me = ((CachingModelInstanceImpl) mInst).getElement(instanceId);
            
            if (me == null) {
                return null;
            } else if (clazz == null || clazz == me.getClass()) {
                return (T)me;
            } else {
                return null;
            }
        } else {
            for (ManagedElement me : (Collection<ManagedElement>) (Collection) mInst.getElements()) {
                if (clazz == null || clazz == me.getClass()) {
                    if (instanceId == null || me.getInstanceID().equals(instanceId)) {
                        return (T)me;
                    }
                }
            }
            
            return null;
        }
    }
    
    public ModelInstance getModelInstance() {
        return mInst;
    }
    
    public Target getTarget() {
        return target;
    }
    
    public String resolve(String name) throws UnknownHostException {
        return resolver.getHostAddress(name);
    }
    
	/**
	 * A second element of the same class and id replaces the first.
	 */
	public void setElement(ManagedElement me, String id) {
		map.put(me.getClass().getName() + "." + id, me);
	}
	
	public Flavour getSystemFlavour() {
	    return flavour;
	}
	
	/**
	 * Sets the system flavour from the uname output
	 * @param unameAsSingleLine
	 */
	public void parseSystemFlavour(String unameAsSingleLine) {
        // Replaces the flavour with the one UnameUtil parses from a single-line uname output.
        flavour = UnameUtil.unameToFlavour(unameAsSingleLine);
	}
}
