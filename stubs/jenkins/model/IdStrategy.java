// Stand-in for Jenkins core (jenkins.model.IdStrategy): only the members this plug-in and its launcher use.
package jenkins.model;

import java.util.Comparator;
import java.util.Locale;

/**
 * How the ids of users or groups compare.
 */
public abstract class IdStrategy implements Comparator<String> {

    /**
     * Ids that differ only in case are the same.
     */
    public static IdStrategy CASE_INSENSITIVE = new CaseInsensitive();

    /**
     * The key under which an id is stored; ids with the same key are the same.
     */
    public String keyFor(String id) {
        return id;
    }

    /**
     * Whether the two ids are the same.
     */
    public boolean equals(String id1, String id2) {
        return compare(id1, id2) == 0;
    }

    @Override
    public abstract int compare(String id1, String id2);

    /**
     * Ids that differ only in case are the same.
     */
    public static class CaseInsensitive extends IdStrategy {

        @Override
        public String keyFor(String id) {
            return id.toLowerCase(Locale.ENGLISH);
        }

        @Override
        public int compare(String id1, String id2) {
            return keyFor(id1).compareTo(keyFor(id2));
        }
    }

    /**
     * Ids are the same only when they are equal.
     */
    public static class CaseSensitive extends IdStrategy {

        @Override
        public int compare(String id1, String id2) {
            return id1.compareTo(id2);
        }
    }
}
