/*
 * Carries the outcome of one probe run: a Status fixed at construction, the discovered
 * ModelInstance and any exception or message, plus metadata such as target, node id, log lines and
 * credential results filled in later through setters. Every constructor records wall-clock and
 * nanosecond times at creation, while logReceived or setReceivedTimeStamp record when the result
 * arrived. Additional properties are checked against the value class each ProbeResultProperty
 * declares before being merged into a lazily created map.
 */
package com.fennerix.discovery;

import com.fennerix.discovery.cred.Credential;
import com.fennerix.model.ModelInstance;
import com.fennerix.model.ModelInstanceSerializable;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProbeResult {

	/**
	 * Each constant carries a display name, e.g. PARTIAL_OK shows as "Partial OK".
	 */
	public enum Status {
	    OK("OK"),
	    PARTIAL_OK("Partial OK"),
	    NO_CREDENTIALS("No Credentials"),
	    NO_VALID_CREDENTIALS("No Valid Credentials"),
	    NO_RESPONSE("No Response"),
	    CONNECTION_REFUSED("Connection Refused"),
	    SYSTEM_NOT_SUPPORTED("System Not Supported"),
	    FAILED("Failed"),
	    ABORTED("Aborted"),
	    OVERDUE("Overdue"),
	    EXCEPTION("Exception"),
	    BUSY("Busy");

	    private String friendlyName;

	    Status(final String friendlyName) {
	        this.friendlyName = friendlyName;
	    }

	    public String getFriendlyName() {
	    	return friendlyName;
	    }
	}

	  /**
	   * Properties that are optionally added to and retrieved from
	   * ProbeResult.additionalProperties.
	   */
	  public enum ProbeResultProperty {
	    UNIQUE_CREDENTAIL_ID(String.class),
	    TARGET_FQDN(String.class),
	    PROXY_ID(String.class),
	    DATASOURCE_ID(Long.class);

	    private final Class<?> valueClass;

	    ProbeResultProperty(Class<?> valueClass) {
	      this.valueClass = valueClass;
	    }

	    public Class<?> getValueClass() {
	      return valueClass;
	    }

	    /**
	     * isInstance is false for null, so callers that allow null values must check for it
	     * separately, as setAdditionalProperties does.
	     */
	    public boolean isValid(Object value) {
	      return valueClass.isInstance(value);
	    }
	  }

	private ProbeDescriptor probeDescr = null;
	private Target target = null;
	private Target resolvedTarget = null;

	private String nodeId = null;
	/**
	 * Set by every constructor: the Exception constructor forces EXCEPTION, the data constructors
	 * choose OK or PARTIAL_OK, and the others take the status given.
	 */
	private final Status status;

	private Credential usedCredential = null;


	/**
	 * The discovered data from the probe.
	 */
	private ModelInstance data = null;
	private Collection<Target> foundTargets = null;

	private Long timestamp = null;
	private Long nanoTime = null;
	private Exception exception = null;
	private String message = null;
	private List<ProbeLogLine> logLines = null;
	private Map<Long, CredentialResult> credentialResults = null;

	private Map<String, Object> optionValues = null;

	private Long receivedNanos;
	private Long receivedTimestamp;

	private Map<ProbeResultProperty, Object> additionalProperties = null;

	/**
	 * A null exception is accepted; the status is still EXCEPTION and the message stays null.
	 */
	public ProbeResult(Exception e) {
		this.status = Status.EXCEPTION;
		this.exception = e;
		timestamp = System.currentTimeMillis();
		nanoTime = System.nanoTime();
		message = e != null ? e.getMessage() : null;
	}

	public ProbeResult(ModelInstance data, Map<ProbeResultProperty, Object> additionalProperties){
		this(data, false, additionalProperties);
	}

	public ProbeResult(ModelInstance data) {
		this(data, false);
	}

	/**
	 * Status and timestamps are set by the two-argument constructor first, then the properties are
	 * validated; an invalid one makes the constructor throw.
	 */
	public ProbeResult(ModelInstance data, boolean partial, Map<ProbeResultProperty, Object> additionalProperties) {
		this(data, partial);
		setAdditionalProperties(additionalProperties);
	}

	public ProbeResult(ModelInstance data, boolean partial) {
		this.status = partial ? Status.PARTIAL_OK : Status.OK;
		this.data = data;
		this.timestamp = System.currentTimeMillis();
		this.nanoTime = System.nanoTime();
	}

	/**
	 * Always produces status OK, since it chains through the single-argument data constructor.
	 */
	public ProbeResult(ModelInstance data, Credential usedCredential,
			Map<String, Object> optionValues) {
		this(data);
		this.usedCredential = usedCredential;
		this.optionValues = optionValues;
	}

	public ProbeResult(ModelInstance data, Status status, String message, Map<ProbeResultProperty, Object> additionalProperties) {
		this(data, status, message);
		setAdditionalProperties(additionalProperties);
	}

	public ProbeResult(ModelInstance data, Status status, String message) {
		this.status = status;
		this.message = message;
		this.data = data;
		this.timestamp = System.currentTimeMillis();
		this.nanoTime = System.nanoTime();
	}

	public ProbeResult(Status status) {
		this.status = status;
		this.timestamp = System.currentTimeMillis();
		this.nanoTime = System.nanoTime();
	}

	public ProbeResult(Status status, String message) {
		this(null, status, message);
	}

	/**
	 * Returns the credential result map, if a credential was tested, independent
	 * if valid or not.
	 * @return A map with CredentialId-result pairs, or null if not set.
	 */
	public Map<Long, CredentialResult> getCredentialResults() {
		return credentialResults;
	}

	/**
	 * @return the data, i.e. the probe result, depending on the actual probe.
	 */
	public ModelInstance getData() {
		return data;
	}

	public Exception getException() {
		return exception;
	}

	public Collection<Target> getFoundTargets() {
		return foundTargets;
	}

	public List<ProbeLogLine> getLogLines() {
		return logLines;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Null rather than zero when there is no data, so callers can tell missing data from an empty
	 * instance.
	 */
	public Integer getNumElements() {
		return data != null ? data.getNumElements() : null;
	}

	public Integer getNumAssociations() {
		return data != null ? data.getNumAssociations() : null;
	}

	public String getNodeId() {
		return nodeId;
	}

	/**
	 * @return the probe options setting that was used (if any).
	 */
	public Map<String, Object> getOptionValues() {
		return optionValues;
	}

	public ProbeDescriptor getProbeDescriptor() {
		return probeDescr;
	}

	public Long getReceivedNanos() {
		return receivedNanos;
	}

	public Long getReceivedTimestamp() {
		return receivedTimestamp;
	}

	public Status getStatus() {
		return status;
	}

	/**
	 * Return the target before being resolved into a "real" target.
	 */
	public Target getTarget() {
		return target;
	}

	/**
	 * Return the resolved target.
	 */
	public Target getResolvedTarget() {
		return resolvedTarget;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public Long getNanoTime() {
		return nanoTime;
	}

	public Credential getUsedCredential() {
		return usedCredential;
	}

	/**
	 * Returns additional properties of ProbeResult, such as unique-credential-id, target-fqdn, proxy-id, datasource-id...
	 * @return A map or null (may contain null values)
	 */
	public Map<ProbeResultProperty, Object> getAdditionalProperties() {
		return additionalProperties;
	}

	/**
	 * Marks arrival with the current clocks; comparing receivedNanos with nanoTime gives a transit
	 * time only when both were read in the same JVM.
	 */
	public void logReceived() {
		receivedNanos = System.nanoTime();
		receivedTimestamp = System.currentTimeMillis();
	}

	/**
	 * Wraps data in ModelInstanceSerializable once; an already wrapped instance or null data is
	 * left as is, so repeated calls are harmless.
	 */
	public void makeModelInstanceCompactAndSerializable() {
		if (data != null && !(data instanceof ModelInstanceSerializable)) {
			data = new ModelInstanceSerializable(data);
		}
	}

	public void setCredentialResults(Map<Long, CredentialResult> credentialResults) {
		this.credentialResults = credentialResults;
	}

	public void setFoundTargets(Collection<Target> foundTargets) {
		this.foundTargets = foundTargets;
	}

	public void setLogLines(List<ProbeLogLine> logLines) {
		this.logLines = logLines;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public void setProbeDescriptor(ProbeDescriptor probeDescriptor) {
		probeDescr = probeDescriptor;
	}

	public void setTarget(Target target) {
		this.target = target;
	}

	public void setResolvedTarget(Target resolvedTarget) {
		this.resolvedTarget = resolvedTarget;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Unlike logReceived, the millisecond stamp comes from the caller while receivedNanos is still
	 * read from this JVM's clock.
	 */
	public void setReceivedTimeStamp(long receivedTimestamp) {
		this.receivedNanos = System.nanoTime();
		this.receivedTimestamp = receivedTimestamp;
	}

	public void setAdditionalProperties(Map<ProbeResultProperty, Object> additionalProperties) {
		// A null map is ignored and leaves any earlier properties in place.
		if (additionalProperties == null) {
			return;
		}

		// All entries are checked before anything is stored, so one bad value leaves the existing
		// map unchanged. Example: DATASOURCE_ID with Integer 5 fails the Long check and throws,
		// while 5L passes.
		for (Map.Entry<ProbeResultProperty, Object> entry : additionalProperties.entrySet()) {
			if (entry.getValue() == null || entry.getKey().isValid(entry.getValue())) {
				continue;
			}
			throw new IllegalArgumentException("Additional property "
					+ entry.getKey()
					+ " = " + entry.getValue()
					+ " has invalid value of type " + entry.getValue().getClass()
					+ ". Required: " + entry.getKey().getValueClass());
		}

		// The map is created only when a non-null argument arrives, and later calls merge with
		// putAll, overwriting values for repeated keys.
		if (this.additionalProperties == null) {
			this.additionalProperties = new HashMap<>();
		}
		this.additionalProperties.putAll(additionalProperties);
	}

	@Override
	public String toString() {
		// A named probe descriptor replaces the class-and-status prefix entirely, so the status is
		// not shown then; each further part is appended only when non-null.
		String str = this.getClass().getSimpleName() + ":" + status;
		if (probeDescr != null && probeDescr.getName() != null) {
			str = probeDescr.getName();
		}
		if (target != null) {
			str += ":" + target;
		}
		if (nodeId != null) {
			str += "(" + nodeId + ")";
		}
		if (message != null) {
			str += ":" + message;
		}
		if (data != null) {
			// Counts are appended only when data is present, since getNumElements and
			// getNumAssociations return null otherwise.
			str += ":Elements:" + getNumElements();
			str += ":Assocs:" + getNumAssociations();
		}
		if (exception != null) {
			str += ":" + exception;
		}
		return str;
	}
}
