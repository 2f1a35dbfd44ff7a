package nectar.plugins.rbac.permissions;

import hudson.security.Permission;

import java.util.List;

/**
 * A {@link Permission} as the role and group pages show it.
 */
public final class PermissionProxy {

    private final Permission permission;

    private PermissionProxy(Permission permission) {
        this.permission = permission;
    }

    /**
     * @return a proxy for every permission, enabled or not, in the order they were registered
     */
    public static List<PermissionProxy> getAll() {
        // New proxies are made on each call; compare them with equals, which goes by id, not by
        // identity.
        return Permission.getAll().stream().map(PermissionProxy::new).toList();
    }

    public String getId() {
        return permission.getId();
    }

    public boolean getEnabled() {
        return permission.getEnabled();
    }

    /**
     * @return the proxy of the permission implying this one, or null if none does
     */
    public PermissionProxy getImpliedBy() {
        // Goes up a single level; call it again on the result to follow the chain further.
        return permission.impliedBy == null ? null : new PermissionProxy(permission.impliedBy);
    }

    @Override
    public boolean equals(Object o) {
        // Two proxies of the same permission are equal even though they are distinct objects.
        return o instanceof PermissionProxy && ((PermissionProxy) o).getId().equals(getId());
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }
}
