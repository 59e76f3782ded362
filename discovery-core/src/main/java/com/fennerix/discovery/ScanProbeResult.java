package com.fennerix.discovery;

import java.util.Collection;

/**
 * This object holds the results of the execution of a ScanProbe. 
 * <br>
 * Implementation classes should be able to indicate whether the
 * probe executed normally and completed successfully, or failed.
 * <br>
 *
 */
public class ScanProbeResult {
    
    /**
     * Used to indicate whether the probe completed successfully, 
     */
	public enum Status {
		OK("OK"), FAILED("Failed"), ERROR("Error");

		/**
		 * Instantiates a new status.
		 *
		 * @param friendlyName the friendly name
		 */
		Status(String friendlyName) {
			this.friendlyName = friendlyName;
		}
		
		private String friendlyName;
		
		/**
		 * Gets the friendly name.
		 *
		 * @return the friendly name
		 */
		public String getFriendlyName() {
			return friendlyName;
		}
	};

	private ScanProbeDescriptor   probeDescr     = null;
	private String                nodeId         = null;
	private TargetSet             target        = null;
    private Status                status;
    private Collection<Target> foundTargets   = null;
    /**
     * timestamp is wall-clock time. nanoTime only supports differences against other
     * System.nanoTime readings in the same JVM.
     */
    private Long                   timestamp      = null;	//Time the result was created, in milliseconds
    private Long				   nanoTime		  = null;
	private String message = null;
	private Throwable error = null;
	private Long receivedNanos;
	private Long receivedTimestamp;

	/**
	 * Instantiates a probe result representing normal execution.  
	 * Sets timestamp to current system time. 
	 */
	public ScanProbeResult() {
		// Both clocks are read at construction. The status comes only from which constructor is
		// used: no argument gives OK, a message gives FAILED, a Throwable gives ERROR.
		this.timestamp = System.currentTimeMillis();
		this.nanoTime = System.nanoTime();
		this.status = Status.OK;;
	}
	
	/**
	 * Instantiates a probe result representing failed execution.
	 * Sets timestamp to current system time. 
	 */
	public ScanProbeResult(String message) {
		this.timestamp = System.currentTimeMillis();
		this.nanoTime = System.nanoTime();
		this.status = Status.FAILED;
		this.message = message;
	}
	
	/**
	 * Instantiates a probe result representing error execution.
	 * Sets timestamp to current system time. 
	 */
	public ScanProbeResult(Throwable e) {
		this.timestamp = System.currentTimeMillis();
		this.nanoTime = System.nanoTime();
		this.status = Status.ERROR;
		this.error = e;
		// A null Throwable is accepted. Status is still ERROR, with a null message.
		this.message = e != null ? e.getMessage() : null;
	}

	/**
	 * Get an exception if one was thrown
	 * @return error or null if no exception
	 */
	public Throwable getError() {
		return error;
	}

	public Collection<Target> getFoundTargets() {
        return foundTargets;
    }

    public String getMessage() {
		return message;
	}
	
    /**
     * @return node ID associated with this probe result.
     */
    public String getNodeId() { return nodeId; }
    
    /**
     * The descriptor of the probe that returned this result.
     */
    public ScanProbeDescriptor getProbeDescriptor()  {
        return this.probeDescr;
    }
    
    /**
     * Returns nanotime when log received was invoked. 
     */
    public Long getReceivedNanos() {
		return receivedNanos;
	}
    
    /**
     * Returns timestamp (System.currentTimeMillis()) when log received was invoked. 
     */
	public Long getReceivedTimestamp() {
		return receivedTimestamp;
	}

    /**
     * Returns the execution status of the probe
     */
	public Status getStatus() {
        return this.status;
    }

    /**
     * @return the target
     */
    public TargetSet getTarget() {
        return target;
    }

    /**
     * @return time of probe execution in milliseconds
     */
	public Long getTimestamp() {
        return timestamp;
    }
	
	public Long getNanoTime() {
		return nanoTime;
	}
	
	/**
	 * Sets the received* fields to appropriate values
	 */
	public void logReceived() {
		// Each call overwrites earlier values, and both fields stay null until the first call.
		// Delivery delay is receivedNanos minus nanoTime: for example 6000000 minus 1000000 gives
		// 5 ms.
		this.receivedNanos = System.nanoTime();
		this.receivedTimestamp = System.currentTimeMillis();
	}
	
    /**
     * @param foundTargets the targets found by the probe
     */
    public void setFoundTargets(Collection<Target> foundTargets) {
        // The collection is stored by reference, not copied.
        this.foundTargets = foundTargets;
    }

    /**
     * Assigns node associated with this probe result.
     * @param nodeId ownership node ID
     */
    public void setNodeId(String nodeId) { this.nodeId = nodeId; }

    /**
     * @param probeDescr the descriptor of the probe that returned this result
     */
    public void setProbeDescriptor(ScanProbeDescriptor probeDescr) {
        this.probeDescr = probeDescr;
    }

    /**
     * @param target the target to set
     */
    public void setTarget(TargetSet target) {
        this.target = target;
    }

    /**
     * @param timestamp the timestamp to set
     */
	public void setTimestamp(Long timestamp) {
        // nanoTime is not updated, so the two creation times can disagree after this call.
        this.timestamp = timestamp;
    }
	
	
	@Override
	public String toString() {
		String s = getClass().getSimpleName() + ":" + status;
		if (probeDescr != null && probeDescr.getName() != null) {
			s = probeDescr.getName();
		}
		if (target != null) {
			s += (":" + target);
		}
		if (nodeId != null) {
			s += ("(node:" + nodeId + ")");
		}
		if (foundTargets != null) {
			s += (":" + foundTargets.size() + " targets");
		}
		if (message != null) {
			s += (":" + message);
		}
		if (error != null) {
			s += (":" + error);
		}
		return s;
	}
}
