/*
 * Orders log entries by wall-clock millisecond timestamp, then by a nanoTime value when the
 * milliseconds tie. equals and hashCode use the same two fields, which keeps them consistent with
 * compareTo.
 */
package com.fennerix.discovery.status;

public class LogTimestamp implements Comparable<LogTimestamp> {

    private long timestamp;
    private long nanoTime;

    public LogTimestamp(long timestamp, long nanoTime) {
        this.timestamp = timestamp;
        this.nanoTime = nanoTime;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getNanoTime() {
        return nanoTime;
    }

    @Override
    public int compareTo(LogTimestamp o) {
        // For example, (1000, 50) sorts before (1000, 80) by the nanos, while (999, 90) sorts
        // before both because the milliseconds differ.
        if(this.timestamp == o.timestamp) {
            // Try nanos
            return Long.compare(nanoTime, o.nanoTime);
        } else {
            return Long.compare(timestamp, o.timestamp);
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Each long is folded to an int by XOR-ing its high and low 32 bits, then combined with
        // the multiplier 31.
        result = prime * result + (int) (nanoTime ^ (nanoTime >>> 32));
        result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        LogTimestamp other = (LogTimestamp) obj;
        if (nanoTime != other.nanoTime)
            return false;
        if (timestamp != other.timestamp)
            return false;
        return true;
    }
}
