/*
 * Pairs an InventoryFrequency with optional per-day hour flags. The constructor requires each
 * day's list to be absent, empty or exactly 24 entries long, one per hour. The map is copied so
 * later changes to the caller's map don't reach the schedule, although the lists inside it are
 * shared. A null map stays null, as in the shared daily instance.
 */
package com.fennerix.discovery.integration.datasource.inventory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InventorySchedule {

    public final static InventorySchedule daily = new InventorySchedule(InventoryFrequency.DAILY); // without any
                                                                                                    // block times

    private final InventoryFrequency frequency;
    private final Map<InventoryDay, List<Boolean>> days;

    public InventorySchedule(final InventoryFrequency frequency) {
        this(frequency, null);
    }

    public InventorySchedule(final InventoryFrequency frequency, final Map<InventoryDay, List<Boolean>> days) {
        this.frequency = frequency;
        if (days != null) {
            for (final InventoryDay day : InventoryDay.values()) {
                final List<Boolean> x = days.get(day);
                // A list of 23 or 25 flags is rejected, while an empty list is accepted.
                if (x != null && !x.isEmpty() && x.size() != 24) {
                    throw new IllegalArgumentException("Hour settings must contain 24 entries");
                }
            }
            this.days = new HashMap<>(days);
        } else {
            this.days = null;
        }
    }

    public InventoryFrequency getFrequency() {
        return frequency;
    }

    public Map<InventoryDay, List<Boolean>> getDays() {
        return days;
    }

}
