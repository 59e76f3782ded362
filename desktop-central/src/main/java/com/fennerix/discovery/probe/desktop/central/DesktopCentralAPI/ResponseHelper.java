/*
 * Converts raw response strings into Optionals or arrays. Each method first checks valueIsMissing,
 * so null, "", "-" and "--" all count as absent. Other values go to the standard parse methods,
 * which throw NumberFormatException on non-numeric text.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI;

import java.util.Optional;

public class ResponseHelper {
    /**
     * Only positive values count: "0" or "-5" give empty, while "1700" gives Optional.of(1700L).
     */
    public static Optional<Long> toOptTime(final String string) {
        if(!valueIsMissing(string)) {
            long asLong = Long.parseLong(string);
            if( asLong > 0 ) return Optional.of(asLong);
        }
        return Optional.empty();
    }

    public static Optional<Long> toOptLong(final String string) {
        return valueIsMissing(string) ? Optional.empty() : Optional.of(Long.parseLong(string));
    }

    public static Optional<Integer> toOptInt(final String string) {
        return valueIsMissing(string) ? Optional.empty() : Optional.of(Integer.parseInt(string));
    }

    public static Optional<String> toOptString(final String string) {
        return valueIsMissing(string) ? Optional.empty() : Optional.of(string);
    }

    /**
     * Splits on commas without trimming, so "a, b" gives ["a", " b"]. A missing value gives an
     * empty array, not null.
     */
    public static String[] toStringArray(final String string) {
        return valueIsMissing(string) ? new String[0] : string.split(",");
    }

    public static Optional<Double> toOptDouble(final String string) {
        return valueIsMissing(string) ? Optional.empty() : Optional.of(Double.parseDouble(string));
    }

    /**
     * A string of spaces is not treated as missing, so the numeric parsers throw on it.
     */
    private static boolean valueIsMissing(final String string) {
        return string == null
                || string.equals("-")
                || string.equals("--")
                || string.isEmpty();
    }
}
