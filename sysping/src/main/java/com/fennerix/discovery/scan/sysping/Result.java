/*
 * Pairs a ping target with whether it answered; Task produces one per target, and SystemPing and
 * SystemPingCache consume it.
 */
package com.fennerix.discovery.scan.sysping;

import com.fennerix.discovery.Target;

public class Result {
    Target target;
    Boolean answered;
    
    public Result(final Target target, final Boolean answered) {
        this.target = target;
        this.answered = answered;
    }
    
    public Target getTarget() {
        return target;
    }
    
    public Boolean answered() {
        return answered;
    }
}
