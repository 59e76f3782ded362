/*
 * Holds results kept between scans; SystemPing adds only the targets that answered and replays
 * them on a later run.
 */
package com.fennerix.discovery.scan.sysping;

import java.util.HashSet;
import java.util.Set;

public class SystemPingCache {

    // a list of all the devices that responded
    private Set<Result> results;
    
    public SystemPingCache() {
        results = new HashSet<Result>();
    }
    
    public Set<Result> getResults() {
        return results;
    }
    
    public void addResult(Result result) {
        results.add(result);
    }
}
