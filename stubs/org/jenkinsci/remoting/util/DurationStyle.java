// Stand-in for Jenkins remoting (org.jenkinsci.remoting.util.DurationStyle): only the members this plug-in and its launcher use.
package org.jenkinsci.remoting.util;

import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The ways a duration can be written: a number with an optional unit suffix ({@code 30}, {@code 30d}, {@code 12h},
 * {@code 15m}, {@code 10s}, {@code 500ms}) or ISO-8601 ({@code P2D}).
 */
public enum DurationStyle {
    SIMPLE("^([+-]?\\d+)([a-zA-Z]{0,2})$"),
    ISO8601("^[+-]?[pP].*$");

    private static final Map<String, ChronoUnit> SUFFIXES = Map.of(
            "ns", ChronoUnit.NANOS,
            "us", ChronoUnit.MICROS,
            "ms", ChronoUnit.MILLIS,
            "s", ChronoUnit.SECONDS,
            "m", ChronoUnit.MINUTES,
            "h", ChronoUnit.HOURS,
            "d", ChronoUnit.DAYS);

    private final Pattern pattern;

    DurationStyle(String pattern) {
        this.pattern = Pattern.compile(pattern);
    }

    /**
     * Parses {@code value} in whichever style it is written; a bare number is in {@code unit} (milliseconds when
     * {@code unit} is null).
     *
     * @throws IllegalArgumentException if {@code value} is null or in neither style
     */
    public static Duration detectAndParse(String value, ChronoUnit unit) {
        if (value == null) {
            throw new IllegalArgumentException("Value must not be null");
        }
        Matcher m = SIMPLE.pattern.matcher(value);
        if (m.matches()) {
            ChronoUnit u = m.group(2).isEmpty() ? (unit != null ? unit : ChronoUnit.MILLIS)
                    : SUFFIXES.get(m.group(2).toLowerCase());
            if (u == null) {
                throw new IllegalArgumentException("Unknown unit '" + m.group(2) + "' in '" + value + "'");
            }
            return Duration.of(Long.parseLong(m.group(1)), u);
        }
        if (ISO8601.pattern.matcher(value).matches()) {
            try {
                return Duration.parse(value);
            } catch (DateTimeParseException e) {
                throw new IllegalArgumentException("'" + value + "' is not a valid ISO-8601 duration", e);
            }
        }
        throw new IllegalArgumentException("'" + value + "' is not a valid duration");
    }
}
