package nectar.plugins.rbac.strategy;

import hudson.security.ACL;
import hudson.security.AuthorizationStrategy;
import hudson.security.Permission;

import java.util.Map;
import java.util.Set;

import nectar.plugins.rbac.groups.GroupContainer;

/**
 * An authorization strategy granting permissions to roles, which groups hold on their group containers.
 */
public abstract class RoleMatrixAuthorizationStrategy extends AuthorizationStrategy {

    /**
     * @param container the group container
     * @return the roles filtered out on the container
     */
    public Set<String> getRoleFilters(GroupContainer<?> container) {
        return container.getRoleFilters();
    }

    /**
     * @param sid the name of a sid
     * @return true if the sid is one of the implicit roles, {@code authenticated} and {@code anonymous}
     */
    public boolean isImplicitGroup(String sid) {
        // A null or unmatched sid fails both comparisons: the authenticated sid is matched by its
        // authority name, the anonymous one through sidAsString.
        return RoleMatrixAuthorizationStrategyImpl.AUTHENTICATED.getGrantedAuthority().equals(sid)
                || RoleMatrixAuthorizationPlugin.sidAsString(ACL.ANONYMOUS).equals(sid);
    }

    /**
     * @param role the role
     * @param permission the permission
     * @return true if the current configuration grants the role the permission or a permission implying it
     */
    public boolean hasPermission(String role, Permission permission) {
        Map<String, Set<String>> rolesByPermissionId = RoleMatrixAuthorizationPlugin.getConfig().getRolesByPermissionIdMap();
        // Walks up the implication chain, so a role granted any permission that implies this one
        // also passes; the loop stops at a permission implied by none.
        for (Permission p = permission; p != null; p = p.impliedBy) {
            // A permission with no entry, or whose set lacks the role, moves on to the permission
            // implying it.
            Set<String> roles = rolesByPermissionId.get(p.getId());
            if (roles != null && roles.contains(role)) {
                return true;
            }
        }
        return false;
    }
}
