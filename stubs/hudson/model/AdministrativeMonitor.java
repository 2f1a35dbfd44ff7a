// Stand-in for Jenkins core (hudson.model.AdministrativeMonitor): only the members this plug-in and its launcher use.
package hudson.model;

import hudson.ExtensionPoint;

/**
 * Watches for a condition that administrators should know about; registered with {@code @Extension}.
 */
public abstract class AdministrativeMonitor implements ExtensionPoint, ModelObject {

    private final String id;

    /**
     * Uses the class name as the id.
     */
    protected AdministrativeMonitor() {
        this.id = getClass().getName();
    }

    public String getId() {
        return id;
    }

    /**
     * The name of this monitor; by default its id.
     */
    @Override
    public String getDisplayName() {
        return id;
    }

    /**
     * Whether the condition holds now, so the monitor has something to say.
     */
    public abstract boolean isActivated();
}
