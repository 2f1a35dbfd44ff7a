// Stand-in for Jenkins core (hudson.security.GroupDetails): only the members this plug-in and its launcher use.
package hudson.security;

import java.util.Set;

/**
 * A group known to the {@link SecurityRealm}.
 */
public abstract class GroupDetails {

    public abstract String getName();

    /**
     * The name to show; by default {@link #getName()}.
     */
    public String getDisplayName() {
        return getName();
    }

    /**
     * The names of the members, or {@code null} when they were not looked up.
     */
    public Set<String> getMembers() {
        return null;
    }
}
