// Stand-in for Jenkins core (hudson.security.Permission): only the members this plug-in and its launcher use.
package hudson.security;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import jenkins.model.Jenkins;
import org.jvnet.localizer.Localizable;

/**
 * Something a user may or may not do. Every permission created is registered; its id is the owner class name, a
 * dot and its name. The description and scopes are not kept by this stand-in.
 */
public final class Permission {

    private static final List<Permission> ALL = new CopyOnWriteArrayList<>();

    private static final Map<String, Permission> BY_ID = new ConcurrentHashMap<>();

    /**
     * The overall permissions, owned by {@link Jenkins}.
     */
    public static final PermissionGroup HUDSON_PERMISSIONS = new PermissionGroup(Jenkins.class, "Overall");

    /**
     * Doing everything; implies every other permission. The same as {@code Jenkins.ADMINISTER}.
     */
    public static final Permission HUDSON_ADMINISTER = new Permission(HUDSON_PERMISSIONS, "Administer", null, null, PermissionScope.JENKINS);

    /**
     * The generic permissions that others are implied by.
     */
    public static final PermissionGroup GROUP = new PermissionGroup(Permission.class, "Permission");

    public static final Permission READ = new Permission(GROUP, "GenericRead", null, HUDSON_ADMINISTER, PermissionScope.JENKINS);

    public static final Permission UPDATE = new Permission(GROUP, "GenericUpdate", null, HUDSON_ADMINISTER, PermissionScope.JENKINS);

    public static final Permission CONFIGURE = new Permission(GROUP, "GenericConfigure", null, UPDATE, PermissionScope.JENKINS);

    public static final Permission DELETE = new Permission(GROUP, "GenericDelete", null, HUDSON_ADMINISTER, PermissionScope.JENKINS);

    public final Class<?> owner;

    public final PermissionGroup group;

    public final String name;

    /**
     * Having this permission grants this one too; {@code null} at the top.
     */
    public final Permission impliedBy;

    private final String id;

    private final boolean enabled;

    public Permission(PermissionGroup group, String name, Localizable description, Permission impliedBy, PermissionScope scope) {
        this(group, name, description, impliedBy, true, new PermissionScope[] {scope});
    }

    public Permission(PermissionGroup group, String name, Localizable description, Permission impliedBy, boolean enable,
            PermissionScope[] scopes) {
        // No Java-identifier check on the name; Jenkins throws IllegalArgumentException.
        this.owner = group.owner;
        this.group = group;
        this.name = name;
        this.impliedBy = impliedBy;
        this.enabled = enable;
        // The overall ids start with jenkins.model.Jenkins here; in Jenkins, with
        // hudson.model.Hudson.
        this.id = owner.getName() + "." + name;
        ALL.add(this);
        BY_ID.put(id, this);
    }

    /**
     * Every permission created so far, in creation order.
     */
    public static List<Permission> getAll() {
        return Collections.unmodifiableList(ALL);
    }

    /**
     * The permission of that id; when it is not known yet, its owner class is loaded (which creates its
     * permissions) and the id is looked up again.
     *
     * @return the permission, or {@code null} if there is none
     */
    public static Permission fromId(String id) {
        Permission p = BY_ID.get(id);
        int dot = id.lastIndexOf('.');
        if (p == null && dot > 0) {
            try {
                // Uses this class's loader; Jenkins uses the plug-in manager's, which sees every
                // plug-in.
                Class.forName(id.substring(0, dot), true, Permission.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                return null;
            }
            p = BY_ID.get(id);
        }
        return p;
    }

    public String getId() {
        return id;
    }

    /**
     * Whether this permission can be granted; a disabled one is only had through what implies it.
     */
    public boolean getEnabled() {
        return enabled;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Permission && ((Permission) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "Permission[" + id + "]";
    }
}
