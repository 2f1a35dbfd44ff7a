package nectar.plugins.rbac.assignees;

import jenkins.model.Jenkins;

import nectar.plugins.rbac.groups.Group;
import nectar.plugins.rbac.groups.GroupMemberType;

/**
 * An {@link AbstractAssignee} representing a local {@link Group}, that is a group nested in
 * another one.
 */
public class GroupAssignee extends AbstractAssignee {

    private final Group group;

    public GroupAssignee(Group group) {
        // Counts as a group member, just like an external group.
        super(GroupMemberType.GROUP);
        this.group = group;
    }

    @Override
    public String getId() {
        return group.getName();
    }

    @Override
    public String getDescription() {
        return "Group";
    }

    @Override
    public String getFullName() {
        return group.getName();
    }

    @Override
    public String getImage() {
        return group.getImage();
    }

    @Override
    public String getUrl() {
        return group.getUrl();
    }

    @Override
    public boolean isMatch(String sid) {
        // Matched under the realm's group id strategy, as lookupGroup does.
        return Jenkins.get().getSecurityRealm().getGroupIdStrategy().equals(group.getName(), sid);
    }

    @Override
    public String getDisplayName() {
        return group.getDisplayName();
    }

    /**
     * The nested group, which membership checks visit on its own.
     */
    @Override
    public Group getTarget() {
        return group;
    }
}
