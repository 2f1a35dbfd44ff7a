// Stand-in for Jenkins core (hudson.model.Action): only the members this plug-in and its launcher use.
package hudson.model;

/**
 * Something added to a model object's page, reached at {@link #getUrlName()} below the object's URL.
 */
public interface Action extends ModelObject {

    /**
     * The icon of the action, or {@code null} to keep it out of the side panel.
     */
    String getIconFileName();

    /**
     * The URL segment of the action, or {@code null} when it has no page.
     */
    String getUrlName();
}
