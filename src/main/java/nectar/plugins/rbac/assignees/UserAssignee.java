package nectar.plugins.rbac.assignees;

import hudson.model.User;

import jenkins.model.Jenkins;

import nectar.plugins.rbac.groups.GroupMemberType;

/**
 * An {@link AbstractAssignee} representing a {@link User} known to the security realm.
 */
public class UserAssignee extends AbstractAssignee {

    private final User user;

    public UserAssignee(User user) {
        // The USER member type is what lets Group.addMember accept this where a user is asked for.
        super(GroupMemberType.USER);
        this.user = user;
    }

    @Override
    public String getId() {
        return user.getId();
    }

    @Override
    public String getDescription() {
        return "User";
    }

    @Override
    public String getFullName() {
        return user.getFullName();
    }

    @Override
    public String getImage() {
        return "symbol-person";
    }

    @Override
    public String getUrl() {
        // Relative to the Jenkins root, as getUrl requires.
        return user.getUrl();
    }

    @Override
    public boolean isMatch(String sid) {
        // User ids compare under the realm's user id strategy, as the ACL does.
        return Jenkins.get().getSecurityRealm().getUserIdStrategy().equals(user.getId(), sid);
    }

    @Override
    public String getDisplayName() {
        return user.getDisplayName();
    }

    @Override
    public User getTarget() {
        return user;
    }
}
