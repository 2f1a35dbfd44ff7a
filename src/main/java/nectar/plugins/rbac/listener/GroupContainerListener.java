package nectar.plugins.rbac.listener;

import hudson.ExtensionPoint;

import java.util.Set;

/**
 * Receives changes to a group container, for instance to audit them.
 * <p>
 * A listener that throws is logged and skipped; the others are still called.
 */
public abstract class GroupContainerListener implements ExtensionPoint {

    /**
     * The role filters of the container at {@code containerUrl} (relative to the Jenkins root)
     * were replaced by {@code roles}.
     */
    public void onRoleFiltersSet(String containerUrl, Set<String> roles) {
    }

    /**
     * Every registered listener receives the same set instance, so a listener that changes it
     * changes what later listeners see.
     */
    public static void fireOnRoleFiltersSet(String containerUrl, Set<String> roles) {
        Listeners.fire(GroupContainerListener.class, l -> l.onRoleFiltersSet(containerUrl, roles));
    }
}
