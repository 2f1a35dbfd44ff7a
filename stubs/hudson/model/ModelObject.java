// Stand-in for Jenkins core (hudson.model.ModelObject): only the members this plug-in and its launcher use.
package hudson.model;

/**
 * An object that has a name to show to users.
 */
public interface ModelObject {

    String getDisplayName();
}
