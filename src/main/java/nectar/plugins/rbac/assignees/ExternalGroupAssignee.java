/*
 * Represents a security-realm group as a group member: the realm group's name serves as its id,
 * its display name as both full and display name, and sids match under the realm's group id
 * strategy.
 */
package nectar.plugins.rbac.assignees;

import hudson.security.GroupDetails;

import jenkins.model.Jenkins;

import nectar.plugins.rbac.groups.GroupMemberType;

/**
 * An {@link AbstractAssignee} representing a group of the security realm.
 */
public class ExternalGroupAssignee extends AbstractAssignee {

    private final GroupDetails groupDetails;

    public ExternalGroupAssignee(GroupDetails groupDetails) {
        // The GROUP member type is what Group.addMember compares with the kind of member that was
        // asked for.
        super(GroupMemberType.GROUP);
        this.groupDetails = groupDetails;
    }

    @Override
    public String getId() {
        return groupDetails.getName();
    }

    @Override
    public String getDescription() {
        return "External group";
    }

    @Override
    public String getFullName() {
        return groupDetails.getDisplayName();
    }

    @Override
    public String getImage() {
        return "symbol-people";
    }

    /**
     * External groups have no page in Jenkins.
     */
    @Override
    public String getUrl() {
        return null;
    }

    @Override
    public boolean isMatch(String sid) {
        // Uses the realm's group id strategy, so under a case-insensitive strategy "Admins"
        // matches the sid "admins".
        return Jenkins.get().getSecurityRealm().getGroupIdStrategy().equals(groupDetails.getName(), sid);
    }

    @Override
    public String getDisplayName() {
        return groupDetails.getDisplayName();
    }

    @Override
    public GroupDetails getTarget() {
        return groupDetails;
    }
}
