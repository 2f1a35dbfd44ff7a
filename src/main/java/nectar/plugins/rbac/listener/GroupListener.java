package nectar.plugins.rbac.listener;

import hudson.ExtensionPoint;

import java.util.List;

import nectar.plugins.rbac.groups.Group;
import nectar.plugins.rbac.groups.GroupMemberType;

/**
 * Receives changes to the members and roles of a {@link Group}, for instance to audit them.
 * <p>
 * A listener that throws is logged and skipped; the others are still called.
 */
public abstract class GroupListener implements ExtensionPoint {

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

    /**
     * A single member of the given type was added to the group.
     */
    public void onMemberAdded(Group group, GroupMemberType type, String name) {
    }

    /**
     * A single member of the given type was removed from the group.
     */
    public void onMemberRemoved(Group group, GroupMemberType type, String name) {
    }

    /**
     * Every fire method goes through Listeners.fire, so a listener that throws a RuntimeException
     * neither stops the others nor reaches the caller.
     */
    public static void fireOnMembersSet(Group group, GroupMemberType type, List<String> members) {
        Listeners.fire(GroupListener.class, l -> l.onMembersSet(group, type, members));
    }

    /**
     * All listeners share the same list instance; none should change it.
     */
    public static void fireOnRolesGranted(Group group, List<Group.RoleAssignment> roleAssignments) {
        Listeners.fire(GroupListener.class, l -> l.onRolesGranted(group, roleAssignments));
    }

    public static void fireOnMemberAdded(Group group, GroupMemberType type, String name) {
        Listeners.fire(GroupListener.class, l -> l.onMemberAdded(group, type, name));
    }

    public static void fireOnMemberRemoved(Group group, GroupMemberType type, String name) {
        Listeners.fire(GroupListener.class, l -> l.onMemberRemoved(group, type, name));
    }
}
