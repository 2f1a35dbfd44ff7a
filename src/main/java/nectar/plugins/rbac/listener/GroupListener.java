package nectar.plugins.rbac.listener;

import hudson.ExtensionList;
import hudson.ExtensionPoint;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import nectar.plugins.rbac.groups.Group;
import nectar.plugins.rbac.groups.GroupMemberType;

/**
 * Receives changes to the members and roles of a {@link Group}, for instance to audit them.
 * <p>
 * A listener that throws is logged and skipped; the others are still called.
 */
public abstract class GroupListener implements ExtensionPoint {
    private static final Logger LOGGER = Logger.getLogger(GroupListener.class.getName());

    /**
     * The members of the given type were replaced by {@code members}.
     */
    public void onMembersSet(Group group, GroupMemberType type, List<String> members) {
    }

    /**
     * The roles of the group were replaced by {@code roleAssignments}.
     */
    public void onRolesGranted(Group group, List<Group.RoleAssignment> roleAssignments) {
    }

    public void onMemberAdded(Group group, GroupMemberType type, String name) {
    }

    public void onMemberRemoved(Group group, GroupMemberType type, String name) {
    }

    public static void fireOnMembersSet(Group group, GroupMemberType type, List<String> members) {
        for (GroupListener l : ExtensionList.lookup(GroupListener.class)) {
            try {
                l.onMembersSet(group, type, members);
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "GroupListener " + l + " failed on members set", e);
            }
        }
    }

    public static void fireOnRolesGranted(Group group, List<Group.RoleAssignment> roleAssignments) {
        for (GroupListener l : ExtensionList.lookup(GroupListener.class)) {
            try {
                l.onRolesGranted(group, roleAssignments);
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "GroupListener " + l + " failed on roles granted", e);
            }
        }
    }

    public static void fireOnMemberAdded(Group group, GroupMemberType type, String name) {
        for (GroupListener l : ExtensionList.lookup(GroupListener.class)) {
            try {
                l.onMemberAdded(group, type, name);
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "GroupListener " + l + " failed on member added", e);
            }
        }
    }

    public static void fireOnMemberRemoved(Group group, GroupMemberType type, String name) {
        for (GroupListener l : ExtensionList.lookup(GroupListener.class)) {
            try {
                l.onMemberRemoved(group, type, name);
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "GroupListener " + l + " failed on member removed", e);
            }
        }
    }
}
