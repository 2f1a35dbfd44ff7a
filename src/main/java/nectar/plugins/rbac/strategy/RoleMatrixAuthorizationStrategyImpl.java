package nectar.plugins.rbac.strategy;

import hudson.Extension;
import hudson.model.Descriptor;
import hudson.model.Item;
import hudson.security.ACL;
import hudson.security.AuthorizationStrategy;
import hudson.security.Permission;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import jenkins.model.Jenkins;

import nectar.plugins.rbac.groups.GroupContainer;
import nectar.plugins.rbac.groups.GroupContainerACL;
import nectar.plugins.rbac.groups.GroupContainerLocator;
import nectar.plugins.rbac.groups.RootProxyGroupContainer;
import nectar.plugins.rbac.permissions.PermissionProxy;

import org.acegisecurity.acls.sid.GrantedAuthoritySid;

/**
 * The role-based matrix authorization strategy: the roles and their permissions live in the
 * {@link RoleMatrixAuthorizationPlugin} configuration, and the groups granting them in the group containers.
 */
public class RoleMatrixAuthorizationStrategyImpl extends RoleMatrixAuthorizationStrategy {

    /**
     * The implicit role of every authenticated user.
     */
    public static final GrantedAuthoritySid AUTHENTICATED = new GrantedAuthoritySid("authenticated");

    public RoleMatrixAuthorizationStrategyImpl() {
    }

    /**
     * @return the active authorization strategy if it is this one, else null
     */
    public static RoleMatrixAuthorizationStrategyImpl getInstance() {
        Jenkins jenkins = Jenkins.getInstanceOrNull();
        // Null while Jenkins is not running and while another strategy is active, so callers must
        // handle null.
        if (jenkins != null && jenkins.getAuthorizationStrategy() instanceof RoleMatrixAuthorizationStrategyImpl strategy) {
            return strategy;
        }
        return null;
    }

    /**
     * @return true if this strategy is the active one
     */
    public static boolean isEnabled() {
        return getInstance() != null;
    }

    @Override
    public ACL getRootACL() {
        return new GroupContainerACL<>(RootProxyGroupContainer.getInstance(), this);
    }

    /**
     * The ACL of the item's own group container, else that of its nearest enclosing one, else the root ACL.
     */
    @Override
    public ACL getACL(Item item) {
        Object current = item;
        GroupContainer<?> container = GroupContainerLocator.locate(current);
        // Climbs only while the current object is an Item and stops at the first parent that is
        // not one; if no object on the way has a container, the root ACL applies.
        while (container == null && current instanceof Item i) {
            current = i.getParent();
            container = GroupContainerLocator.locate(current);
        }
        return container != null ? new GroupContainerACL<>(container, this) : getRootACL();
    }

    /**
     * @return the names of the roles
     */
    @Override
    public Collection<String> getGroups() {
        return RoleMatrixAuthorizationPlugin.getConfig().getRoles();
    }

    /**
     * @return the names of the roles that may be filtered, sorted
     */
    public List<String> getFilterableRoles() {
        // The TreeSet drops duplicates and sorts by natural String order, so the list comes out in
        // a stable order.
        return new ArrayList<>(new TreeSet<>(RoleMatrixAuthorizationPlugin.getConfig().getFilterableRoles()));
    }

    /**
     * Adds a role, granted no permission.
     */
    public void addRole(String role) throws IOException {
        // Only administrators may change roles; the check throws before anything is read or saved.
        Jenkins.get().checkPermission(Jenkins.ADMINISTER);
        RoleMatrixAuthorizationConfig config = RoleMatrixAuthorizationPlugin.getConfig();
        // Works on a copy and hands it back through setRoles, so the configuration's own set is
        // not changed in place; adding a role already there only saves again.
        Set<String> roles = new HashSet<>(config.getRoles());
        roles.add(role);
        config.setRoles(roles);
        config.save();
    }

    /**
     * Removes a role, together with its permissions and its filterability.
     */
    public void removeRole(String role) throws IOException {
        Jenkins.get().checkPermission(Jenkins.ADMINISTER);
        RoleMatrixAuthorizationConfig config = RoleMatrixAuthorizationPlugin.getConfig();
        // The permissions go first: roles still granted a permission would be kept by setRoles.
        Map<String, Set<String>> rolesByPermissionId = new HashMap<>();
        // Each permission's roles are copied without the removed role; a permission left with no
        // role is dropped from the map, not kept with an empty set.
        for (Map.Entry<String, Set<String>> entry : config.getRolesByPermissionIdMap().entrySet()) {
            Set<String> roles = new HashSet<>(entry.getValue());
            roles.remove(role);
            if (!roles.isEmpty()) {
                rolesByPermissionId.put(entry.getKey(), roles);
            }
        }
        config.setRolesByPermissionIdMap(rolesByPermissionId);
        Set<String> roles = new HashSet<>(config.getRoles());
        roles.remove(role);
        config.setRoles(roles);
        // Filterability goes too, so the name of a removed role does not stay in the filterable
        // list.
        Set<String> filterableRoles = new HashSet<>(config.getFilterableRoles());
        filterableRoles.remove(role);
        config.setFilterableRoles(filterableRoles);
        config.save();
    }

    /**
     * Lets an existing role be filtered.
     */
    public void addFilterableRole(String role) throws IOException {
        Jenkins.get().checkPermission(Jenkins.ADMINISTER);
        RoleMatrixAuthorizationConfig config = RoleMatrixAuthorizationPlugin.getConfig();
        Set<String> filterableRoles = new HashSet<>(config.getFilterableRoles());
        filterableRoles.add(role);
        config.setFilterableRoles(filterableRoles);
        config.save();
    }

    /**
     * Stops a role from being filtered.
     */
    public void removeFilterableRole(String role) throws IOException {
        Jenkins.get().checkPermission(Jenkins.ADMINISTER);
        RoleMatrixAuthorizationConfig config = RoleMatrixAuthorizationPlugin.getConfig();
        Set<String> filterableRoles = new HashSet<>(config.getFilterableRoles());
        filterableRoles.remove(role);
        config.setFilterableRoles(filterableRoles);
        config.save();
    }

    /**
     * @param role the role
     * @param permission the proxy of the permission
     * @return true if the current configuration grants the role the permission or a permission implying it
     */
    public boolean hasPermission(String role, PermissionProxy permission) {
        // Permission.fromId gives null for an unknown id; the loop in hasPermission then does not
        // run and the answer is false.
        return hasPermission(role, Permission.fromId(permission.getId()));
    }

    /**
     * All instances are equal: they all read the same configuration.
     */
    @Override
    public boolean equals(Object o) {
        // Exact class comparison, not instanceof, keeps a subclass (such as an anonymous override)
        // from equalling this class and keeps equals symmetric.
        return o != null && o.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        // Matches equals: equal instances share their class, so they share this hash.
        return getClass().hashCode();
    }

    @Extension
    public static class DescriptorImpl extends Descriptor<AuthorizationStrategy> {

        @Override
        public String getDisplayName() {
            return "Role-based matrix authorization strategy";
        }
    }
}
