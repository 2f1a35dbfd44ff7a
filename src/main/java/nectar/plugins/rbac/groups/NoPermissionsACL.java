/*
 * A single shared ACL whose permission check ignores both the authentication and the permission,
 * so every check made through it fails; the private constructor leaves getInstance as the only
 * source.
 */
package nectar.plugins.rbac.groups;

import hudson.security.ACL;
import hudson.security.Permission;

import org.springframework.security.core.Authentication;

/**
 * An {@link ACL} that grants nothing.
 * 
 */
public final class NoPermissionsACL extends ACL {

	private static final NoPermissionsACL INSTANCE = new NoPermissionsACL();

	private NoPermissionsACL() {
	}

	public static NoPermissionsACL getInstance() {
		return INSTANCE;
	}

	@Override
	public boolean hasPermission2(Authentication a, Permission permission) {
		// Even the system authentication gets false here, since neither argument is consulted.
		return false;
	}

}
