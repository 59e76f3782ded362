/*
 * Records one log line from discovery. It keeps two received times, the event timestamp, a level
 * and a description, plus an optional node id, target, probe name and cause. Node id, probe name
 * and description are interned on construction and again in readResolve. A throwable cause is kept
 * only as a ParsedThrowable, never as the live exception.
 */
package com.fennerix.discovery.status;

import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.Target;

public class DiscoveryLogItem {

    private final long receivedTimestamp;
    private final long receivedNanoTime;
    private final long timestamp;
    private final ProbeLogger.Level level;
    private String nodeId;
    private final Target target;
    private String probeName;
    private String description;
    private final ParsedThrowable cause;

    /**
     * The short form passes null for node id, target, probe name and cause, so toString prints
     * "null" for the target and probe fields.
     */
    public DiscoveryLogItem(long receivedTimestamp, long receivedNanoTime, long timestamp,
                            ProbeLogger.Level level, String description) {
        this(receivedTimestamp, receivedNanoTime, timestamp, level, null, null, null, description, null);
    }

    public DiscoveryLogItem(long receivedTimestamp, long receivedNanoTime, long timestamp,
                            ProbeLogger.Level level, String nodeId, Target target, String probeName, String description, Throwable cause) {
        this.receivedTimestamp = receivedTimestamp;
        this.receivedNanoTime = receivedNanoTime;
        this.timestamp = timestamp;
        this.level = level;

        // Interning lets the many log items that carry the same node, probe or message text share
        // one string instance.
        this.nodeId = (nodeId != null ? nodeId.intern() : null);
        this.target = target;
        this.probeName = (probeName != null ? probeName.intern() : null);
        this.description = (description != null ? description.intern(): null);
        // Only the class name, message and printed stack are kept, so later readers do not hold a
        // reference to the original exception.
        this.cause = (cause != null ? new ParsedThrowable(cause) : null);
    }

    public ParsedThrowable getCause() {
        return cause;
    }

    public String getDescription() {
        return description;
    }

    public String getNodeId() {
        return nodeId;
    }

    public ProbeLogger.Level getLevel() {
        return level;
    }

    public String getProbeName() {
        return probeName;
    }

    public long getReceivedNanoTime() {
        return receivedNanoTime;
    }

    public long getReceivedTimestamp() {
        return receivedTimestamp;
    }

    public Target getTarget() { return target; }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * toString builds "timestamp level: target 'probe' description", e.g. "1700 WARN: host 'ping'
     * timed out". When a cause is present it appends " > " plus the cause's text.
     */
    @Override
    public String toString() {
        if (cause == null) {
            return timestamp + " " + level + ": " + target + " '" + probeName + "' " + description;
        } else {
            return timestamp + " " + level + ": " + target + " '" + probeName + "' " + description + " > " + cause;
        }
    }

    // Used to dedup description / nodeId / probeName
    @SuppressWarnings("unused")
    private Object readResolve() {
        // This repeats the constructor's interning on the fields readResolve can reach, and
        // returns the same object.
        this.description = (description != null ? description.intern() : null);
        this.nodeId = (nodeId != null ? nodeId.intern() : null);
        this.probeName = (probeName != null ? probeName.intern() : null);

        return this;
    }
}
