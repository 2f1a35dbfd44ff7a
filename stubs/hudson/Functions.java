// Stand-in for Jenkins core (hudson.Functions): only the members this plug-in and its launcher use.
package hudson;

/**
 * Helpers the web pages call.
 */
public class Functions {
    /**
     * Same as {@link Util#escape(String)}.
     */
    public static String escape(String s) {
        return Util.escape(s);
    }
}
