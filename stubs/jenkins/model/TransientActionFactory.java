// Stand-in for Jenkins core (jenkins.model.TransientActionFactory): only the members this plug-in and its launcher use.
package jenkins.model;

import hudson.ExtensionPoint;
import hudson.model.Action;
import java.util.Collection;

/**
 * Adds actions to every model object of a type; registered with {@code @Extension}.
 */
public abstract class TransientActionFactory<T> implements ExtensionPoint {

    /**
     * The type of object this factory adds actions to.
     */
    public abstract Class<T> type();

    /**
     * The type of the actions made; by default any {@link Action}.
     */
    public Class<? extends Action> actionType() {
        return Action.class;
    }

    /**
     * The actions to add to {@code target}.
     */
    public abstract Collection<? extends Action> createFor(T target);
}
