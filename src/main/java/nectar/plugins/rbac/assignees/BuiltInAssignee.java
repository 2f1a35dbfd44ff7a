package nectar.plugins.rbac.assignees;

import nectar.plugins.rbac.groups.GroupMemberType;

/**
 * An {@link AbstractAssignee} representing one of the sids Jenkins itself gives, such as
 * {@code authenticated} and {@code anonymous}. See {@link BuiltInAssigneesRootAction#lookup}.
 */
public class BuiltInAssignee extends AbstractAssignee {

    private final String name;

    private final String displayName;

    /**
     * Made through BuiltInAssigneesRootAction.lookup.
     */
    BuiltInAssignee(String name, String displayName) {
        // Counts as a user-type member, so a built-in sid is accepted where a user is asked for.
        super(GroupMemberType.USER);
        this.name = name;
        this.displayName = displayName;
    }

    @Override
    public String getId() {
        return name;
    }

    @Override
    public String getDescription() {
        return "Built-in";
    }

    @Override
    public String getFullName() {
        return name;
    }

    @Override
    public String getImage() {
        return "symbol-people";
    }

    /**
     * Built-in sids have no page in Jenkins.
     */
    @Override
    public String getUrl() {
        return null;
    }

    @Override
    public boolean isMatch(String sid) {
        // Built-in sids are fixed strings, so they match exactly.
        return name.equals(sid);
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getTarget() {
        // The target is the sid itself, since no object stands behind it.
        return name;
    }
}
