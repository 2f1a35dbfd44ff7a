// Stand-in for Jenkins core (hudson.model.ManagementLink): only the members this plug-in and its launcher use.
package hudson.model;

import hudson.ExtensionPoint;

/**
 * A link on the "Manage Jenkins" page; registered with {@code @Extension}.
 */
public abstract class ManagementLink implements ExtensionPoint, Action {

    /**
     * Where the link is grouped on the page.
     */
    public enum Category {
        SECURITY,
        UNCATEGORIZED
    }

    /**
     * A short text shown under the link.
     */
    public String getDescription() {
        return "";
    }

    public Category getCategory() {
        return Category.UNCATEGORIZED;
    }
}
