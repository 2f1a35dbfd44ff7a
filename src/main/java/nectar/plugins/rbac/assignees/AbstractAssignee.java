package nectar.plugins.rbac.assignees;

import java.util.Locale;

import nectar.plugins.rbac.groups.GroupMemberType;

/**
 * What a group member resolves to, as the group pages show it.
 * <p>
 * The member type is the kind the member was resolved to; {@code Group.addMember} compares it with
 * the kind that was asked for.
 */
public abstract class AbstractAssignee {

    /**
     * Fixed at construction. Resolved users and built-in sids use USER, groups use GROUP, and
     * unknown or invalid names use ALL.
     */
    private final GroupMemberType memberType;

    /**
     * Set on members of the legacy untyped set, which may be either users or groups.
     */
    private boolean ambiguous;

    protected AbstractAssignee(GroupMemberType memberType) {
        this.memberType = memberType;
    }

    /**
     * The sid this assignee stands for.
     */
    public abstract String getId();

    /**
     * The kind of assignee, as shown next to it.
     */
    public abstract String getDescription();

    public abstract String getFullName();

    /**
     * The icon of this kind of assignee.
     */
    public abstract String getImage();

    /**
     * The URL of the assignee's page relative to the Jenkins root, or null when it has none.
     */
    public abstract String getUrl();

    /**
     * True if the given sid names this assignee.
     */
    public abstract boolean isMatch(String sid);

    public abstract String getDisplayName();

    /**
     * The object this assignee resolved to.
     */
    public abstract Object getTarget();

    public GroupMemberType getMemberType() {
        return memberType;
    }

    public boolean isAmbiguous() {
        return ambiguous;
    }

    /**
     * Mutable, so each lookup has to hand out its own instance.
     */
    public void setAmbiguous(boolean ambiguous) {
        this.ambiguous = ambiguous;
    }

    /**
     * The kind of member asked for, in words: "member" for {@link GroupMemberType#ALL}, else the
     * type name in lower case, such as "service account".
     */
    static String kindOf(GroupMemberType type) {
        // A type name like SERVICE_ACCOUNT gives "service account". The English locale keeps
        // lower-casing stable whatever the default locale is.
        return type == GroupMemberType.ALL ? "member" : type.name().toLowerCase(Locale.ENGLISH).replace('_', ' ');
    }
}
