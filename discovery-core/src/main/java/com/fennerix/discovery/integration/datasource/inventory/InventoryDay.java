package com.fennerix.discovery.integration.datasource.inventory;

import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.time.DayOfWeek;
import java.time.LocalDate;

/**
 * Enumeration of inventory days, matched against {@link java.time.DayOfWeek}.
 */
public enum InventoryDay {
    MON,
    TUE,
    WED,
    THU,
    FRI,
    SAT,
    SUN;

    private static final Logger log = LoggerFactory.getLogger(InventoryDay.class);

    /**
     * Returns the {@link InventoryDay} that matches the {@link DayOfWeek current day} from the current system.
     *
     * @return the {@link InventoryDay}
     */
    public static InventoryDay getCurrentInventoryDay() {
        // LocalDate.now() uses the host's default time zone, so near midnight the day depends on
        // that zone.
        final DayOfWeek javaDoW = LocalDate.now().getDayOfWeek();
        switch (javaDoW) {
            case MONDAY:
                return MON;
            case TUESDAY:
                return TUE;
            case WEDNESDAY:
                return WED;
            case THURSDAY:
                return THU;
            case FRIDAY:
                return FRI;
            case SATURDAY:
                return SAT;
            case SUNDAY:
                return SUN;
            // DayOfWeek has exactly seven constants, so this branch cannot be reached by the cases
            // above.
            default:
                log.error("Unhandled DayOfWeek: " + javaDoW);
                return null;
        }
    }

}
