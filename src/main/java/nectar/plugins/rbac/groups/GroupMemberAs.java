package nectar.plugins.rbac.groups;

/**
 * What a member of unknown kind is migrated to.
 * 
 */
public enum GroupMemberAs {
	/**
	 * Unlike GroupMemberType, there is no ALL or SERVICE_ACCOUNT: an unknown member becomes one of
	 * these two.
	 */
	USER, GROUP
}
