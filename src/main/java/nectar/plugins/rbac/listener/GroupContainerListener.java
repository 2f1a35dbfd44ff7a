package nectar.plugins.rbac.listener;

import hudson.ExtensionList;
import hudson.ExtensionPoint;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Receives changes to a group container, for instance to audit them.
 * <p>
 * A listener that throws is logged and skipped; the others are still called.
 */
public abstract class GroupContainerListener implements ExtensionPoint {
    private static final Logger LOGGER = Logger.getLogger(GroupContainerListener.class.getName());

    /**
     * The role filters of the container at {@code containerUrl} (relative to the Jenkins root)
     * were replaced by {@code roles}.
     */
    public void onRoleFiltersSet(String containerUrl, Set<String> roles) {
    }

    public static void fireOnRoleFiltersSet(String containerUrl, Set<String> roles) {
        for (GroupContainerListener l : ExtensionList.lookup(GroupContainerListener.class)) {
            try {
                l.onRoleFiltersSet(containerUrl, roles);
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "GroupContainerListener " + l + " failed on role filters set", e);
            }
        }
    }
}
