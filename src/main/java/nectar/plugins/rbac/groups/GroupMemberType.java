package nectar.plugins.rbac.groups;

/**
 * The kinds of members of a {@link Group}.
 * 
 */
public enum GroupMemberType {
	/**
	 * GroupListener receives one of these with every member change, naming which kind of member
	 * list changed.
	 */
	ALL, USER, GROUP, SERVICE_ACCOUNT
}
