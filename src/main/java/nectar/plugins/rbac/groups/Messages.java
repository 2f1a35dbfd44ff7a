package nectar.plugins.rbac.groups;

import org.jvnet.localizer.Localizable;
import org.jvnet.localizer.ResourceBundleHolder;
import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.NoExternalUse;

@Restricted(NoExternalUse.class)
public class Messages {

    /**
     * The bundle is looked up by this class's name, so the properties file must sit in this
     * package under the same base name. Moving or renaming the class breaks every lookup below.
     */
    private final static ResourceBundleHolder holder = ResourceBundleHolder.get(Messages.class);

    
    /**
     * Can manage the authorizations for this permission.
     */
    public static String Group_ManagePermission_Description(
            ) {
        // This formats straight away, in the locale current at the time of the call. Use the
        // underscore variant when the text has to be resolved later.
        return holder.format("Group_ManagePermission_Description");
    }

    /**
     * Can manage the authorizations for this permission.
     */
    public static Localizable _Group_ManagePermission_Description(
            ) {
        // The Localizable holds only the holder and the key, so the text is resolved in whatever
        // locale is active when it is rendered. The key must match the String accessor and the
        // bundle entry exactly.
        return new Localizable(holder, "Group_ManagePermission_Description");
    }

    /**
     * Can delete this permission.
     */
    public static String Group_DeletePermission_Description(
            ) {
        return holder.format("Group_DeletePermission_Description");
    }

    /**
     * Can delete this permission.
     */
    public static Localizable _Group_DeletePermission_Description(
            ) {
        return new Localizable(holder, "Group_DeletePermission_Description");
    }

    /**
     * Can configure the group.
     */
    public static String Group_ConfigurePermission_Description(
            ) {
        return holder.format("Group_ConfigurePermission_Description");
    }

    /**
     * Can configure the group.
     */
    public static Localizable _Group_ConfigurePermission_Description(
            ) {
        return new Localizable(holder, "Group_ConfigurePermission_Description");
    }

    /**
     * Can create this permission.
     */
    public static String Group_CreatePermission_Description(
            ) {
        return holder.format("Group_CreatePermission_Description");
    }

    /**
     * Can create this permission.
     */
    public static Localizable _Group_CreatePermission_Description(
            ) {
        return new Localizable(holder, "Group_CreatePermission_Description");
    }

    /**
     * Group Permissions.
     */
    public static String Group_Permissions_Title(
            ) {
        return holder.format("Group_Permissions_Title");
    }

    /**
     * Group Permissions.
     */
    public static Localizable _Group_Permissions_Title(
            ) {
        return new Localizable(holder, "Group_Permissions_Title");
    }

    /**
     * Can manage the authorizations for this permission.  This permission should not be granted on a server-wide scope.
     */
    public static String Group_ManagePermission_Description_sa(
            ) {
        // The _sa text is its own bundle entry and is not built from the plain one. Callers pick
        // which of the two keys to show.
        return holder.format("Group_ManagePermission_Description_sa");
    }

    /**
     * Can manage the authorizations for this permission.  This permission should not be granted on a server-wide scope.
     */
    public static Localizable _Group_ManagePermission_Description_sa(
            ) {
        return new Localizable(holder, "Group_ManagePermission_Description_sa");
    }

    /**
     * Can view the group.
     */
    public static String Group_ViewPermission_Description(
            ) {
        return holder.format("Group_ViewPermission_Description");
    }

    /**
     * Can view the group.
     */
    public static Localizable _Group_ViewPermission_Description(
            ) {
        return new Localizable(holder, "Group_ViewPermission_Description");
    }

    /**
     * Can create a group access token for this group.
     */
    public static String Group_CreateTokenPermission_Description(
            ) {
        return holder.format("Group_CreateTokenPermission_Description");
    }

    /**
     * Can create a group access token for this group.
     */
    public static Localizable _Group_CreateTokenPermission_Description(
            ) {
        return new Localizable(holder, "Group_CreateTokenPermission_Description");
    }

}
