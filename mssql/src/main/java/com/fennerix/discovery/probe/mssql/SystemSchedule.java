/*
 * Turns the schedule attributes stored on a ConcreteCollection into one English sentence.
 * getHumanReadable picks the wording from the numeric frequency type, then adds a within-day
 * repetition or a start time, and finally the active date range. Dates and times are packed
 * decimals (yyyymmdd, hhmmss), which the private helpers zero-pad and cut into fields. The
 * Helper's UTC offset is used only for the one-off case, which is shown as a full timestamp. The
 * private enums map numeric codes to names.
 */
package com.fennerix.discovery.probe.mssql;

import com.fennerix.cim.core.collection.ConcreteCollection;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class SystemSchedule {
    /**
     * Supplies the offset in minutes that toTimestamp subtracts.
     */
    private Helper helper;
    /**
     * Source of every attribute. Each read is cast to Long or String, so an attribute stored as
     * another type throws ClassCastException.
     */
    private ConcreteCollection schedule;

    public SystemSchedule(Helper helper, ConcreteCollection schedule) {
        this.helper = helper;
        this.schedule = schedule;
    }

    /**
     * Example: freq_type 8, freq_recurrence_factor 2, freq_interval 34 (bits 2 and 32),
     * freq_subday_type 1, and active_start_time 90000 give "Every 2 weeks on Monday, Friday at
     * 09:00:00", followed by the date part. A null or unknown freq_type gives "Unknown Schedule".
     */
    public String getHumanReadable() {
        Long active_end_date = (Long) schedule.getCustomAttribute("active_end_date");
        Long active_end_time = (Long) schedule.getCustomAttribute("active_end_time");
        Long active_start_date = (Long) schedule.getCustomAttribute("active_start_date");
        Long active_start_time = (Long) schedule.getCustomAttribute("active_start_time");
        Long date_created = (Long) schedule.getCustomAttribute("date_created");
        Long date_modified = (Long) schedule.getCustomAttribute("date_modified");
        Long enabled = (Long) schedule.getCustomAttribute("enabled");
        Long freq_interval = (Long) schedule.getCustomAttribute("freq_interval");
        Long freq_recurrence_factor = (Long) schedule.getCustomAttribute("freq_recurrence_factor");
        Long freq_relative_interval = (Long) schedule.getCustomAttribute("freq_relative_interval");
        Long freq_subday_interval = (Long) schedule.getCustomAttribute("freq_subday_interval");
        Long freq_subday_type = (Long) schedule.getCustomAttribute("freq_subday_type");
        Long freq_type = (Long) schedule.getCustomAttribute("freq_type");
        Long version_number = (Long) schedule.getCustomAttribute("version_number");
        String name = (String) schedule.getCustomAttribute("name");
        Long schedule_id = (Long) schedule.getCustomAttribute("schedule_id");
        String schedule_uid = (String) schedule.getCustomAttribute("schedule_uid");

        // Handle freq type
        FreqType eFreqType = FreqType.fromFreqType(freq_type);

        // SERVICE_START, ONCE and IDLE return straight away, so the time and date text below is
        // never added for them.
        if (eFreqType != null) {
            String ret = "";

            if (FreqType.SERVICE_START.equals(eFreqType)) {
                return FreqType.SERVICE_START.getName();
            } else if (FreqType.ONCE.equals(eFreqType)) {
                return FreqType.ONCE.getName("%DATE%", toDateStr(active_start_date, active_start_time));
            } else if (FreqType.IDLE.equals(eFreqType)) {
                return FreqType.IDLE.getName();
            } else if (FreqType.DAILY.equals(eFreqType)) {
                ret = "Every";

                // freq_interval 1 gives "Every day" and 3 gives "Every 3 days". Null or 0 leaves
                // only "Every".
                if (freq_interval != null && freq_interval > 0) {
                    if (freq_interval == 1) {
                        ret += " day";
                    } else {
                        ret += " " + freq_interval + " days";
                    }
                }
            } else if (FreqType.WEEKLY.equals(eFreqType)) {
                ret = "Every";

                if (freq_recurrence_factor != null && freq_recurrence_factor > 0) {
                    if (freq_recurrence_factor == 1) {
                        ret += " week";
                    } else {
                        ret += " " + freq_recurrence_factor + " weeks";
                    }
                }

                // freq_interval is a bit mask of days. The matching days come back in
                // Sunday-to-Saturday order.
                List<FreqIntervalWeekly> weeks = FreqIntervalWeekly.fromFreqInterval(freq_interval);

                if (!weeks.isEmpty()) {
                    String days = "";
                    for (FreqIntervalWeekly week : weeks) {
                        days += week.getName() + ", ";
                    }
                    // The regex strips only the trailing ", " left by the loop.
                    days = days.replaceAll(", $", "");
                    ret += " on " + days;
                }
            } else if (FreqType.MONTHLY.equals(eFreqType)) {
                ret = "Every";

                if (freq_recurrence_factor != null && freq_recurrence_factor > 0) {
                    if (freq_recurrence_factor == 1) {
                        ret += " month";
                    } else {
                        ret += " " + freq_recurrence_factor + " months";
                    }
                }

                // Here freq_interval is the day of the month: factor 1 and interval 15 give "Every
                // month on day 15 of that month".
                if (freq_interval != null && freq_interval > 0) {
                    ret += " on day " + freq_interval + " of that month";
                }
            } else if (FreqType.MONTHLY_RELATIVE.equals(eFreqType)) {
                ret = "Every";

                // The constant is appended through its toString, which is its lower-case name.
                // With code 2, fim code 9 and factor 2 the result is "Every second weekday of
                // every 2 months".
                FreqRelativeInterval x = FreqRelativeInterval.fromFreqRelativeInterval(freq_relative_interval);

                if (x != null) {
                    ret += " " + x;
                }

                FreqIntervalMonthly fim = FreqIntervalMonthly.fromFreqIntervalMonthly(freq_interval);
                if (fim != null) {
                    ret += " " + fim.getName();
                }

                if (freq_recurrence_factor != null && freq_recurrence_factor > 0) {
                    if (freq_recurrence_factor == 1) {
                        ret += " of every month";
                    } else {
                        ret += " of every " + freq_recurrence_factor + " months";
                    }
                }
            }

            // Time
            if (freq_subday_type != null && freq_subday_type > 1 && freq_subday_interval != null
                    && freq_subday_interval > 0) {
                // Subday types 2, 4 and 8 give second, minute and hour. Type 1 or below falls to
                // the plain start-time branch. Example: type 4, interval 15, start 80000 and end
                // 180000 give " every 15 minutes between 08:00:00 and 18:00:00".
                ret += " every " + freq_subday_interval + " " + (freq_subday_type == 2 ? "second"
                        : (freq_subday_type == 4 ? "minute" : (freq_subday_type == 8 ? "hour" : null)));

                ret += (freq_subday_interval > 1 ? "s" : "");

                // A start time of 0 leaves out the between-range.
                if (active_start_time != null && active_start_time > 0 && active_end_time != null) {
                    ret += " between " + timeToString(active_start_time) + " and " + timeToString(active_end_time);
                }

            } else if (active_start_time != null) {
                // Shows the start as a single time of day, so 0 prints as 00:00:00.
                ret += " at " + timeToString(active_start_time);
            }

            // Date
            if (active_start_date != null && active_start_date < 90000000 && active_end_date != null && active_end_date < 90000000) {
                // Dates of 90000000 or more are left out. If only the end date is that large, the
                // "from" wording is used instead.
                ret += ". Schedule is active between " + dateToString(active_start_date) + " and " + dateToString(active_end_date) + ".";
            } else if (active_start_date != null && active_start_date < 90000000) {
                ret += ". Schedule is active from " + dateToString(active_start_date) + ".";
            }

            return ret;

        }

        return "Unknown Schedule";
    }

    /**
     * Formats in the JVM default time zone, and z appends that zone's name.
     */
    private String formatDate(Long time) {
        if (time == null) {
            return "N/A";
        }

        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").format(new Date(time));
    }

    /**
     * A null part makes toTimestamp return null, which prints as "N/A".
     */
    private String toDateStr(Long date_created, Long time_created) {
        return formatDate(toTimestamp(date_created, time_created));
    }

    /**
     * Zero-pads to eight digits and inserts dashes. Null or anything above 90000000 gives null.
     */
    private String dateToString(Long date) {
        if (date != null && date <= 90000000) {
            String tmp = date + "";
            while (tmp.length() < 8) {
                tmp = "0" + tmp;
            }

            return tmp.substring(0, 4) + "-" + tmp.substring(4, 6) + "-" + tmp.substring(6, 8);
        }

        return null;
    }

    /**
     * 93005 is padded to "093005" and returned as "09:30:05".
     */
    private String timeToString(Long time) {
        if (time == null) {
            return null;
        }

        String tmp = time + "";
        while (tmp.length() < 6) {
            tmp = "0" + tmp;
        }

        return tmp.substring(0, 2) + ":" + tmp.substring(2, 4) + ":" + tmp.substring(4, 6);
    }

    /**
     * Same arithmetic as SQLUtil.dateAndTimeToTimeStamp, but it works on the padded strings, needs
     * both parts, and returns null if either is null or parsing fails.
     */
    private Long toTimestamp(Long date, Long time) {
        if (date != null && time != null) {
            String tmpDate = date + "";
            String tmpTime = time + "";
            while (tmpDate.length() < 8) {
                tmpDate = "0" + tmpDate;
            }

            while (tmpTime.length() < 6) {
                tmpTime = "0" + tmpTime;
            }

            try {
                Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                c.clear();
                // The month is decremented because Calendar months are zero-based.
                c.set(Integer.parseInt(tmpDate.substring(0, 4)), Integer.parseInt(tmpDate.substring(4, 6)) - 1,
                        Integer.parseInt(tmpDate.substring(6, 8)), Integer.parseInt(tmpTime.substring(0, 2)),
                        Integer.parseInt(tmpTime.substring(2, 4)), Integer.parseInt(tmpTime.substring(4, 6)));

                // Subtracts the helper's offset, in minutes, from the GMT value.
                return c.getTimeInMillis() - (helper.getUtcOffSet() != null ? helper.getUtcOffSet() * 60000L : 0);
            } catch (Exception e) {
                // Failed parsing
            }
        }

        return null;

    }

    /**
     * The ONCE name carries a %DATE% placeholder that the two-argument getName fills in. MONTHLY
     * and MONTHLY_RELATIVE share a name, but getHumanReadable builds its own text for both.
     */
    private enum FreqType {
        ONCE(0x00000001L, "Once at %DATE%"), //
        DAILY(0x00000004L, "Daily"), //
        WEEKLY(0x00000008L, "Weekly"), //
        MONTHLY(0x00000010L, "Monthly"), //
        MONTHLY_RELATIVE(0x00000020L, "Monthly"), //
        SERVICE_START(0x00000040L, "Automatically when the SQL Server Agent service starts"), //
        IDLE(0x00000080L, "Whenever the CPUs become idle"), //
        ;

        private Long value;
        private String name;

        FreqType(Long value, String name) {
            this.value = value;
            this.name = name;
        }

        public Long getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        /**
         * Replaces every occurrence of old with New in the name.
         */
        private String getName(String old, String New) {
            return getName().replace(old, New);
        }

        /**
         * Finds the value by linear search; a null or unknown code gives null.
         */
        public static FreqType fromFreqType(Long l) {
            for (FreqType e : FreqType.values()) {
                if (e.getValue().equals(l)) {
                    return e;
                }
            }

            return null;
        }
    }

    private enum FreqSubdayType {
        SPECIFIED_TIME(0x00000001L, "t specified time"), //
        SECONDS(0x00000002L, "seconds"), //
        MINUTES(0x00000004L, "minutes"), //
        HOURS(0x00000008L, "monthly"), //
        ;

        private Long value;
        private String name;

        FreqSubdayType(Long value, String name) {
            this.value = value;
            this.name = name;
        }

        public Long getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        /**
         * Returns the constant with the equal code, or null.
         */
        public static FreqSubdayType fromFreqSubdayType(Long l) {
            for (FreqSubdayType e : FreqSubdayType.values()) {
                if (e.getValue().equals(l)) {
                    return e;
                }
            }

            return null;
        }
    }

    /**
     * The constants are in lower case so that their toString can go straight into the sentence.
     * Codes are matched by equality, so a combined bit value gives null.
     */
    private enum FreqRelativeInterval {
        first(0x00000001L), //
        second(0x00000002L), //
        third(0x00000004L), //
        fourth(0x00000008L), //
        last(0x00000010L), //
        ;

        private Long value;

        FreqRelativeInterval(Long value) {
            this.value = value;
        }

        public Long getValue() {
            return value;
        }

        public static FreqRelativeInterval fromFreqRelativeInterval(Long l) {
            for (FreqRelativeInterval e : FreqRelativeInterval.values()) {
                if (e.getValue().equals(l)) {
                    return e;
                }
            }

            return null;
        }
    }

    private enum FreqIntervalWeekly {
        SUNDAY(0x00000001L, "Sunday"), //
        MONDAY(0x00000002L, "Monday"), //
        TUESDAY(0x00000004L, "Tuesday"), //
        WEDNESDAY(0x00000008L, "Wednesday"), //
        THURSDAY(0x00000010L, "Thursday"), //
        FRIDAY(0x00000020L, "Friday"), //
        SATURDAY(0x00000040L, "Saturday"), //
        ;

        private Long value;
        private String name;

        FreqIntervalWeekly(Long value, String name) {
            this.value = value;
            this.name = name;
        }

        public Long getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        /**
         * A null code gives an empty list, and so does 0, since none of its bits are set. Code 65
         * gives Sunday and Saturday.
         */
        public static List<FreqIntervalWeekly> fromFreqInterval(Long l) {
            List<FreqIntervalWeekly> ret = new ArrayList<>();

            if (l == null) {
                return ret;
            }

            for (FreqIntervalWeekly e : FreqIntervalWeekly.values()) {
                // The value is kept when its single bit is set in l.
                if ((e.getValue() & l) == e.getValue()) {
                    ret.add(e);
                }
            }

            return ret;
        }
    }

    /**
     * The codes run from 1 to 10 and are not bits, so each lookup matches at most one constant.
     * Codes 8 to 10 name a day kind rather than a weekday.
     */
    private enum FreqIntervalMonthly {
        SUNDAY(0x00000001L, "Sunday"), //
        MONDAY(0x00000002L, "Monday"), //
        TUESDAY(0x00000003L, "Tuesday"), //
        WEDNESDAY(0x00000004L, "Wednesday"), //
        THURSDAY(0x00000005L, "Thursday"), //
        FRIDAY(0x00000006L, "Friday"), //
        SATURDAY(0x00000007L, "Saturday"), //
        DAY(0x00000008L, "day"), //
        WEEKDAY(0x00000009L, "weekday"), //
        WEEKENDDAY(0x0000000AL, "weekend day"), //
        ;

        private Long value;
        private String name;

        FreqIntervalMonthly(Long value, String name) {
            this.value = value;
            this.name = name;
        }

        public Long getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        /**
         * A null or unknown code gives null, which leaves the day part out of the sentence.
         */
        public static FreqIntervalMonthly fromFreqIntervalMonthly(Long l) {
            for (FreqIntervalMonthly e : FreqIntervalMonthly.values()) {
                if (e.getValue().equals(l)) {
                    return e;
                }
            }

            return null;
        }
    }
}
