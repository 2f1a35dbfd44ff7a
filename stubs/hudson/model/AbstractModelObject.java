// Stand-in for Jenkins core (hudson.model.AbstractModelObject): only the members this plug-in and its launcher use.
package hudson.model;

/**
 * A model object that the search box can find at {@link #getSearchUrl()}.
 */
public abstract class AbstractModelObject implements ModelObject {

    /**
     * The URL of this object for the search, relative to its parent.
     */
    public abstract String getSearchUrl();
}
