package nectar.plugins.rbac.roles;

import hudson.security.Permission;
import hudson.security.PermissionGroup;
import hudson.security.PermissionScope;

import nectar.plugins.rbac.Messages;

import org.kohsuke.stapler.export.Exported;
import org.kohsuke.stapler.export.ExportedBean;

/**
 * A global role, as the web pages and the remote API see it.
 */
@ExportedBean
public class Role {

    /**
     * Permission group for the role permissions.
     */
    public static final PermissionGroup PERMISSIONS = new PermissionGroup(Role.class, Messages._Role_Permissions_Title());

    /**
     * Permission that grants visibility of the roles.
     */
    public static final Permission VIEW = new Permission(PERMISSIONS, "View", Messages._Role_ViewPermission_Description(), Permission.READ, PermissionScope.JENKINS);

    /**
     * Permission that grants the ability to filter roles on a group container.
     */
    public static final Permission FILTER = new Permission(PERMISSIONS, "Filter", Messages._Role_FilterPermission_Description(), Permission.CONFIGURE, PermissionScope.JENKINS);

    /**
     * Only the name is kept; the permissions granted to a role live in the configuration's
     * permission maps.
     */
    private final String name;

    public Role(String name) {
        this.name = name;
    }

    /**
     * Exported, so the remote API lists each role by its name.
     */
    @Exported
    public String getName() {
        return name;
    }
}
