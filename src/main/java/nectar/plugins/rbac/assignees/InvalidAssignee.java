package nectar.plugins.rbac.assignees;

import nectar.plugins.rbac.groups.GroupMemberType;

/**
 * An {@link AbstractAssignee} for a member name that the security realm confirmed is neither a
 * user nor a group.
 * <p>
 * Its member type is {@link GroupMemberType#ALL} whatever kind was asked for, so that
 * {@code Group.addMember} refuses to add it as a user, group or service account; the kind asked
 * for is kept for display only.
 */
public class InvalidAssignee extends UnknownAssignee {

    /**
     * Keeps the ALL member type from UnknownAssignee and differs only in wording and icon. A
     * requested USER reads "Invalid user".
     */
    public InvalidAssignee(String name, GroupMemberType requestedType) {
        super(name, requestedType);
    }

    @Override
    public String getDescription() {
        return "Invalid " + kindOf(requestedType);
    }

    @Override
    public String getImage() {
        return "symbol-warning";
    }
}
