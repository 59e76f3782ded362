/*
 * Holds when a schedule fires: a list of hours, a minute, and a list of days of the week. The
 * constructor copies both lists, and each of hours, minute and daysOfWeek builds a new instance
 * instead of changing this one. equals and hashCode compare all three values, so intervals with
 * the same settings count as equal.
 */
package com.fennerix.discovery.schedule;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryInterval {
	private final List<Integer> hours;
	
	private final int minute;
	private final List<Integer> daysOfWeek;
	
	public DiscoveryInterval(List<Integer> hours, int minute, List<Integer> daysOfWeek) {
		// Null lists stay null rather than becoming empty, and equals treats a null list and an
		// empty list as different.
		this.hours = hours != null? new ArrayList<Integer>(hours) : null;
		this.minute = minute;
		this.daysOfWeek = daysOfWeek != null? new ArrayList<Integer>(daysOfWeek) : null;
	}
	
	public DiscoveryInterval daysOfWeek(List<Integer> daysOfWeek) {
		return new DiscoveryInterval(hours, minute, daysOfWeek);
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj)
			return true;
		if(obj == null)
			return false;
		if(getClass() != obj.getClass())
			return false;
		DiscoveryInterval other = (DiscoveryInterval) obj;
		if(daysOfWeek == null) {
			if(other.daysOfWeek != null)
				return false;
		} else if(!daysOfWeek.equals(other.daysOfWeek))
			return false;
		if(hours == null) {
			if(other.hours != null)
				return false;
		} else if(!hours.equals(other.hours))
			return false;
		if(minute != other.minute)
			return false;
		
		return true;
	}

	/**
	 * Returns the internal list held by this instance, not a fresh copy.
	 */
	public List<Integer> getDaysOfWeek() {
		return daysOfWeek;
	}

	public List<Integer> getHours() {
		return hours;
	}

	public int getMinute() {
		return minute;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((daysOfWeek == null) ? 0 : daysOfWeek.hashCode());
		result = prime * result + ((hours == null) ? 0 : hours.hashCode());
		result = prime * result + minute;

		return result;
	}

	public DiscoveryInterval hours(List<Integer> hours) {
		return new DiscoveryInterval(hours, minute, daysOfWeek);
	}

	public DiscoveryInterval minute(int minute) {
		return new DiscoveryInterval(hours, minute, daysOfWeek);
	}
	
	@Override
	public String toString() {
		// Example: hours [2, 14], minute 30 and days [1] print as Interval:[2, 14][30][1].
		return "Interval:" + hours + "[" + minute + "]" + daysOfWeek;
	}
}
