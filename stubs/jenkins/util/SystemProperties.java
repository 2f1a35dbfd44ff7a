// Stand-in for Jenkins core (jenkins.util.SystemProperties): only the members this plug-in and its launcher use.
package jenkins.util;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jenkinsci.remoting.util.DurationStyle;

/**
 * Reads settings from Java system properties.
 */
public class SystemProperties {
    private static final Logger LOGGER = Logger.getLogger(SystemProperties.class.getName());

    /**
     * Only system properties are read, while Jenkins also falls back to servlet context
     * parameters.
     */
    public static boolean getBoolean(String name) {
        return getBoolean(name, false);
    }

    public static boolean getBoolean(String name, boolean def) {
        String v = System.getProperty(name);
        return v == null ? def : Boolean.parseBoolean(v);
    }

    public static String getString(String key, String def) {
        return System.getProperty(key, def);
    }

    /**
     * The property read with {@link DurationStyle#detectAndParse}; {@code defaultValue} when unset or unreadable.
     */
    public static Duration getDuration(String name, ChronoUnit unit, Duration defaultValue) {
        String v = System.getProperty(name);
        if (v == null) {
            return defaultValue;
        }
        try {
            return DurationStyle.detectAndParse(v, unit);
        } catch (IllegalArgumentException e) {
            LOGGER.log(Level.WARNING, "Invalid duration for property " + name + ": " + v + "; using " + defaultValue, e);
            return defaultValue;
        }
    }
}
