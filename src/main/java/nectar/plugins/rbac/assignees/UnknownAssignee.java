package nectar.plugins.rbac.assignees;

import nectar.plugins.rbac.groups.GroupMemberType;

/**
 * An {@link AbstractAssignee} for a member name that could not be resolved, for instance because
 * the security realm could not tell whether it exists.
 * <p>
 * Its member type is {@link GroupMemberType#ALL} whatever kind was asked for, so that
 * {@code Group.addMember} refuses to add it as a user, group or service account; the kind asked
 * for is kept for display only.
 */
public class UnknownAssignee extends AbstractAssignee {

    private final String name;

    /**
     * Kept for the description only and never used to decide membership. It is protected so
     * InvalidAssignee can word its own text.
     */
    protected final GroupMemberType requestedType;

    public UnknownAssignee(String name, GroupMemberType requestedType) {
        super(GroupMemberType.ALL);
        this.name = name;
        this.requestedType = requestedType;
    }

    @Override
    public String getId() {
        return name;
    }

    @Override
    public String getDescription() {
        // A requested GROUP gives "Unknown group", and ALL gives "Unknown member".
        return "Unknown " + kindOf(requestedType);
    }

    @Override
    public String getFullName() {
        return name;
    }

    @Override
    public String getImage() {
        return "symbol-help-circle";
    }

    @Override
    public String getUrl() {
        return null;
    }

    @Override
    public boolean isMatch(String sid) {
        // Plain exact match, unlike users and groups, which compare under the realm's id
        // strategies.
        return name.equals(sid);
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public String getTarget() {
        return name;
    }
}
