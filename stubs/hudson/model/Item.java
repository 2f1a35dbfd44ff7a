// Stand-in for Jenkins core (hudson.model.Item): only the members this plug-in and its launcher use.
package hudson.model;

import hudson.security.AccessControlled;
import hudson.security.Permission;
import hudson.security.PermissionGroup;
import hudson.security.PermissionScope;
import java.io.File;

/**
 * Something kept in an {@link ItemGroup} (in this stand-in: a folder).
 */
public interface Item extends AccessControlled, ModelObject {

    PermissionGroup PERMISSIONS = new PermissionGroup(Item.class, "Job");

    /**
     * Seeing the item and what it holds.
     */
    Permission READ = new Permission(PERMISSIONS, "Read", null, Permission.READ, PermissionScope.ITEM);

    /**
     * Knowing that the item exists.
     */
    Permission DISCOVER = new Permission(PERMISSIONS, "Discover", null, READ, PermissionScope.ITEM);

    /**
     * The name of the item in its parent.
     */
    String getName();

    /**
     * The names from the Jenkins root down to this item, joined with {@code /}, such as {@code A/B}.
     */
    String getFullName();

    /**
     * The URL relative to the Jenkins root, ending with {@code /}, such as {@code job/A/job/B/}.
     */
    String getUrl();

    ItemGroup<? extends Item> getParent();

    /**
     * The directory that holds this item's files.
     */
    File getRootDir();
}
