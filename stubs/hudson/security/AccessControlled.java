// Stand-in for Jenkins core (hudson.security.AccessControlled): only the members this plug-in and its launcher use.
package hudson.security;

/**
 * An object guarded by an {@link ACL}.
 */
public interface AccessControlled {

    ACL getACL();

    /**
     * Throws Spring's {@code AccessDeniedException} unless the current authentication has the permission here.
     */
    default void checkPermission(Permission p) {
        getACL().checkPermission(p);
    }

    /**
     * Whether the current authentication has the permission here.
     */
    default boolean hasPermission(Permission p) {
        return getACL().hasPermission(p);
    }
}
