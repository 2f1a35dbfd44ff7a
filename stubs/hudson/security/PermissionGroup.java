// Stand-in for Jenkins core (hudson.security.PermissionGroup): only the members this plug-in and its launcher use.
package hudson.security;

import java.util.Locale;
import org.jvnet.localizer.Localizable;

/**
 * The {@link Permission}s of one owner class, shown together.
 */
public final class PermissionGroup {

    /**
     * The class whose permissions these are; the ids of its permissions start with its name.
     */
    public final Class<?> owner;

    final String title;

    public PermissionGroup(Class<?> owner, Localizable title) {
        this(owner, title.toString(Locale.ENGLISH));
    }

    /**
     * For the stand-in's own groups, which have no message bundle.
     */
    public PermissionGroup(Class<?> owner, String title) {
        this.owner = owner;
        this.title = title;
    }
}
