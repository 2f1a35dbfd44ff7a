package nectar.plugins.rbac.listener;

import hudson.ExtensionPoint;

import java.util.Map;
import java.util.Set;

/**
 * Receives changes to the global roles, for instance to audit them.
 * <p>
 * A listener that throws is logged and skipped; the others are still called.
 */
public abstract class RoleListener implements ExtensionPoint {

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

    /**
     * The map, and the sets in it, are passed to each listener as they are; keys are permission
     * ids as Permission.getId() returns them.
     */
    public static void fireOnRolesByPermissionIdMapSet(Map<String, Set<String>> rolesByPermissionIdMap) {
        Listeners.fire(RoleListener.class, l -> l.onRolesByPermissionIdMapSet(rolesByPermissionIdMap));
    }

    /**
     * Every listener receives the same set instance, so one that changes it changes what the
     * others see.
     */
    public static void fireOnSet(Set<String> roles) {
        Listeners.fire(RoleListener.class, l -> l.onSet(roles));
    }

    /**
     * Listeners are called in extension order; one that throws is logged and skipped.
     */
    public static void fireOnFilterableRolesSet(Set<String> filterableRoles) {
        Listeners.fire(RoleListener.class, l -> l.onFilterableRolesSet(filterableRoles));
    }
}
