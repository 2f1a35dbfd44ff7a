package nectar.plugins.rbac;

import org.jvnet.localizer.Localizable;
import org.jvnet.localizer.ResourceBundleHolder;
import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.NoExternalUse;

/**
 * Each key has two methods. The plain one formats the text at once in the current locale. The one
 * starting with an underscore returns a Localizable, formatted later for whatever locale is then
 * asked for.
 */
@Restricted(NoExternalUse.class)
public class Messages {

    /**
     * Bundles are found by this class, so the properties files must share its package and base
     * name.
     */
    private final static ResourceBundleHolder holder = ResourceBundleHolder.get(Messages.class);
    
    /**
     * Roles
     */
    public static String Roles_DisplayName(
            ) {
        return holder.format("Roles_DisplayName");
    }

    /**
     * Roles
     */
    public static Localizable _Roles_DisplayName(
            ) {
        return new Localizable(holder, "Roles_DisplayName");
    }

    /**
     * Manage Roles
     */
    public static String ManageRoles_DisplayName(
            ) {
        return holder.format("ManageRoles_DisplayName");
    }

    /**
     * Manage Roles
     */
    public static Localizable _ManageRoles_DisplayName(
            ) {
        return new Localizable(holder, "ManageRoles_DisplayName");
    }

    /**
     * Define the roles and the permissions each role grants.
     */
    public static String ManageRoles_Description(
            ) {
        return holder.format("ManageRoles_Description");
    }

    /**
     * Define the roles and the permissions each role grants.
     */
    public static Localizable _ManageRoles_Description(
            ) {
        return new Localizable(holder, "ManageRoles_Description");
    }

    /**
     * Role Permissions
     */
    public static String Role_Permissions_Title(
            ) {
        return holder.format("Role_Permissions_Title");
    }

    /**
     * Role Permissions
     */
    public static Localizable _Role_Permissions_Title(
            ) {
        return new Localizable(holder, "Role_Permissions_Title");
    }

    /**
     * Can view the roles.
     */
    public static String Role_ViewPermission_Description(
            ) {
        return holder.format("Role_ViewPermission_Description");
    }

    /**
     * Can view the roles.
     */
    public static Localizable _Role_ViewPermission_Description(
            ) {
        return new Localizable(holder, "Role_ViewPermission_Description");
    }

    /**
     * Can choose which roles are filtered out on a group container.
     */
    public static String Role_FilterPermission_Description(
            ) {
        return holder.format("Role_FilterPermission_Description");
    }

    /**
     * Can choose which roles are filtered out on a group container.
     */
    public static Localizable _Role_FilterPermission_Description(
            ) {
        return new Localizable(holder, "Role_FilterPermission_Description");
    }

}
