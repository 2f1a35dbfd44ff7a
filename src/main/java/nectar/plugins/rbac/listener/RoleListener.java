package nectar.plugins.rbac.listener;

import hudson.ExtensionList;
import hudson.ExtensionPoint;

import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Receives changes to the global roles, for instance to audit them.
 * <p>
 * A listener that throws is logged and skipped; the others are still called.
 */
public abstract class RoleListener implements ExtensionPoint {
    private static final Logger LOGGER = Logger.getLogger(RoleListener.class.getName());

    /**
     * The permissions granted to roles were replaced; the map goes from permission id to the
     * roles granted it.
     */
    public void onRolesByPermissionIdMapSet(Map<String, Set<String>> rolesByPermissionIdMap) {
    }

    /**
     * The set of roles was replaced by {@code roles}.
     */
    public void onSet(Set<String> roles) {
    }

    /**
     * The set of roles that may be filtered was replaced by {@code filterableRoles}.
     */
    public void onFilterableRolesSet(Set<String> filterableRoles) {
    }

    public static void fireOnRolesByPermissionIdMapSet(Map<String, Set<String>> rolesByPermissionIdMap) {
        for (RoleListener l : ExtensionList.lookup(RoleListener.class)) {
            try {
                l.onRolesByPermissionIdMapSet(rolesByPermissionIdMap);
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "RoleListener " + l + " failed on permissions set", e);
            }
        }
    }

    public static void fireOnSet(Set<String> roles) {
        for (RoleListener l : ExtensionList.lookup(RoleListener.class)) {
            try {
                l.onSet(roles);
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "RoleListener " + l + " failed on roles set", e);
            }
        }
    }

    public static void fireOnFilterableRolesSet(Set<String> filterableRoles) {
        for (RoleListener l : ExtensionList.lookup(RoleListener.class)) {
            try {
                l.onFilterableRolesSet(filterableRoles);
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "RoleListener " + l + " failed on filterable roles set", e);
            }
        }
    }
}
