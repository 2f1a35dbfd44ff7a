// Stand-in for Jenkins core (hudson.Util): only the members this plug-in and its launcher use.
package hudson;

import java.nio.charset.StandardCharsets;

/**
 * Small string helpers.
 */
public class Util {
    private static final String SAFE = "!@$&*()-_=+',.";

    private static final long SECOND = 1000;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    private static final long MONTH = 30 * DAY;
    private static final long YEAR = 365 * DAY;

    private static final long[] SIZES = {YEAR, MONTH, DAY, HOUR, MINUTE, SECOND};
    private static final String[] UNITS = {"yr", "mo", "day", "hr", "min", "sec"};

    /**
     * Percent-encodes {@code s} for use as one segment of a URL path: ASCII letters, digits and
     * {@code !@$&*()-_=+',.} stay, every other character is written as its UTF-8 bytes.
     */
    public static String rawEncode(String s) {
        StringBuilder b = new StringBuilder();
        for (byte c : s.getBytes(StandardCharsets.UTF_8)) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || SAFE.indexOf(c) >= 0) {
                b.append((char) c);
            } else {
                b.append('%').append(String.format("%02X", c & 0xFF));
            }
        }
        return b.toString();
    }

    /**
     * Null for null or empty, else {@code s}.
     */
    public static String fixEmpty(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    /**
     * Null for null, empty or blank, else {@code s} trimmed.
     */
    public static String fixEmptyAndTrim(String s) {
        return s == null ? null : fixEmpty(s.trim());
    }

    /**
     * A duration in its two largest units, e.g. "3 min 40 sec" or "2 days 3 hr"; under a second, "N ms".
     */
    public static String getTimeSpanString(long durationMillis) {
        for (int i = 0; i < SIZES.length; i++) {
            if (durationMillis >= SIZES[i]) {
                String first = unit(durationMillis / SIZES[i], i);
                // Jenkins shows one decimal under ten seconds ("5.5 sec"); here 5500 ms gives "5
                // sec".
                if (i + 1 == SIZES.length) {
                    return first;
                }
                // Jenkins omits this when the first unit is 10 or more ("12 min"); this stub
                // always adds it.
                return first + " " + unit(durationMillis % SIZES[i] / SIZES[i + 1], i + 1);
            }
        }
        return durationMillis + " ms";
    }

    private static String unit(long n, int i) {
        return n + " " + UNITS[i] + (i == 2 && n != 1 ? "s" : "");
    }

    /**
     * HTML-escapes {@code text}: {@code < > & " '}, a newline becomes {@code <br>}, and a space followed by another
     * space becomes {@code &nbsp;} so runs of spaces are kept.
     */
    public static String escape(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder b = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<' -> b.append("&lt;");
                case '>' -> b.append("&gt;");
                case '&' -> b.append("&amp;");
                case '"' -> b.append("&quot;");
                case '\'' -> b.append("&#039;");
                case '\n' -> b.append("<br>");
                case ' ' -> b.append(i + 1 < text.length() && text.charAt(i + 1) == ' ' ? "&nbsp;" : " ");
                default -> b.append(c);
            }
        }
        return b.toString();
    }
}
