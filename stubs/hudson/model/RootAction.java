// Stand-in for Jenkins core (hudson.model.RootAction): only the members this plug-in and its launcher use.
package hudson.model;

import hudson.ExtensionPoint;

/**
 * An {@link Action} of the Jenkins root; every {@code @Extension} of this type is in {@code Jenkins.getActions()}.
 */
public interface RootAction extends Action, ExtensionPoint {
}
