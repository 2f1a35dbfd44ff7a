// Stand-in for Jenkins core (hudson.security.PermissionScope): only the members this plug-in and its launcher use.
package hudson.security;

/**
 * Where a {@link Permission} can be granted.
 */
public final class PermissionScope {

    /**
     * Jenkins as a whole.
     */
    public static final PermissionScope JENKINS = new PermissionScope();

    /**
     * A single item.
     */
    public static final PermissionScope ITEM = new PermissionScope();

    private PermissionScope() {
    }
}
