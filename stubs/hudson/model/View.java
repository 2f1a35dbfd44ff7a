// Stand-in for Jenkins core (hudson.model.View): only the members this plug-in and its launcher use.
package hudson.model;

/**
 * A view of items. This stand-in has no views of its own; the type exists for the plug-in's checks.
 */
public abstract class View {

    /**
     * Whether this is the primary view of its owner.
     */
    public abstract boolean isDefault();
}
